/*
 * Draws the sun, moon and milky-way direction lines, the altitude-compressed path bands and an
 * observer compass circle on a Google Map around a center point. It also records every marker
 * position and visibility flag in one shared OverlayPoints object, which other code reads. update
 * is the drawing entry point: it reads the day data of a SunMoonDataModel, calls configure to
 * refresh the outline mode, stroke width and colors, and then picks draw methods from its three
 * flags. Each single line is a two-point polyline from the center. It is reused by moving its
 * points and toggling visibility, and is added from a shared PolylineOptions only when no usable
 * polyline exists. Path bands go through SegmentBuffer objects, which addSegmentPoints fills by
 * splitting an event list into runs above an altitude limit.
 */
package com.dorrevan.lite.app.module.mapv2.overlay;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DayData;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.astronomy.AstronomyUtil;

import geo.GeoUtil;
import mapoverlay.CelestialPoint;
import mapoverlay.OverlayPoints;
import mapoverlay.SegmentBuffer;
import app.prefs.SettingsManager;

import java.util.Collections;
import java.util.List;

public class CelestialOverlay {
    /**
     * Altitude thresholds in degrees, so the sun limit is -0.875 and the moon limit is 0.125.
     * addSegmentPoints uses them to end a band segment when a path point drops below the limit.
     * drawSunCurrentGuide and drawCurrentMoonLine also use them to decide whether a line is
     * lengthened, and the moon value is the fallback highlight threshold when there is no
     * moonrise.
     */
    private static final float SUN_ALTITUDE_LIMIT = -7f / 8f;
    private static final float MOON_ALTITUDE_LIMIT = 1f / 8f;
    /**
     * Outlines are this much wider than the line they sit under. With strokeWidth 8 the black
     * outline is 12 wide, so 2 units of black show on each side of the colored line.
     */
    private static final float LINE_WIDTH_OFFSET = 4;
    /**
     * Starting zIndex for most single-line options. Each draw method passes its own zIndex when it
     * adds the polyline, so this value is replaced at creation.
     */
    private static final int DEFAULT_Z_INDEX = 5;
    /**
     * Alpha of 165 out of 255. configure writes it into every instance color when outlines are
     * off, and the static defaults below are built with it.
     */
    private static final int ALPHA = 165;
    /**
     * Color of the observer circle. update passes it to drawObserverCircle, which applies it only
     * when the circle is first created.
     */
    private static final int GRAY_COLOR = Color.rgb(160, 160, 160);

    /**
     * These are static, so they are shared by all instances. Every constructor run overwrites them
     * from color resources, so these ARGB defaults only hold before the first instance is built.
     * Unlike the instance colors, configure never adjusts their alpha.
     */
    private static int juneSolsticeColor = Color.argb(ALPHA, 0, 204, 32);
    private static int decemberSolsticeColor = Color.argb(ALPHA, 0, 128, 0);
    private static int marchEquinoxColor = Color.argb(ALPHA, 153, 102, 153);
    private static int septemberEquinoxColor = Color.argb(ALPHA, 204, 51, 153);

    /**
     * Width used for new lines, the outline width offset and band drawing. configure sets it from
     * screen size and density, and already-created polylines and circles keep the width they were
     * created with.
     */
    private float strokeWidth;
    /**
     * Resolved from resources in configure. They keep the resource alpha when outlines are on and
     * get ALPHA otherwise, except moonTwilightColor, which gets 197.
     */
    private int milkyWayColor;
    private int sunsetColor;
    private int sunriseColor;
    private int moonsetColor;
    private int moonriseColor;
    private int sunCurrentColor;
    private int moonCurrentColor;
    private int dawnColor;
    private int duskColor;
    private int sunTwilightColor;
    private int moonTwilightColor;

    /**
     * Each pair holds a single line and its black outline. A line stays null until its draw method
     * first adds it. It is hidden rather than removed when its setting turns off. configure
     * removes it and sets it back to null when the outline mode flips. Outlines are only created
     * while darkMode is true.
     */
    private Polyline sunriseOutline;
    private Polyline sunriseLine;
    private Polyline moonsetOutline;
    private Polyline moonsetLine;
    private Polyline duskOutline;
    private Polyline duskLine;
    private Polyline dawnOutline;
    private Polyline dawnLine;
    private Polyline sunsetOutline;
    private Polyline sunsetLine;
    private Polyline sunsetMarchOutline;
    private Polyline sunsetMarchLine;
    private Polyline sunriseMarchOutline;
    private Polyline sunriseMarchLine;
    private Polyline sunsetDecemberOutline;
    private Polyline sunsetDecemberLine;
    private Polyline sunriseDecemberOutline;
    private Polyline sunriseDecemberLine;
    private Polyline sunsetJuneOutline;
    private Polyline sunsetJuneLine;
    private Polyline sunriseJuneOutline;
    private Polyline sunriseJuneLine;
    private Polyline moonriseOutline;
    private Polyline moonriseLine;
    private Polyline moonCurrentOutline;
    private Polyline moonCurrentLine;
    private Polyline sunCurrentGuideOutline;
    private Polyline sunCurrentGuide;
    private Polyline sunCurrentPathOutline;
    private Polyline sunCurrentPath;
    /**
     * The compass circle and the wider black circle beneath it are created together in
     * drawObserverCircle. Later calls only move, resize, show or hide them, and configure never
     * removes them.
     */
    private Circle circleOutline;
    private Circle circle;
    /**
     * The anti-sun line has no separate outline. In outline mode it is instead created 4 units
     * wider, and its color comes only from sunArcOptions.
     */
    private Polyline sunArc;

    /**
     * One buffer per band. A draw method clears a buffer, fills it through addSegmentPoints (or
     * buildCurrentSunSegments for sunCurrentBuffer) and then draws it. configure keeps their night
     * mode equal to darkMode and clears their polylines when that mode flips.
     */
    private SegmentBuffer moonTwilightBuffer;
    private SegmentBuffer sunTwilightBuffer;
    private SegmentBuffer solsticeJuneBuffer;
    private SegmentBuffer solsticeDecemberBuffer;
    private SegmentBuffer equinoxMarchBuffer;
    private SegmentBuffer equinoxSeptemberBuffer;
    private SegmentBuffer sunCurrentBuffer;

    /**
     * Options objects are reused on every redraw. A draw method clears the point list, adds the
     * center and the endpoint, then copies those points to the existing polyline or passes the
     * options to addPolyline. Color, width and zIndex are set on the same object for the line and
     * then for its outline, so the options keep the last styling until the next creation restyles
     * them.
     */
    private CircleOptions circleOptions;
    private PolylineOptions sunCurrentPathOptions;
    private PolylineOptions duskOptions;
    private PolylineOptions dawnOptions;
    private PolylineOptions sunriseMarchOptions;
    private PolylineOptions sunsetMarchOptions;
    private PolylineOptions sunriseDecemberOptions;
    private PolylineOptions sunsetDecemberOptions;
    private PolylineOptions sunriseJuneOptions;
    private PolylineOptions sunsetJuneOptions;
    private PolylineOptions sunsetOptions;
    private PolylineOptions sunriseOptions;
    private PolylineOptions moonsetOptions;
    private PolylineOptions moonriseOptions;
    private PolylineOptions moonCurrentOptions;
    private PolylineOptions sunCurrentGuideOptions;
    private PolylineOptions sunArcOptions;

    /**
     * Holds settings.isMapShowOutlines() as last read by configure. When true, every single line
     * gets a black outline polyline beneath it.
     */
    private boolean darkMode;
    /**
     * The mode recorded at the end of the previous configure call. Comparing it with darkMode is
     * how configure detects a flip.
     */
    private boolean previousDarkMode;
    private OverlayPoints overlayPoints;
    /**
     * False until configure first finishes. It forces the width and color block to run on the
     * first call even when darkMode equals previousDarkMode.
     */
    private boolean styleApplied;
    /**
     * True until the first update, which configures with the real map, draws the observer circle
     * and marks overlayPoints as initialized.
     */
    private boolean needsInit;
    /**
     * Settings are read at draw time, so a toggled preference takes effect on the next update
     * call.
     */
    private SettingsManager settings;

    /**
     * Computes the style once without a map and builds the reusable options. No map objects are
     * created here; polylines and circles appear only when update runs.
     */
    public CelestialOverlay(Context context) {
        // This first width only feeds the first circleOptions. configure replaces it before the
        // other options below are built.
        strokeWidth = 12;
        circleOptions = new CircleOptions()
                .strokeWidth(strokeWidth)
                .zIndex(0);

        // The buffers must exist before configure runs, because configure sets their night mode.
        // They are replaced below once darkMode is known.
        moonTwilightBuffer = new SegmentBuffer();
        sunTwilightBuffer = new SegmentBuffer();
        solsticeJuneBuffer = new SegmentBuffer();
        solsticeDecemberBuffer = new SegmentBuffer();
        equinoxMarchBuffer = new SegmentBuffer();
        equinoxSeptemberBuffer = new SegmentBuffer();
        sunCurrentBuffer = new SegmentBuffer();

        overlayPoints = new OverlayPoints();
        needsInit = true;
        settings = SettingsManager.getInstance();
        darkMode = false;
        previousDarkMode = true;
        styleApplied = false;

        // The map is null, so the removal block in configure is skipped. The style block still
        // runs because styleApplied is false, which sets darkMode, strokeWidth and the colors used
        // by the options built below.
        configure(context, null);

        // Overwrites the static solstice and equinox colors for every instance with the resource
        // values, including the resource alpha.
        juneSolsticeColor = ContextCompat.getColor(context, R.color.june_solstice);
        decemberSolsticeColor = ContextCompat.getColor(context, R.color.december_solstice);
        marchEquinoxColor = ContextCompat.getColor(context, R.color.march_equinox);
        septemberEquinoxColor = ContextCompat.getColor(context, R.color.september_equinox);

        // The buffers are recreated with the mode configure has just read from settings.
        moonTwilightBuffer = new SegmentBuffer(darkMode);
        sunTwilightBuffer = new SegmentBuffer(darkMode);
        solsticeJuneBuffer = new SegmentBuffer(darkMode);
        solsticeDecemberBuffer = new SegmentBuffer(darkMode);
        equinoxMarchBuffer = new SegmentBuffer(darkMode);
        equinoxSeptemberBuffer = new SegmentBuffer(darkMode);
        sunCurrentBuffer = new SegmentBuffer(darkMode);

        // Rebuilt so the circle options carry the width configure chose rather than the initial
        // 12.
        circleOptions = new CircleOptions()
                .strokeWidth(strokeWidth)
                .zIndex(0);

        // Each options object takes the configured strokeWidth. geodesic(false) keeps each
        // two-point line straight on the map projection.
        sunCurrentPathOptions = new PolylineOptions()
                .zIndex(DEFAULT_Z_INDEX)
                .width(strokeWidth)
                .geodesic(false);

        dawnOptions = new PolylineOptions()
                .zIndex(DEFAULT_Z_INDEX)
                .width(strokeWidth)
                .geodesic(false);

        duskOptions = new PolylineOptions()
                .zIndex(DEFAULT_Z_INDEX)
                .width(strokeWidth)
                .geodesic(false);

        sunriseJuneOptions = new PolylineOptions()
                .zIndex(DEFAULT_Z_INDEX)
                .width(strokeWidth)
                .geodesic(false);

        sunsetJuneOptions = new PolylineOptions()
                .zIndex(DEFAULT_Z_INDEX)
                .width(strokeWidth)
                .geodesic(false);

        // The December and March options start at 4.9, but their draw methods add lines at 5.2
        // over outlines at 5.1. That places them above the plain sunrise, sunset, dawn and dusk
        // lines, which sit at 5 over 4.9.
        sunriseDecemberOptions = new PolylineOptions()
                .zIndex(4.9f)
                .width(strokeWidth)
                .geodesic(false);

        sunsetDecemberOptions = new PolylineOptions()
                .zIndex(4.9f)
                .width(strokeWidth)
                .geodesic(false);

        sunriseMarchOptions = new PolylineOptions()
                .zIndex(4.9f)
                .width(strokeWidth)
                .geodesic(false);

        sunsetMarchOptions = new PolylineOptions()
                .zIndex(4.9f)
                .width(strokeWidth)
                .geodesic(false);

        sunriseOptions = new PolylineOptions()
                .zIndex(DEFAULT_Z_INDEX)
                .width(strokeWidth)
                .geodesic(false);

        sunsetOptions = new PolylineOptions()
                .zIndex(DEFAULT_Z_INDEX)
                .width(strokeWidth)
                .geodesic(false);

        // The current-sun guide shares z 10 (outline 9) with the milky-way and current-moon lines,
        // above every band line and horizon line.
        sunCurrentGuideOptions = new PolylineOptions()
                .zIndex(10)
                .width(strokeWidth)
                .geodesic(false);

        // This is the only place the anti-sun line gets a color: black with alpha 0x77.
        // drawSunCurrentGuide changes only its width and points.
        sunArcOptions = new PolylineOptions()
                .zIndex(10)
                .color(0x77000000)
                .width(strokeWidth)
                .geodesic(false);

        // Moonrise and moonset lines are drawn at 4 over outlines at 3.9, below all sun horizon
        // lines.
        moonriseOptions = new PolylineOptions()
                .zIndex(4)
                .width(strokeWidth)
                .geodesic(false);

        moonsetOptions = new PolylineOptions()
                .zIndex(4)
                .width(strokeWidth)
                .geodesic(false);

        moonCurrentOptions = new PolylineOptions()
                .zIndex(9)
                .width(strokeWidth)
                .geodesic(false);
    }

    /**
     * Refreshes the overlay from one DayData. fullOverlayUpdate reconfigures and redraws
     * everything, including the observer circle. dailyUpdateOnly additionally redraws the solstice
     * and equinox groups. cancelMapAnimations on its own selects the branch that rebuilds the
     * current-day bands and horizon lines. Every call ends with the milky-way line and the
     * moon-visible flag. googleMap must be usable, because the draw methods add polylines to it.
     */
    public void update(final Context context,
                       final SunMoonDataModel moonTable,
                       final GoogleMap googleMap,
                       final LatLng center,
                       final double radius,
                       final boolean fullOverlayUpdate,
                       final boolean cancelMapAnimations,
                       final boolean dailyUpdateOnly) {

        // Every schedule drawn below comes from this one DayData. Each group of draw methods
        // receives a different day: the current day, the solstice days, the equinox days or the
        // milky-way data.
        DayData dayData = moonTable.getResults();

        // drawObserverCircle is called only here, so the compass circle and its four markers
        // follow a new center only on the first call or on a full update.
        if (needsInit || fullOverlayUpdate)
        {
            configure(context, googleMap);
            drawObserverCircle(googleMap, center, dayData, GRAY_COLOR, radius);
            // Marked initialized after drawObserverCircle has placed the compass markers.
            overlayPoints.setInitialized(true);
            needsInit = false;
        }

        // The block above has already cleared needsInit, so this test passes only when
        // fullOverlayUpdate or dailyUpdateOnly is set. The June and December solstice days go to
        // drawSolsticeBands, and the March and September equinox days go to drawTwilightBands.
        if (needsInit || fullOverlayUpdate || dailyUpdateOnly) {
            drawSolsticeBands(googleMap, center, dayData.getJuneSolsticeDay(), dayData.getDecemberSolsticeDay(), radius);
            drawTwilightBands(googleMap, center, dayData.getMarchEquinoxDay(), dayData.getSeptemberEquinoxDay(), radius);
        }

        //without a full redraw only the current sun and moon lines are refreshed
        if (!needsInit && !fullOverlayUpdate && !cancelMapAnimations) {
            drawSunCurrentGuide(googleMap, center, dayData.getSunCurrentDay(), radius);
            drawCurrentMoonLine(googleMap, center, dayData.getMoonCurrentDay(), radius);
        } else {
            // Runs on the first call, on a full update, or when map animations are cancelled. It
            // rebuilds the current-day sun band, the sun path band with its dawn, dusk, sunrise
            // and sunset lines, and the moon path band with its rise and set lines, before
            // refreshing the current sun and moon lines.
            drawCurrentSunTwilight(googleMap, center, dayData.getSunCurrentDay(), radius);
            drawSunTwilightBands(googleMap, center, dayData.getSunCurrentDay(), radius);

            drawMoonTwilightBands(googleMap, center, dayData.getMoonCurrentDay(), radius);

            drawSunCurrentGuide(googleMap, center, dayData.getSunCurrentDay(), radius);

            drawCurrentMoonLine(googleMap, center, dayData.getMoonCurrentDay(), radius);
        }

        // Runs on every call whatever the flags, with the milky-way schedule rather than a sun
        // schedule.
        drawCurrentSunLine(googleMap, center, dayData.getMilkyWayData(), radius);

        // Copies the model's isMilkyWayVisible result into the setMoonVisibleTonight flag of the
        // shared overlay points on every update.
        overlayPoints.setMoonVisibleTonight(moonTable.isMilkyWayVisible());
    }

    /**
     * Reads the outline setting and pushes it into the buffers. When the setting differs from the
     * previous call and a map is given, it removes every polyline. When the setting has changed,
     * or on the first run, it recomputes stroke width and colors. With a null map, as from the
     * constructor, only the style work happens, but previousDarkMode is still updated.
     */
    private void configure(final Context context, final GoogleMap googleMap) {

        darkMode = settings.isMapShowOutlines();

        // Night mode is set on every call, before any clearing, so the next band draw uses the
        // current mode even when nothing is removed.
        sunCurrentBuffer.setNightMode(darkMode);
        moonTwilightBuffer.setNightMode(darkMode);
        sunTwilightBuffer.setNightMode(darkMode);
        solsticeJuneBuffer.setNightMode(darkMode);
        solsticeDecemberBuffer.setNightMode(darkMode);
        equinoxMarchBuffer.setNightMode(darkMode);
        equinoxSeptemberBuffer.setNightMode(darkMode);

        //after a dark mode switch all polylines are removed; they are recreated on the next draw
        if (darkMode != previousDarkMode && googleMap!= null) {
            // Buffers drop their polylines so they are redrawn in the new mode. The observer
            // circles are not touched here and keep their original width and color.
            sunCurrentBuffer.clearPolylines();
            moonTwilightBuffer.clearPolylines();
            solsticeJuneBuffer.clearPolylines();
            solsticeDecemberBuffer.clearPolylines();
            equinoxMarchBuffer.clearPolylines();
            equinoxSeptemberBuffer.clearPolylines();
            sunTwilightBuffer.clearPolylines();

            // Each polyline is removed from the map and nulled, so its draw method takes the
            // creation branch next time. That branch adds an outline only if darkMode is now true.
            if (sunCurrentPath != null) {
                sunCurrentPath.remove();
                sunCurrentPath = null;
            }
            if (sunCurrentPathOutline != null) {
                sunCurrentPathOutline.remove();
                sunCurrentPathOutline = null;
            }

            if (duskLine != null) {
                duskLine.remove();
                duskLine = null;
            }

            if (duskOutline != null) {
                duskOutline.remove();
                duskOutline = null;
            }

            if (dawnLine != null) {
                dawnLine.remove();
                dawnLine = null;
            }

            if (dawnOutline != null) {
                dawnOutline.remove();
                dawnOutline = null;
            }

            if (sunriseJuneLine != null) {
                sunriseJuneLine.remove();
                sunriseJuneLine = null;
            }

            if (sunriseJuneOutline != null) {
                sunriseJuneOutline.remove();
                sunriseJuneOutline = null;
            }

            if (sunsetJuneLine != null) {
                sunsetJuneLine.remove();
                sunsetJuneLine = null;
            }

            if (sunsetJuneOutline != null) {
                sunsetJuneOutline.remove();
                sunsetJuneOutline = null;
            }

            if (sunriseDecemberLine != null) {
                sunriseDecemberLine.remove();
                sunriseDecemberLine = null;
            }

            if (sunriseDecemberOutline != null) {
                sunriseDecemberOutline.remove();
                sunriseDecemberOutline = null;
            }

            if (sunsetDecemberLine != null) {
                sunsetDecemberLine.remove();
                sunsetDecemberLine = null;
            }

            if (sunsetDecemberOutline != null) {
                sunsetDecemberOutline.remove();
                sunsetDecemberOutline = null;
            }

            if (sunriseMarchLine != null) {
                sunriseMarchLine.remove();
                sunriseMarchLine = null;
            }

            if (sunriseMarchOutline != null) {
                sunriseMarchOutline.remove();
                sunriseMarchOutline = null;
            }

            if (sunsetMarchLine != null) {
                sunsetMarchLine.remove();
                sunsetMarchLine = null;
            }

            if (sunsetMarchOutline != null) {
                sunsetMarchOutline.remove();
                sunsetMarchOutline = null;
            }

            if (sunriseLine != null) {
                sunriseLine.remove();
                sunriseLine = null;
            }

            if (sunriseOutline != null) {
                sunriseOutline.remove();
                sunriseOutline = null;
            }

            if (sunsetLine != null) {
                sunsetLine.remove();
                sunsetLine = null;
            }

            if (sunsetOutline != null) {
                sunsetOutline.remove();
                sunsetOutline = null;
            }

            if (moonriseLine != null) {
                moonriseLine.remove();
                moonriseLine = null;
            }

            if (moonriseOutline != null) {
                moonriseOutline.remove();
                moonriseOutline = null;
            }

            if (moonsetLine != null) {
                moonsetLine.remove();
                moonsetLine = null;
            }

            if (moonsetOutline != null) {
                moonsetOutline.remove();
                moonsetOutline = null;
            }

            if (sunCurrentGuide != null) {
                sunCurrentGuide.remove();
                sunCurrentGuide = null;
            }

            if (sunCurrentGuideOutline != null) {
                sunCurrentGuideOutline.remove();
                sunCurrentGuideOutline = null;
            }

            if (moonCurrentLine != null) {
                moonCurrentLine.remove();
                moonCurrentLine = null;
            }

            if (moonCurrentOutline != null) {
                moonCurrentOutline.remove();
                moonCurrentOutline = null;
            }

            // The anti-sun line is removed too, so it is recreated with the width of the new mode.
            if (sunArc != null) {
                sunArc.remove();
                sunArc = null;
            }
        }

        //detect new dark mode
        if (darkMode != previousDarkMode || !styleApplied) {

            // Masks the screen size class out of screenLayout; only the small, large and xlarge
            // classes get their own case.
            int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            // Picks the line width by size class and density, with a thinner core when outlines
            // are on. For example, a normal-size xhdpi screen falls to the default branch and gets
            // 8 without outlines, or 6 with outlines, which makes 10 once the 4-unit outline is
            // added.
            switch (screenSize) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    strokeWidth = darkMode ? 4 : 6;
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)  {
                        strokeWidth = darkMode ? 8 : 12;
                    }
                    else {
                        strokeWidth = darkMode ? 6 : 8;
                    }
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    strokeWidth = darkMode ? 8 : 12;
                    break;
                default:
                    if (metrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
                        strokeWidth = darkMode ? 8 : 12;
                    }
                    else if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                        strokeWidth = darkMode ? 6 : 8;
                    }
                    else {
                        strokeWidth = darkMode ? 5 : 6;
                    }
            }

            // Colors are reread from resources on each style pass. Switching outlines back on then
            // restores the resource alpha instead of keeping the 165 written on an earlier pass.
            milkyWayColor = ContextCompat.getColor(context, R.color.milky_way_center);
            sunsetColor = ContextCompat.getColor(context, R.color.sun_set);
            sunriseColor = ContextCompat.getColor(context, R.color.sun_rise);
            moonsetColor = ContextCompat.getColor(context, R.color.moon_set);
            moonriseColor = ContextCompat.getColor(context, R.color.moon_rise);
            sunCurrentColor = ContextCompat.getColor(context, R.color.sun_current);
            moonCurrentColor = ContextCompat.getColor(context, R.color.moon_current);
            dawnColor = ContextCompat.getColor(context, R.color.twi_dawn);
            duskColor = ContextCompat.getColor(context, R.color.twi_dusk);
            // The band colors copy the current sun and moon colors before the alpha step, so they
            // are faded along with them.
            sunTwilightColor = sunCurrentColor;
            moonTwilightColor = moonCurrentColor;

            // Color.argb replaces only the alpha and keeps the RGB. For example, an opaque
            // 0xFFFF8800 becomes 0xA5FF8800, and the moon band uses 197 (0xC5) instead.
            if (!darkMode) {
                milkyWayColor = Color.argb(ALPHA, Color.red(milkyWayColor), Color.green(milkyWayColor), Color.blue(milkyWayColor));
                sunsetColor = Color.argb(ALPHA, Color.red(sunsetColor), Color.green(sunsetColor), Color.blue(sunsetColor));
                sunriseColor = Color.argb(ALPHA, Color.red(sunriseColor), Color.green(sunriseColor), Color.blue(sunriseColor));
                moonsetColor = Color.argb(ALPHA, Color.red(moonsetColor), Color.green(moonsetColor), Color.blue(moonsetColor));
                moonriseColor = Color.argb(ALPHA, Color.red(moonriseColor), Color.green(moonriseColor), Color.blue(moonriseColor));
                sunCurrentColor = Color.argb(ALPHA, Color.red(sunCurrentColor), Color.green(sunCurrentColor), Color.blue(sunCurrentColor));
                moonCurrentColor = Color.argb(ALPHA, Color.red(moonCurrentColor), Color.green(moonCurrentColor), Color.blue(moonCurrentColor));
                dawnColor = Color.argb(ALPHA, Color.red(dawnColor), Color.green(dawnColor), Color.blue(dawnColor));
                duskColor = Color.argb(ALPHA, Color.red(duskColor), Color.green(duskColor), Color.blue(duskColor));
                sunTwilightColor = Color.argb(ALPHA, Color.red(sunTwilightColor), Color.green(sunTwilightColor), Color.blue(sunTwilightColor));
                moonTwilightColor = Color.argb(197, Color.red(moonTwilightColor), Color.green(moonTwilightColor), Color.blue(moonTwilightColor));
            }
        }

        // Recorded only after both blocks, so a flip is acted on exactly once. The next call with
        // the same setting skips both the removal and the style work.
        previousDarkMode = darkMode;
        styleApplied = true;
    }

    /**
     * Draws the line from the center toward the sunset azimuth of the current-day schedule and
     * moves the sunsetHorizon marker to its end. It is shown while the sunrise setting is on and
     * the schedule has a sunset. The radius arrives already multiplied by 5 when the compass is
     * hidden.
     */
    private void drawSunsetLine(final GoogleMap googleMap,
                                final LatLng center,
                                final DaySchedule sunEvents,
                                final double radius) {
        //draw sunset
        CelestialEvent ev = sunEvents.getEventByType(CelestialEvent.EventType.Sunset);

        if (settings.isDisplaySunrise() && !ev.missing ) {
            // Clearing first keeps the options at exactly two points, the center and the new
            // endpoint.
            sunsetOptions.getPoints().clear();
            LatLng posOld = center;
            LatLng posNew = GeoUtil.destination(center.latitude, center.longitude, radius, ev.getTrueAzimuth());
            overlayPoints.sunsetHorizon().position = posNew;
            overlayPoints.sunsetHorizon().visible = true;
            sunsetOptions.add(posOld, posNew);

	        // The existing line is reused only if it has the outline the current mode needs. In
	        // outline mode without an outline, a fresh line and outline are added instead.
	        if (sunsetLine != null && (!darkMode || (sunsetOutline != null))) {
		        sunsetLine.setPoints(sunsetOptions.getPoints());
		        sunsetLine.setVisible(true);

		        if (darkMode) {
			        sunsetOutline.setPoints(sunsetOptions.getPoints());
			        sunsetOutline.setVisible(true);
		        }
	        }
	        else {
		        // addPolyline takes the options as they are at the call. The same object is then
		        // restyled black, wider and at 4.9 for the outline, which therefore sits under the
		        // line at 5.
		        sunsetLine = googleMap.addPolyline(sunsetOptions
				        .color(sunsetColor)
				        .width(strokeWidth)
				        .zIndex(5f));

		        if (darkMode) {
			        sunsetOutline = googleMap.addPolyline(sunsetOptions
					        .color(Color.BLACK)
					        .width(strokeWidth + LINE_WIDTH_OFFSET)
					        .zIndex(4.9f));
		        }
	        }
        }
        else {
            // The marker is hidden and the polylines are kept hidden for reuse. Nothing is removed
            // from the map here.
            overlayPoints.sunsetHorizon().visible = false;
	        if (sunsetLine != null) {
		        sunsetLine.setVisible(false);
		        if (sunsetOutline != null) {
			        sunsetOutline.setVisible(false);
		        }
	        }
        }
    }

    /**
     * Builds band segments with altitude compression on, which is the only way the internal method
     * is reached.
     */
    private void addSegmentPoints(final LatLng center,
                                  final double radius,
                                  float minDeltaAltitude,
                                  final List<CelestialEvent> events,
                                  final SegmentBuffer lines,
                                  final List<CelestialPoint> cpoints) {
        addSegmentPointsInternal(center, radius, minDeltaAltitude, events, lines, cpoints, true);
    }

    /**
     * Walks the events in order and turns each qualifying event into a ground point along its
     * azimuth. lines null means only marker points are collected; cpoints null means no markers
     * are collected. A run of consecutive events at or above minDeltaAltitude forms one segment,
     * and an event below the limit closes the run, so one day can yield several segments.
     */
    private void addSegmentPointsInternal(final LatLng center,
                                          final double radius,
                                          float minDeltaAltitude,
                                          final List<CelestialEvent> events,
                                          final SegmentBuffer lines,
                                          final List<CelestialPoint> cpoints,
                                          boolean applyCompression) {
        boolean isAggregate = cpoints != null;
        boolean isVisible = lines != null;
        LatLng position;
        // Counts every event, including skipped ones, so the even-index test below follows list
        // position rather than the number of points used.
        int i = 0;
        // Number of points in the current run. Zero means the next visible point opens a new
        // segment.
        int hrsequence = 0;

        if (isAggregate) {
            // The marker list is the OverlayPoints list itself, so clearing replaces the previous
            // markers instead of appending to them.
            cpoints.clear();
        }

        for (CelestialEvent ev : events) {
            //only path events that actually occur are used
            if (!isHorizonEvent(ev)
                    || ev.missing) {

                // Events that are not path types (for example noon or twilight events) or are
                // missing are stepped over without resetting the run, so they never split a
                // segment.
                i++;
                continue;
            }

            //an event below the limit ends the current segment
            if (!isVisibleEvent(ev, minDeltaAltitude)) {
                // Resetting to zero makes the next visible event call startSegment, which leaves a
                // gap in the band.
                hrsequence = 0;
                i++;
                continue;
            }

            // The ground distance shrinks with altitude: radius times the cosine of the altitude
            // in degrees, with negative altitudes clamped to 0. For example, with radius 1000 an
            // altitude of 30 gives (30/90)·π/2 = π/6 and cos = 0.866, so 866. An altitude of 90
            // lands on the center, and anything at or below 0 lands on the circle.
            double tmpRadius = radius;
            if (applyCompression) {
                tmpRadius = radius * Math.cos((Math.max(0, ev.getDeltaAltitude()) / 90) * Math.PI / 2);
            }

            position = GeoUtil.destination(center.latitude, center.longitude, tmpRadius, ev.getTrueAzimuth());

            // Markers come from every Hour event and from GenericDataPoints at even list
            // positions. A GenericDataPoint at index 4 is kept and one at index 5 is not. HalfHour
            // and QuarterHour events only add band points.
            if (isAggregate &&
                    (isHourEvent(ev) ||
                    (ev.getOwner() == CelestialEvent.EventType.GenericDataPoint && i % 2 == 0))) {
                // The marker keeps the event's sequence, its compressed ground position and its
                // altitude, which the milky-way code later sorts.
                cpoints.add(new CelestialPoint(ev.sequence, position, ev.getDeltaAltitude()));
            }

            if (isVisible) {
                // startSegment is called once per run, before that run's first point.
                if (hrsequence == 0) {
                    lines.startSegment();
                }

                lines.addPoint(position);
            }

            hrsequence += 1;
            i++;
        }
    }

    /**
     * Adds one segment at full radius that follows the azimuth range between sunrise and sunset,
     * with a point roughly every 8 degrees plus an exact end point. The always-above case spans
     * the whole circle and needs no rise, set or noon events.
     */
    private void buildCurrentSunSegments(final LatLng center,
                                         final double radius,
                                         final DaySchedule sunEvents,
                                         final SegmentBuffer neutral) {
        float azOldSun, azSunDiff;

        // Find the azimuth range between sunrise and sunset
        if (sunEvents.getSunRiseSetState() == AstronomyUtil.RiseSetState.StateAlwaysAbove) {
            // A full circle starting at north: 360/8 gives 45 points from 0 to 352, and the
            // closing point lands on 360.
            azOldSun = 0;
            azSunDiff = 360;
        } else {
            CelestialEvent sunrise = sunEvents.getEventByType(CelestialEvent.EventType.Sunrise);
            CelestialEvent sunset = sunEvents.getEventByType(CelestialEvent.EventType.Sunset);
            CelestialEvent sunnoon = sunEvents.getEventByType(CelestialEvent.EventType.SolarNoon);

            // The range wraps through north when noon does not lie between sunrise and sunset
            if (sunrise.getTrueAzimuth() > sunnoon.getTrueAzimuth() || sunset.getTrueAzimuth() < sunnoon.getTrueAzimuth()) {
                // Example: sunrise at 60, noon at 0 and sunset at 300. Sunrise exceeds noon, so
                // the arc starts at 300 and spans (360-300)+60 = 120 degrees. The end bearing is
                // 420, which is passed on unchanged.
                azOldSun = sunset.getTrueAzimuth();
                azSunDiff = (360 - azOldSun) + sunrise.getTrueAzimuth();
            } else {
                // Example: sunrise at 60, noon at 180 and sunset at 300. The arc starts at 60 and
                // spans 240 degrees.
                azOldSun = sunrise.getTrueAzimuth();
                azSunDiff = sunset.getTrueAzimuth()- azOldSun;
            }
        }

        // The integer cast floors the count. A span of 240 gives 30 steps of exactly 8, and a span
        // of 100 gives 12 steps of 8.33. A span under 8 gives 0, so the loop adds nothing and only
        // the end point follows, which also avoids dividing by zero.
        int segments = (int)(azSunDiff / 8f);

        // Make a path using segments
        neutral.startSegment();
        for (int i = 0; i < segments; i++) {
            neutral.addPoint(GeoUtil.destination(center.latitude,
                    center.longitude,
                    radius,
                    azOldSun + (azSunDiff / segments) * i));
        }
        //joins start and end
        neutral.addPoint(GeoUtil.destination(center.latitude,
                center.longitude,
                radius,
                azOldSun + azSunDiff));
    }

    /**
     * Shows or hides the compass circle and, while it is shown, places the four compass markers on
     * it. The color argument takes effect only when the circles are first created.
     */
    private void drawObserverCircle(final GoogleMap googleMap,
                                    final LatLng center,
                                    final DayData results,
                                    final int color,
                                    final double radius) {

        //observer circle (top rotating compass)
        if (settings.isMapShowCompass()) {
            if (circle == null) {
                // The outline is added first, at z 0, black and 4 units wider, and the colored
                // circle goes over it at z 1. Both share circleOptions, which is restyled between
                // the two calls. This circle outline is created whatever the outline setting is.
                circleOutline = googleMap.addCircle(circleOptions
                        .center(center)
                        .radius(radius)
                        .strokeColor(Color.BLACK)
                        .strokeWidth(strokeWidth + LINE_WIDTH_OFFSET)
                        .zIndex(0f));

                circle = googleMap.addCircle(circleOptions
                        .center(center)
                        .radius(radius)
                        .strokeColor(color)
                        .strokeWidth(strokeWidth)
                        .zIndex(1f));
            }
            else {
                // Reuse only moves, resizes and shows the circles. Their stroke color and width
                // stay as they were at creation.
                circleOutline.setCenter(center);
                circleOutline.setRadius(radius);
                circleOutline.setVisible(true);
                circle.setCenter(center);
                circle.setRadius(radius);
                circle.setVisible(true);
            }

            // Unless true north is selected, the compass cardinal points are rotated by the magnetic
            // declination.
            float northRotation = settings.isUseTrueNorth() ? 0 : results.getMagneticDeclination();
            // Example: with a declination of 10 the north marker sits at bearing 10, east at 100,
            // south at 190 and west at 280, all on the circle.
            overlayPoints.compassNorth().position = GeoUtil.destination(center.latitude, center.longitude, radius, northRotation);
            overlayPoints.compassSouth().position = GeoUtil.destination(center.latitude, center.longitude, radius, 180 + northRotation);
            overlayPoints.compassWest().position = GeoUtil.destination(center.latitude, center.longitude, radius, 270 + northRotation);
            overlayPoints.compassEast().position = GeoUtil.destination(center.latitude, center.longitude, radius, 90 + northRotation);
        }
        else {
            // circleOutline exists whenever circle does, since both are created together.
            if (circle != null) {
                circle.setVisible(false);
                circleOutline.setVisible(false);
            }
        }
    }

    /**
     * Draws the line to the dawn event picked by the twilight mode and moves the dawnHorizon
     * marker to its end. It is shown while the dawn setting is on and the chosen event is present.
     */
    private void drawDawnLine(final GoogleMap googleMap,
                              final LatLng center,
                              final DaySchedule twilightEvents,
                              final double radius) {
        //draw dawn twilight
        CelestialEvent ev;

        // The twilight mode decides which of the three dawn events is read from the current-day
        // schedule.
        switch (settings.getTwilightMode()) {
            case CIVIL:
                ev = twilightEvents.getEventByType(CelestialEvent.EventType.DawnCivil);
                break;
            case NAUTICAL:
                ev = twilightEvents.getEventByType(CelestialEvent.EventType.DawnNautical);
                break;
            case ASTRONOMICAL:
                ev = twilightEvents.getEventByType(CelestialEvent.EventType.DawnAstronomical);
                break;
            default:
                ev = null;
        }

        if (settings.isDisplayDawn() && !ev.missing) {
            dawnOptions.getPoints().clear();
            LatLng posOld = center;
            LatLng posNew = GeoUtil.destination(center.latitude, center.longitude, radius, ev.getTrueAzimuth());
            overlayPoints.dawnHorizon().position = posNew;
            overlayPoints.dawnHorizon().visible = true;
            dawnOptions.add(posOld, posNew);

            if (dawnLine !=  null && (!darkMode || (dawnOutline != null))) {
                dawnLine.setPoints(dawnOptions.getPoints());
                dawnLine.setVisible(true);

                if (darkMode) {
                    dawnOutline.setPoints(dawnOptions.getPoints());
                    dawnOutline.setVisible(true);
                }

            }
            else {
                dawnLine = googleMap.addPolyline(dawnOptions
                        .color(dawnColor)
                        .width(strokeWidth)
                        .zIndex(5f));

                if (darkMode) {
                    //black outline under the line
                    dawnOutline = googleMap.addPolyline(dawnOptions
                            .color(Color.BLACK)
                            .width(strokeWidth + LINE_WIDTH_OFFSET)
                            .zIndex(4.9f));
                }
            }
        }
        else {
            overlayPoints.dawnHorizon().visible = false;
            if (dawnLine != null) {
                dawnLine.setVisible(false);

                if (dawnOutline != null) {
                    dawnOutline.setVisible(false);
                }
            }
        }
    }

    /**
     * Rebuilds the current-day sun band from scratch on every call. It is drawn only when the
     * sunrise, compass and jitter-correction settings are all on and the day has a usable arc.
     */
    private void drawCurrentSunTwilight(final GoogleMap googleMap,
                                        final LatLng center,
                                        final DaySchedule sunEvents,
                                        final double radius) {
        // Check to see if there is sunset and sunrise
        boolean drawSun = (CelestialEvent.hasRiseEvent(sunEvents.getSunRiseSetState()) &&
                CelestialEvent.hasSetEvent(sunEvents.getSunRiseSetState())) ||
                sunEvents.getSunRiseSetState() == AstronomyUtil.RiseSetState.StateAlwaysAbove;

        if (settings.isDisplaySunrise() && settings.isMapShowCompass() && settings.isJitterCorrection() && drawSun) {
            // The buffer is cleared before rebuilding, so segments from an earlier center or day
            // do not stay on the map.
            sunCurrentBuffer.clearAndHide();
            buildCurrentSunSegments(center, radius, sunEvents, sunCurrentBuffer);
            sunCurrentBuffer.draw(googleMap, sunCurrentColor, strokeWidth, 6.0f);
        } else {
            sunCurrentBuffer.clearAndHide();
        }
    }

    /**
     * Draws the sunrise line of the schedule that drawSolsticeBands passes as its December day,
     * and moves the sunriseHorizon marker to its end. It follows the June solstice setting, the
     * same setting that controls the December band.
     */
    private void drawSunriseDecemberLine(final GoogleMap googleMap,
                                         final LatLng center,
                                         final DaySchedule twilightEvents,
                                         final double radius) {
        //draw sunrise
        CelestialEvent ev = twilightEvents.getEventByType(CelestialEvent.EventType.Sunrise);

        if (settings.isDisplaySolsticeJune() && !ev.missing) {
            sunriseDecemberOptions.getPoints().clear();
            LatLng posOld = center;
            LatLng posNew = GeoUtil.destination(center.latitude, center.longitude, radius, ev.getTrueAzimuth());
            overlayPoints.sunriseHorizon().position = posNew;
            overlayPoints.sunriseHorizon().visible = true;
            sunriseDecemberOptions.add(posOld, posNew);

            // In outline mode a line without its outline is replaced rather than reused, so each
            // December sunrise line always has its 5.1 outline under it.
            if (sunriseDecemberLine != null && (!darkMode || (sunriseDecemberOutline != null)) ) {
                sunriseDecemberLine.setPoints(sunriseDecemberOptions.getPoints());
                sunriseDecemberLine.setVisible(true);

                if (darkMode) {
                    sunriseDecemberOutline.setPoints(sunriseDecemberOptions.getPoints());
                    sunriseDecemberOutline.setVisible(true);
                }
            }
            else {
                sunriseDecemberLine = googleMap.addPolyline(sunriseDecemberOptions
                        .color(decemberSolsticeColor)
                        .width(strokeWidth)
                        .zIndex(5f + 0.2f));

                if (darkMode) {
                    //black outline under the line
                    sunriseDecemberOutline = googleMap.addPolyline(sunriseDecemberOptions
                            .color(Color.BLACK)
                            .width(strokeWidth + LINE_WIDTH_OFFSET)
                            .zIndex(5f + 0.1f));
                }
            }
        }
        else {
            overlayPoints.sunriseHorizon().visible = false;
            if (sunriseDecemberLine != null) {
                sunriseDecemberLine.setVisible(false);

                if (sunriseDecemberOutline != null) {
                    sunriseDecemberOutline.setVisible(false);
                }
            }
        }
    }

    /**
     * Draws the sunset line of the December-day schedule and moves the sunsetCivil marker to its
     * end. It is shown while the June solstice setting is on and the schedule has a sunset.
     */
    private void drawSunsetDecemberLine(final GoogleMap googleMap,
                                        final LatLng center,
                                        final DaySchedule twilightEvents,
                                        final double radius) {
        //draw sunset
        CelestialEvent ev = twilightEvents.getEventByType(CelestialEvent.EventType.Sunset);

        if (settings.isDisplaySolsticeJune() && !ev.missing) {
            sunsetDecemberOptions.getPoints().clear();
            LatLng posOld = center;
            LatLng posNew = GeoUtil.destination(center.latitude, center.longitude, radius, ev.getTrueAzimuth());
            overlayPoints.sunsetCivil().position = posNew;
            overlayPoints.sunsetCivil().visible = true;
            sunsetDecemberOptions.add(posOld, posNew);

            if (sunsetDecemberLine != null && (!darkMode || (sunsetDecemberOutline != null))) {
                sunsetDecemberLine.setPoints(sunsetDecemberOptions.getPoints());
                sunsetDecemberLine.setVisible(true);

                if (darkMode) {
                    sunsetDecemberOutline.setPoints(sunsetDecemberOptions.getPoints());
                    sunsetDecemberOutline.setVisible(true);
                }
            }
            else {
                sunsetDecemberLine = googleMap.addPolyline(sunsetDecemberOptions
                        .color(decemberSolsticeColor)
                        .width(strokeWidth)
                        .zIndex(5f + 0.2f));

                if (darkMode) {
                    //black outline under the line
                    sunsetDecemberOutline = googleMap.addPolyline(sunsetDecemberOptions
                            .color(Color.BLACK)
                            .width(strokeWidth + LINE_WIDTH_OFFSET)
                            .zIndex(5f + 0.1f));
                }
            }
        }
        else {
            overlayPoints.sunsetCivil().visible = false;
            if (sunsetDecemberLine != null) {
                sunsetDecemberLine.setVisible(false);

                if (sunsetDecemberOutline != null) {
                    sunsetDecemberOutline.setVisible(false);
                }
            }
        }
    }

    /**
     * Draws the line to the dusk event chosen by the twilight mode and moves the duskCivil marker
     * to its end. Like the dawn line, it is controlled by the dawn setting.
     */
    private void drawDuskLine(final GoogleMap googleMap,
                              final LatLng center,
                              final DaySchedule twilightEvents,
                              final double radius) {
        //draw Dusk twilight
        CelestialEvent ev;

        // The dusk event follows the same mode as the dawn event, so dawn and dusk always show one
        // twilight level.
        switch (settings.getTwilightMode()) {
            case CIVIL:
                ev = twilightEvents.getEventByType(CelestialEvent.EventType.DuskCivil);
                break;
            case NAUTICAL:
                ev = twilightEvents.getEventByType(CelestialEvent.EventType.DuskNautical);
                break;
            case ASTRONOMICAL:
                ev = twilightEvents.getEventByType(CelestialEvent.EventType.DuskAstronomical);
                break;
            default:
                ev = null;
        }

        if (settings.isDisplayDawn() && !ev.missing) {
            duskOptions.getPoints().clear();
            LatLng posOld = center;
            LatLng posNew = GeoUtil.destination(center.latitude, center.longitude, radius, ev.getTrueAzimuth());
            overlayPoints.duskCivil().position = posNew;
            overlayPoints.duskCivil().visible = true;
            duskOptions.add(posOld, posNew);

            if (duskLine != null && (!darkMode || (duskOutline != null)) ) {
                duskLine.setPoints(duskOptions.getPoints());
                duskLine.setVisible(true);

                if (darkMode) {
                    duskOutline.setPoints(duskOptions.getPoints());
                    duskOutline.setVisible(true);
                }
            }
            else {
                duskLine = googleMap.addPolyline(duskOptions
                        .color(duskColor)
                        .width(strokeWidth)
                        .zIndex(5f));

                if (darkMode) {
                    //black outline under the line
                    duskOutline = googleMap.addPolyline(duskOptions
                            .color(Color.BLACK)
                            .width(strokeWidth + LINE_WIDTH_OFFSET)
                            .zIndex(4.9f));
                }
            }
        }
        else {
            overlayPoints.duskCivil().visible = false;
            if (duskLine != null) {
                duskLine.setVisible(false);

                if (duskOutline != null) {
                    duskOutline.setVisible(false);
                }
            }
        }
    }

    /**
     * update calls this with the March equinox day as sunEvents and the September equinox day as
     * twilightEvents. The March path feeds equinoxMarchBuffer and the dawnTwilightPoints markers;
     * the September path feeds equinoxSeptemberBuffer and the duskTwilightPoints markers. The
     * March equinox setting controls both bands, and the rise and set lines come from the March
     * day only.
     */
    private void drawTwilightBands(final GoogleMap googleMap,
                                   final LatLng center,
                                   final DaySchedule sunEvents,
                                   final DaySchedule twilightEvents,
                                   final double radius) {

        if (settings.isDisplayEquinoxMarch()) {
            equinoxMarchBuffer.clearAndHide();
            // With the sun limit of -0.875, path points below that altitude end a segment, while
            // sunrise and sunset always pass through isVisibleEvent.
            addSegmentPoints(center, radius, SUN_ALTITUDE_LIMIT, sunEvents.getEvents(), equinoxMarchBuffer, overlayPoints.dawnTwilightPoints());
            equinoxMarchBuffer.draw(googleMap, marchEquinoxColor, strokeWidth, 16.0f);

            equinoxSeptemberBuffer.clearAndHide();
            addSegmentPoints(center, radius, SUN_ALTITUDE_LIMIT, twilightEvents.getEvents(), equinoxSeptemberBuffer, overlayPoints.duskTwilightPoints());
            equinoxSeptemberBuffer.draw(googleMap, septemberEquinoxColor, strokeWidth, 16.0f);
        } else {
            equinoxMarchBuffer.clearAndHide();
            equinoxSeptemberBuffer.clearAndHide();
        }

        double lineRadius = settings.isMapShowCompass() ? radius : 5 * radius;
        drawSunriseMarchLine(googleMap, center, sunEvents, lineRadius);
        drawSunsetMarchLine(googleMap, center, sunEvents, lineRadius);
    }

    /**
     * Rise and set events always count as visible whatever altitude they carry, so every band
     * keeps its horizon crossings. For other events, with the sun limit of -0.875, an altitude of
     * -1.0 fails and -0.5 passes.
     */
    private boolean isVisibleEvent(CelestialEvent ev, float minDeltaAltitude) {
        boolean visible;
        switch (ev.getOwner()) {
            case Sunrise:
            case Sunset:
            case Moonrise:
            case Moonset:
                visible = true;
                break;
            default: {
                visible = ev.getDeltaAltitude() >= minDeltaAltitude;
            }
        }

        return visible;
    }

    /**
     * Draws the sunrise line of the June solstice day and moves the sunriseSolsticeJune marker to
     * its end, at z 5.2 over a 5.1 outline.
     */
    private void drawSunriseJuneLine(GoogleMap googleMap,
                                     LatLng center,
                                     DaySchedule sunEvents,
                                     double radius) {
        //draw sunrise
        CelestialEvent ev = sunEvents.getEventByType(CelestialEvent.EventType.Sunrise);

        if (settings.isDisplaySolsticeJune() && !ev.missing) {
            sunriseJuneOptions.getPoints().clear();
            LatLng posOld = center;
            LatLng posNew = GeoUtil.destination(center.latitude, center.longitude, radius, ev.getTrueAzimuth());
            overlayPoints.sunriseSolsticeJune().position = posNew;
            overlayPoints.sunriseSolsticeJune().visible = true;
            sunriseJuneOptions.add(posOld, posNew);

            if (sunriseJuneLine != null && (!darkMode || (sunriseJuneOutline != null)) ) {
                sunriseJuneLine.setPoints(sunriseJuneOptions.getPoints());
                sunriseJuneLine.setVisible(true);

                if (darkMode) {
                    sunriseJuneOutline.setPoints(sunriseJuneOptions.getPoints());
                    sunriseJuneOutline.setVisible(true);
                }
            }
            else {
                sunriseJuneLine = googleMap.addPolyline(sunriseJuneOptions
                        .color(juneSolsticeColor)
                        .width(strokeWidth)
                        .zIndex(5f + 0.2f));

                if (darkMode) {
                    //black outline under the line
                    sunriseJuneOutline = googleMap.addPolyline(sunriseJuneOptions
                            .color(Color.BLACK)
                            .width(strokeWidth + LINE_WIDTH_OFFSET)
                            .zIndex(5f + 0.1f));
                }
            }
        }
        else {
            overlayPoints.sunriseSolsticeJune().visible = false;
            if (sunriseJuneLine != null) {
                sunriseJuneLine.setVisible(false);

                if (sunriseJuneOutline != null) {
                    sunriseJuneOutline.setVisible(false);
                }
            }
        }
    }

    /**
     * Draws the sunset line of the June solstice day and moves the sunsetSolsticeJune marker to
     * its end. It is controlled by the June solstice setting.
     */
    private void drawSunsetJuneLine(GoogleMap googleMap,
                                    LatLng center,
                                    DaySchedule sunEvents,
                                    double radius) {
        //draw sunset
        CelestialEvent ev = sunEvents.getEventByType(CelestialEvent.EventType.Sunset);

        if (settings.isDisplaySolsticeJune() && !ev.missing) {
            sunsetJuneOptions.getPoints().clear();
            LatLng posOld = center;
            LatLng posNew = GeoUtil.destination(center.latitude, center.longitude, radius, ev.getTrueAzimuth());
            overlayPoints.sunsetSolsticeJune().position = posNew;
            overlayPoints.sunsetSolsticeJune().visible = true;
            sunsetJuneOptions.add(posOld, posNew);

            if (sunsetJuneLine != null && (!darkMode || (sunsetJuneOutline != null)) ) {
                sunsetJuneLine.setPoints(sunsetJuneOptions.getPoints());
                sunsetJuneLine.setVisible(true);

                if (darkMode) {
                    sunsetJuneOutline.setPoints(sunsetJuneOptions.getPoints());
                    sunsetJuneOutline.setVisible(true);
                }
            }
            else {
                sunsetJuneLine = googleMap.addPolyline(sunsetJuneOptions
                        .color(juneSolsticeColor)
                        .width(strokeWidth)
                        .zIndex(5f + 0.2f));

                if (darkMode) {
                    //black outline under the line
                    sunsetJuneOutline = googleMap.addPolyline(sunsetJuneOptions
                            .color(Color.BLACK)
                            .width(strokeWidth + LINE_WIDTH_OFFSET)
                            .zIndex(5f + 0.1f));
                }
            }
        }
        else {
            overlayPoints.sunsetSolsticeJune().visible = false;
            if (sunsetJuneLine != null) {
                sunsetJuneLine.setVisible(false);

                if (sunsetJuneOutline != null) {
                    sunsetJuneOutline.setVisible(false);
                }
            }
        }
    }

    /**
     * Draws the sunrise line of the March equinox day and moves the sunriseEquinoxMarch marker to
     * its end. It is shown while the March equinox setting is on and the day has a sunrise.
     */
    private void drawSunriseMarchLine(GoogleMap googleMap,
                                      LatLng center,
                                      DaySchedule sunEvents,
                                      double radius) {
        //draw sunrise
        CelestialEvent ev = sunEvents.getEventByType(CelestialEvent.EventType.Sunrise);

        if (settings.isDisplayEquinoxMarch() && !ev.missing) {
            sunriseMarchOptions.getPoints().clear();
            LatLng posOld = center;
            LatLng posNew = GeoUtil.destination(center.latitude, center.longitude, radius, ev.getTrueAzimuth());
            overlayPoints.sunriseEquinoxMarch().position = posNew;
            overlayPoints.sunriseEquinoxMarch().visible = true;
            sunriseMarchOptions.add(posOld, posNew);

            if (sunriseMarchLine != null && (!darkMode || (sunriseMarchOutline != null))) {
                sunriseMarchLine.setPoints(sunriseMarchOptions.getPoints());
                sunriseMarchLine.setVisible(true);

                if (darkMode) {
                    sunriseMarchOutline.setPoints(sunriseMarchOptions.getPoints());
                    sunriseMarchOutline.setVisible(true);
                }
            }
            else {
                sunriseMarchLine = googleMap.addPolyline(sunriseMarchOptions
                        .color(marchEquinoxColor)
                        .width(strokeWidth)
                        .zIndex(5f + 0.2f));

                if (darkMode) {
                    //black outline under the line
                    sunriseMarchOutline = googleMap.addPolyline(sunriseMarchOptions
                            .color(Color.BLACK)
                            .width(strokeWidth + LINE_WIDTH_OFFSET)
                            .zIndex(5f + 0.1f));
                }
            }
        }
        else {
            overlayPoints.sunriseEquinoxMarch().visible = false;
            if (sunriseMarchLine != null) {
                sunriseMarchLine.setVisible(false);

                if (sunriseMarchOutline != null) {
                    sunriseMarchOutline.setVisible(false);
                }
            }
        }
    }

    /**
     * Draws the sunset line of the March equinox day and moves the sunsetEquinoxMarch marker to
     * its end, at z 5.2 over a 5.1 outline.
     */
    private void drawSunsetMarchLine(GoogleMap googleMap,
                                     LatLng center,
                                     DaySchedule sunEvents,
                                     double radius) {
        //draw sunset
        CelestialEvent ev = sunEvents.getEventByType(CelestialEvent.EventType.Sunset);

        if (settings.isDisplayEquinoxMarch() && !ev.missing) {
            sunsetMarchOptions.getPoints().clear();
            LatLng posOld = center;
            LatLng posNew = GeoUtil.destination(center.latitude, center.longitude, radius, ev.getTrueAzimuth());
            overlayPoints.sunsetEquinoxMarch().position = posNew;
            overlayPoints.sunsetEquinoxMarch().visible = true;
            sunsetMarchOptions.add(posOld, posNew);

            if (sunsetMarchLine != null && (!darkMode || (sunsetMarchOutline != null))) {
                sunsetMarchLine.setPoints(sunsetMarchOptions.getPoints());
                sunsetMarchLine.setVisible(true);
                if (darkMode) {
                    sunsetMarchOutline.setPoints(sunsetMarchOptions.getPoints());
                    sunsetMarchOutline.setVisible(true);
                }
            }
            else {
                sunsetMarchLine = googleMap.addPolyline(sunsetMarchOptions
                        .color(marchEquinoxColor)
                        .width(strokeWidth)
                        .zIndex(5f + 0.2f));

                if (darkMode) {
                    //black outline under the line
                    sunsetMarchOutline = googleMap.addPolyline(sunsetMarchOptions
                            .color(Color.BLACK)
                            .width(strokeWidth + LINE_WIDTH_OFFSET)
                            .zIndex(5f + 0.1f));
                }
            }
        }
        else {
            overlayPoints.sunsetEquinoxMarch().visible = false;
            if (sunsetMarchLine != null) {
                sunsetMarchLine.setVisible(false);

                if (sunsetMarchOutline != null) {
                    sunsetMarchOutline.setVisible(false);
                }
            }
        }
    }

    /**
     * Draws the line toward the first event of the milky-way schedule and positions the
     * currentSunHorizon and currentSunLimb markers. Before that it fills milkyWayPoints with path
     * markers but no band polyline. The threshold -0.56666666 is used both for the markers and for
     * showing the line.
     */
    private void drawCurrentSunLine(final GoogleMap googleMap,
                                    final LatLng center,
                                    final DaySchedule astEvents,
                                    final double radius) {
        //draw milky way center line, using the first event of the schedule
        if (settings.isDisplayMilkyWay()) {
            // Passing null as the buffer collects compressed marker points only. Sorting then
            // orders them by CelestialPoint's natural ordering.
            addSegmentPoints(center, radius, -0.56666666f, astEvents.getEvents(), null, overlayPoints.milkyWayPoints());
            Collections.sort(overlayPoints.milkyWayPoints());
            sunCurrentPathOptions.getPoints().clear();
            // The first event of the schedule is taken as the line target. An empty event list
            // makes get(0) throw.
            CelestialEvent milkyWayCenter = astEvents.getEvents().get(0);

            double actualRadius;

            // The line is lengthened to five radii only when the compass is hidden and the target
            // is at or above the threshold; below the threshold the line is hidden anyway.
            if (settings.isMapShowCompass() || !(milkyWayCenter.getDeltaAltitude() >= -0.56666666f)) {
                actualRadius = radius;
            } else {
                actualRadius = 5 * radius;
            }

            LatLng startPos = center;
            LatLng endPos = GeoUtil.destination(center.latitude, center.longitude, actualRadius, milkyWayCenter.getTrueAzimuth());
            // The horizon marker is moved on every call, even when it ends up hidden below.
            overlayPoints.currentSunHorizon().position = endPos;

            sunCurrentPathOptions.add(startPos, endPos);

            if (milkyWayCenter.getDeltaAltitude() >= -0.56666666f) {
                // The horizon marker is shown only with the compass, since without it the line end
                // lies five radii out.
                overlayPoints.currentSunHorizon().visible = settings.isMapShowCompass();

                if (sunCurrentPath != null && (!darkMode || (sunCurrentPathOutline != null))) {
                    // Outline at 9 and line at 10 put this line above all band and horizon lines.
                    if (darkMode) {
                        sunCurrentPathOutline.setPoints(sunCurrentPathOptions.getPoints());
                        sunCurrentPathOutline.setVisible(true);
                    }

                    sunCurrentPath.setPoints(sunCurrentPathOptions.getPoints());
                    sunCurrentPath.setVisible(true);
                }
                else {
                    if (darkMode) {
                        sunCurrentPathOutline = googleMap.addPolyline(sunCurrentPathOptions.color(Color.BLACK)
                                                                                           .width(strokeWidth + LINE_WIDTH_OFFSET)
                                                                                           .zIndex(9f));
                    }

                    sunCurrentPath = googleMap.addPolyline(sunCurrentPathOptions.color(milkyWayColor)
                                                                                .width(strokeWidth)
                                                                                .zIndex(10f));
                }

                overlayPoints.currentSunLimb().visible = true;
                // Same cosine compression as the bands but without clamping. An altitude of -0.5
                // gives a cosine of about 0.99996, so the limb marker sits just inside the circle.
                double tiltCorrectedRadius = radius * Math.cos((milkyWayCenter.getDeltaAltitude() / 90) * Math.PI / 2);
                overlayPoints.currentSunLimb().position = GeoUtil.destination(center.latitude,
                                                                              center.longitude,
                                                                              tiltCorrectedRadius,
                                                                              milkyWayCenter.getTrueAzimuth());
            }
            else {
                overlayPoints.currentSunLimb().visible = false;
                overlayPoints.currentSunHorizon().visible = false;
                if (sunCurrentPath != null) {
                    sunCurrentPath.setVisible(false);
                    if (sunCurrentPathOutline != null) {
                        sunCurrentPathOutline.setVisible(false);
                    }
                }
            }
        }
        else {
	        // With the milky-way setting off only the polylines are hidden; the marker visibility
	        // flags keep their last values.
	        if (sunCurrentPath != null) {
		        sunCurrentPath.setVisible(false);
		        if (sunCurrentPathOutline != null) {
			        sunCurrentPathOutline.setVisible(false);
		        }
	        }
        }

    }

    /**
     * Draws the current moon direction line from the current-day moon schedule (the parameter is
     * named sunEvents) and updates the moon markers and moon values in overlayPoints. It is shown
     * only while the moon setting is on.
     */
    private void drawCurrentMoonLine(final GoogleMap googleMap,
                                     final LatLng center,
                                     final DaySchedule sunEvents,
                                     final double radius) {
        //draw current moon line
        if (settings.isDisplayMoon()) {
            moonCurrentOptions.getPoints().clear();
            CelestialEvent currentMoon = sunEvents.getEventByType(CelestialEvent.EventType.CurrentMoon);

            double actualRadius;

            // Five radii only with the compass hidden and the moon at or above 0.125; otherwise
            // the line ends on the circle.
            if (settings.isMapShowCompass() || !(currentMoon.getDeltaAltitude() >= MOON_ALTITUDE_LIMIT)) {
                actualRadius = radius;
            } else {
                actualRadius = 5 * radius;
            }

            LatLng posOld = center;
            LatLng posNew = GeoUtil.destination(center.latitude, center.longitude, actualRadius, currentMoon.getTrueAzimuth());

            overlayPoints.currentMoonHorizon().position = posNew;
            moonCurrentOptions.add(posOld, posNew);
            // The bright limb angle, illumination and wax/wane state go into overlayPoints under
            // these setter names as they stand, on every call whether or not the moon is up.
            overlayPoints.setMoonDistance(currentMoon.getBrightLimbAngle());
            overlayPoints.setMoonElevation(currentMoon.getIllumination());
            overlayPoints.setMoonWaxWaneState(currentMoon.getWaxWaneState());

            // Moonrise altitude is the threshold; without a moonrise the default limit is used
            CelestialEvent moonrise = sunEvents.getEventByType(CelestialEvent.EventType.Moonrise);
            float highlightAlt;

            // A missing moonrise is not drawn, so the fixed limit is used; otherwise the moon
            // counts as up once it reaches the moonrise altitude.
            if (moonrise.missing) {
                highlightAlt = MOON_ALTITUDE_LIMIT;
            } else {
                highlightAlt = moonrise.getDeltaAltitude();
            }

            // Highlight the moonpath if it is up above the threshold
            currentMoon = sunEvents.getEventByType(CelestialEvent.EventType.CurrentMoon);

            // Example: with a moonrise altitude of 0.1, a moon at 0.05 hides the line and its
            // markers, while a moon at 0.2 shows them.
            if (currentMoon.getDeltaAltitude() >= highlightAlt) {
	            overlayPoints.currentMoonHorizon().visible = settings.isMapShowCompass();
	            overlayPoints.currentMoonLimb().visible = true;

                // The limb marker sits at radius times the cosine of the altitude, so a moon at 60
                // degrees appears at half the radius.
                double tiltCorrectedRadius = radius * Math.cos((currentMoon.getDeltaAltitude() / 90) * Math.PI / 2);
	            overlayPoints.currentMoonLimb().position = GeoUtil.destination(center.latitude,
	                                                                           center.longitude,
	                                                                           tiltCorrectedRadius,
	                                                                           currentMoon.getTrueAzimuth());

	            // The outline is refreshed before the line, and a missing outline in outline mode
	            // forces both to be recreated at 9 and 10.
	            if (moonCurrentLine != null && (!darkMode || (moonCurrentOutline != null))) {
		            if (darkMode) {
			            moonCurrentOutline.setPoints(moonCurrentOptions.getPoints());
			            moonCurrentOutline.setVisible(true);
		            }

		            moonCurrentLine.setPoints(moonCurrentOptions.getPoints());
		            moonCurrentLine.setVisible(true);
	            }
	            else {
		            if (darkMode) {
			            moonCurrentOutline = googleMap.addPolyline(moonCurrentOptions.color(Color.BLACK)
			                                                                         .width(strokeWidth + LINE_WIDTH_OFFSET)
			                                                                         .zIndex(9f));
		            }

		            moonCurrentLine = googleMap.addPolyline(moonCurrentOptions.color(moonCurrentColor)
		                                                                      .width(strokeWidth)
		                                                                      .zIndex(10f));
	            }
            }
            else {
	            overlayPoints.currentMoonHorizon().visible = false;
	            overlayPoints.currentMoonLimb().visible = false;
	            if (moonCurrentLine != null) {
		            moonCurrentLine.setVisible(false);
		            if (moonCurrentOutline != null) {
			            moonCurrentOutline.setVisible(false);
		            }
	            }
            }
        }
        else {
	        if (moonCurrentLine != null) {
		        moonCurrentLine.setVisible(false);
		        if (moonCurrentOutline != null) {
			        moonCurrentOutline.setVisible(false);
		        }
	        }
        }
    }

    /**
     * The moon path band for the current day is drawn with the moon limit of 0.125 and the
     * moonTwilightPoints markers while both the moon and path-hours settings are on. The moonrise
     * and moonset lines are refreshed on every call whatever those two settings are.
     */
    private void drawMoonTwilightBands(final GoogleMap googleMap,
                                       final LatLng center,
                                       final DaySchedule sunEvents,
                                       final double radius) {
        if (settings.isDisplayMoon() && settings.isDisplayPathHours()) {
            moonTwilightBuffer.clearAndHide();
            addSegmentPoints(center, radius, MOON_ALTITUDE_LIMIT, sunEvents.getEvents(), moonTwilightBuffer, overlayPoints.moonTwilightPoints());
            moonTwilightBuffer.draw(googleMap, moonTwilightColor, strokeWidth, 14.0f);
        } else {
            moonTwilightBuffer.clearAndHide();
        }

        double lineRadius = settings.isMapShowCompass() ? radius : 5 * radius;
        drawMoonriseLine(googleMap, center, sunEvents, lineRadius);
        drawMoonsetLine(googleMap, center, sunEvents, lineRadius);
    }

    /**
     * Draws the line to the current day's moonrise azimuth and moves the moonriseHorizon marker to
     * its end. It is shown while the moonrise setting is on and the event exists.
     */
    private void drawMoonriseLine(final GoogleMap googleMap,
                                  final LatLng center,
                                  final DaySchedule sunEvents,
                                  final double radius) {
        //draw moonrise
        CelestialEvent ev = sunEvents.getEventByType(CelestialEvent.EventType.Moonrise);

        if (settings.isDisplayMoonrise() && !ev.missing) {
            moonriseOptions.getPoints().clear();
            LatLng posOld = center;
            LatLng posNew = GeoUtil.destination(center.latitude, center.longitude, radius, ev.getTrueAzimuth());
            overlayPoints.moonriseHorizon().position = posNew;
            overlayPoints.moonriseHorizon().visible = true;
            moonriseOptions.add(posOld, posNew);

            if (moonriseLine != null && (!darkMode || (moonriseOutline != null)) ) {
                moonriseLine.setPoints(moonriseOptions.getPoints());
                moonriseLine.setVisible(true);

                if (darkMode) {
                    moonriseOutline.setPoints(moonriseOptions.getPoints());
                    moonriseOutline.setVisible(true);
                }
            }
            else {
                moonriseLine = googleMap.addPolyline(moonriseOptions
                        .color(moonriseColor)
                        .width(strokeWidth)
                        .zIndex(4f));

                if (darkMode) {
                    //black outline under the line
                    moonriseOutline = googleMap.addPolyline(moonriseOptions
                            .color(Color.BLACK)
                            .width(strokeWidth + LINE_WIDTH_OFFSET)
                            .zIndex(3.9f));
                }
            }
        }
        else {
            overlayPoints.moonriseHorizon().visible = false;
            if (moonriseLine != null) {
                moonriseLine.setVisible(false);

                if (moonriseOutline != null) {
                    moonriseOutline.setVisible(false);
                }
            }
        }
    }

    /**
     * Draws the line to the moonset azimuth and moves the moonsetHorizon marker to its end. It
     * also follows the moonrise setting.
     */
    private void drawMoonsetLine(final GoogleMap googleMap,
                                 final LatLng center,
                                 final DaySchedule sunEvents,
                                 final double radius) {
        //draw moonset
        CelestialEvent ev = sunEvents.getEventByType(CelestialEvent.EventType.Moonset);

        if (settings.isDisplayMoonrise() && !ev.missing) {
            moonsetOptions.getPoints().clear();
            LatLng posOld = center;
            LatLng posNew = GeoUtil.destination(center.latitude, center.longitude, radius, ev.getTrueAzimuth());
            overlayPoints.moonsetHorizon().position = posNew;
            overlayPoints.moonsetHorizon().visible = true;
            moonsetOptions.add(posOld, posNew);

            if (moonsetLine != null && (!darkMode || (moonsetOutline != null)) ) {
                moonsetLine.setPoints(moonsetOptions.getPoints());
                moonsetLine.setVisible(true);

                if (darkMode) {
                    moonsetOutline.setPoints(moonsetOptions.getPoints());
                    moonsetOutline.setVisible(true);
                }
            }
            else {
                moonsetLine = googleMap.addPolyline(moonsetOptions
                        .color(moonsetColor)
                        .width(strokeWidth)
                        .zIndex(4f));

                if (darkMode) {
                    //black outline under the line
                    moonsetOutline = googleMap.addPolyline(moonsetOptions
                            .color(Color.BLACK)
                            .width(strokeWidth + LINE_WIDTH_OFFSET)
                            .zIndex(3.9f));
                }
            }
        }
        else {
            overlayPoints.moonsetHorizon().visible = false;
            if (moonsetLine != null) {
                moonsetLine.setVisible(false);

                if (moonsetOutline != null) {
                    moonsetOutline.setVisible(false);
                }
            }
        }
    }

    /**
     * Path event types: rise/set events, generic data points and the hour, half-hour and
     * quarter-hour ticks. Any other type, such as the current sun or moon, noon or twilight
     * events, is skipped by addSegmentPoints without breaking a run.
     */
    private boolean isHorizonEvent(CelestialEvent ev) {
        boolean isHorizon;

        switch (ev.getOwner()) {
            case Sunrise:
            case Sunset:
            case Moonrise:
            case Moonset:
            case GenericDataPoint:
            case Hour:
            case HalfHour:
            case QuarterHour:
                isHorizon = true;
                break;
            default:
                isHorizon = false;
                break;
        }

        return isHorizon;
    }

    /**
     * Only full-hour events always become markers; half-hour and quarter-hour events add band
     * points only.
     */
    private boolean isHourEvent(CelestialEvent ev) {
        return ev.getOwner() == CelestialEvent.EventType.Hour;
    }

    /**
     * update calls this with the June solstice day as sunEvents and the December day as
     * twilightEvents. The June path feeds solsticeJuneBuffer with the sunEventPoints markers, and
     * the December path feeds solsticeDecemberBuffer with the sunEventPointsLower markers. The
     * June solstice setting controls both bands, and all four rise and set lines are refreshed on
     * every call.
     */
    private void drawSolsticeBands(final GoogleMap googleMap,
                                   final LatLng center,
                                   final DaySchedule sunEvents,
                                   final DaySchedule twilightEvents,
                                   final double radius) {

        if (settings.isDisplaySolsticeJune()) {
            solsticeJuneBuffer.clearAndHide();
            addSegmentPoints(center, radius, SUN_ALTITUDE_LIMIT, sunEvents.getEvents(), solsticeJuneBuffer, overlayPoints.sunEventPoints());
            solsticeJuneBuffer.draw(googleMap, juneSolsticeColor, strokeWidth, 16.0f);

            solsticeDecemberBuffer.clearAndHide();
            addSegmentPoints(center, radius, SUN_ALTITUDE_LIMIT, twilightEvents.getEvents(), solsticeDecemberBuffer, overlayPoints.sunEventPointsLower());
            solsticeDecemberBuffer.draw(googleMap, decemberSolsticeColor, strokeWidth, 16.0f);
        } else {
            solsticeJuneBuffer.clearAndHide();
            solsticeDecemberBuffer.clearAndHide();
        }

        double lineRadius = settings.isMapShowCompass() ? radius : 5 * radius;
        drawSunriseJuneLine(googleMap, center, sunEvents, lineRadius);
        drawSunsetJuneLine(googleMap, center, sunEvents, lineRadius);
        drawSunriseDecemberLine(googleMap, center, twilightEvents, lineRadius);
        drawSunsetDecemberLine(googleMap, center, twilightEvents, lineRadius);
    }

    /**
     * Draws the current sun direction line and the anti-sun line, and positions the
     * currentSunPosition, antiSunPosition and sunriseLimb markers. It is shown while the sun
     * setting is on and the sun is at or above the highlight threshold.
     */
    private void drawSunCurrentGuide(final GoogleMap googleMap,
                                     final LatLng center,
                                     final DaySchedule sunEvents,
                                     final double radius) {

        if (settings.isDisplaySun()) {
            CelestialEvent currentSun = sunEvents.getEventByType(CelestialEvent.EventType.CurrentSun);
            LatLng posOld = center;

            // the line is extended when the compass is hidden and the sun is up
            double actualRadius = settings.isMapShowCompass() || !(currentSun.getDeltaAltitude() >= SUN_ALTITUDE_LIMIT) ? radius : 5 * radius;
            LatLng posNew = GeoUtil.destination(center.latitude, center.longitude, actualRadius, currentSun.getTrueAzimuth());
            overlayPoints.currentSunPosition().position = posNew;

            // Anti-solar line length depends on the shadow ratio
            float factor = 0.05f;
            // The anti-sun line is 5% of the radius per unit of shadow ratio and is capped at the
            // radius. For example a shadow ratio of 10 gives 0.5·radius, and 30 gives the full radius.
            double distanceSunAntiSun = Math.min(radius, (radius * factor * currentSun.getShadowRatio()));

            // The anti-sun end point lies opposite the sun, at the azimuth plus 180. An azimuth of
            // 250 gives 430, which is passed on unchanged.
            LatLng posNewAntiSun = GeoUtil.destination(center.latitude, center.longitude, distanceSunAntiSun, currentSun.getTrueAzimuth()+180);
            // The anti-sun marker always sits on the full circle, whatever length the anti-sun
            // line has.
            LatLng posNewAntiSunDot = GeoUtil.destination(center.latitude, center.longitude, radius, currentSun.getTrueAzimuth()+180);
            overlayPoints.antiSunPosition().position = posNewAntiSunDot;

            // Sunrise altitude is the threshold; without a sunrise the default limit is used
            CelestialEvent sunrise = sunEvents.getEventByType(CelestialEvent.EventType.Sunrise);
            float highlightSun;

            // The threshold is −0.8333° when the sunrise is missing; otherwise it is the
            // sunrise altitude.
            if (sunrise.missing) {
                highlightSun = -0.8333333f;
            } else {
                highlightSun = sunrise.getDeltaAltitude();
            }

            // Only draw sun position if above the threshold
            if (currentSun.getDeltaAltitude() >= highlightSun) {

	            // The direction marker is shown only with the compass, while the anti-sun and limb
	            // markers are shown whenever the sun is above the threshold.
	            overlayPoints.currentSunPosition().visible = settings.isMapShowCompass();
				overlayPoints.antiSunPosition().visible = true;
                overlayPoints.sunriseLimb().visible = true;

				// For example, a sun at 30 degrees puts the limb marker at 0.866 of the radius.
				double sunRadius = radius * Math.cos((currentSun.getDeltaAltitude() / 90) * Math.PI / 2);
                overlayPoints.sunriseLimb().position = GeoUtil.destination(center.latitude, center.longitude, sunRadius, currentSun.getTrueAzimuth());

                sunCurrentGuideOptions.getPoints().clear();
                sunCurrentGuideOptions.add(posOld, posNew);

	            if (sunCurrentGuide != null && (!darkMode || (sunCurrentGuideOutline != null))) {
		            if (darkMode) {
			            sunCurrentGuideOutline.setPoints(sunCurrentGuideOptions.getPoints());
			            sunCurrentGuideOutline.setVisible(true);
		            }

		            sunCurrentGuide.setPoints(sunCurrentGuideOptions.getPoints());
		            sunCurrentGuide.setVisible(true);
	            }
	            else {
		            if (darkMode) {
			            sunCurrentGuideOutline = googleMap.addPolyline(
						            sunCurrentGuideOptions.color(Color.BLACK)
						                                  .width(strokeWidth + LINE_WIDTH_OFFSET)
						                                  .zIndex(9)
				            );
		            }

		            sunCurrentGuide = googleMap.addPolyline(sunCurrentGuideOptions.color(sunCurrentColor)
		                                                                          .width(strokeWidth)
		                                                                          .zIndex(10));
	            }

                //only draw the anti-sun line if the shadow ratio is more than zero
                if (currentSun.getShadowRatio() > 0) {
                    sunArcOptions.getPoints().clear();
                    sunArcOptions.add(posOld, posNewAntiSun);
	                if (sunArc == null) {
		                // Its width is fixed when it is first added: strokeWidth, plus 4 in
		                // outline mode. configure removes it on a mode flip so the width is
		                // recomputed.
		                sunArc = googleMap.addPolyline(sunArcOptions.width(strokeWidth + (darkMode ? 4 : 0)));
	                }
	                else {
		                sunArc.setPoints(sunArcOptions.getPoints());
		                sunArc.setVisible(true);
	                }
                } else {
	                if (sunArc != null) {
		                sunArc.setVisible(false);
	                }
                }
            }
            else {
	            overlayPoints.sunriseLimb().visible = false;
	            overlayPoints.currentSunPosition().visible = false;
	            overlayPoints.antiSunPosition().visible = false;

                if (sunCurrentGuide != null) {
	                sunCurrentGuide.setVisible(false);
	                if (sunCurrentGuideOutline != null) {
		                sunCurrentGuideOutline.setVisible(false);
	                }
                }

                if (sunArc != null) {
	                sunArc.setVisible(false);
                }
            }
        }
        else {
	        if (sunCurrentGuide != null) {
		        sunCurrentGuide.setVisible(false);
		        if (sunCurrentGuideOutline != null) {
			        sunCurrentGuideOutline.setVisible(false);
		        }
	        }

	        if (sunArc != null) {
		        sunArc.setVisible(false);
	        }
        }
    }

    /**
     * Draws the current-day sun path band with the -0.875 limit and the sunTwilightPoints markers
     * while the path-hours and sun settings are both on. The dawn, dusk, sunrise and sunset lines
     * are refreshed on every call.
     */
    private void drawSunTwilightBands(final GoogleMap googleMap,
                                      final LatLng center,
                                      final DaySchedule sunEvents,
                                      final double radius) {
        if (settings.isDisplayPathHours() && settings.isDisplaySun()) {
                sunTwilightBuffer.clearAndHide();
                addSegmentPoints(center, radius, SUN_ALTITUDE_LIMIT, sunEvents.getEvents(), sunTwilightBuffer, overlayPoints.sunTwilightPoints());
                sunTwilightBuffer.draw(googleMap, sunTwilightColor, strokeWidth, 14.0f);
        } else {
            sunTwilightBuffer.clearAndHide();
        }

        double lineRadius = settings.isMapShowCompass() ? radius : 5 * radius;
        drawDawnLine(googleMap, center, sunEvents, lineRadius);
        drawDuskLine(googleMap, center, sunEvents, lineRadius);
        drawSunriseCivilLine(googleMap, center, sunEvents, lineRadius);
        drawSunsetLine(googleMap, center, sunEvents, lineRadius);
    }

    /**
     * Draws the current day's sunrise line and moves the sunriseCivil marker to its end. It is
     * shown while the sunrise setting is on and the schedule has a sunrise.
     */
    private void drawSunriseCivilLine(final GoogleMap googleMap,
                                      final LatLng center,
                                      final DaySchedule sunEvents,
                                      final double radius) {
        //draw sunrise
        CelestialEvent ev = sunEvents.getEventByType(CelestialEvent.EventType.Sunrise);

        if (settings.isDisplaySunrise() && !ev.missing) {
            sunriseOptions.getPoints().clear();
            LatLng posOld = center;
            LatLng posNew = GeoUtil.destination(center.latitude, center.longitude, radius, ev.getTrueAzimuth());
            overlayPoints.sunriseCivil().position = posNew;
            overlayPoints.sunriseCivil().visible = true;
            sunriseOptions.add(posOld, posNew);

            if (sunriseLine != null && (!darkMode || (sunriseOutline != null)) ) {
                sunriseLine.setPoints(sunriseOptions.getPoints());
                sunriseLine.setVisible(true);

                if (darkMode) {
                    sunriseOutline.setPoints(sunriseOptions.getPoints());
                    sunriseOutline.setVisible(true);
                }
            }
            else {
                sunriseLine = googleMap.addPolyline(sunriseOptions
                        .color(sunriseColor)
                        .width(strokeWidth)
                        .zIndex(5f));

                if (darkMode) {
                    //black outline under the line
                    sunriseOutline = googleMap.addPolyline(sunriseOptions
                            .color(Color.BLACK)
                            .width(strokeWidth + LINE_WIDTH_OFFSET)
                            .zIndex(4.9f));
                }
            }
        }
        else {
            overlayPoints.sunriseCivil().visible = false;
            if (sunriseLine != null) {
                sunriseLine.setVisible(false);

                if (sunriseOutline != null) {
                    sunriseOutline.setVisible(false);
                }
            }
        }
    }

    /**
     * Returns the same instance that every update mutates in place, so a caller holding it sees
     * new positions and visibility without fetching it again.
     */
    public OverlayPoints getOverlayPoints() {
        return overlayPoints;
    }
}

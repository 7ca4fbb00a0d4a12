/*
 * Builds and drives the Moon part of the scene: a textured Moon body, a path line and horizon
 * marker under the Moon, rise and set lines with their markers, and a ring of hourly time labels.
 * updateFromSnapshot moves and shades the body on every calculated snapshot, but refills the
 * hourly labels and the rise/set geometry only when the day key changes. update(RenderConfig) then
 * passes the config on to every child and resets marker scale, render scale, render order and Moon
 * geometry for compass or AR mode. collectModels hands out only the body and labels, while
 * collectAllModels hands out all eight children.
 */
package com.dorrevan.scene.model.composite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.scene.data.HourlyDataBuilder;
import com.dorrevan.scene.data.TimedDirection;
import com.dorrevan.scene.data.Vector3;
import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.model.component.MoonModel;
import com.dorrevan.scene.model.component.QuadModel;
import com.dorrevan.scene.model.component.ShadedSphere;
import com.dorrevan.scene.util.ColorUtils;
import sky.RenderConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.pririlix.sunsurveyorlite.R;

public class MoonComposite extends SceneModel {
    private final HourLabelRing timeLabels;
    private final QuadModel moonPathLine;
    private final QuadModel moonRiseLine;
    private final QuadModel moonSetLine;
    private final ShadedSphere moonRiseMarker;
    private final ShadedSphere moonSetMarker;
    private final MoonModel moonBody;
    private final ShadedSphere moonPathMarker;
    private final List<TimedDirection> events = new ArrayList<>();
    /**
     * Key of the day whose hourly labels and rise/set lines were last built; the rebuild block in
     * updateFromSnapshot runs only when the incoming day key differs from it.
     */
    private String lastKey = "";

    /**
     * Both widths are replaced in the constructor; the values here never reach a child model.
     */
    private float lineWidth = 1f;
    private float markerWidth = 1f;

    public MoonComposite(Context context, float scale) {
        super(scale);

        final float[] moon_current_color = ColorUtils.colorResourceToFloats(context, R.color.moon_current);
        final float[] moon_rise_color = ColorUtils.colorResourceToFloats(context, R.color.moon_rise);
        final float[] moon_set_color = ColorUtils.colorResourceToFloats(context, R.color.moon_set);

        // The line width grows with the scene scale, e.g. scale 1000 gives 0.03 × 1000 = 30; the
        // markers start at that size, but update() later replaces their scale.
        lineWidth = 0.03f * scale;
        markerWidth = lineWidth;

        // The rise and set lines share the "moon_rise_set" tag with their markers, while the path
        // line, path marker, body and labels share "moon_path".
        moonRiseLine = new QuadModel(
                "moon_rise_set",
                631,
                scale,
                lineWidth,
                moon_rise_color,
                0.11f);
        moonSetLine = new QuadModel(
                "moon_rise_set",
                632,
                scale,
                lineWidth,
                moon_set_color,
                0.12f);
        moonPathLine = new QuadModel(
                "moon_path",
                633,
                scale,
                lineWidth,
                moon_current_color,
                0.13f);

        moonPathMarker = new ShadedSphere("moon_path", 733, moon_current_color);
        moonPathMarker.setScale(markerWidth);

        moonRiseMarker = new ShadedSphere("moon_rise_set", 731, moon_rise_color);
        moonRiseMarker.setScale(markerWidth);

        moonSetMarker = new ShadedSphere("moon_rise_set", 732, moon_set_color);
        moonSetMarker.setScale(markerWidth);

        // Both bitmaps are recycled as soon as the MoonModel constructor returns, so any reading
        // of their pixels has to happen inside that constructor.
        final Bitmap moonColorMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.lroc_color_poles_2k);
        final Bitmap moonDemMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ldem_4_uint);
        moonBody = new MoonModel("moon_path", 1200, moonColorMap, moonDemMap);

        moonColorMap.recycle();
        moonDemMap.recycle();

        // Initial appearance until the first calculated snapshot: phase 0.8, waning, no limb
        // rotation, placed at azimuth 175° and altitude 35°; update() later sets only the last
        // setMoonGeometry argument (4 by day, 2.25 by night).
        moonBody.setPhase(0.8f);
        moonBody.setWaxing(false);
        moonBody.setLimbAngle((float) Math.toRadians(0.0));
        moonBody.setMoonGeometry(3.4748E6f, 3.844E8f, 1000f, 2.5f);
        moonBody.setTranslationSpherical(175f, 35f, scale);

        // All three colour slots take the current-Moon colour; the 24-hour setting is read once
        // here, so a later change to the system setting is not picked up by this ring.
        timeLabels = new HourLabelRing("moon_path", 1100,
                scale,
                moon_current_color,
                moon_current_color,
                moon_current_color,
                android.text.format.DateFormat.is24HourFormat(context));
    }

    /**
     * Returns the body's translation array as this composite's model matrix.
     */
    public float[] getModelMatrix() {
        return moonBody.getTranslation();
    }

    /**
     * Hit-testing a view ray against the hourly labels is passed straight to the label ring, with
     * the same sky radius.
     */
    public TimedDirection getEventAt(Vector3 rayWorld, float skyRadius) {
        return timeLabels.nearestSample(rayWorld, skyRadius);
    }

    public void updateFromSnapshot(SunMoonDataModel data) {
        // An uncalculated snapshot leaves every child exactly as the last calculated one set it.
        if (!data.isCalculated()) return;

        final String curKey = data.getDayKey();
        final DaySchedule results =  data.getResults().getMoonCurrentDay();

        // The inherited line width is the third argument of every spherical placement below, so
        // the body and all three markers are placed with the same value.
        final float radius = getLineWidth();

        // The current-Moon event supplies everything that changes per snapshot: getIllumination()
        // feeds the phase and getBrightLimbAngle(), taken as degrees, feeds the limb angle in radians.
        final CelestialEvent moonNow = results.getEventByType(CelestialEvent.EventType.CurrentMoon);
        float currentAzimuth = moonNow.getTrueAzimuth();
        float altitude = moonNow.getDeltaAltitude();
        // The path line is shown only from a delta altitude of 0.125 upward, e.g. 0.1 hides it and
        // 0.125 shows it.
        boolean above_horizon = altitude >= 0.125;
        moonBody.setTranslationSpherical(currentAzimuth, altitude, radius);
        moonBody.setPhase(moonNow.getIllumination());
        moonBody.setLimbAngle((float) Math.toRadians(moonNow.getBrightLimbAngle()));
        moonBody.setWaxing(moonNow.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing);
        // The path marker sits on the horizon (altitude 0) below the Moon's current azimuth, and
        // the path line is tilted to that same azimuth.
        moonPathMarker.setTranslationSpherical(currentAzimuth, 0, radius);
        moonPathLine.setTilt(currentAzimuth);
        moonPathLine.setEnabled(above_horizon);
        // This block runs once per day key; between day changes the rise/set lines, markers and
        // labels keep the values set here.
        if (!lastKey.equals(curKey)) {
            // The same list instance is refilled and handed to timeLabels again on every day
            // change.
            HourlyDataBuilder.fillHourlyList(events, results);
            timeLabels.updateArc(events);

            final AstronomyUtil.RiseSetState state = results.getMoonRiseSetState();
            final CelestialEvent rise = results.getEventByType(CelestialEvent.EventType.Moonrise);
            final CelestialEvent set = results.getEventByType(CelestialEvent.EventType.Moonset);
            // Each case reads only the events it uses: StateNoSet never reads the set event and
            // StateNoRise never reads the rise event.
            switch (state) {
                case StateNormal:
                    moonRiseLine.setEnabled(true);
                    moonRiseLine.setTilt(rise.getTrueAzimuth());
                    moonRiseMarker.setEnabled(true);
                    moonRiseMarker.setTranslationSpherical(rise.getTrueAzimuth(), 0, radius);
                    moonSetLine.setEnabled(true);
                    moonSetLine.setTilt(set.getTrueAzimuth());
                    moonSetMarker.setEnabled(true);
                    moonSetMarker.setTranslationSpherical(set.getTrueAzimuth(), 0, radius);
                    break;
                case StateNoSet:
                    moonSetLine.setEnabled(false);
                    moonSetMarker.setEnabled(false);
                    moonRiseLine.setEnabled(true);
                    moonRiseLine.setTilt(rise.getTrueAzimuth());
                    moonRiseMarker.setEnabled(true);
                    moonRiseMarker.setTranslationSpherical(rise.getTrueAzimuth(), 0, radius);
                    break;
                case StateNoRise:
                    moonRiseLine.setEnabled(false);
                    moonRiseMarker.setEnabled(false);
                    moonSetLine.setEnabled(true);
                    moonSetLine.setTilt(set.getTrueAzimuth());
                    moonSetMarker.setEnabled(true);
                    moonSetMarker.setTranslationSpherical(set.getTrueAzimuth(), 0, radius);
                    break;
                // With no rise and no set that day, all four rise/set parts are hidden.
                case StateAlwaysAbove:
                case StateAlwaysBelow:
                    moonRiseLine.setEnabled(false);
                    moonSetLine.setEnabled(false);
                    moonRiseMarker.setEnabled(false);
                    moonSetMarker.setEnabled(false);
                    break;
            }
            // Recorded only after the rebuild finishes, so if the rebuild throws, the next
            // snapshot tries again.
            lastKey = curKey;
        }
    }

    @Override
    public void update(RenderConfig config) {
        // Children get the config first; the scale, order, geometry and lighting values below are
        // set after each child's update has run.
        super.update(config);

        // Update sub models
        Stream.of(new SceneModel[]{
                        moonBody,
                        moonPathMarker, moonPathLine,
                        timeLabels,
                        moonRiseLine, moonSetLine,
                        moonRiseMarker, moonSetMarker})
                .forEach(model -> model.update(config));

        // Markers shrink with the line width and the mode, e.g. a line width of 30 gives 30 × 0.03
        // = 0.9 by day and 30 × 0.016 = 0.48 by night.
        final float marker_scale = getLineWidth() * (config.isCompassMode() ? 0.03f : 0.016f);
        Stream.of(new ShadedSphere[]{moonPathMarker, moonRiseMarker, moonSetMarker}).forEach(model -> model.setScale(marker_scale));

        // By night the body and markers follow the zoom factor; by day they keep scale 1.
        final float render_scale = config.isCompassMode() ? 1f : config.getZoomFactor();
        Stream.of(new SceneModel[]{moonBody, moonPathMarker, moonRiseMarker, moonSetMarker}).forEach(model -> model.setUniformScale(render_scale));

        // AR mode draws the body at order 0; any other mode uses 1200, the order it was built
        // with.
        final int layerIndex = config.isArMode() ? 0 : 1200;
        moonBody.setRenderOrder(layerIndex);

        moonBody.setMoonGeometry(
                3.4748E6f,
                3.844E8f,
                1000f,
                config.isCompassMode() ? 4f : 2.25f);

        // Lighting follows isArModeOrDisabled() from the config on every update.
        moonBody.setLit(config.isArModeOrDisabled());
    }

    @Override
    public void collectModels(List<SceneModel> out) {
        // Only the body and labels are handed out here; the lines and markers appear only through
        // collectAllModels.
        moonBody.collectModels(out);
        timeLabels.collectModels(out);
    }

    @Override
    public void collectAllModels(List<SceneModel> out) {
        Stream.of(new SceneModel[]{moonBody,
                timeLabels,
                moonPathLine,
                moonRiseLine, moonSetLine,
                moonPathMarker, moonRiseMarker, moonSetMarker}).forEach(model -> model.collectAllModels(out));
    }
}

/*
 * Draws a horizontal time slider as an Android view. The slider shows an hour, a day or a year
 * centred on the current time. Over that window it paints sun and moon twilight bands, tick marks,
 * labels and event markers taken from the shared AstronomyEngine singleton. Time arrives from
 * scrollTime (driven by gestures), from the TimeService callbacks, from setTime, or from a ticker
 * that runs every second in CLOCK mode; each path truncates to whole minutes and notifies the
 * TimeListener delegate. draw() dispatches on the span, and the day view rebuilds its sorted sun
 * and moon event lists only when the engine's cache key changes. The sunDirty and moonDirty flags
 * force the next-event lookups to recompute whenever the time or the settings change.
 */
package com.dorrevan.lite.app.timemachine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import androidx.collection.LruCache;
import androidx.core.view.GestureDetectorCompat;

import com.pririlix.sunsurveyorcore.model.AstronomyEngine;
import com.pririlix.sunsurveyorcore.model.BandGeometry;
import com.pririlix.sunsurveyorcore.model.DailyRiseSet;
import com.pririlix.sunsurveyorcore.model.DayEvents;
import com.pririlix.sunsurveyorcore.model.MoonVisibility;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent.RiseSetType;
import com.pririlix.sunsurveyorcore.model.YearlyData;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.lite.app.services.TimeService;

import logging.Logger;
import app.prefs.SettingsManager;
import app.prefs.AppPreferenceKeys.TwilightMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import static android.graphics.Typeface.DEFAULT_BOLD;
import static com.pririlix.sunsurveyorcore.model.RiseSetEvent.RiseSetType.*;

/**
 * Receives time changes through onTimeSet and onTimeChanged, and settings changes through
 * onSettingsChanged; all three mark both cached next-event lookups dirty.
 */
public class TimeMachine extends View implements TimeService.TimeSetListener,
        AstronomyEngine.EphemerisListener {
    /**
     * Callback for the span and the minute-truncated time. It is passed the view's own currentTime
     * object rather than a copy, so a receiver that keeps it sees later changes.
     */
    public interface TimeListener {
        void onViewChanged(Span span, Time time);
    }

    /**
     * Width of the visible window. setSpan also switches the engine's compute mode: MINIMAL for
     * YEAR, AGGRESSIVE for DAY and HOUR.
     */
    public enum Span {
        HOUR, DAY, YEAR
    }

    /**
     * ADHOC holds a chosen time. CLOCK keeps clockTicker posted so the view follows the wall clock
     * minute by minute.
     */
    public enum KeepingMode {
        ADHOC,
        CLOCK
    }

    /**
     * The products are computed in int arithmetic before widening; 86,400,000 ms per day still
     * fits in an int.
     */
    public final static long DAY_MILLIS = 1000 * 60 * 60 * 24;
    public final static long HOUR_MILLIS = 1000 * 60 * 60;
    public final static int MINUTE_MILLIS = 1000 * 60;

    /**
     * Fixed at 365 days, so the year window ignores leap days and spans exactly 365 × DAY_MILLIS.
     */
    public final static long YEAR_MILLIS = DAY_MILLIS * 365;
    /**
     * Static, so all instances share it. It maps a year to its twelve month-start times and holds
     * up to five years. It is evicted on a time-zone change because month starts depend on the
     * zone.
     */
    private static LruCache<Integer, List<Long>> yearCache = new LruCache<Integer, List<Long>>(5);

    /**
     * Types scanned for hour-view markers and by getNextSignificantSunEvent, which skips DawnCivil
     * and DuskCivil from this list.
     */
    private static final RiseSetType SUN_EVENTS[] = {Sunrise, Sunset, SolarNoon,
            BlueHourEveningBegin, BlueHourEveningEnd, BlueHourMorningBegin,
            BlueHourMorningEnd, GoldenHourEveningBegin, GoldenHourMorningEnd,
            DawnAstronomical,  DawnCivil, DawnNautical, DuskAstronomical,
            DuskCivil, DuskNautical};

    private static final RiseSetType MOON_EVENTS[] = {Moonrise, Moonset};

    /**
     * Five stops to match the five-colour moonGradientColors, fading in over the first 5% and out
     * over the last 5% of a band.
     */
    private static final float TWILIGHT_STOPS[] = {0.0f, 0.05f, 0.5f, 0.95f,
            1.0f};
    /**
     * Paired with the five-colour neutralGradientColors in drawMoonBand, so the length must stay
     * five.
     */
    private static final float MOON_STOPS[] = {0.0f, 0.05f, 0.5f, 0.95f, 1.0f};
    private static final float HALF_STOPS[] = {0.0f, 0.5f, 1.0f};
    /**
     * Both split arrays alias HALF_STOPS, so every three-colour gradient puts its middle colour at
     * the band's midpoint.
     */
    private static final float SPLIT_STOPS[] = HALF_STOPS;
    private static final float SPLIT_STOPS_ALT[] = SPLIT_STOPS;

    private static void logMessage(String msg) {
        Logger.log(msg);
    }

    /**
     * Last result of getNextSignificantMoonEvent; it is reused until moonDirty is set or while it
     * is null.
     */
    private RiseSetEvent cachedMoonEvent;

    private RiseSetEvent cachedSunEvent;
    private GestureDetectorCompat gestureDetector;
    /**
     * Three- and five-colour gradient arrays, built in init from resource colours and used by the
     * draw helpers.
     */
    private int[] sunsetColors;
    private int[] noonColors;
    private int[] moonGradientColors;
    private int[] nightColors;
    private int[] dawnColors;

    private Paint paint;
    private int[] neutralGradientColors;

    private Paint textPaint;
    /**
     * Package-private so code outside this class in the package can read it directly; init calls
     * setSpan(Span.DAY) anyway to set the engine's compute mode.
     */
    Span span = Span.DAY;
    KeepingMode keepingMode = KeepingMode.ADHOC;

    /**
     * Bound to the thread that constructs the view; clockTicker is posted here.
     */
    private Handler handler = new Handler();

    /**
     * Centre of the visible window in epoch millis; init, applyTime and scrollTime keep it on a
     * whole minute.
     */
    long time = System.currentTimeMillis();

    /**
     * Last minute that scrollTime reported, so repeated scrolls within one minute do not notify
     * the delegate again.
     */
    private long lastTick = 0;

    /**
     * The initial value is replaced by a resource colour in init.
     */
    private int blueHourEndColor = 0xFF000099;

    /**
     * Filled by onSizeChanged. Until layout they are zero, so every computed x collapses to 0.
     */
    float width = 0;
    private float height = 0;

    /**
     * Shared by every band helper, and each one resets it first. init sets even-odd fill.
     */
    private Path path = new Path();
    private SettingsManager settings = SettingsManager.getInstance();
    private int juneSolsticeColor = 0;
    private int septemberEquinoxColor = 0;
    private int decemberSolsticeColor = 0;
    private int marchEquinoxColor = 0;
    private int sunriseColor = 0;
    private int sunsetColor = 0;
    private int sunNoonColor = 0;
    private int moonriseColor = 0;
    private int moonsetColor = 0;
    private int goldenHourColor = 0;
    private int blueHourColor = 0;
    private int twilightDuskColor = 0;
    private int twilightDawnColor = 0;
    private int lineColor = Color.WHITE;
    /**
     * The displayed time. It starts in the default zone and is switched by setTimeZone or
     * onSettingsChanged. Its fields are read after each set, so the object is mutated in place.
     */
    private Time currentTime = new Time(TimeZone.getDefault().getID());
    /**
     * Scratch object for formatting labels and computing month starts. Any draw step may overwrite
     * it, so no value survives across helper calls.
     */
    private Time tempTime = new Time();
    private Typeface lightTypeface = Typeface.create("sans-serif-light",
            Typeface.NORMAL);

    private Typeface regularTypeface = Typeface.create("sans-serif",
            Typeface.NORMAL);

    private AstronomyEngine model = AstronomyEngine.getInstance();
    /**
     * Base that scrollTime adds deltas to; after each apply it is kept equal to time.
     */
    long lastSetTime = 0;
    /**
     * Set whenever the time or the settings change; cleared only by the matching
     * getNextSignificant*Event recomputation.
     */
    private boolean sunDirty = true;
    private boolean moonDirty = true;
    private RectF rect = new RectF();

    float unusedOffset = 0;
    /**
     * Scroll amount too small to apply yet; it is carried into the next scrollTime call and reset
     * to 0 once a change is applied.
     */
    long pendingDelta = 0;

    /**
     * Handed to gestureDetector in init; it holds a reference back to this view.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new TimeMachineGestureListener(this);
    /**
     * Format patterns for Time.format, filled in init from the 24-hour setting and the locale's
     * date order.
     */
    private String minuteFormat = "";
    private String hourFormat = "";
    private String dateFormat = "";
    private int nightColor = 0;
    private int moonlightColor = 0;
    private int daylightColor = 0;
    private int moonNightColor = 0;
    private int sunCurrentColor = 0;
    private int sunCurrentAltColor = 0;
    float maxFlingVelocity = 0;

    /**
     * Label every nth hour, minute or month. These defaults are overwritten in init according to
     * screen size and the 24-hour setting.
     */
    private int hourTickStep = 3;
    private int hourLabelStep = 2;
    private int minuteTickStep = 10;
    private int minuteLabelStep = 10;
    private int monthTickStep = 2;
    private int monthLabelStep = 1;
    /**
     * Computed once in init from display metrics; it picks label steps rather than tick steps.
     */
    private boolean isLandscape = false;
    private TimeListener delegate;
    /**
     * init sets it to true, so the year view labels months with abbreviations rather than numbers.
     */
    private boolean showDates = false;

    /**
     * Reposts itself every 1000 ms. Because the time is truncated to the minute, it changes state
     * at most once per minute. For example, ticks at 10:15:01 and 10:15:59 both yield 10:15:00 and
     * do nothing, and the tick at 10:16:00 redraws and notifies.
     */
    private Runnable clockTicker = new Runnable() {
        @Override
        public void run() {

            // Read before setToNow so the comparison below sees the value from the previous
            // minute.
            long previousTime = TimeMachine.this.time;
            TimeMachine.this.currentTime.setToNow();

            // For "clock" mode, we're only interested in whole minutes (don't care
            // about seconds, etc.) So normalize the time to whole minutes.
            TimeMachine.this.currentTime.set(0,
                    TimeMachine.this.currentTime.minute,
                    TimeMachine.this.currentTime.hour,
                    TimeMachine.this.currentTime.monthDay,
                    TimeMachine.this.currentTime.month,
                    TimeMachine.this.currentTime.year);
            long currentTime = TimeMachine.this.currentTime.toMillis(false);
            if (previousTime != currentTime) {
                TimeMachine.this.time = currentTime;
                // postInvalidate only schedules a redraw; the flags set next take effect before
                // that draw.
                TimeMachine.this.postInvalidate();
                // Time has elapsed, so the events in the sky must be recomputed
                sunDirty = true;
                moonDirty = true;
                // The null check lets the ticker run before a delegate is attached, as it does
                // from init.
                if (delegate != null)
                    delegate.onViewChanged(span, TimeMachine.this.currentTime);
            }
            // Rescheduled unconditionally; only handler.removeCallbacks in stopClock or
            // setTimeKeepingMode ends the loop.
            handler.postDelayed(this, 1000);
        }

    };
    /**
     * Copied from the model in onSettingsChanged; it flips the end colours of the year view's
     * seasonal bands.
     */
    private boolean darkMode = false;
    /**
     * Cache keys record the model key each event list was built from; refresh compares them with
     * model.getCacheKey().
     */
    private String sunCacheKey = "";
    private String moonCacheKey = "";
    /**
     * Sorted event lists for yesterday, today and tomorrow, plus the daily models they came from;
     * rebuilt by the refresh methods.
     */
    private List<RiseSetEvent> sunEvents = new ArrayList<RiseSetEvent>();
    private List<DailyRiseSet> sunModels = new ArrayList<DailyRiseSet>();
    private List<RiseSetEvent> moonEvents = new ArrayList<RiseSetEvent>();
    private List<DailyRiseSet> moonModels = new ArrayList<DailyRiseSet>();

    /**
     * Types collected for the day-view bands. The nautical and civil types are not listed; they
     * enter only as fallbacks for the astronomical ones. Order here does not matter because the
     * list is sorted afterwards.
     */
    private RiseSetType[] sunListEventTypes = {Sunrise, Sunset,
            BlueHourEveningBegin, BlueHourEveningEnd, BlueHourMorningEnd,
            BlueHourMorningBegin, GoldenHourMorningEnd, GoldenHourEveningBegin,
            DuskAstronomical, DawnAstronomical};

    /**
     * Every constructor delegates to init, so paints, colours and formats exist before any draw.
     */
    public TimeMachine(Context context) {
        super(context);
        init(context);
    }

    public TimeMachine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeMachine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Gathers sun events from yesterday, today and tomorrow, so bands that cross either edge of
     * the ±12 h window still have a neighbouring event to pair with. Missing or unavailable events
     * are skipped, except that an absent astronomical dusk or dawn falls back to nautical, then
     * civil. A fallback event keeps its own type, which is why drawTwilightSegments handles all
     * three twilight families.
     */
    private void refreshSunEvents() {

        // Rebuilds only when the engine's cache key differs from the one saved below; otherwise
        // the previous list is reused.
        if (!model.getCacheKey().equals(sunCacheKey)) {

            // Cache is stale - re-compute all events
            sunEvents.clear();
            sunModels.clear();

            // Collect events for model day, and before and after
            sunModels.add(model.getDayEvents().getSunYesterday());
            sunModels.add(model.getDayEvents().getSunToday());
            sunModels.add(model.getDayEvents().getSunTomorrow());

            for (DailyRiseSet sunModel : sunModels) {
                for (RiseSetType et : sunListEventTypes) {

                    RiseSetEvent event = sunModel.getEvent(et);
                    if (event != null && !event.unavailable)
                        sunEvents.add(event);
                    else {

                        // If all three twilight levels are missing, continue leaves nothing in
                        // that slot, so the neighbouring events pair directly.
                        if (et == DuskAstronomical) {

                            // Try nautical first, then, if not available civil
                            event = sunModel.getEvent(RiseSetType.DuskNautical);
                            if (event == null || event.unavailable) {
                                event = sunModel.getEvent(DuskCivil);
                                if (event == null || event.unavailable)
                                    continue;
                            }
                            sunEvents.add(event);
                        } else if (et == DawnAstronomical) {

                            // Try nautical first, then, if not available civil
                            event = sunModel.getEvent(RiseSetType.DawnNautical);
                            if (event == null || event.unavailable) {
                                event = sunModel.getEvent(DawnCivil);
                                if (event == null || event.unavailable)
                                    continue;
                            }
                            sunEvents.add(event);
                        }
                    }
                }
            }

            // Make sure we sort the events!
            Collections.sort(sunEvents);

            // Remember what the events were computed for
            sunCacheKey = model.getCacheKey();
        }
    }

    /**
     * Maps a span to the string stored for it. The three strings must match those in spanFromName
     * for a round trip.
     */
    public static String spanName(Span span) {
        String retVal = "SliderModeDay";
        switch (span) {
            case DAY:
                retVal = "SliderModeDay";
                break;
            case HOUR:
                retVal = "SliderModeHour";
                break;
            case YEAR:
                retVal = "SliderModeYear";
                break;
        }
        return retVal;
    }

    /**
     * Unknown names fall back to DAY. A null name throws NullPointerException, as any switch on a
     * null String does.
     */
    public static Span spanFromName(String name) {
        Span retVal = Span.DAY;
        switch (name) {
            case "SliderModeYear":
                retVal = Span.YEAR;
                break;
            case "SliderModeHour":
                retVal = Span.HOUR;
                break;
            case "SliderModeDay":
                retVal = Span.DAY;
                break;
        }
        return retVal;
    }

    /**
     * Draws a 24-hour window centred on time. pixelsPerMinute is width/1440, so a 720-pixel view
     * gives 0.5 px per minute. Sun bands fill the full height. The moon rise and set band covers
     * the bottom 15% and the twilight-visibility band the top 15%. Hour ticks and labels are drawn
     * over them.
     */
    private void drawDayView(Canvas c) {

        long startTime = time - DAY_MILLIS / 2;
        long endTime = time + DAY_MILLIS / 2;
        float pixelsPerMinute = width / (DAY_MILLIS / MINUTE_MILLIS);

        boolean hasMoon = settings.isDisplayMoon()
                || settings.isDisplayMoonrise();

        drawTwilightSegments(c, pixelsPerMinute, startTime, height);

        // Moon bands take 15% of the height
        if (hasMoon) {
            drawTwilightBands(c, pixelsPerMinute, startTime, height * 0.15f);
        }

        if (settings.isDisplayMilkyWay()) {
            drawMoonVisibility(c, pixelsPerMinute, startTime, height * 0.15f);
        }

        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(2);
        // Zeroes seconds and minutes, so the variable named midnight below actually holds the
        // start of the current hour, and currentHour is its hour.
        tempTime.set(time);
        tempTime.set(0, 0, tempTime.hour, tempTime.monthDay, tempTime.month,
                tempTime.year);
        tempTime.normalize(false);
        long midnight = tempTime.toMillis(false);
        int currentHour = tempTime.hour;

        paint.setColor(lineColor);

        int labelStep = (isLandscape) ? hourLabelStep : hourTickStep;

        // Offsets −12 to +12 give 25 candidate hour ticks. The strict bounds drop any tick exactly
        // on a window edge. For example, at 14:20 the window runs 02:20 to 02:20, so the tick at
        // 02:00 (i = −12) is outside and 02:00 next day (i = +12) is inside.
        for (int i = -12; i < 13; i++) {
            long tick = midnight + i * HOUR_MILLIS;

            if (tick > startTime && tick < endTime) {

                // Java's % keeps the sign, so negatives are wrapped. For example, currentHour 3
                // with i = −5 gives −2, which becomes 22.
                int hour = (currentHour + i) % 24;
                if (hour < 0)
                    hour += 24;

                int x = Math.round((tick - startTime) / (float) DAY_MILLIS
                        * width);
                // Midnight and noon ticks reach a third of the height; other hours reach 15%.
                c.drawLine(x, 0, x, hour % 12 == 0 ? .33f * height : .15f * height, paint);

                int textY = Math.round(height / 2f
                        + textPaint.getFontSpacing() / 2.0f);

                paint.setStyle(Style.FILL);

                String s = "";
                // Midnight is always labelled, in bold with the date, whatever labelStep is.
                if (hour == 0) {
                    textPaint.setTypeface(DEFAULT_BOLD);
                    tempTime.set(tick);
                    s = tempTime.format(dateFormat);
                } else {
                    // Other hours are labelled only on multiples of labelStep. With a 12-hour
                    // clock in portrait on a non-xlarge screen the step is 3, giving labels at 3,
                    // 6, 9 and so on, with 12 in bold.
                    if (hour % labelStep != 0)
                        continue;
                    textPaint.setTypeface((hour == 12) ? DEFAULT_BOLD
                            : regularTypeface);

                    tempTime.set(tick);
                    s = tempTime.format(hourFormat);
                    // %l pads single-digit hours with a leading space, and the trim keeps centred
                    // labels aligned.
                    s = s.trim();
                }
                c.drawText(s, x, textY, textPaint);
            }
        }
    }

    /**
     * Fills a rectangle from the top down to the given height with a two-colour horizontal
     * gradient from startX to endX. It draws only when at least one end lies within [0, width].
     * The shader is cleared afterwards so later fills use the plain paint colour.
     */
    private void drawGradientBand(Canvas c, float height, float startX,
                                  float endX, int startColor, int endColor) {
        boolean needDraw = false;

        // Only draw bands that reach into the view
        if (startX >= 0 && startX <= width) {

            needDraw = true;

        } else if (endX >= 0 && endX <= width) {

            needDraw = true;
        }

        if (!needDraw) {

            return;
        }

        path.reset();
        path.moveTo(startX, 0);
        path.lineTo(startX, height);
        path.lineTo(endX, height);
        path.lineTo(endX, 0);
        path.lineTo(startX, 0);

        paint.setShader(new LinearGradient(startX, 0, endX, 0, startColor,
                endColor, Shader.TileMode.REPEAT));
        c.drawPath(path, paint);
        paint.setShader(null);

    }

    /**
     * Same as drawGradientBand but with a colour array and stop positions. LinearGradient requires
     * both arrays to have the same length, so every caller passes three colours with the
     * three-entry stop arrays.
     */
    private void drawGradientStops(Canvas c, float height, int startX,
                                   int endX, int gradientColors[], float gradientStopArray[]) {

        boolean needDraw = false;

        // Only draw bands that reach into the view
        if (startX >= 0 && startX <= width) {

            needDraw = true;

        } else if (endX >= 0 && endX <= width) {

            needDraw = true;
        }

        if (!needDraw) {

            return;
        }

        path.reset();
        path.moveTo(startX, 0);
        path.lineTo(startX, height);
        path.lineTo(endX, height);
        path.lineTo(endX, 0);
        path.lineTo(startX, 0);

        paint.setShader(new LinearGradient(startX, 0, endX, 0, gradientColors,
                gradientStopArray, Shader.TileMode.REPEAT));

        c.drawPath(path, paint);
        paint.setShader(null);
    }

    /**
     * Draws a 60-minute window from time − 30 min, with width/60 pixels per minute and one tick
     * per minute. Because time is already on a whole minute, every tick falls on a minute
     * boundary. It then adds markers for today's sun and moon events that fall inside the window.
     */
    private void drawHourView(Canvas c) {

        paint.setStyle(Style.STROKE);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(3);
        float pixelsPerMinute = width / 60;
        long startTime = time - HOUR_MILLIS / 2;

        long tick = startTime;

        int labelStep = (isLandscape) ? minuteLabelStep : minuteTickStep;

        // tick advances with i, so tempTime below always holds the minute being drawn at x.
        for (int i = 0; i < 60; i++, tick += MINUTE_MILLIS) {
            paint.setColor(lineColor);
            paint.setStrokeWidth(2);
            int x = (int) (i * pixelsPerMinute);

            int minute;
            tempTime.set(tick);

            minute = tempTime.minute;

            float tickHeight = height * .15f;

            // Multiples of 10 get a third of the height and other multiples of 5 a quarter, so 0
            // and 30 are tall ticks as well.
            if (minute % 10 == 0) {

                tickHeight = height * .33f;

            } else if (minute % 5 == 0) {

                tickHeight = height * .25f;
            }

            c.drawLine(x, 0, x, tickHeight, paint);
            paint.setStyle(Style.FILL);

            textPaint.setTypeface(regularTypeface);
            String s = "";
            float textY = height * 0.5f + textPaint.getFontSpacing() * .33f;

            // Full and half hours get a bold label
            if (minute == 0 || minute == 30) {

                textPaint.setTypeface(DEFAULT_BOLD);
                textY = height * 0.5f + textPaint.getFontSpacing() * .33f;

                s = (String) FormatUtil.formatTime(getContext(), tempTime);

                c.drawText(s, x, textY, textPaint);

                if (minute == 0 && tempTime.hour == 0) {

                    textPaint.setTypeface(regularTypeface);
                    textY = height * 0.5f + textPaint.getFontSpacing() * .33f;
                    c.drawText(FormatUtil.formatMonthDayShort(getContext(), tempTime) + "\u25B6", x, textY + textPaint.getFontSpacing(),
                            textPaint);
                }
            } else {

                // labelStep is 10 or 5 from init, so the plain minute labels fall on multiples of
                // the step other than 0 and 30.
                if (minute % labelStep == 0) {

                    s = tempTime.format(minuteFormat);
                    c.drawText(s, x, textY, textPaint);
                }
            }
        }

        paint.setStrokeWidth(5);
        // Draw sun event markers

        float sunY = height * .33f;

        // Only today's events are marked. An event from an adjacent day that falls inside the ±30
        // min window gets no marker.
        DayEvents counts = model.getDayEvents();

        DailyRiseSet evt = counts.getSunToday();
        if (settings.isDisplaySun()
                || settings.isDisplaySunrise()) {

            for (RiseSetType rst : SUN_EVENTS) {

                RiseSetEvent event = evt.getEvent(rst);
                // A continue inside the switch below also moves the for loop on to the next type,
                // so no line is drawn for skipped types.
                if (event == null || event.unavailable)
                    continue;

                // The long division truncates to whole minutes before scaling. An event 30 min 40
                // s after startTime lands at 30 × pixelsPerMinute.
                int sunriseX = (int) (((event.getTime() - startTime) / MINUTE_MILLIS) * pixelsPerMinute);
                // The strict bounds drop markers exactly on either edge.
                if (sunriseX > 0 && sunriseX < width) {

                    switch (event.getType()) {

                        case SolarNoon:
                            paint.setColor(sunNoonColor);
                            break;
                        case Sunrise:

                            paint.setColor(sunriseColor);
                            break;
                        case Sunset:
                            paint.setColor(sunsetColor);
                            break;

                        case BlueHourEveningBegin:
                        case BlueHourEveningEnd:
                        case BlueHourMorningBegin:
                        case BlueHourMorningEnd:
                            paint.setColor(blueHourColor);
                            break;

                        case GoldenHourMorningEnd:
                        case GoldenHourEveningBegin:
                            paint.setColor(goldenHourColor);
                            break;

                        // Each twilight marker needs isDisplayDawn and a twilight mode matching
                        // its own level. Dusk markers are gated by the same isDisplayDawn flag.
                        case DawnNautical:
                            if (settings.isDisplayDawn()
                                    && settings.getTwilightMode() == TwilightMode.NAUTICAL) {

                                paint.setColor(twilightDawnColor);
                            } else {

                                continue;
                            }
                            break;
                        case DawnCivil:
                            if (settings.isDisplayDawn()
                                    && settings.getTwilightMode() == TwilightMode.CIVIL) {

                                paint.setColor(twilightDawnColor);
                            } else {

                                continue;
                            }
                            break;
                        case DawnAstronomical:
                            if (settings.isDisplayDawn()
                                    && settings.getTwilightMode() == TwilightMode.ASTRONOMICAL) {

                                paint.setColor(twilightDawnColor);
                            } else {

                                continue;
                            }
                            break;

                        case DuskNautical:
                            if (settings.isDisplayDawn()
                                    && settings.getTwilightMode() == TwilightMode.NAUTICAL) {

                                paint.setColor(twilightDuskColor);
                            } else {

                                continue;
                            }
                            break;
                        case DuskCivil:
                            if (settings.isDisplayDawn()
                                    && settings.getTwilightMode() == TwilightMode.CIVIL) {

                                paint.setColor(twilightDuskColor);
                            } else {

                                continue;
                            }
                            break;
                        case DuskAstronomical:
                            if (settings.isDisplayDawn()
                                    && settings.getTwilightMode() == TwilightMode.ASTRONOMICAL) {

                                paint.setColor(twilightDuskColor);
                            } else {

                                continue;
                            }
                            break;
                        // SolarNoon reaches its own case above; any type without a case gets no
                        // marker.
                        default:
                            continue;
                    }

                    c.drawLine(sunriseX, 0, sunriseX, sunY, paint);
                }
            }
        }

        // Draw moon events moonrise, moonset
        int moonriseX;

        // Moon markers use today's moon model and the same pixel conversion and edge rule as the
        // sun markers.
        DailyRiseSet moonCounts = counts.getMoonToday();

        if (settings.isDisplayMoon()
                || settings.isDisplayMoonrise()) {

            for (RiseSetType rst : MOON_EVENTS) {
                RiseSetEvent event = moonCounts.getEvent(rst);
                if (event == null || event.unavailable)
                    continue;

                moonriseX = (int) (((event.getTime() - startTime) / MINUTE_MILLIS) * pixelsPerMinute);

                if (moonriseX > 0 && moonriseX < width) {

                    switch (event.getType()) {

                        case Moonrise:

                            paint.setColor(moonriseColor);
                            break;
                        case Moonset:
                            paint.setColor(moonsetColor);
                            break;
                        default:
                            continue;

                    }

                    c.drawLine(moonriseX, 0, moonriseX, sunY, paint);
                }


            }
        }
    }

    /**
     * Draws a neutral band in the top strip for each twilight-visibility band of today, yesterday
     * and tomorrow. −100 marks that nothing has been drawn yet. A band whose start time equals the
     * last one drawn is skipped, so a band shared between two days is painted once.
     */
    private void drawMoonVisibility(Canvas c, float pixelsPerMinute,
                                    long startTime, float height) {

        paint.setStyle(Style.FILL);
        paint.setColor(Color.BLACK);

        BandGeometry moonGeom = AstronomyEngine.getInstance().getDayEvents().getMoonBands().getTodayBand();
        long lastMoonTime = -100;
        if (moonGeom != null && moonGeom.getVisibility() == MoonVisibility.VISIBLE_DURING_TWILIGHT) {
            lastMoonTime = moonGeom.getStartTime();
            long endMoonTime = moonGeom.getEndTime();

            drawMoonBand(c, toPixelOffset(lastMoonTime, startTime, pixelsPerMinute),
                    toPixelOffset(endMoonTime, startTime, pixelsPerMinute), height);
        }
        moonGeom = AstronomyEngine.getInstance().getDayEvents().getMoonBands().getYesterdayBand();

        // Compared with today's start. If yesterday's band is drawn, lastMoonTime moves to it, and
        // tomorrow's check compares against that instead.
        if (moonGeom != null && moonGeom.getVisibility() == MoonVisibility.VISIBLE_DURING_TWILIGHT && moonGeom.getStartTime() != lastMoonTime) {
            lastMoonTime = moonGeom.getStartTime();
            long endMoonTime = moonGeom.getEndTime();

            drawMoonBand(c, toPixelOffset(lastMoonTime, startTime, pixelsPerMinute),
                    toPixelOffset(endMoonTime, startTime, pixelsPerMinute), height);
        }

        moonGeom = AstronomyEngine.getInstance().getDayEvents().getMoonBands().getTomorrowBand();

        if (moonGeom != null && moonGeom.getVisibility() == MoonVisibility.VISIBLE_DURING_TWILIGHT && moonGeom.getStartTime() != lastMoonTime) {
            long startMoonTime = moonGeom.getStartTime();
            long endMoonTime = moonGeom.getEndTime();

            drawMoonBand(c, toPixelOffset(startMoonTime, startTime, pixelsPerMinute),
                    toPixelOffset(endMoonTime, startTime, pixelsPerMinute), height);
        }
    }

    /**
     * Fills from the top to the given height with the five-colour neutral gradient on MOON_STOPS,
     * so both ends fade to transparent. It draws only when one end lies within [0, width].
     */
    private void drawMoonBand(Canvas c, int startX, int endX, float height) {
        boolean needDraw = false;

        // Only draw bands that reach into the view
        if (startX >= 0 && startX <= width) {

            needDraw = true;

        } else if (endX >= 0 && endX <= width) {

            needDraw = true;
        }

        if (!needDraw) {

            return;
        }

        path.reset();
        path.moveTo(startX, 0);
        path.lineTo(startX, height);
        path.lineTo(endX, height);
        path.lineTo(endX, 0);
        path.lineTo(startX, 0);

        paint.setShader(new LinearGradient(startX, 0, endX, 0, neutralGradientColors,
                MOON_STOPS, Shader.TileMode.REPEAT));
        c.drawPath(path, paint);
        paint.setShader(null);
    }

    /**
     * Walks the sorted moon rise and set events in pairs. Each rise followed by a set gets a
     * moonlight gradient in the bottom strip of the given height; that height parameter hides the
     * field, so this.height is the full view height. Afterwards at most one solid moonlight
     * rectangle is added for a moon that stays up, and the method returns without it when no such
     * case applies.
     */
    private void drawTwilightBands(Canvas c, float pixelsPerMinute,
                                   long startTime, float height) {

        refreshMoonEvents();

        paint.setStyle(Style.FILL);
        paint.setColor(Color.BLACK);
        RiseSetEvent last = null;
        RiseSetEvent first = null;
        // first and last record the earliest and latest events for the edge cases after the loop.
        for (RiseSetEvent cur : moonEvents) {
            if (last != null) {

                switch (last.getType()) {
                    case Moonrise:

                        switch (cur.getType()) {

                            case Moonset:

                                paint.setColor(Color.BLACK);
                                drawTwilightGradient(
                                        c,
                                        eventToX(last, startTime,
                                                pixelsPerMinute),
                                        eventToX(cur, startTime,
                                                pixelsPerMinute), height);
                                break;
                        }
                        break;

                    case Moonset:

                        switch (cur.getType()) {

                            case Moonrise:

                                rect.set(eventToX(last, startTime,
                                                pixelsPerMinute),
                                        this.height - height,
                                        eventToX(cur, startTime,
                                                pixelsPerMinute),
                                        height);
                                paint.setStyle(Style.FILL);
                                paint.setColor(moonNightColor);
                                break;
                        }
                        break;
                }
            }
            if (first == null)
                first = cur;
            last = cur;
        }
        // The first matching case wins. If tomorrow's moon stays up, the fill runs from the last
        // event to the right edge. Otherwise, if yesterday's moon stayed up, it runs from the left
        // edge to the first event. If today's moon stays up with no events at all, it covers the
        // whole width.
        AstronomyUtil.RiseSetState state = model.getDayEvents().getMoonTomorrow().getRiseSetState();
        if (state == AstronomyUtil.RiseSetState.StateAlwaysAbove && last != null) {

            rect.set(eventToX(last, startTime, pixelsPerMinute), this.height - height, width,
                    this.height);

        } else if (model.getDayEvents().getMoonYesterday().getRiseSetState() == AstronomyUtil.RiseSetState.StateAlwaysAbove
                && first != null) {
            rect.set(0, this.height - height,
                    eventToX(first, startTime, pixelsPerMinute), this.height);
        } else if (model.getDayEvents().getMoonToday().getRiseSetState() == AstronomyUtil.RiseSetState.StateAlwaysAbove
                && first == null) {

            rect.set(0, this.height - height, width, this.height);
        } else {

            return;
        }
        paint.setStyle(Style.FILL);
        paint.setColor(moonlightColor);
        c.drawRect(rect, paint);
    }

    /**
     * Like drawMoonBand but anchored to the bottom of the view. It spans from this.height − height
     * down to this.height, using the moon gradient with transparent ends.
     */
    private void drawTwilightGradient(Canvas c, int startX, int endX,
                                      float height) {
        boolean needDraw = false;

        // Only draw bands that reach into the view
        if (startX >= 0 && startX <= width) {

            needDraw = true;
        } else if (endX >= 0 && endX <= width) {

            needDraw = true;
        }

        if (!needDraw) {

            return;

        }

        path.reset();
        path.moveTo(startX, this.height - height);
        path.lineTo(startX, this.height);
        path.lineTo(endX, this.height);
        path.lineTo(endX, this.height - height);
        path.lineTo(startX, this.height - height);

        paint.setShader(new LinearGradient(
                startX, 0, endX, 0,
                moonGradientColors,
                TWILIGHT_STOPS,
                Shader.TileMode.REPEAT));
        c.drawPath(path, paint);
        paint.setShader(null);
    }

    /**
     * Paints the full-height sun bands as a state machine over consecutive sorted events. The pair
     * (previous, current) selects a two-colour blend, a solid fill, or a three-stop gradient drawn
     * directly inside the switch. A pair with no case is left unpainted, so the background shows.
     * For example, Sunset followed by BlueHourEveningBegin blends sunsetColor into blueHourColor
     * between their two x positions.
     */
    private void drawTwilightSegments(Canvas c, float pixelsPerMinute,
                                      long startTime, float height) {

        refreshSunEvents();
        paint.setStyle(Style.FILL);

        // Previous event
        RiseSetEvent last = null;

        // How the band between the previous and the current event is painted
        boolean solid;
        boolean blend;

        // Solid color for solid painted bands
        int solidColor = 0;

        // Gradient start / end
        int gradientStart = 0x0;
        int gradientEnd = 0x0;

        for (RiseSetEvent cur : sunEvents) {

            if (last != null) {

                // Reset for every pair so an earlier choice cannot paint this band. The colour
                // variables are not reset, but they are read only when a flag is set.
                solid = false;
                blend = false;

                RiseSetType lastEventType = last.getType();
                RiseSetType currentEventType = cur.getType();

                switch (lastEventType) {

                    case BlueHourEveningBegin:
                        switch (currentEventType) {

                            case BlueHourEveningEnd:
                                blend = true;
                                gradientStart = blueHourColor;
                                gradientEnd = blueHourEndColor;
                                break;

                            case Sunrise:
                                blend = true;
                                gradientStart = blueHourColor;
                                gradientEnd = sunriseColor;
                                break;

                            case DuskAstronomical:
                            case DuskCivil:
                            case DuskNautical:
                                solid = true;
                                solidColor = blueHourColor;
                                break;

                            default:
                                break;
                        }
                        break;

                    case BlueHourEveningEnd:
                        switch (currentEventType) {

                            // Draws directly with dawnColors (blue-hour end, night, blue-hour end
                            // on half stops), then leaves both flags false so nothing else paints
                            // this band.
                            case BlueHourMorningBegin:
                                drawGradientStops(c, height,
                                        eventToX(last, startTime, pixelsPerMinute),
                                        eventToX(cur, startTime, pixelsPerMinute),
                                        dawnColors, SPLIT_STOPS_ALT);
                                break;

                            case Sunrise:
                                blend = true;
                                gradientStart = blueHourEndColor;
                                gradientEnd = sunriseColor;
                                break;

                            case DawnAstronomical:
                            case DawnNautical:
                            case DuskAstronomical:
                            case DuskCivil:
                            case DuskNautical:
                                blend = true;
                                gradientStart = blueHourEndColor;
                                gradientEnd = nightColor;
                                break;

                            case DawnCivil:
                                blend = true;
                                gradientStart = nightColor;
                                gradientEnd = blueHourColor;
                                break;

                            default:
                                break;
                        }
                        break;

                    case BlueHourMorningBegin:
                        switch (currentEventType) {
                            case BlueHourMorningEnd:
                                blend = true;
                                gradientStart = blueHourColor;
                                gradientEnd = blueHourEndColor;
                                break;
                            case DawnCivil:
                                solid = true;
                                solidColor = blueHourColor;
                                break;
                            case DuskCivil:
                                blend = true;
                                gradientStart = blueHourEndColor;
                                gradientEnd = blueHourColor;
                                break;
                            default:
                                break;
                        }
                        break;

                    case BlueHourMorningEnd:
                        switch (currentEventType) {

                            case BlueHourEveningBegin:
                                solid = true;
                                solidColor = blueHourColor;
                                break;

                            case Sunrise:
                                blend = true;
                                gradientStart = blueHourColor;
                                gradientEnd = sunriseColor;
                                break;

                            default:
                                break;
                        }
                        break;

                    case DawnAstronomical:
                    case DawnCivil:
                    case DawnNautical:

                        switch (currentEventType) {

                            case BlueHourEveningEnd:
                            case DuskCivil:
                                solid = true;
                                solidColor = nightColor;
                                break;
                            case BlueHourMorningBegin:
                                blend = true;
                                gradientStart = nightColor;
                                gradientEnd = blueHourEndColor;
                                break;
                            case BlueHourMorningEnd:
                                // Only civil dawn gets the solid blue fill before morning blue
                                // hour ends; nautical or astronomical dawn leaves this band
                                // unpainted.
                                if (lastEventType == DawnCivil) {
                                    solid = true;
                                    solidColor = blueHourColor;
                                }
                                break;
                            case Sunrise:
                                blend = true;
                                gradientStart = blueHourColor;
                                gradientEnd = sunriseColor;
                                break;
                            case DuskAstronomical:
                            case DuskNautical:
                                // Dawn followed by astronomical or nautical dusk gets nightColors:
                                // night at both ends and blue at the midpoint.
                                drawGradientStops(c, height,
                                        eventToX(last, startTime, pixelsPerMinute),
                                        eventToX(cur, startTime, pixelsPerMinute),
                                        nightColors, SPLIT_STOPS);
                                break;
                            default:
                                break;
                        }
                        break;

                    case DuskAstronomical:
                    case DuskCivil:
                    case DuskNautical:

                        switch (currentEventType) {

                            case Sunrise:
                                blend = true;
                                gradientStart = nightColor;
                                gradientEnd = sunriseColor;
                                break;
                            case BlueHourEveningEnd:
                                // Only civil dusk blends into the end of evening blue hour; the
                                // other dusk levels leave this band unpainted.
                                if (lastEventType == DuskCivil) {
                                    blend = true;
                                    gradientStart = blueHourColor;
                                    gradientEnd = blueHourEndColor;
                                }
                                break;
                            case BlueHourMorningBegin:
                                blend = true;
                                // The gradient starts blue after civil dusk and dark after
                                // nautical or astronomical dusk.
                                gradientStart = (lastEventType == DuskCivil) ? blueHourColor : nightColor;
                                gradientEnd = blueHourEndColor;
                                break;
                            case BlueHourMorningEnd:
                                blend = true;
                                gradientStart = nightColor;
                                gradientEnd = blueHourEndColor;
                                break;
                            case DawnAstronomical:
                            case DawnNautical:
                                solid = true;
                                solidColor = nightColor;
                                break;
                            case DawnCivil:
                                solid = true;
                                solidColor = blueHourColor;
                                break;
                            default:
                                break;
                        }
                        break;

                    case GoldenHourEveningBegin:
                        switch (currentEventType) {
                            case GoldenHourMorningEnd:
                                solid = true;
                                solidColor = daylightColor;
                                break;
                            case Sunset:
                                blend = true;
                                gradientStart = sunCurrentAltColor;
                                gradientEnd = sunsetColor;
                                break;
                            default:
                                break;
                        }
                        break;

                    case GoldenHourMorningEnd:
                        switch (currentEventType) {
                            case GoldenHourEveningBegin:
                                // Between golden-hour end and golden-hour begin, noonColors peaks
                                // at sunNoonColor in the middle of the band with daylightColor at
                                // both ends.
                                drawGradientStops(c, height,
                                        eventToX(last, startTime, pixelsPerMinute),
                                        eventToX(cur, startTime, pixelsPerMinute),
                                        noonColors, HALF_STOPS);
                                break;
                            case Sunset:
                                blend = true;
                                gradientStart = sunCurrentColor;
                                gradientEnd = sunsetColor;
                                break;
                            default:
                                break;
                        }
                        break;

                    case Sunrise:
                        switch (currentEventType) {
                            case GoldenHourMorningEnd:
                                blend = true;
                                gradientStart = sunriseColor;
                                gradientEnd = sunCurrentColor;
                                break;
                            case Sunset:
                                blend = true;
                                gradientStart = sunriseColor;
                                gradientEnd = sunsetColor;
                                break;
                            default:
                                break;
                        }
                        break;

                    case Sunset:
                        switch (currentEventType) {
                            case BlueHourEveningBegin:
                            case DuskAstronomical:
                            case DuskCivil:
                            case DuskNautical:
                                blend = true;
                                gradientStart = sunsetColor;
                                gradientEnd = blueHourColor;
                                break;
                            case Sunrise:
                                // Sunset directly followed by Sunrise, with no twilight event
                                // between them in the list, gets sunsetColors: sunset colour, then
                                // blue at the midpoint, then sunrise colour.
                                drawGradientStops(c, height,
                                        eventToX(last, startTime, pixelsPerMinute),
                                        eventToX(cur, startTime, pixelsPerMinute),
                                        sunsetColors, HALF_STOPS);
                                break;
                            default:
                                break;
                        }
                        break;

                    default:
                        break;

                }

                // Each case sets at most one flag, so blend and solid never both apply.
                if (blend) {
                    drawGradientBand(c, height,
                            eventToX(last, startTime, pixelsPerMinute),
                            eventToX(cur, startTime, pixelsPerMinute),
                            gradientStart,
                            gradientEnd);
                } else if (solid) {
                    // Solid fills skip the on-screen test of the gradient helpers; anything
                    // outside the view falls outside the canvas.
                    rect.set(eventToX(last, startTime, pixelsPerMinute), 0,
                            eventToX(cur, startTime, pixelsPerMinute), height);

                    paint.setStyle(Style.FILL);
                    paint.setColor(solidColor);
                    c.drawRect(rect, paint);
                }
            }

            // cur is now last
            last = cur;
        }
    }

    /**
     * Draws a 365-day window centred on time, for the year from model.getYear() and the years on
     * either side. Seasonal gradient bands come first, then month ticks and labels, then equinox
     * and solstice markers, then highlighted full moons. The later equinox and solstice code reads
     * the list indices as March equinox 0, June solstice 1, September equinox 2 and December
     * solstice 3.
     */
    private void drawYearView(Canvas c) {

        int year = model.getYear();
        long startTime = time - YEAR_MILLIS / 2;
        long endTime = time + YEAR_MILLIS / 2;
        float tickY = .15f * height;
        paint.setStyle(Style.FILL);

        float lastX = 0;
        float x = 0;
        float barY = this.height;
        int a, b;

        long lastM = -1;
        // Twelve seasonal events across three years yield eleven bands, one between each pair of
        // consecutive events. The colours come from the index of the band's ending event.
        for (int i = -1; i < 2; i++) {

            List<Long> solsticesEquinoxes = YearlyData.getInstance().getSolsticesAndEquinoxes(year + i);
            for (int j = 0; j < 4; j++) {

                a = 0;
                b = 0;

                long m = solsticesEquinoxes.get(j);

                if (j == 0) {

                    // Every band has the shared middle literal at one end. darkMode swaps which of
                    // the other two literals sits at the outer end.
                    a = darkMode ? 0xFF8D8D8F : 0xFF1D1D1F;
                    b = 0xFF4D4D4F;
                } else if (j == 1) {

                    a = 0xFF4D4D4F;
                    b = darkMode ? 0xFF1D1D1F : 0xFF8D8D8F;
                } else if (j == 2) {

                    a = darkMode ? 0xFF1D1D1F : 0xFF8D8D8F;
                    b = 0xFF4D4D4F;
                } else if (j == 3) {

                    a = 0xFF4D4D4F;
                    b = darkMode ? 0xFF8D8D8F : 0xFF1D1D1F;
                }

                // lastM is −1 only before the first event, so the first event only seeds the
                // position. lastX takes the previous x, so consecutive bands abut.
                if (lastM != -1) {

                    lastX = x;
                    // Converts the position to a fraction of the window. For example, with width
                    // 1000, an event 91.25 days after startTime lands at 91.25/365 × 1000 = 250.
                    x = (m - startTime) / ((float) YEAR_MILLIS) * width;
                    drawGradientBand(c, barY, (int) lastX, (int) x, a, b);

                }

                lastM = m;
            }
        }

        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(2);

        paint.setColor(lineColor);

        for (int year2 = -1; year2 < 2; year2++) {

            List<Long> months = monthStartTimes(year + year2);

            // Month labels use monthTickStep in portrait and monthLabelStep in landscape; ticks
            // are drawn for every month.
            int step = monthTickStep;

            if (isLandscape) {

                step = monthLabelStep;
            }

            int i = 0;
            for (long millis : months) {
                long monthStart = millis;

                if (monthStart > startTime && monthStart < endTime) {

                    float x2 = Math.round((monthStart - startTime) / ((float) YEAR_MILLIS) * width);
                    paint.setStyle(Style.STROKE);
                    c.drawLine(x2, 0, x2, tickY, paint);
                    paint.setStyle(Style.FILL);

                    // January carries the year with a right-pointing triangle on a second line.
                    // July carries the year between left and right triangles. Both appear whatever
                    // the step.
                    if (i == 0) {
                        textPaint.setTypeface(DEFAULT_BOLD);
                        c.drawText((year + year2) + "\u25B6", x2, this.height * .5f + textPaint.getFontSpacing() * .33f + textPaint.getFontSpacing(),
                                textPaint);

                    } else if (i == 6) {

                        textPaint.setTypeface(DEFAULT_BOLD);
                        c.drawText("\u25C0" + (year + year2) + "\u25B6", x2, this.height * .5f + textPaint.getFontSpacing() * .33f + textPaint.getFontSpacing(),
                                textPaint);
                    }

                    if (i % step == 0) {

                        textPaint.setTypeface(regularTypeface);
                        String string;
                        if (showDates) {

                            tempTime.set(monthStart);
                            string = tempTime.format("%b");
                        } else {

                            // Months are numbered from 1
                            string = "" + (i + 1);
                        }
                        c.drawText(string, x2, this.height * .5f + textPaint.getFontSpacing() * .33f, textPaint);
                    }
                }
                // Incremented for months outside the window as well, so i always equals the month
                // index.
                i++;
            }

        }
        paint.setStrokeWidth(5);

        // The March setting controls both equinox markers, and the June setting controls both
        // solstice markers.
        if (settings.isDisplayEquinoxMarch()
                || settings.isDisplaySolsticeJune()) {

            int color;

            // Annotate the equinoxes (march, september) and solstices (june, december)
            barY = this.height * .33f;

            for (int year2 = -1; year2 < 2; year2++) {

                List<Long> solsticesEquinoxes = YearlyData.getInstance().getSolsticesAndEquinoxes(year + year2);
                long ms;
                if (settings.isDisplayEquinoxMarch()) {
                    ms = solsticesEquinoxes.get(0);

                    if (ms > startTime && ms < endTime) {

                        x = Math.round((ms - startTime) / ((float) YEAR_MILLIS) * width);

                        color = marchEquinoxColor;
                        paint.setColor(color);
                        c.drawLine(x, 0, x, barY, paint);

                    }
                    ms = solsticesEquinoxes.get(2);

                    if (ms > startTime && ms < endTime) {

                        x = Math.round((ms - startTime) / ((float) YEAR_MILLIS) * width);

                        color = septemberEquinoxColor;
                        paint.setColor(color);
                        c.drawLine(x, 0, x, barY, paint);

                    }
                }
                if (settings.isDisplaySolsticeJune()) {
                    ms = solsticesEquinoxes.get(1);

                    if (ms > startTime && ms < endTime) {

                        x = Math.round((ms - startTime) / ((float) YEAR_MILLIS) * width);

                        color = juneSolsticeColor;
                        paint.setColor(color);
                        c.drawLine(x, 0, x, barY, paint);

                    }
                    ms = solsticesEquinoxes.get(3);

                    if (ms > startTime && ms < endTime) {

                        x = Math.round((ms - startTime) / ((float) YEAR_MILLIS) * width);

                        color = decemberSolsticeColor;
                        paint.setColor(color);
                        c.drawLine(x, 0, x, barY, paint);
                    }
                }
            }
        }

        // Annotate full moons
        if (settings.isDisplayMoon()
                || settings.isDisplayMoonrise()) {

            // Only full moons flagged as highlighted and strictly inside the window get a tick and
            // a text mark just above the label line.
            float length = this.height * .15f;
            paint.setColor(Color.WHITE);
            textPaint.setTypeface(DEFAULT_BOLD);

            List<YearlyData.MoonPhaseEntry> entries;
            for (int y = year - 1; y < year + 2; y++) {

                entries = YearlyData.getInstance().getMoonPhases(y);
                for (YearlyData.MoonPhaseEntry e : entries) {

                    long ms = e.getTime();
                    if (e.isHighlighted() && ms > startTime && ms < endTime && e.getPhase() == MoonUtil.MoonPhase.PhaseFull) {

                        x = Math.round((ms - startTime) / ((float) YEAR_MILLIS) * width);

                        // Replaces the white set above, so the tick uses moonlightColor.
                        paint.setColor(moonlightColor);
                        c.drawLine(x, 0, x, length, paint);
                        c.drawText("\u25CF!", x, this.height * .5f + textPaint.getFontSpacing() * 0.33f - textPaint.getFontSpacing(), textPaint);

                    }
                }
            }
        }
    }

    /**
     * Truncates the offset to whole minutes by long division, then scales and rounds. For example,
     * at 0.5 px/min an offset of 90,500 ms gives 1 minute × 0.5 = 0.5, which rounds to 1. Negative
     * offsets truncate toward zero.
     */
    private int toPixelOffset(long millis, long startTime, float pixelsPerMinute) {
        return Math.round(((millis -
                startTime) / MINUTE_MILLIS) * pixelsPerMinute);
    }

    /**
     * Same conversion as toPixelOffset; a null event maps to x = 0.
     */
    private int eventToX(RiseSetEvent event, long startTime, float pixelsPerMinute) {
        return event == null ? 0 : Math.round(((event.getTime() -
                startTime) / MINUTE_MILLIS) * pixelsPerMinute);
    }

    /**
     * On a cache miss it computes local midnight on the 1st of each of the twelve months in
     * tempTime's zone. The list is put into the cache before it is filled, and the cached list
     * itself is returned, so callers must not modify it.
     */
    private List<Long> monthStartTimes(int year) {
        List<Long> retVal;
        retVal = yearCache.get(year);
        if (retVal == null) {
            retVal = new ArrayList<>();
            yearCache.put(year, retVal);
            for (int i = 0; i < 12; i++) {
                tempTime.set(0, 0, 0, 1, i, year);
                tempTime.normalize(false);
                retVal.add(tempTime.toMillis(false));
            }
        }

        return retVal;
    }

    /**
     * Moon counterpart of refreshSunEvents, collecting only available rise and set events from the
     * three days. It rebuilds only when the engine's cache key changes, and it sorts so that
     * drawTwilightBands can pair neighbours.
     */
    private void refreshMoonEvents() {

        if (!model.getCacheKey().equals(moonCacheKey)) {

            // Cache is stale - re-compute all events
            moonEvents.clear();
            moonModels.clear();

            // Collect events for model day, and before and after
            moonModels.add(model.getDayEvents().getMoonYesterday());
            moonModels.add(model.getDayEvents().getMoonToday());
            moonModels.add(model.getDayEvents().getMoonTomorrow());

            for (DailyRiseSet moonModel : moonModels) {

                // Only rise and set events are collected
                RiseSetEvent event = moonModel.getEvent(RiseSetType.Moonrise);
                if (event != null && !event.unavailable)
                    moonEvents.add(event);

                event = moonModel.getEvent(RiseSetType.Moonset);
                if (event != null && !event.unavailable)
                    moonEvents.add(event);

            }

            // Make sure we sort the events!
            Collections.sort(moonEvents);

            // Remember what the events were computed for
            moonCacheKey = model.getCacheKey();
        }
    }

    /**
     * Sets the window centre to a whole minute, so 10:15:42 becomes 10:15:00. With canSwitch it
     * first drops to ADHOC, which stops the clock ticker. It notifies the delegate without a null
     * check, so a delegate must be set first, and it does not request a redraw itself.
     */
    public void applyTime(long timeMillis, boolean canSwitch) {

        if (canSwitch) {
            setTimeKeepingMode(KeepingMode.ADHOC);
        }
        this.time = timeMillis;
        currentTime.set(time);

        // For "clock" mode, we're only interested in whole minutes (don't care
        // about seconds, etc.) So normalize the time to whole minutes.
        currentTime.set(0, currentTime.minute, currentTime.hour, currentTime.monthDay, currentTime.month, currentTime.year);
        // time and lastSetTime are kept equal so later scroll deltas start from the applied
        // minute.
        lastSetTime = time = currentTime.toMillis(false);

        // The time has changed, so the events in the sky must be recomputed
        sunDirty = true;
        moonDirty = true;

        delegate.onViewChanged(span, currentTime);
    }

    public void switchToClock() {

        setTimeKeepingMode(KeepingMode.CLOCK);
    }

    public void toggleKeepingMode() {

        switch (keepingMode) {

            case ADHOC:
                setTimeKeepingMode(KeepingMode.CLOCK);
                break;
            case CLOCK:
                setTimeKeepingMode(KeepingMode.ADHOC);
                break;
        }
    }

    /**
     * Treats the amount as a fraction of the visible span, so 0.5 in DAY moves 12 hours. Changes
     * below one minute (one day in YEAR) accumulate in pendingDelta. In DAY, 0.0005 gives 43,200
     * ms, which is stored; a second 0.0005 brings the total to 86,400 ms, which is applied. The
     * result is truncated to the minute, so the net move is 1 minute and the spare 26.4 s is
     * dropped.
     */
    void scrollTime(float scrollAmountPixels) {

        boolean doApply = true;
        long timeChange = 0;
        switch (getSpan()) {

            case YEAR:
                timeChange = +pendingDelta
                        + (long) (1.0f * scrollAmountPixels * YEAR_MILLIS);

                // Year scrolling moves in whole days
                if (Math.abs(timeChange) >= DAY_MILLIS) {

                    // The long division truncates toward zero, so 1.7 days of scroll moves exactly
                    // 1 day and the remainder is discarded when pendingDelta is reset below.
                    timeChange = Math.round(timeChange / DAY_MILLIS) * DAY_MILLIS;
                } else {

                    pendingDelta = timeChange;
                    doApply = false;
                }

                break;
            case DAY:
                timeChange = +pendingDelta
                        + Math.round(1.0f * scrollAmountPixels * DAY_MILLIS);

                if (Math.abs(timeChange) < MINUTE_MILLIS) {

                    pendingDelta = timeChange;
                    doApply = false;
                }
                break;
            case HOUR:
                timeChange = pendingDelta
                        + Math.round(1.0f * scrollAmountPixels * HOUR_MILLIS);
                if (Math.abs(timeChange) < MINUTE_MILLIS) {

                    pendingDelta = timeChange;
                    doApply = false;
                }
                break;
            default:
                break;
        }

        if (doApply) {

            lastSetTime += timeChange;
            currentTime.set(lastSetTime);
            currentTime.set(0, currentTime.minute,
                    currentTime.hour, currentTime.monthDay,
                    currentTime.month, currentTime.year);
            lastSetTime = currentTime.toMillis(false);
            this.time = lastSetTime;

            // The delegate is notified only when the resulting minute differs from the last
            // reported one.
            if (lastTick != lastSetTime && delegate != null) {
                delegate.onViewChanged(getSpan(), currentTime);
            }
            lastTick = lastSetTime;
            pendingDelta = 0;

        }

    }

    /**
     * setTime forces ADHOC mode, so a time set from outside stops clock following.
     */
    @Override
    public void onTimeSet(long millis) {

        // We've changed the time. We must recompute our events in the sky
        sunDirty = true;
        moonDirty = true;

        setTime(millis);
    }

    @Override
    public void onTimeChanged(Time time) {

        // We've changed the time. We must recompute our events in the sky
        sunDirty = true;
        moonDirty = true;

        setTime(time.toMillis(false));
    }

    /**
     * super.draw runs first so the background sits beneath the bands.
     */
    @Override
    public void draw(Canvas c) {
        super.draw(c);

        switch (getSpan()) {

            case YEAR:
                drawYearView(c);
                break;
            case DAY:
                drawDayView(c);
                break;
            case HOUR:
                drawHourView(c);
                break;
        }
    }

    public TimeListener getDelegate() {
        return delegate;
    }

    /**
     * Returns the earlier of the next sun and next moon events, each considered only when its
     * display setting is on. On equal times the sun event is kept, because only a strictly
     * positive difference picks the moon. It returns null when neither applies or nothing is
     * found.
     */
    public RiseSetEvent getNextSignificantEvent() {

        RiseSetEvent sunEvent = null;
        RiseSetEvent moonEvent;

        if (settings.isDisplaySun()
                || settings.isDisplaySunrise()) {

            sunEvent = getNextSignificantSunEvent();
        }

        if (settings.isDisplayMoon() || settings.isDisplayMoonrise()) {

            moonEvent = getNextSignificantMoonEvent();

            if (sunEvent == null) {

                sunEvent = moonEvent;
            } else if (moonEvent != null) {

                sunEvent = sunEvent.getTime() - moonEvent.getTime() > 0 ? moonEvent : sunEvent;
            }
        }

        return sunEvent;
    }

    /**
     * Searches today's and then tomorrow's moonrise and moonset for the earliest one strictly
     * after currentTime. The result is cached until moonDirty is set; a null result is recomputed
     * on every call.
     */
    public RiseSetEvent getNextSignificantMoonEvent() {

        if (moonDirty || cachedMoonEvent == null) {
            RiseSetEvent result = null;

            long currentTime = this.currentTime.toMillis(false);

            DayEvents counts = model.getDayEvents();

            DailyRiseSet dailyCount = counts.getMoonToday();

            for (RiseSetType rst : MOON_EVENTS) {

                RiseSetEvent sv = dailyCount.getEvent(rst);

                if (sv == null) {

                } else {

                    long time = sv.getTime();
                    if (time > currentTime
                            && (result == null || time < result.getTime())) {
                        result = sv;
                    }
                }
            }

            // Then the following day
            dailyCount = counts.getMoonTomorrow();

            for (RiseSetType rst : MOON_EVENTS) {

                RiseSetEvent sv = dailyCount.getEvent(rst);

                if (sv == null) {

                } else {

                    long time = sv.getTime();
                    if (time > currentTime
                            && (result == null || time < result.getTime())) {
                        result = sv;
                    }
                }
            }
            cachedMoonEvent = result;
            moonDirty = false;

        }
        return cachedMoonEvent;
    }

    /**
     * Same search over SUN_EVENTS for today and tomorrow, excluding civil dawn and dusk, with the
     * result cached until sunDirty is set.
     */
    public RiseSetEvent getNextSignificantSunEvent() {

        if (sunDirty || cachedSunEvent == null) {
            RiseSetEvent result = null;

            long currentTime = this.currentTime.toMillis(false);

            DayEvents counts = model.getDayEvents();

            // First consider this day
            DailyRiseSet dailyCount = counts.getSunToday();

            for (RiseSetType rst : SUN_EVENTS) {
                if (rst == RiseSetType.DawnCivil || rst == DuskCivil)
                    continue;

                RiseSetEvent sv = dailyCount.getEvent(rst);

                if (sv == null) {

                } else {

                    long time = sv.getTime();
                    if (time > currentTime
                            && (result == null || time < result.getTime())) {
                        result = sv;
                    }
                }
            }

            // Then the following day
            dailyCount = counts.getSunTomorrow();

            for (RiseSetType rst : SUN_EVENTS) {
                if (rst == RiseSetType.DawnCivil || rst == DuskCivil)
                    continue;

                RiseSetEvent sv = dailyCount.getEvent(rst);

                if (sv == null) {

                } else {

                    long time = sv.getTime();
                    if (time > currentTime
                            && (result == null || time < result.getTime())) {
                        result = sv;
                    }
                }
            }
            cachedSunEvent = result;
            sunDirty = false;

        }

        return cachedSunEvent;
    }

    public Span getSpan() {
        return span;
    }

    /**
     * Returns the live currentTime, which the view keeps mutating, not a snapshot.
     */
    public Time getTime() {
        return this.currentTime;
    }

    public KeepingMode getTimeKeepingMode() {
        return this.keepingMode;
    }

    /**
     * Cancels the pending tick but leaves keepingMode unchanged.
     */
    public void stopClock() {
        handler.removeCallbacks(clockTicker);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {

        // Every touch goes to the gesture detector, and its result decides whether the event is
        // consumed.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Follows the model's time zone. Both Time objects switch together so labels and month starts
     * agree, and cached month starts are dropped because they depend on the zone.
     */
    @Override
    public void onSettingsChanged(AstronomyEngine model) {

        sunDirty = true;
        moonDirty = true;

        // Follow the model's time zone
        if (!currentTime.timezone.equals(model.getTimeZoneId())) {

            currentTime.switchTimezone(model.getTimeZoneId());
            tempTime.switchTimezone(model.getTimeZoneId());
            yearCache.evictAll();
        }
        darkMode = model.isDarkMode();
        invalidate();
    }

    /**
     * Notifies a new non-null delegate immediately so it starts in sync with the current span and
     * time.
     */
    public void setDelegate(TimeListener delegate) {
        this.delegate = delegate;
        if (delegate != null) {
            delegate.onViewChanged(getSpan(), currentTime);
        }
    }

    /**
     * Swaps the engine's compute mode before notifying and redrawing.
     */
    public void setSpan(Span span) {
        this.span = span;
        switch (span) {
            case YEAR:
                model.setComputeMode(AstronomyEngine.ComputeMode.MINIMAL);
                break;
            case DAY:
            case HOUR:
                model.setComputeMode(AstronomyEngine.ComputeMode.AGGRESSIVE);
                break;
        }
        if (delegate != null) {
            delegate.onViewChanged(span, currentTime);
        }
        invalidate();
    }

    public void setTime(long timeMillis) {
        applyTime(timeMillis, true);
    }

    /**
     * Removing first ensures at most one ticker is ever pending. CLOCK posts without delay, so the
     * first tick runs on the next pass of the handler's loop.
     */
    public void setTimeKeepingMode(KeepingMode timeMode) {
        handler.removeCallbacks(clockTicker);
        switch (timeMode) {
            case ADHOC:
                break;
            case CLOCK:
                handler.post(clockTicker);
                break;
        }
        this.keepingMode = timeMode;
    }

    /**
     * A no-op when the zone already matches; otherwise it switches both Time objects, drops cached
     * month starts, redraws and notifies.
     */
    public void setTimeZone(String id) {
        if (!currentTime.timezone.equals(id)) {

            currentTime.switchTimezone(id);
            tempTime.switchTimezone(id);
            yearCache.evictAll();
            invalidate();

            if (delegate != null) {
                delegate.onViewChanged(getSpan(), currentTime);
            }
        }
    }

    /**
     * Builds everything the draw methods use. That covers label steps from the screen size and
     * 24-hour setting, orientation, paints, resource colours, gradient arrays and date and time
     * formats. It ends by truncating the current time to the minute and starting CLOCK mode.
     */
    public void init(Context context) {

        boolean is24hour = DateFormat.is24HourFormat(context);
        // The screen-size bucket is masked out of screenLayout.
        int size = getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Non-xlarge screens label hours every 2 (24-hour) or 3 (12-hour) and minutes every 10.
        // Xlarge screens label every 2 hours and every 5 minutes, with a month step of 1.
        if (size != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            hourTickStep = is24hour ? 2 : 3;
            hourLabelStep = 2;
            minuteTickStep = 10;
            minuteLabelStep = 10;
            monthTickStep = 2;
        } else {

            hourTickStep = 2;
            hourLabelStep = 2;
            minuteTickStep = 5;
            minuteLabelStep = 5;
            monthTickStep = 1;
        }

        monthLabelStep = 1;

        showDates = true;

        // From API 13 the size comes from DisplayMetrics; older releases read the Display's width
        // and height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(metrics);
            isLandscape = (metrics.widthPixels > metrics.heightPixels) ? true
                    : false;
        } else {
            Display display = ((WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            isLandscape = (display.getWidth() > display.getHeight()) ? true
                    : false;
        }

        maxFlingVelocity = ViewConfiguration.get(context)
                .getScaledMaximumFlingVelocity();
        paint = new Paint();
        textPaint = new Paint();

        textPaint.setAntiAlias(true);
        textPaint.setTypeface(lightTypeface);
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setColor(Color.WHITE);

        float textSize = this.getResources().getDimension(
                R.dimen.theme_text_small);
        textPaint.setTextSize(textSize);

        int moonNoonColor = this.getResources().getColor(R.color.moon_noon);
        moonlightColor = this.getResources().getColor(R.color.moonlight);

        int sunCurrentValue = this.getResources().getColor(R.color.sun_current);
        sunriseColor = this.getResources().getColor(R.color.sun_rise);
        sunsetColor = this.getResources().getColor(R.color.sun_set);
        moonriseColor = this.getResources().getColor(R.color.moon_rise);
        moonsetColor = this.getResources().getColor(R.color.moon_set);
        sunNoonColor = this.getResources().getColor(R.color.sun_noon);
        marchEquinoxColor = this.getResources().getColor(R.color.march_equinox);
        decemberSolsticeColor = this.getResources().getColor(R.color.december_solstice);
        juneSolsticeColor = this.getResources().getColor(R.color.june_solstice);
        septemberEquinoxColor = this.getResources().getColor(R.color.september_equinox);
        goldenHourColor = this.getResources().getColor(R.color.golden_hour);
        blueHourColor = this.getResources().getColor(R.color.blue_hour);
        twilightDuskColor = this.getResources().getColor(R.color.twi_dusk);
        twilightDawnColor = this.getResources().getColor(R.color.twi_dawn);

        blueHourEndColor = this.getResources().getColor(R.color.blue_hour_end);
        nightColor = this.getResources().getColor(R.color.night);
        daylightColor = this.getResources().getColor(R.color.daylight);
        sunCurrentColor = sunCurrentValue;
        sunCurrentAltColor = sunCurrentValue;
        moonNightColor = this.getResources().getColor(R.color.moon_night);
        gestureDetector = new GestureDetectorCompat(context, gestureListener);

        sunsetColors = new int[]{sunsetColor, blueHourColor, sunriseColor};

        nightColors = new int[]{nightColor, blueHourColor, nightColor};

        dawnColors = new int[]{blueHourEndColor, nightColor, blueHourEndColor};

        moonGradientColors = new int[]{Color.TRANSPARENT, moonlightColor,
                moonNoonColor, moonlightColor, Color.TRANSPARENT};

        noonColors =
                new int[]{daylightColor, sunNoonColor, daylightColor};

        neutralGradientColors = new int[]{Color.TRANSPARENT, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.TRANSPARENT};
        // Even-odd fill applies to the rectangles drawn through path.
        path.setFillType(Path.FillType.EVEN_ODD);

        // delegate is still null here, so this only sets the engine's compute mode and requests a
        // redraw.
        setSpan(Span.DAY);

        String slash = FormatUtil.getDateSeparator();

        // Month-day-year is kept as the order when getDateFormatOrder throws.
        char dateFormatOrder[] = {'M', 'd', 'y'};
        try {
            dateFormatOrder = DateFormat.getDateFormatOrder(context);
        } catch (Exception e) {
        }

        // A day-first locale gets day/month. A year-first locale gets month/day when M follows y,
        // otherwise day/month. Everything else gets month/day. For example, {'y','M','d'} gives
        // "%m" + separator + "%d".
        if (dateFormatOrder[0] == 'd') {
            dateFormat = "%d" + slash + "%m";
        } else if (dateFormatOrder[0] == 'y') {
            if (dateFormatOrder[1] != 'M') {
                dateFormat = "%d" + slash + "%m";
            } else {
                dateFormat = "%m" + slash + "%d";
            }
        } else {
            dateFormat = "%m" + slash + "%d";
        }


        String colon = FormatUtil.getTimeSeparator();
        // "%l %p" gives a space-padded 12-hour value with AM/PM, which drawDayView trims.
        // minuteFormat joins the hour and minute with the locale's time separator.
        hourFormat = is24hour ? "%H" : "%l %p";
        minuteFormat = (is24hour ? "%H" : "%l") + colon + "%M";

        currentTime.set(time);
        // For "clock" mode, we're only interested in whole minutes (don't care
        // about seconds, etc.) So normalize the time to whole minutes.
        currentTime.set(0, currentTime.minute, currentTime.hour, currentTime.monthDay, currentTime.month, currentTime.year);
        lastSetTime = time = currentTime.toMillis(false);
        // Starts following the wall clock from construction; any setTime or applyTime with
        // canSwitch returns to ADHOC.
        setTimeKeepingMode(KeepingMode.CLOCK);

        sunDirty = true;
        moonDirty = true;

    }

}

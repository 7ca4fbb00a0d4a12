/*
 * Draws a horizontal timeline of sun and moon events centred on a displayed instant, over a
 * one-hour, 24-hour or 365-day window, and moves that instant in response to scrolling or a
 * once-a-second clock tick. Drawing starts in draw, which picks a routine by span; that routine
 * lays out ticks, labels, a coloured day ribbon, moon bars, twilight bands or seasonal bands from
 * the shared SunMoonDataModel results and AstronomyCache. The displayed time is held in
 * currentMillis, baseMillis and localTime, and is snapped to a whole minute whenever it is set.
 * setTimeInternal, onScroll and tickRunnable change the time and report to an optional
 * SpanListener. The drawing helpers share one Path, linePaint, textPaint, scratchTime and
 * labelRect, so they must never run concurrently, and each must clear any shader it puts on
 * linePaint. The next-event lookups and the moon event list are cached, and are rebuilt after a
 * dirty flag is set or the day key changes.
 */
package com.dorrevan.app.timemachine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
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

import app.prefs.AppPreferenceKeys;
import app.prefs.SettingsManager;
import com.pririlix.sunsurveyorcore.model.AstronomyCache;
import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DayData;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.RiseSetInfo;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.model.VisibilityState;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.dorrevan.app.services.TimeTickNotifier;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;
import logging.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * A View that displays a timeline of sun and moon events over an hour, a day or a year,
 * and lets the user scroll through time with gestures.
 *
 * In CLOCK mode the displayed time follows the system clock; in ADHOC mode it stays
 * where the user has put it.
 */

public class TimeMachine extends View implements TimeTickNotifier.TimeTickObserver, SunMoonDataModel.DataModelListener{
    /**
     * Sun and twilight types looked up on the sun schedules by collectEvents, drawDaySpan and
     * getNextSignificantSunEvent. In drawDaySpan this order is the drawing order, so a later
     * type's tick paints over an earlier one at the same pixel. In getNextSignificantSunEvent a
     * strict comparison is used, so on a tie the type listed first wins.
     */
    private static final CelestialEvent.EventType[] sunEventTypes = {
            CelestialEvent.EventType.Sunrise,
            CelestialEvent.EventType.Sunset,
            CelestialEvent.EventType.SolarNoon,
            CelestialEvent.EventType.BlueHourEveningBegin,
            CelestialEvent.EventType.BlueHourEveningEnd,
            CelestialEvent.EventType.BlueHourMorningBegin,
            CelestialEvent.EventType.BlueHourMorningEnd,
            CelestialEvent.EventType.GoldenHourEveningBegin,
            CelestialEvent.EventType.GoldenHourMorningEnd,
            CelestialEvent.EventType.DawnAstronomical,
            CelestialEvent.EventType.DawnCivil,
            CelestialEvent.EventType.DawnNautical,
            CelestialEvent.EventType.DuskAstronomical,
            CelestialEvent.EventType.DuskCivil,
            CelestialEvent.EventType.DuskNautical
    };

    /**
     * Moon types looked up by drawDaySpan and getNextSignificantMoonEvent; updateMoonEvents asks
     * for the same two types by name.
     */
    private static final CelestialEvent.EventType[] moonEventTypes = {
            CelestialEvent.EventType.Moonrise,
            CelestialEvent.EventType.Moonset
    };

    /**
     * Five colours paired one to one with twilightStops in drawTwilightRect. The first and last
     * entries are 0, which in ARGB is fully transparent, so each twilight band fades out at both
     * edges. LinearGradient needs the colour and stop arrays to have the same length.
     */
    public static final int[] defaultGradientColors = new int[] {0, 0xffcccccc, 0xffffffff, 0xffcccccc,0};
    /**
     * Stop positions for the five-entry gradientColors array built in init, used by
     * drawSunGradient. They keep the transparent ends within the outer 5% of a moon bar.
     */
    public static final float[] daySpanStops = new float[] {0f, 0.05f, 0.5f, 0.95f, 1f};
    public static final float[] twilightStops = new float[] {0f, 0.05f, 0.5f, 0.95f, 1f};

    /**
     * One colour stop of the day ribbon built by buildSegments. position is a fraction from 0 to 1
     * across the window, and the colour and position values are passed straight into a
     * LinearGradient, so a list must have non-decreasing positions. eventType records which event
     * produced the stop, but drawing reads only color and position.
     */
    static class Segment {
        final int color;
        final float position;
        final CelestialEvent.EventType eventType;
        Segment(int colorIn, float positionIn, CelestialEvent.EventType type) {
            color = colorIn;
            position = positionIn;
            eventType = type;
        }
    }
    public static final int MILLIS_PER_MINUTE = 60 * 1000;
    /**
     * The right operand is an int, so 60 * MILLIS_PER_MINUTE is int arithmetic (3,600,000 fits)
     * and is only widened to long on assignment.
     */
    public static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    public static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;
    /**
     * A fixed 365 days, so the year window ignores leap days. The product needs a long
     * (31,536,000,000 ms), and MILLIS_PER_DAY being long makes the multiplication long.
     */
    public static final long MILLIS_PER_YEAR = 365 * MILLIS_PER_DAY;

    /**
     * setTimeKeepingMode starts tickRunnable for CLOCK and only stops it for ADHOC; the mode value
     * itself is not read by the tick.
     */
    public enum TimeKeepingMode {
        ADHOC, // the user has manually adjusted the time for the timemachine
        CLOCK // the time should refresh automatically every second
    }

    /**
     * draw maps HOUR to drawDaySpan (a one-hour window of minute ticks), DAY to drawHourSpan (a
     * 24-hour window of hour ticks) and YEAR to drawYearSpan (a 365-day window). spanToName and
     * spanFromName convert a span to and from its preference string.
     */
    public enum Span {
        HOUR, DAY, YEAR
    }

    /**
     * Called from setDelegate, setSpan, setTimeInternal, setTimeZone, onScroll and tickRunnable.
     * The Time passed is the view's own localTime object, so it changes when the view's time
     * changes later.
     */
    public interface SpanListener {
        void onStateChanged(Span currentSpan, Time timeMachineTime);
    }

    public static final float[] threeStops = new float[]{0f, 0.5f, 1.0f};
    public static final float[] threeStopsAlias = threeStops;
    public static final float[] threeStopsCopy = threeStopsAlias;

    /**
     * Static, so month starts for up to five years are shared by every instance. Entries depend on
     * scratchTime's zone, which is why both time-zone paths call evictAll.
     */
    private static LruCache<Integer, List<Long> > yearMonthCache = new LruCache<>(5);

    // Data members
    private Paint linePaint; // the paint to use for drawing gridlines
    private Paint textPaint; // the paint to use for drawing text
    /**
     * Optional listener; every notification site checks it for null first.
     */
    private SpanListener delegate;
    /**
     * Cached results of getNextSignificantMoonEvent and getNextSignificantSunEvent. They stay
     * valid while the matching dirty flag is false and the cached value is non-null.
     */
    private CelestialEvent nextMoonEvent;
    private CelestialEvent nextSunEvent;
    private GestureDetector gestureDetector; // the gesture detector to handle swipe to scroll
    private int[] gradientColors; // colors for the gradient along that "ribbon" drawn inside the View.
    Span span = Span.DAY; // the current span being viewed.
    TimeKeepingMode timeKeepingMode = TimeKeepingMode.ADHOC; // clock or ad hoc mode
    /**
     * Created when the view is constructed, so tickRunnable runs on that thread's looper.
     */
    private Handler handler = new Handler(); // handles the clock-based updating of this view when the time hasn't been adjusted
    /**
     * After init, every write goes through localTime with seconds zeroed, so this holds a whole
     * minute. It is the centre of every drawing window.
     */
    long currentMillis = System.currentTimeMillis(); // the currently displayed time
    /**
     * onScroll notifies the delegate only when the snapped minute differs from this value, so
     * small drags that snap back to the same minute send no repeat callbacks.
     */
    private  long lastNotifiedMillis = 0;

    /**
     * The starting value is overwritten in init by the blue_hour_end resource colour.
     */
    private  int nauticalColor = 0xFF000099;

    /**
     * Set in onSizeChanged. Until the first layout it is 0, so every pixel scale computed from it
     * is 0.
     */
    float viewWidth = 0;
    private float viewHeight = 0;
    private Path path = new Path();
    /**
     * Shared display preferences read on each draw to decide which event kinds to show.
     */
    private SettingsManager prefs = SettingsManager.getInstance();

    // initialized from resources in init()
    private int juneSolsticeColor = 0;
    private int septemberEquinoxColor = 0;
    private int decemberSolsticeColor = 0;
    private int marchEquinoxColor = 0;
    private int sunriseColor = 0;
    private int sunsetColor = 0;
    private int solarNoonColor = 0;
    private int moonriseColor = 0;
    private int moonsetColor = 0;
    private int goldenHourColor = 0;
    private int blueHourColor = 0; // used for both morning and evening blue hours
    private int duskColor = 0;
    private int dawnColor = 0;
    private int tickColor = Color.WHITE;

    // Member vars re-used to reduce gc load
    private Time localTime = new Time(TimeZone.getDefault().getID()); // local data model version of the current time.
    /**
     * Reused for formatting labels and for computing month starts. Any routine may overwrite it,
     * so it carries no value between calls.
     */
    private Time scratchTime = new Time();
    private Typeface lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private Typeface regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    /**
     * The shared model. setSpan changes its calculation mode, and each draw reads its results
     * afresh.
     */
    private SunMoonDataModel settings = SunMoonDataModel.getSharedInstance();
    /**
     * Starting point for scroll offsets. onScroll adds each completed offset here, then re-snaps
     * it to a whole minute, and setTimeInternal and init reset it to the new time.
     */
    long baseMillis = 0;
    /**
     * The tick, onTime, onTick, setTimeInternal, init and onDataChanged set both flags; only the
     * next-event getters clear them.
     */
    private boolean sunCacheDirty = true; // set when a change occurs meaning the cached "next sun event" has been invalidated
    private boolean moonCacheDirty = true; // same for moon.

    /**
     * Scratch rectangle reused by drawSunBars for its fills, to avoid allocating during draw.
     */
    private RectF labelRect = new RectF();

    float scrollRemainder = 0;
    /**
     * Holds scroll motion too small to apply yet (under a minute in HOUR and DAY, under a day in
     * YEAR). It is added to the next scroll and cleared after a scroll is applied.
     */
    long pendingOffsetMillis = 0;
    /**
     * Built while fields initialise, before init runs. init then wraps it in gestureDetector,
     * which receives every touch.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new TimeMachineGestureListener(this);
    /**
     * The three formats are empty until init fills them from the locale's 24-hour setting and date
     * order.
     */
    private String hourFormat = "";
    private String timeFormat = "";
    private String dateFormat = "";
    private int nightColor = 0; // when the sun has completely set
    private int moonlightColor = 0; // when the moon is up
    private int daylightColor = 0; // between sunrise and sunset
    private int moonNightColor = 0; // used in drawing the moon bars on the sun timeline view.
    /**
     * Both are set from the sun_current resource in init.
     */
    private int currentSunColor = 0;
    private int currentSunColorAlt = 0;
    /**
     * Read from ViewConfiguration in init and kept in scaled pixels per second.
     */
    float maxFlingVelocity = 0;
    private int hourStepLarge = 3; // hand-tuned steps for when to put up hour labels
    private int hourStepSmall = 2; // hand-tuned steps for when to put up hour labels in landscape
    private int minuteStepLarge = 10; // hand-tuned steps for when to put up minute labels
    private int minuteStepSmall = 10;
    private int dayStepLarge = 2; // hand-tuned steps for when to draw month numbers in year view
    private int dayStepSmall = 1;
    /**
     * Decided once in init from the display metrics; it selects the smaller label steps.
     */
    private boolean isLandscape = false;
    /**
     * init sets this to true on both screen-size branches, so drawYearSpan shows month
     * abbreviations rather than month numbers.
     */
    private boolean showDateLabels = false;
    /**
     * Clock driver for CLOCK mode. Each run reads the wall clock, zeroes the seconds, and acts
     * only when that minute differs from currentMillis. For example, runs at 10:15:42 and 10:15:59
     * both give 10:15:00 and do nothing, while the run at 10:16:00 repaints, dirties the caches
     * and notifies the delegate.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            long lastMillis = currentMillis;
            localTime.setToNow();
            // Time.set(second, minute, hour, monthDay, month, year) with second 0 drops the
            // seconds, so equal minutes compare equal below.
            localTime.set(0, localTime.minute, localTime.hour, localTime.monthDay,localTime.month, localTime.year);
            long millis = localTime.toMillis(false);
            if (lastMillis != millis) {
                currentMillis = millis;
                // postInvalidate rather than invalidate, so the repaint request works from
                // whichever looper the handler runs on.
                postInvalidate(); // trigger a repaint
                sunCacheDirty = true;
                moonCacheDirty = true;
                if (delegate != null) {
                    delegate.onStateChanged(span, localTime);
                }
            }
            // Reposts itself even when nothing changed, so the chain runs until setTimeKeepingMode
            // or stopTicking removes it.
            handler.postDelayed(this, 1000);
        }
    };
    private boolean darkMode = false;

    private String unusedLabel = "";

    /**
     * Every constructor ends in init, which also starts CLOCK mode.
     */
    public TimeMachine(Context context) {
        super(context);
        init(context);
    }

    public TimeMachine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeMachine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Despite its name, this holds the settings day key seen at the last rebuild in
     * updateMoonEvents. The moon list is rebuilt whenever the current day key differs from it.
     */
    private String lastTimeZoneId = "";

    // Data members to cache the sun and moon event lists
    private List<CelestialEvent> sunEventsCache = new ArrayList<>();
    private List<DaySchedule> sunSegmentsCache = new ArrayList<>();
    /**
     * Moonrise and Moonset events from three schedules, sorted by CelestialEvent's natural order.
     * drawSunBars reads it; updateMoonEvents owns it.
     */
    private List<CelestialEvent> moonEventsCache = new ArrayList<>();
    /**
     * Scratch list of the schedules scanned by updateMoonEvents; it is cleared and refilled on
     * each rebuild.
     */
    private List<DaySchedule> moonBodies = new ArrayList<>();

    private CelestialEvent.EventType[] significantTypes = new CelestialEvent.EventType[] {
        CelestialEvent.EventType.Sunrise, CelestialEvent.EventType.Sunset,
        CelestialEvent.EventType.BlueHourEveningBegin, CelestialEvent.EventType.BlueHourEveningEnd,
        CelestialEvent.EventType.BlueHourMorningEnd, CelestialEvent.EventType.BlueHourMorningBegin,
        CelestialEvent.EventType.GoldenHourMorningEnd, CelestialEvent.EventType.GoldenHourEveningBegin,
        CelestialEvent.EventType.DuskAstronomical,
            CelestialEvent.EventType.DawnAstronomical
    };

    /**
     * Linear scan that assumes events is sorted by time, and returns the first event strictly
     * after timeMillis. An event exactly at timeMillis is not returned, and null means none is
     * later.
     */
    private CelestialEvent findFirstEventAfter(List<CelestialEvent> events, long timeMillis) {
        for (CelestialEvent event : events) {
            if (event.getTimeMillis() > timeMillis) {
                return event;
            }
        }
        return null;
    }

    /**
     * Moves an instant to 12:00:00.000 on the same calendar day in the model's time zone. An
     * instant at 08:30 and one at 18:00 on the same day both give that day's noon, so the result
     * may be before or after the input.
     */
    private long noonMillisOf(long millis) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(settings.getTimeZoneId()));
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Whole minutes are taken first by integer division, which truncates toward zero, and then
     * scaled and rounded. For example, 90,500 ms at 2.5 px/min gives 1 minute and 3 px, while
     * -90,500 ms gives -1 minute and Math.round(-2.5f) = -2 px.
     */
    public static int minutesToPixels( long timeMillis, long startMillis, float pxPerMinute) {
        long minutesElapsed = (timeMillis - startMillis) / MILLIS_PER_MINUTE;
        return Math.round( ((float)minutesElapsed) * pxPerMinute);
    }
    /**
     * Same arithmetic as minutesToPixels, except that a null event maps to pixel 0, the left edge.
     */
    public static int eventToPixel(CelestialEvent event, long startTimeMillis, float pxPerMinute) {
        if (event == null) { return 0;}
        long minutesElapsed = (event.getTimeMillis() - startTimeMillis) / MILLIS_PER_MINUTE;
        return Math.round( ((float) minutesElapsed) * pxPerMinute);
    }

    /**
     * Return a List of Longs each corresponding to the first millisecond in the month for which
     * the index is the month. Used to mark month boundaries on the year view of this widget.
     * @param year The year to return
     * @return the list of the first millis of each month of the year.
     */
    private List<Long> yearMonthStarts(int year) {
        // The list is stored in the cache before it is filled; it is the same object, so the loop
        // below fills the cached entry.
        List<Long> monthStarts = yearMonthCache.get(year);
        if (monthStarts == null) {
            monthStarts = new ArrayList<>();
            yearMonthCache.put(year, monthStarts);
            for (int month = 0; month < 12; month++) {
                // Time months are zero-based, so month 0..11 with day 1 at 00:00:00 gives each
                // month's first instant in scratchTime's current zone.
                scratchTime.set(0,0,0,1,month,year);
                scratchTime.normalize(false);
                monthStarts.add(scratchTime.toMillis(false));
            }
        }
        return monthStarts;
    }

    /**
     * Maps an event type to the ribbon colour that begins at that event. Blue-hour and civil types
     * share blueHourColor, astronomical types give nightColor, nautical types give nauticalColor,
     * golden-hour types give daylightColor, and any other type also falls to daylightColor.
     */
    private int colorForEventType(CelestialEvent.EventType type){
            switch (type) {
                case BlueHourEveningBegin:
                case BlueHourEveningEnd:
                case BlueHourMorningBegin:
                case BlueHourMorningEnd:
                    return blueHourColor;
                case DawnAstronomical:
                case DuskAstronomical:
                    return nightColor;
                case DawnCivil:
                case DuskCivil:
                    return blueHourColor;
                case DawnNautical:
                case DuskNautical:
                    return nauticalColor;
                case GoldenHourEveningBegin:
                case GoldenHourMorningEnd:
                    return daylightColor;
                case SolarNoon:
                    return solarNoonColor;
                case Sunrise:
                    return sunriseColor;
                case Sunset:
                    return sunsetColor;
                default:
                    return daylightColor;
        }
    }

    /**
     * Builds the colour stops for the day ribbon between windowStart and windowEnd. It picks two
     * schedules depending on whether currentMillis is before local noon. It then adds a stop at 0
     * for the event in effect at the left edge, one per displayed event strictly inside the
     * window, and a stop at 1 for the first event after the window. When the sun stays above the
     * horizon, all of that is replaced by a fixed daylight and noon layout.
     */
    private List<Segment> buildSegments(long windowStart, long windowEnd) {
        List<Segment> out = new ArrayList<>();
        DayData data = settings.getResults();
        long spanMillis = windowEnd - windowStart;
        long now = currentMillis;
        // Noon of currentMillis's own day, not of the window centre; the two agree because
        // drawDaySegments centres the window on currentMillis.
        long noonThisYear = noonMillisOf(now);
        DaySchedule[] bodies;
        // Retrieve astro events needed for this calculation
        if (now < noonThisYear) {
            bodies = new DaySchedule[] {data.getSunPreviousDay(), data.getSunCurrentDay()};
        } else {
            bodies = new DaySchedule[] {data.getSunCurrentDay(), data.getSunNextDay()};
        }

        // All sun-type events from both schedules, merged into one list in time order. The find
        // helpers below require that order.
        List<CelestialEvent> significantEvents = collectEvents(bodies);
        // The last event before the window sets the colour at its left edge, so the ribbon starts
        // in the phase that was already in effect.
        CelestialEvent startingEvent = findLastEventBefore(significantEvents, windowStart);
        CelestialEvent endingEvent = findFirstEventAfter(significantEvents, windowEnd);

        if (startingEvent != null) {
            out.add(new Segment(colorForEventType(startingEvent.getOwner()), 0f, startingEvent.getOwner()));
        }
        CelestialEvent lastEventProcessed = null;

        for (CelestialEvent event : significantEvents) {
            // Events exactly on an edge are skipped, because the stops at 0 and 1 already come
            // from startingEvent and endingEvent.
            if (event.getTimeMillis() <= windowStart || event.getTimeMillis() >= windowEnd) {
                continue;
            }
            // Fraction across the window, computed in double. For example, an event 6 hours into a
            // 24-hour window gets 0.25.
            float position = (float)(((double)(event.getTimeMillis() - windowStart))/ ((double) spanMillis));
            if (!isDisplayedEvent(event)) {
                continue;
            }
            // Blue hours
            if (event.getOwner() == CelestialEvent.EventType.Sunrise) {
                // Between a Sunset and the next Sunrise, an extra blue-hour stop is placed halfway
                // from the previous stop to the sunrise. With the previous stop at 0.2 and the
                // sunrise at 0.6, the offset is 0.2 and the new stop goes at 0.4.
                if (lastEventProcessed != null && lastEventProcessed.getOwner() == CelestialEvent.EventType.Sunset) {
                    float segmentPosition = out.isEmpty() ? 0 : out.get(out.size() -1).position;
                    float offset = (position - segmentPosition)/2;
                    float nextSegmentPosition = segmentPosition + offset;
                    out.add(new Segment(blueHourColor, nextSegmentPosition,CelestialEvent.EventType.BlueHourEveningEnd));
                }
            }
            out.add(new Segment(colorForEventType(event.getOwner()), position,event.getOwner()));
            lastEventProcessed = event;
        }
        if (endingEvent != null) {
            out.add(new Segment(colorForEventType(endingEvent.getOwner()), 1f, endingEvent.getOwner()));
        }
        // Uses the same before-noon and after-noon schedule pairs as the bodies selection above.
        boolean midnightSun = isAlwaysAboveHorizon(data, noonThisYear, now);
        if (midnightSun) {
            // The list built from events is discarded, and the ribbon is laid out only from
            // midnight and noon positions.
            out.clear();
            float noonPosition = noonFraction(now, windowStart, windowEnd);
            float midnightPosition = midnightFraction(now, windowStart, windowEnd);
            boolean beforeNoon = now < noonThisYear;
            // A fraction of 0 means midnight is not in the window or lies exactly on its left
            // edge, or that noon lies exactly on it. The empty list then makes drawSegments draw
            // nothing.
            if (noonPosition == 0f || midnightPosition == 0f) {
                return out;
            }
            // Before noon, the midnight in the window is the one starting today, so it sits left
            // of noon. For example, at 09:00 midnight is at 3/24 = 0.125 and noon at 15/24 =
            // 0.625. After noon, the next midnight falls to the right of noon.
            if (beforeNoon) {
                out.add(new Segment(daylightColor,0f, CelestialEvent.EventType.Sunrise));
                out.add(new Segment(daylightColor, midnightPosition, CelestialEvent.EventType.Sunrise));
                out.add(new Segment(solarNoonColor, noonPosition, CelestialEvent.EventType.SolarNoon));
                out.add(new Segment(daylightColor, 1f, CelestialEvent.EventType.Sunrise));
            } else {
                out.add(new Segment(daylightColor,0,CelestialEvent.EventType.Sunrise));
                out.add(new Segment(solarNoonColor, noonPosition, CelestialEvent.EventType.SolarNoon));
                out.add(new Segment(daylightColor, midnightPosition, CelestialEvent.EventType.Sunrise));
                out.add(new Segment(daylightColor, 1f, CelestialEvent.EventType.Sunrise));
            }

        }
        return out;
    }

    /**
     * Fraction of the window at which the noon of now's day falls; if that noon is outside the
     * window, 0.5 is returned.
     */
    private float noonFraction(long now, long windowStart, long windowEnd) {
        long noonThisYear = noonMillisOf(now);
        if (noonThisYear >= windowStart && noonThisYear <= windowEnd) {
            return (float) (((double)(noonThisYear - windowStart)) / (windowEnd - windowStart));
        }
        return 0.5f;
    }

    /**
     * Fraction at which the midnight starting now's day falls, or failing that the next midnight,
     * using the model's zone. For example, at 15:00 the window runs from 03:00 to 03:00, today's
     * midnight is outside it, and the next midnight is 21 hours in, giving 0.875. It returns 0
     * when neither midnight is in range.
     */
    private float midnightFraction(long now, long windowStart, long windowEnd) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(settings.getTimeZoneId()));
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long midToday = cal.getTimeInMillis();
        cal.add(Calendar.DATE, 1);
        long midNextDay = cal.getTimeInMillis();
        double midnight;
        if (midToday >= windowStart && midToday <= windowEnd) {
            midnight = midToday - windowStart;
        } else if (midNextDay >= windowStart && midNextDay <= windowEnd) {
            midnight = midNextDay - windowStart;
        } else {
            return  0;
        }

        return (float) (midnight / (windowEnd - windowStart));
    }

    /**
     * True only for the sun and twilight types that the ribbon can show; moon types and any others
     * give false.
     */
    private boolean isDisplayedEvent(CelestialEvent event) {
        switch (event.getOwner()) {
            case Sunrise:
            case Sunset:
            case BlueHourEveningBegin:
            case BlueHourEveningEnd:
            case BlueHourMorningBegin:
            case BlueHourMorningEnd:
            case SolarNoon:
            case GoldenHourEveningBegin:
            case GoldenHourMorningEnd:
            case DawnNautical:
            case DawnAstronomical:
            case DawnCivil:
            case DuskNautical:
            case DuskAstronomical:
            case DuskCivil:
                return true;
            // The empty default leaves the switch, so unlisted types reach the return false below.
            default:
        }
        return false;
    }

    /**
     * True only when both schedules in the pair chosen by time of day report StateAlwaysAbove for
     * their rise state.
     */
    private boolean isAlwaysAboveHorizon(DayData data, long noonMillis, long nowMillis) {
        if (nowMillis < noonMillis) {
            return data.getSunPreviousDay().getSunRiseSetState() == AstronomyUtil.RiseSetState.StateAlwaysAbove &&
                    data.getSunCurrentDay().getSunRiseSetState() == AstronomyUtil.RiseSetState.StateAlwaysAbove;
        }
        return data.getSunCurrentDay().getSunRiseSetState() == AstronomyUtil.RiseSetState.StateAlwaysAbove &&
                data.getSunNextDay().getSunRiseSetState() == AstronomyUtil.RiseSetState.StateAlwaysAbove;
    }

    private static void logDebug(String msg) {
        Logger.log(msg);
    }

    /**
     * Rebuilds moonEventsCache only when the model's day key changes. Moonrise and Moonset are
     * gathered from three schedules, skipping null and missing events; the same event found in
     * two schedules is kept twice. The list is then sorted by CelestialEvent's natural order.
     */
    private void updateMoonEvents() {
        if (!settings.getDayKey().equals(lastTimeZoneId)) {
            moonEventsCache.clear();
            moonBodies.clear();
            moonBodies.add(settings.getResults().getMoonPreviousDay());
            moonBodies.add(settings.getResults().getMoonCurrentDay());
            moonBodies.add(settings.getResults().getMoonNextDay());
            for (DaySchedule body : moonBodies) {
                CelestialEvent moonRise = body.getEventByType(CelestialEvent.EventType.Moonrise);
                if (moonRise != null && !moonRise.missing) {
                    moonEventsCache.add(moonRise);
                }
                CelestialEvent moonSet = body.getEventByType(CelestialEvent.EventType.Moonset);
                if (moonSet != null && !moonSet.missing) {
                    moonEventsCache.add(moonSet);
                }
            }
            // Collections.sort needs CelestialEvent to be Comparable; drawSunBars depends on this
            // order to pair a rise with the set after it.
            Collections.sort(moonEventsCache);
            // Stored only after a successful rebuild, so a failure part-way leads to another
            // rebuild on the next call.
            lastTimeZoneId = settings.getDayKey();
        }
    }

    /**
     * Inverse of spanFromName; the final return is reached only by a span value outside the
     * switch.
     */
    public static String spanToName(Span span) {
        switch (span) {
            case DAY:
                return "SliderModeDay";
            case HOUR:
                return "SliderModeHour";
            case YEAR:
                return "SliderModeYear";
        }
        return "SliderModeDay";
    }

    /**
     * Any unknown name falls back to DAY. A null name throws NullPointerException, because a
     * string switch dereferences its argument.
     */
    public static Span spanFromName(String name) {
        switch (name) {
            case "SliderModeDay":
                return Span.DAY;
            case "SliderModeYear":
                return Span.YEAR;
            case "SliderModeHour":
                return Span.HOUR;
            default:
                return Span.DAY;
        }
    }

    /**
     * Draws the 24-hour window centred on currentMillis (used for Span.DAY). It draws the ribbon
     * over the full height, then moon bars and twilight bands if their preferences are on, then
     * hour ticks and labels. px_per_min is viewWidth / 1440, so a 1440 px wide view gets 1 px per
     * minute.
     */
    private void drawHourSpan(Canvas canvas) {
        long windowCenter = currentMillis;
        long windowStart = windowCenter - MILLIS_PER_DAY / 2;
        long windowEnd = windowCenter + MILLIS_PER_DAY / 2;
        float px_per_min = viewWidth /(24*60);

        float barHeight = viewHeight * 0.15f; // in pixels
        float radialHeight = viewHeight * 0.33f; // in pixels
        float tickBottom = ( viewHeight * 0.15f);
        float textBottom = viewHeight * 0.5f;
        // The flag is named for the sun but is set from the two moon preferences, and it gates
        // drawSunBars, which draws moon bars.
        boolean drawSunCycle = prefs.isDisplayMoon() || prefs.isDisplayMoonrise();
        drawDaySegments(canvas, px_per_min, windowStart, viewHeight);
        if (drawSunCycle) { drawSunBars(canvas, px_per_min, windowStart, barHeight); }
        if (prefs.isDisplayMilkyWay()) { drawTwilightBands(canvas, px_per_min, windowStart, tickBottom);}
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2f);
        scratchTime.set(windowCenter);
        // Zeroing minute and second floors the centre to the start of its hour, so the ticks below
        // land on whole hours.
        scratchTime.set(0, 0, scratchTime.hour, scratchTime.monthDay, scratchTime.month, scratchTime.year);
        scratchTime.normalize(false);
        long startingHour = scratchTime.toMillis(false);
        int startingHourNumber = scratchTime.hour;
        long hour;
        long millisInHour = 60 * 60 * 1000;
        linePaint.setColor(tickColor);
        int scaleStep = isLandscape? hourStepSmall: hourStepLarge;


        // Offsets -12 through 12 cover every whole hour within 12 hours either side of the centre;
        // the range check drops those on or beyond the edges.
        for (int curHourNumber = -12; curHourNumber < 13; curHourNumber += 1) {
            hour = startingHour + (curHourNumber * millisInHour);
            if (hour <= windowStart || hour >= windowEnd) { continue; }
            // The double modulo keeps the hour in 0..23 when the sum is negative. With a starting
            // hour of 3 and an offset of -5, (-2 % 24) is -2, plus 24 is 22, and mod 24 gives 22.
            int canvasHourNumber = (((curHourNumber + startingHourNumber)) % 24 + 24) %24;

            int x = Math.round ( ((float) (hour - windowStart)) / (float) MILLIS_PER_DAY * viewWidth);
            // draw the hour mark, longer for labelled hours
            if (canvasHourNumber % 12 == 0|| ((canvasHourNumber %scaleStep) == 0)) {
                canvas.drawLine(x, 0, x, radialHeight, linePaint);
            } else {
                canvas.drawLine(x, 0, x, tickBottom, linePaint);
            }

            // Despite its name, textSize holds the label baseline y: mid-height plus half the font
            // spacing.
            int textSize = Math.round(textBottom + (textPaint.getFontSpacing() / 2f));
            linePaint.setStyle(Paint.Style.FILL);
            // Midnight is labelled with the date rather than an hour, in bold. The typeface is set
            // on every labelled path because textPaint is shared and keeps the last typeface set.
            if (canvasHourNumber == 0) { // midnight...
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                scratchTime.set(hour);
                canvas.drawText(scratchTime.format(dateFormat), x, textSize, textPaint);
            } else if ( canvasHourNumber % scaleStep == 0) {
                if (canvasHourNumber == 12) {
                    textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    textPaint.setTypeface(regularTypeface);
                }
                scratchTime.set(hour);
                // trim removes the padding space that %l puts before single-digit hours in 12-hour
                // format.
                canvas.drawText(scratchTime.format(timeFormat).trim(), x, textSize, textPaint);
            }
        }
    }
    /**
     * Paints the ribbon from a list of stops between startX and endX, from y 0 to barHeight. An
     * empty list draws nothing, and a single stop gives a solid bar in that colour. Two or more
     * stops become a multi-stop gradient whose positions must be non-decreasing. linePaint's style
     * is whatever the caller last set.
     */
    private void drawSegments(Canvas canvas, List<Segment> segments, float barHeight, int startX, int endX) {
        if (segments.isEmpty()) {
            return;
        }
        if (segments.size() == 1) {
            linePaint.setColor(segments.get(0).color);
            path.reset();
            path.moveTo(startX, 0);
            path.lineTo(startX, barHeight);
            path.lineTo(endX, barHeight);
            path.lineTo(endX, 0);
            path.lineTo(startX, 0);
            canvas.drawPath(path, linePaint);
            return;

        }
        int[] colors = new int[segments.size()];
        float[] stops = new float[segments.size()];
        for (int i = 0; i < segments.size(); i += 1) {
            colors[i] = segments.get(i).color;
            stops[i] = segments.get(i).position;
        }
        drawGradientStops(canvas, barHeight, startX, endX, colors, stops);
    }

    /**
     * Fills a rectangle of the given height from leftPx to rightPx with a horizontal two-colour
     * gradient. It returns early when neither edge lies within 0..viewWidth.
     */
    private void drawGradientRect(Canvas canvas, float height, float leftPx, float rightPx, int gradientLeftColor, int gradientRightColor) {
        if ((leftPx < 0 || leftPx > viewWidth) && (rightPx < 0 || rightPx > viewWidth ))  {
            return;
        }
        path.reset();
        path.moveTo(leftPx, 0);
        path.lineTo(leftPx, height);
        path.lineTo(rightPx, height);
        path.lineTo(rightPx, 0);
        path.lineTo(leftPx, 0);
        Shader gradient = new LinearGradient(leftPx, 0, rightPx, 0, gradientLeftColor, gradientRightColor,
                Shader.TileMode.REPEAT);
        // The shader is removed straight after drawing, so later solid-colour draws with the
        // shared linePaint are not tinted by this gradient.
        linePaint.setShader(gradient);
        canvas.drawPath(path, linePaint);
        linePaint.setShader(null);
    }

    /**
     * Static form of drawGradientRect for callers that bring their own paint, path and view width.
     * It clears the shader it sets, just as the member version does.
     */
    public static void drawGradientRectStatic(Canvas canvas, float height, float leftPx, float rightPx, int gradientLeftColor, int gradientRightColor,
                                              Paint sprayOn, Path pathRepurpose, int maxX) {
        if ((leftPx < 0 || leftPx > maxX) && (rightPx < 0 || rightPx > maxX ))  {
            return;
        }
        pathRepurpose.reset();
        pathRepurpose.moveTo(leftPx, 0);
        pathRepurpose.lineTo(leftPx, height);
        pathRepurpose.lineTo(rightPx, height);
        pathRepurpose.lineTo(rightPx, 0);
        pathRepurpose.lineTo(leftPx, 0);
        Shader gradient = new LinearGradient(leftPx, 0, rightPx, 0, gradientLeftColor, gradientRightColor,
                Shader.TileMode.REPEAT);
        sprayOn.setShader(gradient);
        canvas.drawPath(pathRepurpose, sprayOn);
        sprayOn.setShader(null);
    }

    /**
     * Multi-stop form of drawGradientRect. colors and stops must be the same length, as
     * LinearGradient requires.
     */
    private void drawGradientStops(Canvas canvas, float height, int leftPx, int rightPx,
                                   int[] colors, float[] stops) {
        if ((leftPx < 0 || leftPx > viewWidth) && (rightPx < 0 || rightPx > viewWidth ))  {
            return;
        }
        path.reset();
        path.moveTo(leftPx, 0);
        path.lineTo(leftPx, height);
        path.lineTo(rightPx, height);
        path.lineTo(rightPx, 0);
        path.lineTo(leftPx, 0);
        Shader gradient = new LinearGradient(leftPx, 0, rightPx, 0, colors, stops,
                Shader.TileMode.REPEAT);
        linePaint.setShader(gradient);
        canvas.drawPath(path, linePaint);
        linePaint.setShader(null);
    }

    /**
     * Static multi-stop gradient bar. With rotation 0 the bar hangs from the top edge. Any other
     * rotation value is used as the bar's bottom y, and the bar extends height pixels up from it.
     */
    public static void drawGradientStopsStatic(Canvas canvas, float height, int leftPx, int rightPx,
                                               int[] colors, float[] stops, Paint spray, Path drawPath,
                                               int maxX, int rotation) {
        if ((leftPx < 0 || leftPx > maxX) && (rightPx < 0 || rightPx > maxX ))  {
            return;
        }
        drawPath.reset();
        if (rotation == 0) {
            drawPath.moveTo(leftPx, 0);
            drawPath.lineTo(leftPx, height);
            drawPath.lineTo(rightPx, height);
            drawPath.lineTo(rightPx, 0);
            drawPath.lineTo(leftPx, 0);
        } else {
            drawPath.moveTo(leftPx, rotation - height);
            drawPath.lineTo(leftPx, rotation);
            drawPath.lineTo(rightPx, rotation);
            drawPath.lineTo(rightPx, rotation - height);
            drawPath.lineTo(leftPx, rotation - height);
        }
        Shader gradient = new LinearGradient(leftPx, 0, rightPx, 0, colors, stops,
                Shader.TileMode.REPEAT);
        spray.setShader(gradient);
        canvas.drawPath(drawPath, spray);
        spray.setShader(null);
    }

    /**
     * Draws the one-hour window centred on currentMillis (used for Span.HOUR). It draws 60 minute
     * ticks with labels, then coloured ticks for sun and twilight events and for moonrise and
     * moonset inside the window. Despite its name, pixels_per_hr is pixels per minute, viewWidth /
     * 60.
     */
    private void drawDaySpan(Canvas canvas) {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(3);

        long windowSizeHr = 1;
        int numHourMarks = 60;

        float pixels_per_hr = viewWidth / numHourMarks;
        // Starts 30 minutes before the centre. Because currentMillis is a whole minute, every
        // scanned instant below is also a whole minute.
        long scanFromMillis = currentMillis - ((windowSizeHr * 60 * 60 * 1000) / 2);
        long millis = scanFromMillis;

        int scaleStep = isLandscape? minuteStepSmall: minuteStepLarge;

        // Draw the minute tick marks across the one-hour window
        for (int i = 0; i < numHourMarks; i++) {
            linePaint.setColor(tickColor);

            linePaint.setStrokeWidth(2);
            // Tick i is i minutes after scanFromMillis; the cast truncates, so with 1000 px tick 7
            // lands at 116 px.
            int x = (int)(i * pixels_per_hr);

            float endPt = viewHeight * 0.15f;
            // longer ticks every 10 and 5 minutes
            scratchTime.set(millis);
            int minuteNum = scratchTime.minute;
            // 10-minute marks reach a third of the height, 5-minute marks a quarter, and all
            // others 15%.
            if (minuteNum % 10 == 0) {
                endPt = viewHeight * 0.33f;
            } else if ((minuteNum % 5) == 0) {
                endPt = viewHeight * 0.25f;
            }
            canvas.drawLine((float) x, 0, (float) x, endPt, linePaint);
            linePaint.setStyle(Paint.Style.FILL);
            textPaint.setTypeface(regularTypeface);

            // Draw text for half hour and whole hour marks
            if (minuteNum == 0 || minuteNum == 30) {
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                canvas.drawText((String) FormatUtil.formatTime(getContext(), scratchTime), x,
                        viewHeight * 0.5f + (textPaint.getFontSpacing() *0.33f), textPaint);
                // At local midnight, a date label ending in ▶ is added one line below the time
                // label.
                if (minuteNum == 0 && scratchTime.hour == 0) {
                    textPaint.setTypeface(regularTypeface);
                    canvas.drawText(FormatUtil.formatDate(getContext(), scratchTime) + "\u25B6", (float) x,
                            viewHeight * 0.5f + (textPaint.getFontSpacing() *0.33f) +
                                    textPaint.getFontSpacing(), textPaint);

                }
            } else if (minuteNum % scaleStep == 0) {
                canvas.drawText(scratchTime.format(hourFormat), (float) x,
                        (viewHeight * 0.5f) + (textPaint.getFontSpacing() *0.33f), textPaint);
            }
            millis += 60 * 1000;
        }

        linePaint.setStrokeWidth(5);
        float tickBottom = viewHeight * 0.33f;
        float xValue;
        int pixelValue;
        DayData dayData = settings.getResults();
        DaySchedule dawnCivilEvents = dayData.getSunCurrentDay();
        // draw sunrise etc
        if (prefs.isDisplaySun() || prefs.isDisplaySunrise()) {
            for (CelestialEvent.EventType eventType: sunEventTypes) {
                CelestialEvent event = dawnCivilEvents.getEventByType(eventType);
                if (event == null || event.missing) { continue; }
                // Whole minutes since the scan start, times pixels per minute, truncated. An event
                // 45.5 minutes in, on a 600 px view (10 px/min), lands at 450 px.
                pixelValue = (int) (((event.getTimeMillis() - scanFromMillis) / 60000) * pixels_per_hr);
                // Events on or past either edge are skipped, so ticks never sit on the view's
                // border.
                if (pixelValue <= 0 || pixelValue >= viewWidth) { continue; }
                xValue = (float) pixelValue;
                switch (event.getOwner()) {
                    case Sunrise: linePaint.setColor(sunriseColor); break;
                    case Sunset: linePaint.setColor(sunsetColor); break;
                    case SolarNoon: linePaint.setColor(solarNoonColor); break;

                    // Each twilight type is drawn only when dawn display is on and the twilight
                    // mode preference matches its depth. The continue inside the switch moves on
                    // to the next event type and skips the drawLine.
                    case DuskAstronomical:
                        if (prefs.isDisplayDawn() && prefs.getTwilightMode() == AppPreferenceKeys.TwilightMode.ASTRONOMICAL) {
                            linePaint.setColor(duskColor);
                            break;
                        } else { continue; }
                    case DuskCivil:
                        if (prefs.isDisplayDawn() && prefs.getTwilightMode() == AppPreferenceKeys.TwilightMode.CIVIL) {
                            linePaint.setColor(duskColor);
                            break;
                        } else { continue; }
                    case DuskNautical:
                        if (prefs.isDisplayDawn() && prefs.getTwilightMode() == AppPreferenceKeys.TwilightMode.NAUTICAL) {
                            linePaint.setColor(duskColor);
                            break;
                        } else { continue; }
                    case DawnAstronomical:
                        if (prefs.isDisplayDawn() && prefs.getTwilightMode() == AppPreferenceKeys.TwilightMode.ASTRONOMICAL) {
                            linePaint.setColor(dawnColor);
                            break;
                        } else { continue; }
                    case DawnCivil:
                        if (prefs.isDisplayDawn() && prefs.getTwilightMode() == AppPreferenceKeys.TwilightMode.CIVIL) {
                            linePaint.setColor(dawnColor);
                            break;
                        } else { continue; }
                    case DawnNautical:
                        if (prefs.isDisplayDawn() && prefs.getTwilightMode() == AppPreferenceKeys.TwilightMode.NAUTICAL) {
                            linePaint.setColor(dawnColor);
                            break;
                        } else { continue; }

                    case BlueHourEveningBegin:
                    case BlueHourEveningEnd:
                    case BlueHourMorningBegin:
                    case BlueHourMorningEnd:
                        linePaint.setColor(blueHourColor);
                        break;

                    case GoldenHourEveningBegin:
                    case GoldenHourMorningEnd:
                        linePaint.setColor(goldenHourColor);
                        break;
                    default: continue;
                }
                canvas.drawLine(xValue, 0, xValue, tickBottom, linePaint);
            }
        }

        // Moonrise and moonset ticks are read from the dusk schedule.
        DaySchedule moonEvents = dayData.getMoonCurrentDay();
        if (prefs.isDisplayMoon() || prefs.isDisplayMoonrise()) {
            for (CelestialEvent.EventType eventType : moonEventTypes) {
                CelestialEvent event = moonEvents.getEventByType(eventType);
                if (event == null || event.missing) { continue; }
                pixelValue = (int) (((event.getTimeMillis() - scanFromMillis) / 60000) * pixels_per_hr);
                if (pixelValue <= 0 || pixelValue >= viewWidth) { continue; }
                xValue = (float) pixelValue;
                switch (event.getOwner()) {
                    case Moonrise: linePaint.setColor(moonriseColor); break;
                    case Moonset: linePaint.setColor(moonsetColor); break;
                    default: continue;
                }
                canvas.drawLine(xValue, 0, xValue, tickBottom, linePaint);
            }
        }

    }

    /**
     * Draws up to three faded bands for the current, previous and next day's RiseSetInfo entries
     * that report VISIBLE_DURING_TWILIGHT, each from its twilight start to its end. They hang from
     * the top edge down to hrBarBottom.
     */
    private void drawTwilightBands(Canvas canvas, float pixels_per_min, long startMillis, float hrBarBottom) {
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.BLACK);
        int xStart;

        RiseSetInfo info = SunMoonDataModel.getSharedInstance().getResults().getMilkyWayData().getRiseSetInfo();
        // Holds the start of the last band drawn. A later band with the same start is skipped, so
        // two identical bands are never stacked.
        long astronomicalStartMillis = -100;
        if (info != null && info.getVisibility() == VisibilityState.VISIBLE_DURING_TWILIGHT) {
            astronomicalStartMillis = info.getTwilightStartTime();
            long astronomicalEndMillis = info.getTwilightEndTime();
            xStart = minutesToPixels(astronomicalStartMillis,startMillis,pixels_per_min);
            int xEnd = minutesToPixels(astronomicalEndMillis,startMillis,pixels_per_min);
            drawTwilightRect(canvas, xStart, xEnd, hrBarBottom);
        }
        info = SunMoonDataModel.getSharedInstance().getResults().getMilkyWayData().getPreviousDayRiseSetInfo();
        if (info != null && info.getVisibility() == VisibilityState.VISIBLE_DURING_TWILIGHT && info.getTwilightStartTime() != astronomicalStartMillis) {
            astronomicalStartMillis = info.getTwilightStartTime();
            long astronomicalEndMillis = info.getTwilightEndTime();
            xStart = minutesToPixels(astronomicalStartMillis,startMillis,pixels_per_min);
            int xEnd = minutesToPixels(astronomicalEndMillis,startMillis,pixels_per_min);
            drawTwilightRect(canvas, xStart, xEnd, hrBarBottom);
        }
        info = SunMoonDataModel.getSharedInstance().getResults().getMilkyWayData().getNextDayRiseSetInfo();
        // The twilight band is compared only with the most recently drawn start, whether that came
        // from the current or the previous day's entry.
        if (info != null && info.getVisibility() == VisibilityState.VISIBLE_DURING_TWILIGHT && info.getTwilightStartTime() != astronomicalStartMillis) {
            long twilightStartMillis = info.getTwilightStartTime();
            long twilightEndMillis = info.getTwilightEndTime();
            xStart = minutesToPixels(twilightStartMillis,startMillis,pixels_per_min);
            int xEnd = minutesToPixels(twilightEndMillis,startMillis,pixels_per_min);
            drawTwilightRect(canvas, xStart, xEnd, hrBarBottom);
        }
    }

    /**
     * Fills from the top edge to radialBottom with defaultGradientColors over twilightStops, so
     * the band is transparent at both ends.
     */
    private void drawTwilightRect(Canvas canvas, int leftPx, int rightPx, float radialBottom) {
        // if it's offscreen to the left or right, don't draw it.
        if ((leftPx < 0 || leftPx > viewWidth) && (rightPx < 0 || rightPx > viewWidth ))  {
            return;
        }
        path.reset();
        path.moveTo(leftPx, 0);
        path.lineTo(leftPx, radialBottom);
        path.lineTo(rightPx, radialBottom);
        path.lineTo(rightPx, 0);
        path.lineTo(leftPx, 0);
        Shader gradient = new LinearGradient(leftPx, 0, rightPx, 0, defaultGradientColors, twilightStops,
                Shader.TileMode.REPEAT);
        linePaint.setShader(gradient);
        canvas.drawPath(path, linePaint);
        linePaint.setShader(null);
    }

    /**
     * Draws the moon bars along the bottom of the timeline, based on moonrise and moonset times.
     */
    private void drawSunBars(Canvas canvas, float pixels_per_min, long startMillis, float radialBottomPx) {
        // Refreshes moonEventsCache first if the day key changed; the pairing below needs it
        // sorted.
        updateMoonEvents();

        // Iterate from the left side, taking consecutive events as moonrise/moonset pairs
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.BLACK);
        // lastEvent is the previous event in sorted order and firstEvent the earliest one. Both
        // stay null when the list is empty, which selects the last fallback below.
        CelestialEvent lastEvent = null;
        CelestialEvent firstEvent = null;
        for (CelestialEvent event : moonEventsCache) {
            if (lastEvent != null) {
                // look for a moonrise - moonset pair
                switch (lastEvent.getOwner()) {
                    case Moonrise:
                        switch (event.getOwner()) {
                            case Moonset:
                                linePaint.setColor(Color.BLACK);
                                // Each Moonrise followed directly by a Moonset becomes a bottom
                                // bar between their pixels. The bar is filled by drawSunGradient,
                                // which fades it in and out at both ends.
                                drawSunGradient(canvas, eventToPixel(lastEvent, startMillis, pixels_per_min), eventToPixel(event, startMillis, pixels_per_min), radialBottomPx);
                                break;
                        }
                        break;
                    case Moonset: switch (event.getOwner()) {
                        case Moonrise: labelRect.set( (float) eventToPixel(lastEvent, startMillis, pixels_per_min),
                                viewHeight - radialBottomPx,
                                eventToPixel(event, startMillis, pixels_per_min), viewHeight);
                            linePaint.setStyle(Paint.Style.FILL);
                            linePaint.setColor(moonNightColor);
                            canvas.drawRect(labelRect, linePaint);
                            break;
                    }
                    break;
                }
            }
            if (firstEvent == null) { firstEvent = event;}
            lastEvent = event;
        }
        // paint the remainder of the bar when the moon stays up
        if (settings.getResults().getMoonNextDay().getMoonRiseSetState() == AstronomyUtil.RiseSetState.StateAlwaysAbove &&
                (lastEvent != null)){
            labelRect.set(eventToPixel(lastEvent, startMillis, pixels_per_min),
                    viewHeight - radialBottomPx,
                    viewWidth, viewHeight);
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setColor(moonlightColor);
            canvas.drawRect(labelRect, linePaint);
        } else if (settings.getResults().getMoonPreviousDay().getMoonRiseSetState() == AstronomyUtil.RiseSetState.StateAlwaysAbove &&
                (firstEvent != null)) {
            labelRect.set(0, viewHeight - radialBottomPx,
                    eventToPixel(firstEvent, startMillis, pixels_per_min),
                    viewHeight);
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setColor(moonlightColor);
            canvas.drawRect(labelRect, linePaint);
        } else if (settings.getResults().getMoonCurrentDay().getMoonRiseSetState() == AstronomyUtil.RiseSetState.StateAlwaysAbove &&
                firstEvent == null) {
            labelRect.set(0, viewHeight - radialBottomPx,
                    viewWidth, viewHeight);
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setColor(moonlightColor);
            canvas.drawRect(labelRect, linePaint);
        }
    }

    /**
     * Draws a bar along the bottom of the view, radialBottom tall, filled with gradientColors at
     * daySpanStops: transparent at the ends, moonlight, and the moon_noon colour in the middle. It
     * returns early when neither edge lies within 0..viewWidth.
     */
    private void drawSunGradient(Canvas canvas, int left, int right, float radialBottom) {
        // quick bounds check so we don't waste time drawing rects that are off-screen
        if ((left < 0 || left > viewWidth) && (right < 0 || right > viewWidth ))  {
            return;
        }
        path.reset();
        path.moveTo(left, viewHeight - radialBottom);
        path.lineTo(left, viewHeight);
        path.lineTo(right, viewHeight);
        path.lineTo(right, viewHeight - radialBottom);
        path.lineTo(left, viewHeight - radialBottom);
        Shader gradient = new LinearGradient(left, 0, right, 0, gradientColors, daySpanStops,
                Shader.TileMode.REPEAT);
        linePaint.setShader(gradient);
        canvas.drawPath(path, linePaint);
        linePaint.setShader(null);
    }

    /**
     * The window is recomputed as 12 hours either side of currentMillis, and radialBottomPx is
     * passed on as the ribbon height. drawHourSpan passes viewHeight, so the ribbon fills the
     * whole view.
     */
    private void drawDaySegments(Canvas canvas, float pixels_per_min, long startMillis, float radialBottomPx) {
        // Draw the segments
        long now = currentMillis;
        List<Segment> segments = buildSegments(now - MILLIS_PER_DAY / 2, now + MILLIS_PER_DAY / 2);
        drawSegments(canvas, segments, radialBottomPx, 0, (int) viewWidth);
    }

    /**
     * Draws the 365-day window centred on currentMillis. Layers are drawn in order: seasonal
     * gradient bands between solstice and equinox times, month ticks and labels, solstice and
     * equinox markers, and full-moon markers. Each layer loops over the model's year and the years
     * either side, so boundaries on both sides of the centre are found.
     */
    private void drawYearSpan(Canvas canvas) {
        int currentYear = settings.getYear();
        long centerMillis = currentMillis;
        long windowStartMillis = centerMillis - MILLIS_PER_YEAR / 2;
        long windowEndMillis = centerMillis + MILLIS_PER_YEAR / 2;
        float radialBottom = viewHeight * 0.15f;
        int lastPixel = 0;
        long lastMillis = -1;
        float xValue;
        linePaint.setStyle(Paint.Style.FILL);
        /**
         * Render the background bands between the solstices and equinoxes
         */
        for (int yr=currentYear + -1; yr<currentYear + 2; yr++) {
            int gradientLeft;
            int gradientRight;
            List<Long> solsticesEquinoxes = AstronomyCache
                    .getInstance()
                    .getSolsticeEquinoxTimes(yr);
            for (int i = 0; i < 4; i++) {
                // Each year's list must hold at least four times. The marker code below pairs
                // index 0 with marchEquinoxColor, 1 with juneSolsticeColor, 2 with
                // septemberEquinoxColor and 3 with decemberSolsticeColor.
                long millis = solsticesEquinoxes.get(i);
                // define left/right to be the edge colors of a gradient fill
                switch (i) {
                    // Edge colours for the band that ends at boundary i. darkMode, set from
                    // isSouthernHemisphere in onDataChanged, swaps which band ends get 0xff1d1d1f
                    // and which get 0xff8d8d8f.
                    case 0:
                        gradientLeft = darkMode ? 0xff8d8d8f : 0xff1d1d1f; gradientRight = 0xff4d4d4f; break;
                    case 1:
                        gradientLeft = 0xff4d4d4f; gradientRight = darkMode ? 0xff1d1d1f : 0xff8d8d8f; break;
                    case 2:
                        gradientLeft = darkMode ? 0xff1d1d1f : 0xff8d8d8f; gradientRight = 0xff4d4d4f; break;
                    case 3:
                        gradientLeft = 0xff4d4d4f; gradientRight = darkMode ? 0xff8d8d8f : 0xff1d1d1f; break;
                    default: gradientLeft = 0; gradientRight = 0;
                }
                // The very first boundary only records its time. Each later boundary closes a band
                // from the previous boundary's pixel to its own, and lastPixel starts at 0.
                if (lastMillis != -1) {
                    // Fraction of the year window times the width. A boundary 91.25 days after
                    // windowStart on a 730 px view gives 0.25 × 730 = 182.5, which is cast to 182.
                    float newPixel = viewWidth * ((millis - windowStartMillis) / (float) (MILLIS_PER_YEAR));
                    drawGradientRect(canvas, viewHeight, lastPixel,
                            (int) newPixel, gradientLeft, gradientRight);
                    lastPixel = (int) newPixel;
                }
                lastMillis = millis;
            }
        }
        List<Long> monthStarts = null;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        linePaint.setColor(tickColor);
        int monthStartPixel;
        /**
         * draw the tick marks denoting the start of each month. This is adjusted for the user's
         * selected timezone.
         */
        for (int yr=currentYear + -1; yr<currentYear + 2; yr++) {
            monthStarts = yearMonthStarts(yr);
            int numDigits;
            numDigits = isLandscape? dayStepSmall: dayStepLarge;
            // i counts every month of the year, including months outside the window, so labels
            // stay tied to the month index.
            int i = 0;
            for (long monthStartMillis : monthStarts) {
                if (monthStartMillis > windowStartMillis && monthStartMillis < windowEndMillis) {
                    monthStartPixel = Math.round(viewWidth * ((monthStartMillis - windowStartMillis) / (float) MILLIS_PER_YEAR));
                    xValue = monthStartPixel;
                    linePaint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(xValue, 0, xValue, radialBottom, linePaint);
                    linePaint.setStyle(Paint.Style.FILL);
                    String monthLabel;
                    // January gets a bold "year▶" label one line below the month row, and July (i
                    // == 6) gets "◀year▶".
                    if (i ==0) {
                        monthLabel = yr + "\u25B6";
                        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                        canvas.drawText(monthLabel, xValue, viewHeight * 0.5f + textPaint.getFontSpacing() * 0.33f +
                                textPaint.getFontSpacing(), textPaint);
                    } else if (i == 6) {
                        monthLabel = "\u25C0"+ yr + "\u25B6";
                        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                        canvas.drawText(monthLabel, xValue, viewHeight * 0.5f + textPaint.getFontSpacing() * 0.33f +
                                textPaint.getFontSpacing(), textPaint);
                    }
                    // Every numDigits-th month is labelled. With a step of 2 that is January,
                    // March, May and so on; with 1, every month.
                    if ((i % numDigits == 0)) {
                        textPaint.setTypeface(regularTypeface);
                        if (showDateLabels) {
                            scratchTime.set(monthStartMillis);
                            String monthName = scratchTime.format("%b");
                            canvas.drawText(monthName, xValue, viewHeight * 0.5f + textPaint.getFontSpacing() * 0.33f, textPaint);
                        } else {
                            monthLabel = "" + (i + 1);
                            canvas.drawText(monthLabel, xValue, viewHeight * 0.5f + textPaint.getFontSpacing() * 0.33f, textPaint);
                        }
                    }
                }
                i++;
            }
        }
        linePaint.setStrokeWidth(5);
        // draw solstice and equinox times
        if (prefs.isDisplayEquinoxMarch() || prefs.isDisplaySolsticeJune()) {
            float tickBottom = viewHeight * 0.33f;
            for (int yr = currentYear + -1; yr < currentYear + 2; yr++) {
                List<Long> solsticesEquinoxes = AstronomyCache
                        .getInstance()
                        .getSolsticeEquinoxTimes(yr);
                if (prefs.isDisplayEquinoxMarch()) {
                    long millis = solsticesEquinoxes.get(0);
                    if (millis > windowStartMillis && millis < windowEndMillis) {
                        xValue = Math.round(((millis - windowStartMillis) / (float) (MILLIS_PER_YEAR))
                                * viewWidth);
                        linePaint.setColor(marchEquinoxColor);
                        canvas.drawLine(xValue, 0, xValue, tickBottom, linePaint);
                    }
                    millis = solsticesEquinoxes.get(2);
                    if (millis > windowStartMillis && millis < windowEndMillis) {
                        xValue = Math.round(((millis - windowStartMillis) / (float) (MILLIS_PER_YEAR))
                                * viewWidth);
                        linePaint.setColor(septemberEquinoxColor);
                        canvas.drawLine(xValue, 0, xValue, tickBottom, linePaint);
                    }
                }
                if (prefs.isDisplaySolsticeJune()) {
                    long millis2 = solsticesEquinoxes.get(1);
                    if (millis2 > windowStartMillis && millis2 < windowEndMillis) {
                        xValue = Math.round(((millis2 - windowStartMillis) / (float) (MILLIS_PER_YEAR))
                                * viewWidth);
                        linePaint.setColor(juneSolsticeColor);
                        canvas.drawLine(xValue, 0, xValue, tickBottom, linePaint);
                    }
                    millis2 = solsticesEquinoxes.get(3);
                    if (millis2 > windowStartMillis && millis2 < windowEndMillis) {
                        xValue = Math.round(((millis2 - windowStartMillis) / (float) (MILLIS_PER_YEAR))
                                * viewWidth);
                        linePaint.setColor(decemberSolsticeColor);
                        canvas.drawLine(xValue, 0, xValue, tickBottom, linePaint);
                    }
                }
            }
        }

        if (prefs.isDisplayMoon() || prefs.isDisplayMoonrise()) {
            linePaint.setColor(Color.WHITE);

            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            float tickBottom = viewHeight * 0.15f;
            // Full-moon labels sit one line above the month-name row.
            float textBottom = (viewHeight * 0.5f) + (textPaint.getFontSpacing() * 0.33f) - textPaint.getFontSpacing();
            for (int yr = currentYear + -1; yr < currentYear + 2; yr++) {
                List<AstronomyCache.MoonPhaseEntry> moonPhases =
                        AstronomyCache.getInstance().getMoonPhases(yr);
                for (AstronomyCache.MoonPhaseEntry entry : moonPhases) {
                    long millis = entry.getTimeMillis();
                    // Only major phases strictly inside the window pass, and of those only full
                    // moons get a tick and a label.
                    if (!entry.isMajor() || millis <= windowStartMillis || millis >= windowEndMillis) {
                        continue;
                    }
                    if (entry.getPhase() != MoonUtil.MoonPhase.PhaseFull) {
                        continue;
                    }
                    xValue = Math.round(((millis - windowStartMillis) / (float) (MILLIS_PER_YEAR))
                            * viewWidth);
                    linePaint.setColor(moonlightColor);
                    canvas.drawLine(xValue, 0, xValue, tickBottom, linePaint);
                    final String text = "\u25CF!";
                    canvas.drawText(text, xValue, textBottom, textPaint);
                }
            }
        }
    }

    // --- Sunrise / Sunset -- //
    private List<CelestialEvent> collectEvents(DaySchedule[] bodies) {
        List<CelestialEvent> out = new ArrayList<>();
        for (DaySchedule body : bodies) {
            for (CelestialEvent.EventType significantType: sunEventTypes) {
                CelestialEvent event = body.getEventByType(significantType);
                if (event == null || event.missing) { continue; }
                out.add(event);
            }
        }
        out.sort((Comparator<CelestialEvent>) (a,b) -> Long.compare(a.getTimeMillis(),b.getTimeMillis()));
        return out;
    }

    /**
     * Assumes events is sorted by time, and returns the last event strictly before startTime. It
     * returns null when the first event is at or after startTime.
     */
    private CelestialEvent findLastEventBefore(List<CelestialEvent> events, long startTime) {
        CelestialEvent lastEvent = null;
        for (CelestialEvent event : events) {
            if (event.getTimeMillis() >= startTime) { break; }
            lastEvent = event;
        }
        return lastEvent;
    }

    /**
     * Initializes paints, colors, label steps and formats; called from the constructors.
     */
    public void init(Context context) {
        boolean is24 = DateFormat.is24HourFormat(context);

        int screenLayout = getResources().getConfiguration().screenLayout;
        // Masking keeps only the screen size bits, so extra-large screens get denser tick labels.
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenLayout != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            hourStepLarge = is24? 2: 3;
            hourStepSmall = 2;
            minuteStepLarge = 10;
            minuteStepSmall = 10;
            dayStepLarge = 2;
            dayStepSmall = 1;
            showDateLabels = true;
        } else {
            hourStepLarge = 2;
            hourStepSmall = 2;
            minuteStepLarge = 5;
            minuteStepSmall = 5;
            dayStepLarge = 1;
            dayStepSmall = 1;
            showDateLabels = true;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Orientation is judged once here from the default display's width and height, and is not
        // updated by onSizeChanged.
        isLandscape = metrics.widthPixels > metrics.heightPixels;
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        linePaint = new Paint();
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(lightTypeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        // get a theme resource... this is one way to get at the resources in a View class..
        float textSize = getResources().
                getDimension( com.pririlix.sunsurveyorlite.R.dimen.theme_text_small);
        textPaint.setTextSize(textSize);

        // Obtain colors from the Resources
        int moonNoon = getResources().getColor(com.pririlix.sunsurveyorlite.R.color.moon_noon);
        moonlightColor = getResources().getColor(com.pririlix.sunsurveyorlite.R.color.moonlight);
        int sunCurrent = getResources().getColor(com.pririlix.sunsurveyorlite.R.color.sun_current);
        sunriseColor = getResources().getColor(com.pririlix.sunsurveyorlite.R.color.sun_rise);
        sunsetColor = getResources().getColor(com.pririlix.sunsurveyorlite.R.color.sun_set);
        moonriseColor = getResources().getColor(com.pririlix.sunsurveyorlite.R.color.moon_rise);
        moonsetColor = getResources().getColor(com.pririlix.sunsurveyorlite.R.color.moon_set);
        solarNoonColor = getResources().getColor(com.pririlix.sunsurveyorlite.R.color.sun_noon);
        marchEquinoxColor = getResources().getColor(com.pririlix.sunsurveyorlite.R.color.march_equinox);
        decemberSolsticeColor = getResources().getColor(com.pririlix.sunsurveyorlite.R.color.december_solstice);
        juneSolsticeColor = getResources().getColor(com.pririlix.sunsurveyorlite.R.color.june_solstice);
        septemberEquinoxColor =  getResources().getColor(com.pririlix.sunsurveyorlite.R.color.september_equinox);
        goldenHourColor = getResources().getColor(com.pririlix.sunsurveyorlite.R.color.golden_hour);
        blueHourColor = getResources().getColor(com.pririlix.sunsurveyorlite.R.color.blue_hour);
        duskColor = getResources().getColor(com.pririlix.sunsurveyorlite.R.color.twi_dusk);
        dawnColor= getResources().getColor(com.pririlix.sunsurveyorlite.R.color.twi_dawn);
        nauticalColor = getResources().getColor(com.pririlix.sunsurveyorlite.R.color.blue_hour_end);
        nightColor = getResources().getColor(com.pririlix.sunsurveyorlite.R.color.night);
        daylightColor = getResources().getColor(com.pririlix.sunsurveyorlite.R.color.daylight);
        currentSunColor = sunCurrent;
        currentSunColorAlt = sunCurrent;
        moonNightColor = getResources().getColor(com.pririlix.sunsurveyorlite.R.color.moon_night);
        gestureDetector = new GestureDetector(context, gestureListener);

        // Five colours matching daySpanStops: transparent ends, moonlight, and moon_noon at the
        // centre of each moon bar.
        int[] the_colors = {0, moonlightColor, moonNoon, moonlightColor, 0};
        gradientColors = the_colors;

        path.setFillType(Path.FillType.EVEN_ODD);
        setSpan(Span.DAY);

        String dateSeparator = FormatUtil.getDateSeparator();
        char[] dateFormatOrder = {'M','d','y'};
        // Any exception from the locale lookup leaves the month-day-year fallback in place.
        try {
            dateFormatOrder = DateFormat.getDateFormatOrder(context);
        } catch (Exception ignored) {}
        // day first?
        if (dateFormatOrder[0] == 'd') {
            dateFormat = "%d" + dateSeparator + "%m";
            // year first?
        } else if (dateFormatOrder[0] == 'y') {
            // also month?
            if (dateFormatOrder[1] == 'M') {
                dateFormat = "%m" + dateSeparator + "%d";
            } else {
                dateFormat = "%d" + dateSeparator + "%m";
            }
            // must be month first
        } else {
            dateFormat = "%m" + dateSeparator + "%d";
        }
        String timeSEparator = FormatUtil.getTimeSeparator();
        timeFormat = is24? "%H" : "%l %p";

        // Used for minute labels in the one-hour window: hour (24-hour or space-padded 12-hour),
        // separator, then two-digit minutes.
        hourFormat = (is24 ? "%H" : "%l") + timeSEparator + "%M";
        localTime.set(currentMillis);
        // Zeroing the seconds makes the starting time a whole minute, and baseMillis starts from
        // that same value, so the first scroll starts here.
        localTime.set(0, localTime.minute, localTime.hour, localTime.monthDay, localTime.month, localTime.year);
        currentMillis = localTime.toMillis(false);
        baseMillis = currentMillis;
        // default to clock timekeeping
        logDebug("TimeMachine.init(): setting timekeeping mode to clock");
        // Posts tickRunnable at once; its first run replaces currentMillis with the clock's
        // current minute.
        setTimeKeepingMode(TimeKeepingMode.CLOCK);
        sunCacheDirty = true;
        moonCacheDirty = true;
    }

    /**
     * Set the time. When isManual is set, the time keeping mode is switched to ADHOC.
     */
    public void setTimeInternal(long millis, boolean isManual) {
        if (isManual) {
            logDebug("TimeMachine.setTime(): setting timekeeping mode to adhoc: millis");
            setTimeKeepingMode(TimeKeepingMode.ADHOC);
        }
        currentMillis = millis;
        localTime.set(millis);
        // For example, 14:37:45 becomes 14:37:00.
        localTime.set(0, localTime.minute, localTime.hour, localTime.monthDay, localTime.month, localTime.year);
        currentMillis = localTime.toMillis(false);
        baseMillis = currentMillis;
        sunCacheDirty = true;
        moonCacheDirty = true;
        if (delegate != null) {
            delegate.onStateChanged(span, localTime);
        }
    }

    /**
     * Set the time to the current user locale's time, and set the time keeping mode to CLOCK.
     */
    public void setTimeNow() {
        logDebug("TimeMachine.setTimeNow(): setting timekeeping mode to clock");
        setTimeKeepingMode(TimeKeepingMode.CLOCK);
    }
    public void toggleTimeKeepingMode() {
        switch (timeKeepingMode) {
            case CLOCK:
                setTimeKeepingMode(TimeKeepingMode.ADHOC);
                logDebug("TimeMachine.toggleTimeKeepingMode(): setting timekeeping mode to ADHOC");
                break;
            case ADHOC:
                setTimeKeepingMode(TimeKeepingMode.CLOCK);
                logDebug("TimeMachine.toggleTimeKeepingMode(): setting timekeeping mode to clock");
                break;
        }
    }

    /**
     * dX is scaled by the span length, so dX = 1 moves a full hour, day or year. HOUR and DAY
     * moves below a minute wait in pendingOffsetMillis. Larger moves are applied and then snapped
     * to a whole minute, and the leftover seconds are dropped when the pending value is cleared.
     * In DAY, dX = 0.01 moves 864,000 ms (14.4 minutes) and lands 14 minutes later.
     */
    void onScroll(float dX) {
        long offsetMillis = 0;
        boolean complete = true;
        long factor = 0;
        switch (span) {
            case HOUR: {
                // In HOUR, dX = 0.01 gives 36,000 ms, which is under a minute, so it only
                // accumulates.
                offsetMillis = pendingOffsetMillis + Math.round(1 * dX * MILLIS_PER_HOUR);
                if (Math.abs(offsetMillis) < MILLIS_PER_MINUTE) {
                    pendingOffsetMillis = offsetMillis;
                    complete = false;
                }
                break;
            }
            case DAY: {
                offsetMillis = pendingOffsetMillis + Math.round(1 * dX * MILLIS_PER_DAY);
                if (Math.abs(offsetMillis) < MILLIS_PER_MINUTE) {
                    pendingOffsetMillis = offsetMillis;
                    complete = false;
                }
                break;
            }
            case YEAR: {
                offsetMillis = pendingOffsetMillis + (long) (1 * dX * MILLIS_PER_YEAR);
                if (Math.abs(offsetMillis) >= MILLIS_PER_DAY) {
                    // snap to whole days
                    factor = Math.round(offsetMillis / MILLIS_PER_DAY);
                    offsetMillis = MILLIS_PER_DAY * factor;
                } else {
                    pendingOffsetMillis = offsetMillis;
                    complete = false;
                }
                break;
            }
        }
        if (complete) {
            // The offset is applied to baseMillis, not to currentMillis, and the result is
            // re-snapped through localTime so both stay whole minutes.
            baseMillis += offsetMillis;
            localTime.set(baseMillis);
            localTime.set(0, localTime.minute, localTime.hour, localTime.monthDay, localTime.month, localTime.year);
            baseMillis = localTime.toMillis(false);
            currentMillis = baseMillis;
            if (lastNotifiedMillis != currentMillis && delegate != null) {
                delegate.onStateChanged(span, localTime);
            }
            lastNotifiedMillis = currentMillis;
            pendingOffsetMillis = 0;
        }
    }

    /**
     * setTime treats the change as manual, so a time from the notifier also switches to ADHOC and
     * stops tickRunnable.
     */
    @Override
    public void onTime(Time time) {
        logDebug("TimeMachine.handleNewTime(): setting time: time");
        sunCacheDirty = true;
        moonCacheDirty = true;
        setTime(time.toMillis(false));
    }

    /**
     * Like onTime, this goes through setTime, so it also leaves the view in ADHOC mode.
     */
    @Override
    public void onTick(long millis) {
        logDebug("TimeMachine.handleNewTime(): setting time: millis");
        sunCacheDirty = true;
        moonCacheDirty = true;
        setTime(millis);
    }

    /**
     * View.draw renders the background first, and the span routine then draws on top of it.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        switch (span) {
            case HOUR: // one hour of minute ticks
                drawDaySpan(canvas);
                break;
            case DAY: // 24 hours of hour ticks
                drawHourSpan(canvas);
                break;
            case YEAR:
                drawYearSpan(canvas);
                break;
        }
    }
    public SpanListener getDelegate() {
        return delegate;
    }

    /**
     * Sun and moon candidates are looked up only when their display preferences are on. Whichever
     * is earlier is returned. On equal times the sun event wins, because the moon is picked only
     * when the difference is strictly positive.
     */
    public CelestialEvent getNextSignificantEvent() {
        CelestialEvent nextSunEvent = null;
        CelestialEvent nextMoonEvent = null;
        if (prefs.isDisplaySun() || prefs.isDisplaySunrise()) {
            nextSunEvent = getNextSignificantSunEvent();
        }
        if (prefs.isDisplayMoon() || prefs.isDisplayMoonrise()) {
            nextMoonEvent = getNextSignificantMoonEvent();
        }
        CelestialEvent nextEvent = null;
        // Return whichever event comes first.
        if (nextSunEvent == null) {
            nextEvent = nextMoonEvent;
        } else if (nextMoonEvent == null) {
            nextEvent = nextSunEvent;
        } else if (nextSunEvent.getTimeMillis() - nextMoonEvent.getTimeMillis() > 0) {
          nextEvent = nextMoonEvent;
        } else {
            nextEvent = nextSunEvent;
        }
        return nextEvent;
    }
    /**
     * Recomputed when the dirty flag is set or no event is cached, and otherwise returned from
     * cache. It scans Moonrise and Moonset in the dusk and moon schedules for the earliest time
     * strictly after localTime. A null result is never cached, so a day with no upcoming moon
     * event repeats the scan on every call.
     */
    public CelestialEvent getNextSignificantMoonEvent() {
        if (moonCacheDirty || nextMoonEvent == null) {
            long now = localTime.toMillis(false);
            CelestialEvent nextEvent = null;
            DayData dayData = settings.getResults();
            DaySchedule duskEvents = dayData.getMoonCurrentDay();
            for (CelestialEvent.EventType eventType : moonEventTypes) {
                CelestialEvent event = duskEvents.getEventByType(eventType);
                if (event == null) { continue; }
                long tme = event.getTimeMillis();
                if (tme > now) {
                    if (nextEvent == null || tme < nextEvent.getTimeMillis()) {
                        nextEvent = event;
                    }
                }
            }
            DaySchedule moonEvents = dayData.getMoonNextDay();

            for (CelestialEvent.EventType eventType : moonEventTypes) {
                CelestialEvent event = moonEvents.getEventByType(eventType);
                if (event == null) { continue; }
                long tme = event.getTimeMillis();
                if (tme > now) {
                    if (nextEvent == null || tme < nextEvent.getTimeMillis()) {
                        nextEvent = event;
                    }
                }
            }
            this.nextMoonEvent = nextEvent;
            moonCacheDirty = false;
        }
        return this.nextMoonEvent;
    }

    /**
     * Same caching and selection as the moon lookup, over sunEventTypes in the dawn and solar noon
     * schedules. Civil dawn and dusk are skipped here, and missing events are not filtered
     * out, unlike in collectEvents.
     */
    public CelestialEvent getNextSignificantSunEvent() {
        if (sunCacheDirty || nextSunEvent == null) {
            long now = localTime.toMillis(false);
            CelestialEvent nextEvent = null;
            DayData dayData = settings.getResults();
            DaySchedule duskEvents = dayData.getSunCurrentDay();
            for (CelestialEvent.EventType eventType : sunEventTypes) {
                if (eventType == CelestialEvent.EventType.DawnCivil ||
                        eventType == CelestialEvent.EventType.DuskCivil) {
                    continue;
                }
                CelestialEvent event = duskEvents.getEventByType(eventType);
                if (event == null) {
                    continue;
                }
                long tme = event.getTimeMillis();
                if (tme > now) {
                    if (nextEvent == null || tme < nextEvent.getTimeMillis()) {
                        nextEvent = event;
                    }
                }
            }
            DaySchedule moonEvents = dayData.getSunNextDay();

            for (CelestialEvent.EventType eventType : sunEventTypes) {
                if (eventType == CelestialEvent.EventType.DawnCivil ||
                        eventType == CelestialEvent.EventType.DuskCivil) {
                    continue;
                }
                CelestialEvent event = moonEvents.getEventByType(eventType);
                if (event == null) {
                    continue;
                }
                long tme = event.getTimeMillis();
                if (tme > now) {
                    if (nextEvent == null || tme < nextEvent.getTimeMillis()) {
                        nextEvent = event;
                    }
                }
            }
            this.nextSunEvent = nextEvent;
            sunCacheDirty = false;
        }
        return this.nextSunEvent;
    }

    public Span getSpan() {
        return span;
    }
    public Time getTime() { return localTime; }
    public TimeKeepingMode getTimeKeepingMode() { return timeKeepingMode; }

    /**
     * Marks both next-event caches dirty and repaints; it does not notify the delegate. When the
     * model's zone differs from localTime's, both Time objects switch and the static month-start
     * cache is cleared, because its entries were computed in the old zone.
     */
    @Override
    public void onDataChanged(SunMoonDataModel prefsModel) {
        sunCacheDirty = true;
        moonCacheDirty = true;
        // Let the timemachine know it needs to rebuilt its rendering of sunrise/sunset/moon events.
        if (!localTime.timezone.equals(prefsModel.getTimeZoneId())) {
            localTime.switchTimezone(prefsModel.getTimeZoneId());
            scratchTime.switchTimezone(prefsModel.getTimeZoneId());
            yearMonthCache.evictAll();
        }
        // darkMode swaps the seasonal band colours in drawYearSpan.
        darkMode = prefsModel.isSouthernHemisphere();
        invalidate();
    }

    /**
     * Removes pending ticks without changing timeKeepingMode, so getTimeKeepingMode can still
     * report CLOCK after this.
     */
    public void stopTicking() {
        handler.removeCallbacks(tickRunnable);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed,left,top,right,bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w,h,oldw,oldh);
        viewWidth = w;
        viewHeight = h;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event){
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * A new listener receives the current span and time at once, so it needs no separate initial
     * query.
     */
    public void setDelegate(SpanListener delegate) {
        this.delegate = delegate;
        if (delegate != null) {
            delegate.onStateChanged(span, localTime);
        }
    }

    /**
     * Besides storing the span, this sets the shared model's calculation mode: AGGRESSIVE for DAY
     * and HOUR, MINIMAL for YEAR. It then notifies the delegate and repaints.
     */
    public void setSpan(Span spanIn) {
        span = spanIn;
        switch (span) {
            case DAY:
            case HOUR:
                settings.setMode(SunMoonDataModel.CalculationMode.AGGRESSIVE);
                break;
            case YEAR:
                settings.setMode(SunMoonDataModel.CalculationMode.MINIMAL);
                break;
        }
        if (delegate != null) {
            delegate.onStateChanged(span, localTime);
        }
        invalidate();
    }

    /**
     * Public setters always count as manual, so this leaves CLOCK mode.
     */
    public void setTime(long millis) {
        this.setTimeInternal(millis, true);
    }

    /**
     * Set the time keeping mode to ADHOC or CLOCK.
     * @param mode The mode to enter.
     */
    public void setTimeKeepingMode(TimeKeepingMode mode) {
        logDebug("TimeMachine.setTimeKeepingMode(): setting timekeeping mode to " + mode);
        handler.removeCallbacks(tickRunnable);
        switch (mode) {
            case ADHOC:
                break;
            case CLOCK:
                handler.post(tickRunnable);
                break;
        }
        timeKeepingMode = mode;
    }

    // Switches only this view's local times to the given zone.
    public void setTimeZone(String id) {
        // Acts only on a real change. currentMillis keeps the same instant, so only the labels and
        // month boundaries move to the new zone, and the static month-start cache is cleared.
        if (!localTime.timezone.equals(id)) {
            logDebug("setTimeZone(): using new timezone: " + id);
            localTime.switchTimezone(id);
            scratchTime.switchTimezone(id);
            yearMonthCache.evictAll();
            invalidate();
            if (delegate != null) {
                delegate.onStateChanged(span, localTime);
            }
        }
    }
}

/*
 * Keeps one set of sun, moon and Milky Way results for a location and moment, and rebuilds them in
 * calculateFor. calculateFor compares the new location, timestamp and time zone with values stored
 * from the previous run, and returns early when none changed. Otherwise it refreshes magnetic
 * declination, the solstice and equinox days, and the previous, current and next day schedules
 * (through AstronomyCache). It then computes current-moment points and three Milky Way RiseSetInfo
 * results. One Calendar field is moved back and forth throughout calculateFor, so calls must not
 * overlap. Listeners are notified after each full calculation and on every addListener.
 */
package com.pririlix.sunsurveyorcore.model;

import android.content.Context;
import android.location.Location;
import android.text.format.DateUtils;

import com.pririlix.sunsurveyorcore.utility.PositionCalculator;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.SunUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import logging.Logger;

public class SunMoonDataModel {

    /**
     * These are two separate instances: INSTANCE is built eagerly for getSharedInstance, while
     * sharedInstance is built lazily by getInstance. State set through one is not seen through the
     * other.
     */
    private static SunMoonDataModel sharedInstance = null;
    private static final SunMoonDataModel INSTANCE = new SunMoonDataModel();
    /**
     * Both hold -1 until calculateFor first completes.
     */
    private double localSiderealDegrees = -1;
    private double julianDay = -1;
    private Location location;
    private float latitude, longitude, altitude;
    /**
     * These start at 0, so the first calculateFor always sees a year change and takes the full
     * recompute path.
     */
    private int year, month, dayOfMonth;
    /**
     * The four season times stay -1 until calculateFor sees a year change.
     */
    private long timestamp = System.currentTimeMillis(), juneSolstice = -1, marchEquinox = -1, septemberEquinox = -1, decemberSolstice = -1;

    /**
     * After a run where the inputs stayed the same, calculateFor compares mode with lastMode to
     * decide whether a mode switch alone forces recomputation.
     */
    private CalculationMode lastMode = null;
    private CalculationMode mode = CalculationMode.AGGRESSIVE;

    private TimeZone timeZone = TimeZone.getDefault();

    private boolean enabled = true;

    private String locationKey = "";
    private String dayKey = "";
    private boolean calculated = false;

    private DefaultPointCalculator milkyWayCalculator = new DefaultPointCalculator();
    /**
     * Time zone ID used by the last calculation. After setTimeZone it differs from timeZone's ID,
     * which makes the next calculateFor recompute even with unchanged inputs.
     */
    private String timeZoneKey = "";

    private DayData results = new DayData();
    private PointCalculator sunCalculator;
    private PointCalculator moonCalculator;

    private List<DataModelListener> listeners = new ArrayList<DataModelListener>();


    public static SunMoonDataModel getSharedInstance() {
        return INSTANCE;
    }

    public static SunMoonDataModel getInstance() {
        SunMoonDataModel instance = null;
        synchronized (SunMoonDataModel.class) {
            if (sharedInstance == null) {
                sharedInstance = new SunMoonDataModel();
            }
            instance = sharedInstance;
        }
        return instance;
    }

    /**
     * Shared scratch calendar. calculateFor resets it from timestamp before each use, because
     * every loop moves it forward day by day.
     */
    private Calendar calendar = Calendar.getInstance();

    private String timeZoneId = TimeZone.getDefault().getID();

    /**
     * Prepares the current-day and four season schedules with the sun calculator, the current moon
     * day, and the Milky Way schedule. This gives applyBearing and fillPoints events to index
     * before any calculation.
     */
    private SunMoonDataModel() {

        results.setTimeZone(timeZone);
        sunCalculator = new SunEventCalculator();
        moonCalculator = new MoonSkyModel();
        calendar.setTimeZone(timeZone);
        sunCalculator.initialize(results.getSunCurrentDay());
        sunCalculator.initialize(results.getDecemberSolsticeDay());
        sunCalculator.initialize(results.getJuneSolsticeDay());
        sunCalculator.initialize(results.getMarchEquinoxDay());
        sunCalculator.initialize(results.getSeptemberEquinoxDay());
        moonCalculator.initialize(results.getMoonCurrentDay());
        milkyWayCalculator.initialize(results.getMilkyWayData());
    }


    public void setDecemberSolstice(long time) {
        decemberSolstice = time;
    }

    public void setJuneSolstice(long time) {
        juneSolstice = time;
    }

    public void setMarchEquinox(long time) {
        marchEquinox = time;
    }

    public void setSeptemberEquinox(long time) {
        septemberEquinox = time;
    }

    /**
     * Takes effect on the next calculateFor, which sees timeZoneKey differ from the new ID and
     * recomputes everything.
     */
    public void setTimeZone(TimeZone tz) {
        applyTimeZone(tz);
    }

    private void applyTimeZone(final TimeZone tz) {
        results.setTimeZone(tz);
        calendar.setTimeZone(tz);
        timeZone = tz;
        timeZoneId = tz.getID();
    }

    /**
     * Registers a new listener to the {@code List} of {@link SunMoonDataModel.DataModelListener}s
     * if it does not already exist.
     *
     * @param listener the listener to be registered
     */
    public void addListener(final SunMoonDataModel.DataModelListener listener) {

        // Every call, even with a duplicate or null listener, notifies all registered listeners,
        // so a new listener gets the current model at once.
        if (!(listeners.contains(listener)) && listener != null) {
            listeners.add(listener);
        }

        notifyListeners();
    }

    public void calculateFor(Context context, Location location, long timestamp) {

        // Returns before any field changes, so the previous results stay in place.
        if (location == null) {
            Logger.log("DataModel.calculateFor(): location is null");
            return;
        }

        // The location is stored even when the inputs turn out unchanged and no calculation
        // follows.
        setLocation(location);

        boolean latitudeChanged = false;
        boolean yearChanged = false;
        boolean dayChanged = false;
        boolean inputChanged = false;
        boolean longitudeChanged = false;
        boolean timeZoneChanged = false;
        boolean monthChanged = false;

        float lat = (float) location.getLatitude();
        float lon = (float) location.getLongitude();
        float alt = (float) location.getAltitude();

        calendar.setTimeInMillis(timestamp);

        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DATE);

        // Date fields are read in the model's time zone through the shared calendar. They only
        // steer what gets recomputed; inputChanged already covers them through timestamp.
        yearChanged = y != year;
        monthChanged = m != month;
        dayChanged = d != dayOfMonth;

        latitudeChanged = lat != latitude;
        longitudeChanged = lon != longitude;
        inputChanged = latitudeChanged || longitudeChanged || altitude != alt || this.timestamp != timestamp;

        // Nothing changed since the last calculation
        if (!inputChanged && timeZoneKey.equals(timeZone.getID())) {
            // This early return does not notify listeners.
            return;
        }

        if (!timeZoneKey.equals(timeZone.getID())) {
            timeZoneChanged = true;
        }

        timeZoneKey = timeZone.getID();
        latitude = lat;
        longitude = lon;
        altitude = alt;
        year = y;
        dayOfMonth = d;
        month = m;
        this.timestamp = timestamp;
        locationKey = year + "_" + latitude + "_" + longitude + "_" + timeZoneKey;
        // Keys put year first and the day before the month; the month is Calendar's zero-based
        // value.
        dayKey = year + "_" + dayOfMonth + "_" + month + "_" + latitude + "_" + longitude + "_" + timeZoneKey;

        // Declination is refreshed when the position, year or month moves, and is reused by every
        // calculator call below.
        if (latitudeChanged || longitudeChanged || yearChanged || monthChanged) {
            PositionCalculator pos = new PositionCalculator(latitude, longitude, altitude, timestamp);
            results.setMagneticDeclination(pos.getDeclination());
        }

        if (yearChanged) {
            setJuneSolstice(SunUtil.getSolsticeEquinoxMillis(SunUtil.SolsticeEquinoxMonth.JUNE, y));
            setDecemberSolstice(SunUtil.getSolsticeEquinoxMillis(SunUtil.SolsticeEquinoxMonth.DECEMBER, y));
            setMarchEquinox(SunUtil.getSolsticeEquinoxMillis(SunUtil.SolsticeEquinoxMonth.MARCH, y));
            setSeptemberEquinox(SunUtil.getSolsticeEquinoxMillis(SunUtil.SolsticeEquinoxMonth.SEPTEMBER, y));
        }

        boolean recalculateSun = false;
        boolean recalculateMoon = false;

        // A change of place, zone or date recomputes both bodies. With only a new timestamp, a
        // mode switch to AGGRESSIVE recomputes, while an unchanged mode or a switch to MINIMAL
        // keeps the existing day schedules.
        if (timeZoneChanged || latitudeChanged || longitudeChanged || yearChanged || dayChanged || monthChanged) {
            recalculateSun = true;
            recalculateMoon = true;
        } else {
            if (mode == lastMode) {
                recalculateSun = false;
                recalculateMoon = false;
            } else if (mode == CalculationMode.AGGRESSIVE) {
                recalculateSun = true;
                recalculateMoon = true;
            }
        }

        // Updated after the comparison so the next run detects a mode switch.
        lastMode = mode;

        // setEnabled(false) skips only this season recomputation; everything else still runs.
        if (enabled && (timeZoneChanged || latitudeChanged || longitudeChanged || yearChanged)) {
            sunCalculator.calculateRiseSet(latitude, longitude, altitude, timeZone, getJuneSolstice(), results.getMagneticDeclination(), results.getJuneSolsticeDay());
            sunCalculator.calculateRiseSet(latitude, longitude, altitude, timeZone, getDecemberSolstice(), results.getMagneticDeclination(), results.getDecemberSolsticeDay());
            sunCalculator.calculateRiseSet(latitude, longitude, altitude, timeZone, getMarchEquinox(), results.getMagneticDeclination(), results.getMarchEquinoxDay());
            sunCalculator.calculateRiseSet(latitude, longitude, altitude, timeZone, getSeptemberEquinox(), results.getMagneticDeclination(), results.getSeptemberEquinoxDay());
            results.getJuneSolsticeDay().sortEvents();
            results.getDecemberSolsticeDay().sortEvents();
            results.getMarchEquinoxDay().sortEvents();
            results.getSeptemberEquinoxDay().sortEvents();
        }

        DaySchedule sun = null;
        DaySchedule moon = null;

        if (recalculateSun) {
            calendar.setTimeInMillis(timestamp);
            // The loop starts one day before timestamp. For a timestamp on day D it covers D−1, D
            // and D+1, and AGGRESSIVE mode also covers D+2 to D+4.
            calendar.add(Calendar.DATE, -1);

            int sunCalcCount = 0;

            switch (mode) {
                case AGGRESSIVE:
                    sunCalcCount = 6;
                    break;
                case MINIMAL:
                    sunCalcCount = 3;
                    break;
            }

            for (int i = 0; i < sunCalcCount; i++) {
                int yr = calendar.get(Calendar.YEAR);
                int mo = calendar.get(Calendar.MONTH);
                int da = calendar.get(Calendar.DATE);
                // The key matches dayKey plus a body suffix, so a cache hit reuses a schedule
                // computed for the same date, place and zone.
                String key = yr + "_" + da + "_" + mo + "_" + latitude + "_" + longitude + "_" + timeZoneKey + "_" + "Sun";
                sun = AstronomyCache.getInstance().getSunDayCache().get(key);

                if (sun == null) {
                    sun = new DaySchedule();
                    sunCalculator.initialize(sun);
                    sunCalculator.calculateRiseSet(latitude, longitude, altitude, timeZone, calendar.getTimeInMillis(), results.getMagneticDeclination(), sun);
                    sun.sortEvents();
                    AstronomyCache.getInstance().getSunDayCache().put(key, sun);
                }

                // Only the first three days go into results; the extra AGGRESSIVE days just fill
                // the cache.
                if (i == 0) {
                    results.setSunPreviousDay(sun);
                } else if (i == 1) {
                    results.setSunCurrentDay(sun);
                } else if (i == 2) {
                    results.setSunNextDay(sun);
                }

                calendar.add(Calendar.DATE, 1);
            }
        }

        if (recalculateMoon) {
            calendar.setTimeInMillis(timestamp);
            calendar.add(Calendar.DATE, -1);

            int moonCalcCount = 0;

            switch (mode) {
                case AGGRESSIVE:
                    moonCalcCount = 6;
                    break;
                case MINIMAL:
                    moonCalcCount = 3;
                    break;
            }

            // Same day walk and caching as the sun loop, with the Moon cache and suffix.
            for (int i = 0; i < moonCalcCount; i++) {
                int yr = calendar.get(Calendar.YEAR);
                int mo = calendar.get(Calendar.MONTH);
                int da = calendar.get(Calendar.DATE);
                String key = yr + "_" + da + "_" + mo + "_" + latitude + "_" + longitude + "_" + timeZoneKey + "_" + "Moon";
                moon = AstronomyCache.getInstance().getMoonDayCache().get(key);

                if (moon == null) {
                    moon = new DaySchedule();
                    moonCalculator.initialize(moon);
                    moonCalculator.calculateRiseSet(latitude, longitude, altitude, timeZone, calendar.getTimeInMillis(), results.getMagneticDeclination(), moon);
                    moon.sortEvents();
                    AstronomyCache.getInstance().getMoonDayCache().put(key, moon);
                }

                if (i == 0) {
                    results.setMoonPreviousDay(moon);
                } else if (i == 1) {
                    results.setMoonCurrentDay(moon);
                } else if (i == 2) {
                    results.setMoonNextDay(moon);
                }

                calendar.add(Calendar.DATE, 1);

            }
        }

        // This runs on every calculation that gets past the early return, including when no day
        // schedule was rebuilt.
        sunCalculator.calculatePoints(latitude, longitude, altitude, timeZone, timestamp, results.getMagneticDeclination(), results.getSunCurrentDay());
        moonCalculator.calculatePoints(latitude, longitude, altitude, timeZone, timestamp, results.getMagneticDeclination(), results.getMoonCurrentDay());
        calendar.setTimeInMillis(timestamp);

        // Calendar.MONTH is zero-based, hence the +1 for the Julian day conversion.
        double localJulianDay = AstronomyUtil.gregorianToJulianDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

        // getOffset(timestamp) includes any daylight offset in force at that moment.
        julianDay = AstronomyUtil.applyTimeZoneOffset(localJulianDay, timeZone.getOffset(timestamp));
        localSiderealDegrees = AstronomyUtil.localSiderealDegrees(julianDay, lon);

        milkyWayCalculator.fillPoints(latitude, longitude, altitude, julianDay, results.getMagneticDeclination(), results.getMilkyWayData());
        calendar.setTimeInMillis(AstronomyUtil.julianDayToMillis(julianDay));
        // midnightJulianDay is the Julian day at midnight of that date. startJulianDay shifts it by
        // the zone offset in days; a +2 h offset is 7200000 / 86400000 ≈ 0.0833 days.
        double midnightJulianDay = AstronomyUtil.gregorianToJulianDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), 0, 0, 0);
        double startJulianDay = midnightJulianDay - (timeZone.getOffset(timestamp) / (double) DateUtils.DAY_IN_MILLIS);
        double jd = AstronomyUtil.millisToJulianDay(timestamp);
        // The first Milky Way result covers the current day and is the only one that gets an
        // orientation. The two below shift both startJd and jd by one day either way.
        RiseSetInfo riseSetInfo = RiseSetInfo.computeRiseSet(startJulianDay, jd, latitude, longitude, results.getMagneticDeclination());
        applyBearing(results.getMilkyWayData(), riseSetInfo);
        results.getMilkyWayData().setRiseSetInfo(riseSetInfo);
        jd = AstronomyUtil.millisToJulianDay(timestamp - DateUtils.DAY_IN_MILLIS);
        riseSetInfo = RiseSetInfo.computeRiseSet(startJulianDay - 1, jd, latitude, longitude, results.getMagneticDeclination());
        results.getMilkyWayData().setPreviousDayRiseSetInfo(riseSetInfo);
        jd = AstronomyUtil.millisToJulianDay(timestamp + DateUtils.DAY_IN_MILLIS);
        riseSetInfo = RiseSetInfo.computeRiseSet(startJulianDay + 1, jd, latitude, longitude, results.getMagneticDeclination());
        results.getMilkyWayData().setNextDayRiseSetInfo(riseSetInfo);

        // Set only here, after a full calculation.
        calculated = true;
        notifyListeners();

    }


    //Helper for calculateFor(Context, Location, long): stores the bearing between the
    //second and the last event of the schedule as the info's orientation
    private void applyBearing(DaySchedule schedule, RiseSetInfo info) {

        // The schedule must hold at least two events, or get(1) throws. The astronomical schedule
        // gets its events from milkyWayCalculator.initialize.
        List<CelestialEvent> list = schedule.getEvents();
        CelestialEvent start = list.get(1);
        CelestialEvent end = list.get(list.size() - 1);
        // Azimuth serves as x and delta altitude as y, so the orientation is 0 when the two events
        // share either value.
        float x1 = start.getAzimuth();
        float y1 = start.getDeltaAltitude();
        float x2 = end.getAzimuth();
        float y2 = end.getDeltaAltitude();
        info.setOrientation((float) (RiseSetInfo.bearingBetween(x1, y1, x2, y2)));

    }

    //Notifies every registered listener of a change
    private void notifyListeners() {

        // Iterates the live list, so a listener that adds or removes listeners inside
        // onDataChanged can cause a ConcurrentModificationException.
        for (final DataModelListener listener : listeners) {
            listener.onDataChanged(this);
        }

    }


    /**
     * AGGRESSIVE computes and caches six days per body and forces recomputation when the mode
     * switches to it; MINIMAL computes three days.
     */
    public enum CalculationMode {

        AGGRESSIVE, MINIMAL

    }

    public interface DataModelListener {

        /**
         * Callback method executed on change in {@code DataModel}.
         *
         * @param model a reference to the {@code DataModel} that was changed
         */
        public void onDataChanged(SunMoonDataModel model);

    }

    public DayData getResults() {
        return results;
    }

    public CalculationMode getMode() {
        return mode;
    }

    public Location getLocation() {
        return location;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getDecemberSolstice() {
        return decemberSolstice;
    }

    public long getJuneSolstice() {
        return juneSolstice;
    }

    public String getDayKey() {
        return dayKey;
    }

    public double getJulianDay() {
        return julianDay;
    }

    public double getLocalSiderealDegrees() {
        return localSiderealDegrees;
    }

    public int getYear() {
        return year;
    }

    public String getLocationKey() {
        return locationKey;
    }

    public long getMarchEquinox() {
        return marchEquinox;
    }

    public long getSeptemberEquinox() {
        return septemberEquinox;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public boolean isCalculated() {
        return this.calculated;
    }

    /**
     * False when no location is set; the equator counts as northern.
     */
    public boolean isSouthernHemisphere() {
        return (location != null && location.getLatitude() < 0);
    }

    public boolean isMilkyWayVisible() {

        // Reads the latest results and uses event 0 of the Milky Way schedule, so calculateFor
        // should have run first.
        RiseSetInfo riseSetInfo = getResults().getMilkyWayData().getRiseSetInfo();
        CelestialEvent galacticCenter = getResults().getMilkyWayData().getEvents().get(0);
        // The moon must also not be both above delta altitude 0 and more than 0.035 illuminated. A
        // moon at 10 with illumination 0.5 makes the result false, while one at -3 passes whatever
        // its illumination.
        CelestialEvent moon = getResults().getMoonCurrentDay().getEventByType(
                CelestialEvent.EventType.CurrentMoon);

        // Requires twilight visibility, a timestamp inside the twilight window, and the galactic
        // centre not below the threshold. The negated comparisons let NaN values pass.
        return riseSetInfo.getVisibility() == VisibilityState.VISIBLE_DURING_TWILIGHT
                && getTimestamp() >= riseSetInfo.getTwilightStartTime()
                && getTimestamp() <= riseSetInfo.getTwilightEndTime()
                && !(galacticCenter.getDeltaAltitude() < -0.56666666F)
                && (!(moon.getDeltaAltitude() > 0F) || !(moon.getIllumination() > 0.035D));

    }

    public void removeListener(final SunMoonDataModel.DataModelListener listener) {

        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }

    }

    /**
     * Read at the next calculateFor, which compares it with lastMode.
     */
    public void setMode(CalculationMode mode) {
        this.mode = mode;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}

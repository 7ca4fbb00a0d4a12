/*
 * Computes the sun's position and the day's sun events for a place and time, and writes them into
 * a DaySchedule as CelestialEvent entries. calculatePoints updates only the current-sun entry.
 * calculateRiseSet runs computeAll, which first has fillRiseSetTimes run seven RiseSetCalculator
 * passes into the shared SolarTimes. It then turns each Julian-day time into an event with
 * azimuth, magnetic azimuth, altitude and shadow ratio, or marks it missing according to its
 * crossing state. One azimuth/altitude buffer, one Calendar and one SolarTimes live on the
 * instance and are overwritten on every call; initialize flags the fixed events as missing.
 */
package com.pririlix.sunsurveyorcore.model;

import app.astro.RiseSetCalculator;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.SunUtil;
import com.dorrevan.proprietary.astronomy.provider.CustomSunProvider;
import com.dorrevan.proprietary.astronomy.provider.SunProvider;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Each event block follows one pattern: convert a Julian day into refracted azimuth and altitude
 * in azAltBuffer, then store the time in millis, the true azimuth, the azimuth less
 * magneticDeclination wrapped by normalizeDegrees, the altitude and the altitude's cotangent.
 */
public class SunEventCalculator implements PointCalculator {

    /**
     * Index 0 receives azimuth and index 1 altitude, in degrees, from each
     * equatorialToHorizontalRefracted call; every call overwrites both, so a value must be read
     * before the next conversion.
     */
    private double[] azAltBuffer = new double[]{0, 0};
    /**
     * Reused by computeAll: it is given the schedule's zone there, then used to read the local
     * date and, in the sampling loop, the local hour.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Working results for the latest computeAll; fillRiseSetTimes rewrites every field computeAll
     * reads on each run, so those values never carry over from an earlier day.
     */
    SolarTimes events = new SolarTimes();

    /**
     * Runs RiseSetCalculator once per altitude provider, starting from the given Julian day of
     * local midnight; each result array holds the rise time at index 0, the set time at 1 and a
     * state code at 2, which toRiseSetState converts. The passes write disjoint fields, so their
     * order does not matter.
     */
    public static void fillRiseSetTimes(double jdMidnight, double lat, double lon, SolarTimes events) {
        double[] results;

        // Default provider: plain sunrise and sunset, whose state decides sunrise, sunset and
        // solar noon in computeAll.
        SunProvider sunEvent = new SunProvider();
        results = RiseSetCalculator.computeRiseSetTimes(sunEvent, jdMidnight, lat, lon, false);
        events.sunriseTime = results[0];
        events.sunsetTime = results[1];
        events.sunState = AstronomyUtil.toRiseSetState((int) results[2]);

        // The -10 pass gives the outer edges of blue hour: its rise is the morning begin, its set
        // the evening end, and its state is stored as blueEveningState.
        CustomSunProvider blueHourProvider1 = new CustomSunProvider(-10);
        results = RiseSetCalculator.computeRiseSetTimes(blueHourProvider1, jdMidnight, lat, lon, false);
        events.blueMorningBeginTime = results[0];
        events.blueEveningEndTime = results[1];
        events.blueEveningState = AstronomyUtil.toRiseSetState((int) results[2]);

        // The -3 pass gives the inner edges: its rise ends the morning blue hour, its set begins
        // the evening one, and its state is stored as blueMorningState.
        CustomSunProvider blueHourProvider2 = new CustomSunProvider(-3);
        results = RiseSetCalculator.computeRiseSetTimes(blueHourProvider2, jdMidnight, lat, lon, false);
        events.blueMorningEndTime = results[0];
        events.blueEveningBeginTime = results[1];
        events.blueMorningState = AstronomyUtil.toRiseSetState((int) results[2]);

        // The goldenState from this pass is what computeAll passes to schedule.setGoldenHourState.
        CustomSunProvider goldenHourProvider = new CustomSunProvider(+10);
        results = RiseSetCalculator.computeRiseSetTimes(goldenHourProvider, jdMidnight, lat, lon, false);
        // The rise becomes the end of the morning golden hour and the set the begin of the evening
        // one, as computeAll maps them.
        events.goldenMorningTime = results[0];
        events.goldenEveningTime = results[1];
        events.goldenState = AstronomyUtil.toRiseSetState((int) results[2]);

        // The three twilight passes use SunUtil's constants; computeAll later stores -6, -12 and
        // -18 as these events' altitude rather than the computed one.
        CustomSunProvider civilTwilightProvider = new CustomSunProvider(SunUtil.CIVIL_TWILIGHT_ALTITUDE);
        results = RiseSetCalculator.computeRiseSetTimes(civilTwilightProvider, jdMidnight, lat, lon, false);
        events.civilRiseTime = results[0];
        events.civilSetTime = results[1];
        events.civilState = AstronomyUtil.toRiseSetState((int) results[2]);

        CustomSunProvider nauticalTwilightProvider = new CustomSunProvider(SunUtil.NAUTICAL_TWILIGHT_ALTITUDE);
        results = RiseSetCalculator.computeRiseSetTimes(nauticalTwilightProvider, jdMidnight, lat, lon, false);
        events.nauticalRiseTime = results[0];
        events.nauticalSetTime = results[1];
        events.nauticalState = AstronomyUtil.toRiseSetState((int) results[2]);

        CustomSunProvider astronomicalTwilightProvider = new CustomSunProvider(SunUtil.ASTRONOMICAL_TWILIGHT_ALTITUDE);
        results = RiseSetCalculator.computeRiseSetTimes(astronomicalTwilightProvider, jdMidnight, lat, lon, false);
        events.astroRiseTime = results[0];
        events.astroSetTime = results[1];
        events.astroState = AstronomyUtil.toRiseSetState((int) results[2]);
    }

    /**
     * Updates only the schedule's CurrentSun entry for the given time, with the same steps as the
     * current-sun block in computeAll.
     */
    @Override
    public void calculatePoints(float latitude, float longitude, float altitude, TimeZone tz, long time, float magneticDeclination, DaySchedule schedule) {
        CelestialEvent currentSunEv = schedule.getOrCreateEvent(CelestialEvent.EventType.CurrentSun);

        // The longitude is passed negated.
        SunUtil.equatorialToHorizontalRefracted(AstronomyUtil.millisToJulianDay(time), latitude, -longitude, azAltBuffer);

        // Cleared because initialize sets this flag on the same entry.
        currentSunEv.missing = false;
        currentSunEv.setTimeMillis(time);
        currentSunEv.setTrueAzimuth((float) azAltBuffer[0]);
        // The altitude field is filled from buffer index 0 minus magneticDeclination, wrapped by
        // normalizeDegrees. Buffer index 1 goes to deltaAltitude instead.
        currentSunEv.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
        currentSunEv.setDeltaAltitude((float) azAltBuffer[1]);
        // The shadow ratio is the cotangent of the sun's altitude, the shadow's length per unit of
        // object height: at 45 degrees it is 1, at 30 degrees about 1.73.
        currentSunEv.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));
    }

    @Override
    public void calculateRiseSet(float latitude, float longitude, float altitude, TimeZone tz, long time, float magneticDeclination, DaySchedule schedule) {
        // Always a full refresh, so each call also rewrites the 97 quarter-hour samples.
        computeAll(latitude, longitude, altitude, tz, time, magneticDeclination, schedule, true);
    }

    /**
     * Flags the CurrentSun entry and the fifteen dated sun events as missing; the quarter-hour
     * samples made by computeAll are not touched.
     */
    @Override
    public void initialize(DaySchedule schedule) {
        schedule.getOrCreateEvent(CelestialEvent.EventType.CurrentSun).missing = true;
        schedule.getOrCreateEvent(CelestialEvent.EventType.Sunrise).missing = true;
        schedule.getOrCreateEvent(CelestialEvent.EventType.Sunset).missing = true;
        schedule.getOrCreateEvent(CelestialEvent.EventType.BlueHourEveningBegin).missing = true;
        schedule.getOrCreateEvent(CelestialEvent.EventType.BlueHourEveningEnd).missing = true;
        schedule.getOrCreateEvent(CelestialEvent.EventType.BlueHourMorningBegin).missing = true;
        schedule.getOrCreateEvent(CelestialEvent.EventType.BlueHourMorningEnd).missing = true;
        schedule.getOrCreateEvent(CelestialEvent.EventType.DawnAstronomical).missing = true;
        schedule.getOrCreateEvent(CelestialEvent.EventType.DawnCivil).missing = true;
        schedule.getOrCreateEvent(CelestialEvent.EventType.DawnNautical).missing = true;
        schedule.getOrCreateEvent(CelestialEvent.EventType.DuskAstronomical).missing = true;
        schedule.getOrCreateEvent(CelestialEvent.EventType.DuskCivil).missing = true;
        schedule.getOrCreateEvent(CelestialEvent.EventType.DuskNautical).missing = true;
        schedule.getOrCreateEvent(CelestialEvent.EventType.GoldenHourEveningBegin).missing = true;
        schedule.getOrCreateEvent(CelestialEvent.EventType.GoldenHourMorningEnd).missing = true;
        schedule.getOrCreateEvent(CelestialEvent.EventType.SolarNoon).missing = true;
    }

    /**
     * Fills every sun event for the local date that contains the given time. An event that
     * does not occur that day is passed to schedule.markMissing instead of being given a time.
     * With fullRefresh set, it also samples the sun at every quarter hour from local midnight
     * through the next midnight.
     */
    public void computeAll(float latitude, float longitude, float altitude, TimeZone tz, long time,
                           float magneticDeclination, DaySchedule schedule, boolean fullRefresh) {

        // Julian day of local midnight on the current date, and of the present time
        calendar.setTimeZone(tz);
        // Setting the time after the zone makes the YEAR, MONTH and DATE read below the local date
        // of time.
        calendar.setTimeInMillis(time);
        // Calendar.MONTH counts from 0, hence the +1; this yields the Julian day of 00:00 on that
        // calendar date, before any zone shift.
        double jdMidnight = AstronomyUtil.gregorianToJulianDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), 0, 0, 0);
        // Shifting by the zone offset turns that into local midnight: for UTC+2 the offset is
        // 7,200,000 ms, or 0.0833 day, so the value moves to 22:00 UT of the previous date. The
        // offset used is the one in force at time, not at midnight.
        jdMidnight -= tz.getOffset(time) / 86400000.0;

        // The instant itself, used only for the current-sun block.
        double jdNow = AstronomyUtil.millisToJulianDay(time);

        // The rise/set search is anchored on local midnight, not noon.
        fillRiseSetTimes(jdMidnight, latitude, longitude, events);
        // The schedule's golden hour state is set from the golden pass, while its rise state comes
        // from the plain sunrise pass.
        schedule.setGoldenHourState(events.goldenState);

        // The sunrise, sunset and solar noon choices below read this state back from the schedule,
        // so it must be stored first.
        schedule.setSunRiseSetState(events.sunState);

        // Same current-sun update as calculatePoints, so one computeAll call also leaves the live
        // position current.
        CelestialEvent sun = schedule.getOrCreateEvent(CelestialEvent.EventType.CurrentSun);
        SunUtil.equatorialToHorizontalRefracted(jdNow, latitude, -longitude, azAltBuffer);

        sun.missing = false;
        sun.setTimeMillis(time);
        sun.setTrueAzimuth((float) azAltBuffer[0]);
        sun.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
        sun.setDeltaAltitude((float) azAltBuffer[1]);
        sun.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));

        // Sunrise and sunset are decided separately, so a day with only one crossing still gets
        // that event.
        boolean doSunrise = CelestialEvent.hasRiseEvent(schedule.getSunRiseSetState());
        if (doSunrise) {
            CelestialEvent riseEvent = schedule.getOrCreateEvent(CelestialEvent.EventType.Sunrise);
            riseEvent.missing = false;

            // The position at the sunrise instant supplies the rise azimuth and altitude.
            SunUtil.equatorialToHorizontalRefracted(events.sunriseTime, latitude, -longitude, azAltBuffer);
            riseEvent.setTimeMillis(AstronomyUtil.julianDayToMillis(events.sunriseTime));
            riseEvent.setTrueAzimuth((float) azAltBuffer[0]);
            riseEvent.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            riseEvent.setDeltaAltitude((float) azAltBuffer[1]);
            // The shadow ratio here uses the fixed altitude of -0.8333 degrees, the standard sunrise
            // altitude, instead of the computed altitude.
            riseEvent.setShadowRatio((float) SunUtil.cotangentDegrees(-0.8333333134651184));
        } else {
            schedule.markMissing(CelestialEvent.EventType.Sunrise);
        }

        boolean doSunset = CelestialEvent.hasSetEvent(schedule.getSunRiseSetState());
        if (doSunset) {
            CelestialEvent setEvent = schedule.getOrCreateEvent(CelestialEvent.EventType.Sunset);
            setEvent.missing = false;

            SunUtil.equatorialToHorizontalRefracted(events.sunsetTime, latitude, -longitude, azAltBuffer);
            setEvent.setTimeMillis(AstronomyUtil.julianDayToMillis(events.sunsetTime));
            setEvent.setTrueAzimuth((float) azAltBuffer[0]);
            setEvent.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            setEvent.setDeltaAltitude((float) azAltBuffer[1]);
            // Same fixed sunrise altitude as the rise event, used for the shadow ratio.
            setEvent.setShadowRatio((float) SunUtil.cotangentDegrees(-0.8333333134651184));
        } else {
            schedule.markMissing(CelestialEvent.EventType.Sunset);
        }

        // With both crossings present, solar noon is taken as their midpoint rather than searched
        // for.
        if (doSunrise && doSunset) {
            CelestialEvent events_solarNoon = schedule.getOrCreateEvent(CelestialEvent.EventType.SolarNoon);
            events_solarNoon.missing = false;

            double solarNoon;
            // Example: a rise at JD 100.25 and a set at 100.75 give 0.5 / 2 + 100.25 = 100.5.
            if (events.sunsetTime > events.sunriseTime) {
                solarNoon = (events.sunsetTime - events.sunriseTime) / 2 + events.sunriseTime;
            } else {
                // A set before the rise is treated as belonging to the following day, so one day
                // is added: a rise at 100.9 and a set at 100.1 give (100.1 + 1 - 100.9) / 2 +
                // 100.9 = 101.0.
                solarNoon = (events.sunsetTime + 1 - events.sunriseTime) / 2 + events.sunriseTime;

            }

            SunUtil.equatorialToHorizontalRefracted(solarNoon, latitude, -longitude, azAltBuffer);
            events_solarNoon.setTimeMillis(AstronomyUtil.julianDayToMillis(solarNoon));
            events_solarNoon.setTrueAzimuth((float) azAltBuffer[0]);
            events_solarNoon.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            events_solarNoon.setDeltaAltitude((float) azAltBuffer[1]);
            events_solarNoon.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));
        } else if (events.sunState != AstronomyUtil.RiseSetState.StateAlwaysBelow) {
            // Index 0 of the equatorial coordinates at midnight, minus apparent sidereal time and
            // then longitude, gives an angle in degrees; dividing it by 15 turns it into hours
            // after midnight.
            double sidereal = SunUtil.getEquatorialCoordinates(jdMidnight)[0];
            sidereal -= AstronomyUtil.apparentSiderealTime(jdMidnight);
            double localHourAngle = sidereal - longitude;
            double timeOfTransitHours = localHourAngle / 15.0;
            // Wrap into the range 0 to under 24 hours: -30 degrees gives -2 h, stored as 22 h, so
            // the transit lands at jdMidnight + 22/24.
            while (timeOfTransitHours < 0) {
                timeOfTransitHours += 24;
            }
            while (timeOfTransitHours >= 24) {
                timeOfTransitHours -= 24;
            }

            double timeOfTransit = jdMidnight + timeOfTransitHours / 24.0;

            CelestialEvent events_solarNoon = schedule.getOrCreateEvent(CelestialEvent.EventType.SolarNoon);
            events_solarNoon.missing = false;

            SunUtil.equatorialToHorizontalRefracted(timeOfTransit, latitude, -longitude, azAltBuffer);
            events_solarNoon.setTimeMillis(AstronomyUtil.julianDayToMillis(timeOfTransit));
            events_solarNoon.setTrueAzimuth((float) azAltBuffer[0]);
            events_solarNoon.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            events_solarNoon.setDeltaAltitude((float) azAltBuffer[1]);
            events_solarNoon.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));
        } else {
            // The sun is always below the horizon, so there is no noon.
            schedule.markMissing(CelestialEvent.EventType.SolarNoon);
        }

        // Twilight events are chosen by state: a normal state gives dawn and dusk, StateNoRise
        // gives only dusk, StateNoSet gives only dawn, and any other state marks both missing.
        if (events.civilState == AstronomyUtil.RiseSetState.StateNormal) {
            CelestialEvent day = schedule.getOrCreateEvent(CelestialEvent.EventType.DawnCivil);
            day.missing = false;
            SunUtil.equatorialToHorizontalRefracted(events.civilRiseTime, latitude, -longitude, azAltBuffer);
            day.setTimeMillis(AstronomyUtil.julianDayToMillis(events.civilRiseTime));
            day.setTrueAzimuth((float) azAltBuffer[0]);
            day.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            // The altitude is stored as the fixed twilight depth, while the shadow ratio still
            // uses the computed altitude in the buffer.
            day.setDeltaAltitude(-6.0f);
            day.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));

            day = schedule.getOrCreateEvent(CelestialEvent.EventType.DuskCivil);
            day.missing = false;
            SunUtil.equatorialToHorizontalRefracted(events.civilSetTime, latitude, -longitude, azAltBuffer);
            day.setTimeMillis(AstronomyUtil.julianDayToMillis(events.civilSetTime));
            day.setTrueAzimuth((float) azAltBuffer[0]);
            day.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            day.setDeltaAltitude(-6.0f);
            day.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));
        } else if (events.civilState == AstronomyUtil.RiseSetState.StateNoRise) {
            CelestialEvent night = schedule.getOrCreateEvent(CelestialEvent.EventType.DuskCivil);
            night.missing = false;
            SunUtil.equatorialToHorizontalRefracted(events.civilSetTime, latitude, -longitude, azAltBuffer);
            night.setTimeMillis(AstronomyUtil.julianDayToMillis(events.civilSetTime));
            night.setTrueAzimuth((float) azAltBuffer[0]);
            night.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            night.setDeltaAltitude(-6.0f);
            night.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));

            schedule.markMissing(CelestialEvent.EventType.DawnCivil);

        } else if (events.civilState == AstronomyUtil.RiseSetState.StateNoSet) {
            CelestialEvent day = schedule.getOrCreateEvent(CelestialEvent.EventType.DawnCivil);
            day.missing = false;
            SunUtil.equatorialToHorizontalRefracted(events.civilRiseTime, latitude, -longitude, azAltBuffer);
            day.setTimeMillis(AstronomyUtil.julianDayToMillis(events.civilRiseTime));
            day.setTrueAzimuth((float) azAltBuffer[0]);
            day.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            day.setDeltaAltitude(-6.0f);
            day.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));

            schedule.markMissing(CelestialEvent.EventType.DuskCivil);
        } else {
            schedule.markMissing(CelestialEvent.EventType.DawnCivil);
            schedule.markMissing(CelestialEvent.EventType.DuskCivil);
        }

        // Same scheme as civil twilight, with -12 as the stored altitude.
        if (events.nauticalState == AstronomyUtil.RiseSetState.StateNormal) {
            CelestialEvent day = schedule.getOrCreateEvent(CelestialEvent.EventType.DawnNautical);
            day.missing = false;
            SunUtil.equatorialToHorizontalRefracted(events.nauticalRiseTime, latitude, -longitude, azAltBuffer);
            day.setTimeMillis(AstronomyUtil.julianDayToMillis(events.nauticalRiseTime));
            day.setTrueAzimuth((float) azAltBuffer[0]);
            day.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            day.setDeltaAltitude(-12.0f);
            day.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));

            day = schedule.getOrCreateEvent(CelestialEvent.EventType.DuskNautical);
            day.missing = false;
            SunUtil.equatorialToHorizontalRefracted(events.nauticalSetTime, latitude, -longitude, azAltBuffer);
            day.setTimeMillis(AstronomyUtil.julianDayToMillis(events.nauticalSetTime));
            day.setTrueAzimuth((float) azAltBuffer[0]);
            day.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            day.setDeltaAltitude(-12.0f);
            day.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));
        } else if (events.nauticalState == AstronomyUtil.RiseSetState.StateNoRise) {
            CelestialEvent night = schedule.getOrCreateEvent(CelestialEvent.EventType.DuskNautical);
            night.missing = false;
            SunUtil.equatorialToHorizontalRefracted(events.nauticalSetTime, latitude, -longitude, azAltBuffer);
            night.setTimeMillis(AstronomyUtil.julianDayToMillis(events.nauticalSetTime));
            night.setTrueAzimuth((float) azAltBuffer[0]);
            night.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            night.setDeltaAltitude(-12.0f);
            night.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));

            schedule.markMissing(CelestialEvent.EventType.DawnNautical);

        } else if (events.nauticalState == AstronomyUtil.RiseSetState.StateNoSet) {
            CelestialEvent day = schedule.getOrCreateEvent(CelestialEvent.EventType.DawnNautical);
            day.missing = false;
            SunUtil.equatorialToHorizontalRefracted(events.nauticalRiseTime, latitude, -longitude, azAltBuffer);
            day.setTimeMillis(AstronomyUtil.julianDayToMillis(events.nauticalRiseTime));
            day.setTrueAzimuth((float) azAltBuffer[0]);
            day.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            day.setDeltaAltitude(-12.0f);
            day.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));

            schedule.markMissing(CelestialEvent.EventType.DuskNautical);
        } else {
            schedule.markMissing(CelestialEvent.EventType.DawnNautical);
            schedule.markMissing(CelestialEvent.EventType.DuskNautical);
        }

        // Same scheme again, with -18 as the stored altitude.
        if (events.astroState == AstronomyUtil.RiseSetState.StateNormal) {
            CelestialEvent day = schedule.getOrCreateEvent(CelestialEvent.EventType.DawnAstronomical);
            day.missing = false;
            SunUtil.equatorialToHorizontalRefracted(events.astroRiseTime, latitude, -longitude, azAltBuffer);
            day.setTimeMillis(AstronomyUtil.julianDayToMillis(events.astroRiseTime));
            day.setTrueAzimuth((float) azAltBuffer[0]);
            day.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            day.setDeltaAltitude(-18.0f);
            day.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));

            day = schedule.getOrCreateEvent(CelestialEvent.EventType.DuskAstronomical);
            day.missing = false;
            SunUtil.equatorialToHorizontalRefracted(events.astroSetTime, latitude, -longitude, azAltBuffer);
            day.setTimeMillis(AstronomyUtil.julianDayToMillis(events.astroSetTime));
            day.setTrueAzimuth((float) azAltBuffer[0]);
            day.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            day.setDeltaAltitude(-18.0f);
            day.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));
        } else if (events.astroState == AstronomyUtil.RiseSetState.StateNoRise) {
            CelestialEvent night = schedule.getOrCreateEvent(CelestialEvent.EventType.DuskAstronomical);
            night.missing = false;
            SunUtil.equatorialToHorizontalRefracted(events.astroSetTime, latitude, -longitude, azAltBuffer);
            night.setTimeMillis(AstronomyUtil.julianDayToMillis(events.astroSetTime));
            night.setTrueAzimuth((float) azAltBuffer[0]);
            night.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            night.setDeltaAltitude(-18.0f);
            night.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));

            schedule.markMissing(CelestialEvent.EventType.DawnAstronomical);

        } else if (events.astroState == AstronomyUtil.RiseSetState.StateNoSet) {
            CelestialEvent day = schedule.getOrCreateEvent(CelestialEvent.EventType.DawnAstronomical);
            day.missing = false;
            SunUtil.equatorialToHorizontalRefracted(events.astroRiseTime, latitude, -longitude, azAltBuffer);
            day.setTimeMillis(AstronomyUtil.julianDayToMillis(events.astroRiseTime));
            day.setTrueAzimuth((float) azAltBuffer[0]);
            day.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            day.setDeltaAltitude(-18.0f);
            day.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));

            schedule.markMissing(CelestialEvent.EventType.DuskAstronomical);
        } else {
            schedule.markMissing(CelestialEvent.EventType.DawnAstronomical);
            schedule.markMissing(CelestialEvent.EventType.DuskAstronomical);
        }

        // Blue hour is shown only when both blue passes are normal, and then all four events are
        // shown together. Otherwise all four are marked missing.
        if (events.blueEveningState == AstronomyUtil.RiseSetState.StateNormal
                && events.blueMorningState == AstronomyUtil.RiseSetState.StateNormal) {
            // Unlike twilight, the blue and golden events store the computed altitude from the
            // buffer.
            CelestialEvent morning_start = schedule.getOrCreateEvent(CelestialEvent.EventType.BlueHourMorningBegin);
            morning_start.missing = false;
            SunUtil.equatorialToHorizontalRefracted(events.blueMorningBeginTime, latitude, -longitude, azAltBuffer);
            morning_start.setTimeMillis(AstronomyUtil.julianDayToMillis(events.blueMorningBeginTime));
            morning_start.setTrueAzimuth((float) azAltBuffer[0]);
            morning_start.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            morning_start.setDeltaAltitude((float) (azAltBuffer[1]));
            morning_start.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));

            CelestialEvent morning_end = schedule.getOrCreateEvent(CelestialEvent.EventType.BlueHourMorningEnd);
            morning_end.missing = false;
            SunUtil.equatorialToHorizontalRefracted(events.blueMorningEndTime, latitude, -longitude, azAltBuffer);
            morning_end.setTimeMillis(AstronomyUtil.julianDayToMillis(events.blueMorningEndTime));
            morning_end.setTrueAzimuth((float) azAltBuffer[0]);
            morning_end.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            morning_end.setDeltaAltitude((float) (azAltBuffer[1]));
            morning_end.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));

            CelestialEvent evening_begin = schedule.getOrCreateEvent(CelestialEvent.EventType.BlueHourEveningBegin);
            evening_begin.missing = false;
            SunUtil.equatorialToHorizontalRefracted(events.blueEveningBeginTime, latitude, -longitude, azAltBuffer);
            evening_begin.setTimeMillis(AstronomyUtil.julianDayToMillis(events.blueEveningBeginTime));
            evening_begin.setTrueAzimuth((float) azAltBuffer[0]);
            evening_begin.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            evening_begin.setDeltaAltitude((float) (azAltBuffer[1]));
            evening_begin.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));

            CelestialEvent evening_end = schedule.getOrCreateEvent(CelestialEvent.EventType.BlueHourEveningEnd);
            evening_end.missing = false;
            SunUtil.equatorialToHorizontalRefracted(events.blueEveningEndTime, latitude, -longitude, azAltBuffer);
            evening_end.setTimeMillis(AstronomyUtil.julianDayToMillis(events.blueEveningEndTime));
            evening_end.setTrueAzimuth((float) azAltBuffer[0]);
            evening_end.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            evening_end.setDeltaAltitude((float) (azAltBuffer[1]));
            evening_end.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));
        } else {
            schedule.markMissing(CelestialEvent.EventType.BlueHourEveningBegin);
            schedule.markMissing(CelestialEvent.EventType.BlueHourEveningEnd);
            schedule.markMissing(CelestialEvent.EventType.BlueHourMorningBegin);
            schedule.markMissing(CelestialEvent.EventType.BlueHourMorningEnd);
        }

        // This block depends on the golden hour state stored in the schedule (copied from
        // goldenState), so golden times are written even when the golden pass found no crossing.
        if (CelestialEvent.isNotAlwaysBelow(schedule.getGoldenHourState())) {
            // The end of the morning golden hour comes from the golden pass's rise time, and the
            // begin of the evening one from its set time.
            CelestialEvent events_goldenMorning = schedule.getOrCreateEvent(CelestialEvent.EventType.GoldenHourMorningEnd);
            events_goldenMorning.missing = false;

            SunUtil.equatorialToHorizontalRefracted(events.goldenMorningTime, latitude, -longitude, azAltBuffer);
            events_goldenMorning.setTimeMillis(AstronomyUtil.julianDayToMillis(events.goldenMorningTime));
            events_goldenMorning.setTrueAzimuth((float) azAltBuffer[0]);
            events_goldenMorning.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            events_goldenMorning.setDeltaAltitude((float) (azAltBuffer[1]));
            events_goldenMorning.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));

            CelestialEvent events_goldenEvening = schedule.getOrCreateEvent(CelestialEvent.EventType.GoldenHourEveningBegin);
            events_goldenEvening.missing = false;

            SunUtil.equatorialToHorizontalRefracted(events.goldenEveningTime, latitude, -longitude, azAltBuffer);
            events_goldenEvening.setTimeMillis(AstronomyUtil.julianDayToMillis(events.goldenEveningTime));
            events_goldenEvening.setTrueAzimuth((float) azAltBuffer[0]);
            events_goldenEvening.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
            events_goldenEvening.setDeltaAltitude((float) (azAltBuffer[1]));
            events_goldenEvening.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));
        } else {
            schedule.markMissing(CelestialEvent.EventType.GoldenHourEveningBegin);
            schedule.markMissing(CelestialEvent.EventType.GoldenHourMorningEnd);
        }

        // Sampling covers 97 points, 24 hours times 4 plus one, so both the opening and the
        // closing midnight are included.
        if (fullRefresh) {
            for (int i = 0; i < 97; i++) {

                // quarter-hour steps from local midnight, nudged about 0.1 s past each boundary
                double jd = i / 4.0f / 24.0f + jdMidnight + 1.1574073823794606e-06;

                // DaySchedule.labels must hold at least 97 names; the sample entries are looked up
                // by label, not by event type.
                String label = DaySchedule.labels[i];
                CelestialEvent times = schedule.getEventByName(label);
                // Entries are created once and kept in the schedule, so the owner is set only on
                // creation and later calls just refresh the values.
                if (times == null) {
                    times = new CelestialEvent();
                    schedule.putEventByName(label, times);
                    // Owner by position: i = 8 (02:00) is Hour, i = 6 (01:30) is HalfHour, and i =
                    // 5 (01:15) is QuarterHour.
                    if (i % 4 == 0) {
                        times.setOwner(CelestialEvent.EventType.Hour);
                    } else if (i % 2 == 0) {
                        times.setOwner(CelestialEvent.EventType.HalfHour);
                    } else {
                        times.setOwner(CelestialEvent.EventType.QuarterHour);
                    }
                }

                SunUtil.equatorialToHorizontalRefracted(jd, latitude, -longitude, azAltBuffer);
                long timeMillis = AstronomyUtil.julianDayToMillis(jd);

                times.missing = false;
                times.setTimeMillis(timeMillis);
                times.setTrueAzimuth((float) azAltBuffer[0]);
                times.setAzimuth((float) AstronomyUtil.normalizeDegrees(azAltBuffer[0] - magneticDeclination));
                times.setDeltaAltitude((float) (azAltBuffer[1]));
                times.setShadowRatio((float) SunUtil.cotangentDegrees(azAltBuffer[1]));

                // Only whole-hour samples get a sequence, the local hour read through the calendar
                // still set to the schedule's zone; i = 96, the next midnight, gives 0. This moves
                // the calendar off the input time, after computeAll has already read the date from
                // it.
                if (i % 4 == 0) {
                    calendar.setTimeInMillis(timeMillis);
                    times.sequence = calendar.get(Calendar.HOUR_OF_DAY);
                }
            }
        }
    }
}

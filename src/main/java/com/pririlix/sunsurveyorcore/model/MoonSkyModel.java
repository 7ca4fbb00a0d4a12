/*
 * Fills a DaySchedule with the Moon's events for one observer: current position, phase and
 * illumination, the day's moonrise and moonset, a quarter-hour track across the local day, and up
 * to twelve upcoming principal phases from a cached phase table. The position array, the
 * SolarTimes object and the Calendar are shared scratch state, overwritten by each computation, so
 * each value is read right after it is filled. initialize marks the core events missing.
 * calculateRiseSet runs the full update, while calculatePoints refreshes only the current Moon and
 * its age.
 */
package com.pririlix.sunsurveyorcore.model;

import app.astro.RiseSetCalculator;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.proprietary.astronomy.provider.MoonProvider;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class MoonSkyModel implements PointCalculator {
    /**
     * Reused across calls; updateMoonEvents rebuilds it with angles whenever the key changes,
     * while calculatePoints builds it without angles only when none exists yet.
     */
    private List<MoonPhaseTable.PhaseEntry> phaseTable;
    /**
     * Filled by fillApparentPositionFromNorth and read as azimuth at index 0 and altitude at index
     * 1.
     */
    private double[] position = new double[]{0, 0};
    /**
     * Picks the illumination formula in applyMoonPhase; nothing in this class changes it from
     * true.
     */
    private boolean apparentMode = true;
    /**
     * Holds year_latitude_longitude of the last table built with angles; starting empty forces the
     * first updateMoonEvents call to rebuild even if calculatePoints already built a table.
     */
    private String lastKey = "";

    private Calendar calendar = Calendar.getInstance();
    /**
     * Receives rise, set and rise-set state from computeEphemeris plus the phase fields from
     * applyMoonPhase, which keeps the illuminated fraction in solarTransitAltitude.
     */
    private SolarTimes state = new SolarTimes();

    /**
     * RiseSetCalculator's array holds rise time, set time and a state code in that order; the code
     * is cast to int before mapping.
     */
    public static void computeEphemeris(double julianDay, double latitude, double longitude, SolarTimes state) {
        MoonProvider provider = new MoonProvider();
        double[] riseSetData = RiseSetCalculator.computeRiseSetTimes(
                provider, julianDay, latitude, longitude, false);

        state.moonRiseTime = riseSetData[0];
        state.moonSetTime = riseSetData[1];
        state.moonRiseSetState = AstronomyUtil.toRiseSetState((int) riseSetData[2]);
    }

    /**
     * Rounds the illuminated fraction to a whole percentage stored in moonPhaseDay. Exactly 100
     * counts as full, 0 as new and 50 as a quarter; otherwise values below 50 are crescents and
     * values above are gibbous, each split by waxing or waning. For example, 0.996 rounds to 100
     * and counts as full, while 0.494 rounds to 49 and is a crescent.
     */
    private static void applyMoonPhase(double time, SolarTimes state, boolean apparent) {
        state.solarTransitAltitude = apparent ? MoonUtil.getIlluminatedFraction(time) : MoonUtil.getIlluminatedFractionByElongation(time);
        state.waxWaneState = MoonUtil.isWaxing(time) ? MoonUtil.WaxWaneState.Waxing : MoonUtil.WaxWaneState.Waning;
        state.moonPhaseDay = (int) Math.round(state.solarTransitAltitude * 100);
        if (state.moonPhaseDay == 100) {
            state.moonPhase = MoonUtil.MoonPhase.PhaseFull;
        } else if (state.moonPhaseDay == 0) {
            state.moonPhase = MoonUtil.MoonPhase.PhaseNew;
        } else if (state.moonPhaseDay == 50) {
            if (state.waxWaneState == MoonUtil.WaxWaneState.Waxing) {
                state.moonPhase = MoonUtil.MoonPhase.PhaseFirstQuarter;
            } else {
                state.moonPhase = MoonUtil.MoonPhase.PhaseLastQuarter;
            }
        } else if (state.moonPhaseDay < 50) {
            if (state.waxWaneState == MoonUtil.WaxWaneState.Waxing) {
                state.moonPhase = MoonUtil.MoonPhase.PhaseWaxingCrescent;
            } else {
                state.moonPhase = MoonUtil.MoonPhase.PhaseWaningCrescent;
            }
        } else if (state.waxWaneState == MoonUtil.WaxWaneState.Waxing) {
            state.moonPhase = MoonUtil.MoonPhase.PhaseWaxingGibbous;
        } else {
            state.moonPhase = MoonUtil.MoonPhase.PhaseWaningGibbous;
        }
    }

    /**
     * Refreshes only the CurrentMoon event and the moon age. Unlike updateMoonEvents, it honours
     * apparentMode for the current illumination and leaves the calendar's zone and time alone.
     */
    @Override
    public void calculatePoints(float latitude, float longitude, float altitude, TimeZone timeZone, long epochMillis, float magneticDeclination, DaySchedule schedule) {
        CelestialEvent currentMoonEvent = schedule.getOrCreateEvent(CelestialEvent.EventType.CurrentMoon);
        double julianDay = AstronomyUtil.millisToJulianDay(epochMillis);
        double moonDistance = MoonUtil.getMoonDistance(julianDay);
        MoonUtil.fillApparentPositionFromNorth(
                julianDay, latitude, -longitude, position);
        applyMoonPhase(julianDay, state, apparentMode);
        currentMoonEvent.missing = false;
        currentMoonEvent.setDistance((float) moonDistance);
        currentMoonEvent.setTimeMillis(epochMillis);
        currentMoonEvent.setTrueAzimuth((float) position[0]);
        // The trueAzimuth is shifted by magneticDeclination and normalized, and the result is stored
        // through setAzimuth. Other callers read the field under that name, so it must stay consistent
        // with the other events.
        currentMoonEvent.setAzimuth((float) AstronomyUtil.normalizeDegrees(position[0] - magneticDeclination));
        currentMoonEvent.setDeltaAltitude((float) position[1]);
        currentMoonEvent.setIllumination((float) state.solarTransitAltitude);
        currentMoonEvent.setMoonPhase(state.moonPhase);
        currentMoonEvent.setWaxWaneState(state.waxWaneState);
        double tilt = MoonUtil.getBrightLimbTilt(julianDay, latitude, -longitude);
        currentMoonEvent.setBrightLimbAngle((float) MoonPhaseTable.toPhaseAngle(
                tilt, state.waxWaneState == MoonUtil.WaxWaneState.Waxing));
        // The year comes from the shared calendar, which holds whatever time updateMoonEvents last
        // set, or the construction time; this table gets no angles, which moon age does not read.
        if (phaseTable == null) {
            phaseTable = MoonPhaseTable.buildPhaseList(calendar.get(Calendar.YEAR));
        }
        double daysSinceNewMoon = MoonPhaseTable.daysSinceNewMoon(phaseTable, julianDay);
        schedule.setMoonAge((float) daysSinceNewMoon);
    }

    /**
     * Always runs the full update, including the quarter-hour track.
     */
    @Override
    public void calculateRiseSet(float latitude, float longitude, float altitude, TimeZone timeZone, long epochMillis, float magneticDeclination, DaySchedule schedule) {
        updateMoonEvents(latitude, longitude, altitude, timeZone, epochMillis, magneticDeclination, schedule, true);
    }

    /**
     * Events stay missing until a later update fills them.
     */
    @Override
    public void initialize(DaySchedule schedule) {
        CelestialEvent currentMoon = schedule.getOrCreateEvent(CelestialEvent.EventType.CurrentMoon);
        currentMoon.missing = true;
        CelestialEvent moonriseEvent = schedule.getOrCreateEvent(CelestialEvent.EventType.Moonrise);
        moonriseEvent.missing = true;
        CelestialEvent moonsetEvent = schedule.getOrCreateEvent(CelestialEvent.EventType.Moonset);
        moonsetEvent.missing = true;
    }

    /**
     * The phase table must be current before moon age and the phase list are read. The rise and
     * set blocks read state.moonRiseTime and moonSetTime after applyMoonPhase has overwritten
     * other state fields, which works because applyMoonPhase never writes those two.
     */
    public void updateMoonEvents(float latitude, float longitude, float altitude, TimeZone timeZone, long epochMillis, float magneticDeclination, DaySchedule schedule, boolean updatePoints) {
        calendar.setTimeZone(timeZone);
        calendar.setTimeInMillis(epochMillis);
        // Local calendar midnight as a Julian day: the zone offset at epochMillis, converted to
        // days, is subtracted, so a UTC+2 zone moves it back 2/24 day.
        double midnightJd = AstronomyUtil.gregorianToJulianDay(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                0, 0, 0) - (double) timeZone.getOffset(epochMillis) / AstronomyUtil.MILLIS_PER_DAY;
        double julianDay = AstronomyUtil.millisToJulianDay(epochMillis);

        int year = calendar.get(Calendar.YEAR);
        // A change of year or location rebuilds the table and recomputes every entry's angle for
        // the new location.
        String key = year + "_" + latitude + "_" + longitude;
        if (!key.equals(lastKey) || phaseTable == null) {
            phaseTable = MoonPhaseTable.buildPhaseList(year);
            MoonPhaseTable.computeAngles(latitude, longitude, phaseTable);
            lastKey = key;
        }

        // Rise and set are searched from local midnight, not from the current instant.
        computeEphemeris(midnightJd, latitude, longitude, state);
        schedule.setMoonRiseSetState(state.moonRiseSetState);

        CelestialEvent currentMoonEvent = schedule.getOrCreateEvent(CelestialEvent.EventType.CurrentMoon);
        double moonDistance = MoonUtil.getMoonDistance(julianDay);

        // The current event here always uses the apparent illumination formula, regardless of
        // apparentMode.
        applyMoonPhase(julianDay, state, true);
        MoonUtil.fillApparentPositionFromNorth(
                julianDay, latitude, -longitude, position);
        currentMoonEvent.missing = false;
        currentMoonEvent.setTimeMillis(epochMillis);
        currentMoonEvent.setTrueAzimuth((float) position[0]);
        currentMoonEvent.setAzimuth((float) AstronomyUtil.normalizeDegrees(position[0] - magneticDeclination));
        currentMoonEvent.setDeltaAltitude((float) position[1]);
        currentMoonEvent.setIllumination((float) state.solarTransitAltitude);
        currentMoonEvent.setMoonPhase(state.moonPhase);
        currentMoonEvent.setWaxWaneState(state.waxWaneState);
        currentMoonEvent.setDistance((float) moonDistance);
        currentMoonEvent.setBrightLimbAngle((float) MoonPhaseTable.toPhaseAngle(
                MoonUtil.getBrightLimbTilt(julianDay, latitude, -longitude),
                state.waxWaneState == MoonUtil.WaxWaneState.Waxing));

        double daysSinceNewMoon = MoonPhaseTable.daysSinceNewMoon(phaseTable, julianDay);
        schedule.setMoonAge((float) daysSinceNewMoon);

        // When there is no rise that day, no fresh values are computed and the event is only
        // marked missing.
        if (CelestialEvent.hasRiseEvent(schedule.getMoonRiseSetState())) {
            CelestialEvent moonriseEvent = schedule.getOrCreateEvent(CelestialEvent.EventType.Moonrise);
            moonriseEvent.missing = false;
            MoonUtil.fillApparentPositionFromNorth(state.moonRiseTime, latitude, -longitude, position);
            long riseMillis = AstronomyUtil.julianDayToMillis(state.moonRiseTime);
            moonriseEvent.setTimeMillis(riseMillis);
            applyMoonPhase(state.moonRiseTime, state, apparentMode);
            moonriseEvent.setTrueAzimuth((float) position[0]);
            moonriseEvent.setAzimuth((float) AstronomyUtil.normalizeDegrees(position[0] - magneticDeclination));
            moonriseEvent.setDeltaAltitude((float) position[1]);
            moonriseEvent.setIllumination((float) state.solarTransitAltitude);
            moonriseEvent.setMoonPhase(state.moonPhase);
            moonriseEvent.setWaxWaneState(state.waxWaneState);
            moonriseEvent.setBrightLimbAngle((float) MoonPhaseTable.toPhaseAngle(
                    MoonUtil.getBrightLimbTilt(state.moonRiseTime, latitude, -longitude),
                    state.waxWaneState == MoonUtil.WaxWaneState.Waxing));
        } else {
            schedule.markMissing(CelestialEvent.EventType.Moonrise);
        }

        if (CelestialEvent.hasSetEvent(schedule.getMoonRiseSetState())) {
            CelestialEvent moonsetEvent = schedule.getOrCreateEvent(CelestialEvent.EventType.Moonset);
            moonsetEvent.missing = false;
            MoonUtil.fillApparentPositionFromNorth(state.moonSetTime, latitude, -longitude, position);
            long setMillis = AstronomyUtil.julianDayToMillis(state.moonSetTime);
            moonsetEvent.setTimeMillis(setMillis);
            applyMoonPhase(state.moonSetTime, state, apparentMode);
            moonsetEvent.setTrueAzimuth((float) position[0]);
            moonsetEvent.setAzimuth((float) AstronomyUtil.normalizeDegrees(position[0] - magneticDeclination));
            moonsetEvent.setDeltaAltitude((float) position[1]);
            moonsetEvent.setIllumination((float) state.solarTransitAltitude);
            moonsetEvent.setMoonPhase(state.moonPhase);
            moonsetEvent.setWaxWaneState(state.waxWaneState);
            moonsetEvent.setBrightLimbAngle((float) MoonPhaseTable.toPhaseAngle(
                    MoonUtil.getBrightLimbTilt(state.moonSetTime, latitude, -longitude),
                    state.waxWaneState == MoonUtil.WaxWaneState.Waxing));
        } else {
            schedule.markMissing(CelestialEvent.EventType.Moonset);
        }

        // With false, only the current, rise and set events are updated.
        if (!updatePoints) {
            return;
        }

        // Calculate values for quarter-hour labels
        boolean zeroHourPassed = false;
        // The 97 slots at 15-minute steps run from local midnight through the next midnight
        // inclusive; slot 6 is 6/4/24 = 0.0625 day, or 01:30. DaySchedule.labels needs an entry
        // for every slot.
        for (int slot = 0; slot < 97; slot++) {
            double offset = slot / 4.0f / 24.0f;
            double slotJd = midnightJd + offset + 1.1574073823794606e-06;
            String eventName = DaySchedule.labels[slot];
            CelestialEvent slotEvent = schedule.getEventByName(eventName);
            if (slotEvent == null) {
                slotEvent = new CelestialEvent();
                // Every fourth slot is an hour, other even slots half hours and odd slots quarter
                // hours; the owner is set only when the event is first created.
                if (slot % 4 == 0) {
                    slotEvent.setOwner(CelestialEvent.EventType.Hour);
                } else if (slot % 2 == 0) {
                    slotEvent.setOwner(CelestialEvent.EventType.HalfHour);
                } else {
                    slotEvent.setOwner(CelestialEvent.EventType.QuarterHour);
                }
                schedule.putEventByName(eventName, slotEvent);
            }
            MoonUtil.fillApparentPositionFromNorth(slotJd, latitude, -longitude, position);
            long slotMillis = AstronomyUtil.julianDayToMillis(slotJd);
            slotEvent.missing = false;
            slotEvent.setTimeMillis(slotMillis);
            slotEvent.setTrueAzimuth((float) position[0]);
            slotEvent.setAzimuth((float) AstronomyUtil.normalizeDegrees(position[0] - magneticDeclination));
            slotEvent.setDeltaAltitude((float) position[1]);
            slotEvent.setIllumination((float) MoonUtil.getIlluminatedFraction(slotJd));
            if (slot % 4 == 0) {
                // Leaves the shared calendar at this slot's time. The first hour reading 0 keeps
                // 0, and any later 0, such as the closing midnight at slot 96, is numbered 24.
                calendar.setTimeInMillis(slotMillis);
                slotEvent.sequence = calendar.get(Calendar.HOUR_OF_DAY);
                if (slotEvent.sequence == 0) {
                    if (zeroHourPassed) {
                        slotEvent.sequence = 24;
                    } else {
                        zeroHourPassed = true;
                    }
                }
            }
        }

        // The Apogee event receives the time and distance of the next full moon after now, and the
        // Perigee event those of the next new moon.
        double nextFullMoon = MoonUtil.getNextFullMoon(julianDay);
        CelestialEvent apogeeEvent = schedule.getOrCreateEvent(CelestialEvent.EventType.Apogee);
        apogeeEvent.setTimeMillis(AstronomyUtil.julianDayToMillis(nextFullMoon));
        apogeeEvent.setDistance((float) MoonUtil.getMoonDistance(nextFullMoon));

        apogeeEvent.missing = false;
        double nextNewMoon = MoonUtil.getNextNewMoon(julianDay);
        CelestialEvent perigeeEvent = schedule.getOrCreateEvent(CelestialEvent.EventType.Perigee);
        perigeeEvent.setTimeMillis(AstronomyUtil.julianDayToMillis(nextNewMoon));
        perigeeEvent.setDistance((float) MoonUtil.getMoonDistance(nextNewMoon));
        perigeeEvent.missing = false;

        // Starts at the first entry at or after local midnight and fills up to twelve events named
        // moonphase_0 onward, stopping at the table's end; these events are reused on later calls.
        int nextPhasesIdx = MoonPhaseTable.findPhaseIndex(phaseTable, midnightJd);
        for (int i = 0; i < 12; i++) {
            int idx = nextPhasesIdx + i;
            if (idx >= phaseTable.size()) {
                break;
            }
            MoonPhaseTable.PhaseEntry phaseEntry = phaseTable.get(idx);
            CelestialEvent phaseEvent = schedule.getOrCreateEventByName("moonphase_" + i);
            switch (phaseEntry.phase) {
                case PhaseFull:
                    phaseEvent.setOwner(CelestialEvent.EventType.FullMoon);
                    // Full and new moons get a fixed limb angle and illumination; quarters take
                    // the angle computeAngles stored on the entry.
                    phaseEvent.setBrightLimbAngle(0);
                    phaseEvent.setIllumination(1);
                    phaseEvent.setMoonPhase(MoonUtil.MoonPhase.PhaseFull);
                    phaseEvent.setWaxWaneState(MoonUtil.WaxWaneState.Waning);
                    break;
                case PhaseNew:
                    phaseEvent.setOwner(CelestialEvent.EventType.NewMoon);
                    phaseEvent.setBrightLimbAngle(0);
                    phaseEvent.setIllumination(0);
                    phaseEvent.setMoonPhase(MoonUtil.MoonPhase.PhaseNew);
                    phaseEvent.setWaxWaneState(MoonUtil.WaxWaneState.Waxing);
                    break;
                case PhaseFirstQuarter:
                    phaseEvent.setOwner(CelestialEvent.EventType.FirstQuarter);
                    phaseEvent.setBrightLimbAngle((float) phaseEntry.angle);
                    phaseEvent.setMoonPhase(MoonUtil.MoonPhase.PhaseFirstQuarter);
                    phaseEvent.setIllumination(0.5f);
                    phaseEvent.setWaxWaneState(MoonUtil.WaxWaneState.Waxing);
                    break;
                case PhaseLastQuarter:
                    phaseEvent.setOwner(CelestialEvent.EventType.LastQuarter);
                    phaseEvent.setBrightLimbAngle((float) phaseEntry.angle);
                    phaseEvent.setMoonPhase(MoonUtil.MoonPhase.PhaseLastQuarter);
                    phaseEvent.setIllumination(0.5f);
                    phaseEvent.setWaxWaneState(MoonUtil.WaxWaneState.Waning);
                    break;
            }
            phaseEvent.missing = false;
            phaseEvent.setTimeMillis(phaseEntry.timeMillis);
            phaseEvent.setDistance((float) MoonUtil.getMoonDistance(phaseEntry.julianDay));
        }
    }
}

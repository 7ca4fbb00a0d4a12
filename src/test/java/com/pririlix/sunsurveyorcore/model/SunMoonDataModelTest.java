/*
 * Checks the almanac SunMoonDataModel computes against known values for several places and dates,
 * plus the phase lookup of MoonPhaseTable. calculate sets the zone on the shared model instance
 * and computes for local noon of the given day. Because every call reuses that one instance, each
 * calculation overwrites the last, so results must be read before the next call. assertTime
 * compares instants within a tolerance and reports how many seconds they differ.
 */
package com.pririlix.sunsurveyorcore.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SunMoonDataModelTest {

    private static final long MINUTE = 60_000L;

    private static SunMoonDataModel calculate(double latitude, double longitude, String zone, int year, int month, int day) {
        TimeZone tz = TimeZone.getTimeZone(zone);
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        SunMoonDataModel model = SunMoonDataModel.getSharedInstance();
        model.setTimeZone(tz);
        // Computes for 12:00 local time of the requested day in the given zone.
        model.calculateFor(RuntimeEnvironment.getApplication(), location, localTime(tz, year, month, day, 12, 0));
        return model;
    }

    private static long localTime(TimeZone tz, int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(tz);
        // clear zeroes the seconds and milliseconds that getInstance filled with the current time.
        // The month is passed as month - 1 because Calendar months start at 0, so June becomes 5.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    private static void assertTime(String what, long expected, long actual, long tolerance) {
        // The message gives the signed gap in seconds, so an event 90000 ms late reads "90 s off".
        assertTrue(what + ": " + (actual - expected) / 1000 + " s off", Math.abs(actual - expected) <= tolerance);
    }

    private static void assertTime(String what, long expected, CelestialEvent event, long tolerance) {
        assertTime(what, expected, event.getTimeMillis(), tolerance);
    }

    /** London, 21 June 2024: almanac values in BST. */
    @Test
    public void computesTheAlmanacOfADay() {
        SunMoonDataModel model = calculate(51.5074, -0.1278, "Europe/London", 2024, 6, 21);
        // Expected local times are built in the zone the model holds.
        TimeZone tz = model.getTimeZone();
        DaySchedule sun = model.getResults().getSunCurrentDay();
        assertTime("sunrise", localTime(tz, 2024, 6, 21, 4, 43), sun.getEventByType(CelestialEvent.EventType.Sunrise), MINUTE);
        assertTime("sunset", localTime(tz, 2024, 6, 21, 21, 21), sun.getEventByType(CelestialEvent.EventType.Sunset), MINUTE);
        assertTime("civil dusk", localTime(tz, 2024, 6, 21, 22, 9), sun.getEventByType(CelestialEvent.EventType.DuskCivil), MINUTE);
        // Noon altitude must be within one degree of 61.9.
        assertEquals("noon altitude", 61.9, sun.getEventByType(CelestialEvent.EventType.SolarNoon).getDeltaAltitude(), 1.0);

        DaySchedule moon = model.getResults().getMoonCurrentDay();
        // Illuminated fraction of the current moon is kept in its illumination.
        assertEquals("illuminated fraction", 0.996, moon.getEventByType(CelestialEvent.EventType.CurrentMoon).getIllumination(), 0.01);
        // Full moon 22 June 2024 01:08 UTC; phase times are computed in dynamical time, about a minute later.
        long fullMoon = AstronomyUtil.julianDayToMillis(MoonUtil.getNextFullMoon(AstronomyUtil.millisToJulianDay(model.getTimestamp())));
        // The two-minute slack covers the dynamical-time offset noted above.
        assertTime("next full moon", localTime(TimeZone.getTimeZone("UTC"), 2024, 6, 22, 1, 8), fullMoon, 2 * MINUTE);
        assertEquals("first phase of the table", CelestialEvent.EventType.FullMoon, moon.getEventByName("moonphase_0").getOwner());
        assertTime("full moon in the table", fullMoon, moon.getEventByName("moonphase_0").getTimeMillis(), MINUTE);
    }

    @Test
    public void polarDayAndPolarNight() {
        SunMoonDataModel summer = calculate(69.65, 18.96, "Europe/Oslo", 2024, 6, 21);
        // The state is read now, as the winter call below recomputes the same shared instance.
        assertEquals(AstronomyUtil.RiseSetState.StateAlwaysAbove, summer.getResults().getSunCurrentDay().getSunRiseSetState());
        SunMoonDataModel winter = calculate(69.65, 18.96, "Europe/Oslo", 2024, 12, 21);
        assertEquals(AstronomyUtil.RiseSetState.StateAlwaysBelow, winter.getResults().getSunCurrentDay().getSunRiseSetState());
    }

    /** Kiritimati lies west of the date line but keeps UTC+14: its sun rises and sets on the local day asked. */
    @Test
    public void placeAcrossTheDateLine() {
        SunMoonDataModel model = calculate(1.87, -157.47, "Pacific/Kiritimati", 2024, 6, 21);
        TimeZone tz = model.getTimeZone();
        DaySchedule sun = model.getResults().getSunCurrentDay();
        assertEquals(AstronomyUtil.RiseSetState.StateNormal, sun.getSunRiseSetState());
        long sunrise = sun.getEventByType(CelestialEvent.EventType.Sunrise).getTimeMillis();
        long sunset = sun.getEventByType(CelestialEvent.EventType.Sunset).getTimeMillis();
        // Sunrise must fall between 06:00 and 07:00 and sunset between 18:00 and 19:00 on the same
        // local date.
        assertTrue(sunrise > localTime(tz, 2024, 6, 21, 6, 0) && sunrise < localTime(tz, 2024, 6, 21, 7, 0));
        assertTrue(sunset > localTime(tz, 2024, 6, 21, 18, 0) && sunset < localTime(tz, 2024, 6, 21, 19, 0));
    }

    /** At 65.5 N, 15 W the sun sets at 00:29 and rises at 01:35 UTC: both in the first search window. */
    @Test
    public void twoCrossingsInOneSearchWindow() {
        SunMoonDataModel model = calculate(65.5, -15, "UTC", 2024, 6, 21);
        TimeZone tz = model.getTimeZone();
        DaySchedule sun = model.getResults().getSunCurrentDay();
        assertEquals(AstronomyUtil.RiseSetState.StateNormal, sun.getSunRiseSetState());
        assertTime("sunset", localTime(tz, 2024, 6, 21, 0, 29), sun.getEventByType(CelestialEvent.EventType.Sunset), 3 * MINUTE);
        assertTime("sunrise", localTime(tz, 2024, 6, 21, 1, 35), sun.getEventByType(CelestialEvent.EventType.Sunrise), 3 * MINUTE);
    }

    @Test
    public void phaseTableLookupOnAnExactHit() {
        // Index 10 lies well inside the 2024 list, so the lookups below stay in range.
        List<MoonPhaseTable.PhaseEntry> table = MoonPhaseTable.buildPhaseList(2024);
        MoonPhaseTable.PhaseEntry entry = table.get(10);
        assertEquals(10, MoonPhaseTable.findPhaseIndex(table, entry.julianDay));
        // Half a day after phase 10 falls between it and the next phase about a week later, and
        // the lookup yields the following index, 11.
        assertEquals(11, MoonPhaseTable.findPhaseIndex(table, entry.julianDay + 0.5));
    }
}

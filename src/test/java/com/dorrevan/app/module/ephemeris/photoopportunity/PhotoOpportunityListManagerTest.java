/*
 * Tests of the PhotoOpportunityListManager singleton, which builds a month's list of photo
 * opportunities and hands it to a ResultCallback. The AsyncTask executor is swapped for a list, so
 * each test decides which queued month task runs and when; idling the main looper then delivers
 * the result. Collector stores whatever list it is given. The cases cover saved limits, a narrower
 * type selection, two types whose windows start together, late months from a previous place, and a
 * callback removed before its month finishes. The manager and the PhotoOpportunityFilter are
 * process-wide, so tearDown restores the executor and the filter.
 */
package com.dorrevan.app.module.ephemeris.photoopportunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunity.OpportunityType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PhotoOpportunityListManagerTest {

    private static final TimeZone LONDON = TimeZone.getTimeZone("Europe/London");

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        // the filter is process-wide: give the next test the default selection back
        PhotoOpportunityFilter.getInstance().setSelectedFlags(new boolean[]{true, true, true, true, true}, RuntimeEnvironment.getApplication());
    }

    /** The month's list for London, November 2024 (two full-moon sunrises: 99.6 % and 96.9 % lit); only the requested month is computed, not its neighbours. */
    private static List<PhotoOpportunity> monthList(Set<OpportunityType> types, Map<OpportunityType, PhotoOpportunityConfig> configs) {
        return monthList(51.5074, -0.1278, LONDON, Calendar.NOVEMBER, types, configs);
    }

    private static List<PhotoOpportunity> monthList(double latitude, double longitude, TimeZone zone, int month,
                                                    Set<OpportunityType> types, Map<OpportunityType, PhotoOpportunityConfig> configs) {
        // Tasks are queued here instead of run, so the other months stay unrun.
        final List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        // System.nanoTime() gives a value unlike earlier calls, so each list is built under a
        // config version of its own.
        PhotoOpportunityListManager.getInstance().setConfigVersion(System.nanoTime());
        // Keeps a reference to the Collector's list, which is filled only once the task has run
        // and the looper has been idled.
        List<PhotoOpportunity> result = request(latitude, longitude, zone, month, types, configs).list;
        // Index 0 is the requested month's task.
        queued.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** A screen that keeps the list it is given. */
    private static class Collector implements PhotoOpportunityListManager.ResultCallback {
        final List<PhotoOpportunity> list = new ArrayList<>();

        @Override
        public void onStarted() {
        }

        @Override
        public void onResult(List<PhotoOpportunity> opportunities, boolean fromCache) {
            list.addAll(opportunities);
        }
    }

    /** Asks for the list of that month of 2024; its list is filled when the result comes. */
    private static Collector request(double latitude, double longitude, TimeZone zone, int month,
                                     Set<OpportunityType> types, Map<OpportunityType, PhotoOpportunityConfig> configs) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.clear();
        // Day 15 at noon of the given month in the place's own zone; month uses Calendar's 0-based
        // constants.
        calendar.set(2024, month, 15, 12, 0);
        Collector result = new Collector();
        PhotoOpportunityListManager.getInstance().requestMonthList(new PhotoOpportunityListManager.OpportunityRequest(latitude, longitude, calendar.getTimeInMillis(), zone),
                result, types, configs);
        return result;
    }

    @Test
    public void monthListHoldsOnlyTimesThatMeetTheSavedLimits() {
        Context context = RuntimeEnvironment.getApplication();
        Set<OpportunityType> sunrise = EnumSet.of(OpportunityType.FULL_MOON_AT_SUNRISE);
        PhotoOpportunityConfig config = PhotoOpportunityConfig.getConfigMap(context).get(OpportunityType.FULL_MOON_AT_SUNRISE);
        // The full-moon-at-sunrise minimum starts at 96 %.
        assertEquals(96, config.getIlluminationMin());
        List<PhotoOpportunity> atDefault = monthList(sunrise, PhotoOpportunityConfig.getConfigMap(context));
        config.setIlluminationMin(98);
        // The save must succeed before the list is rebuilt.
        assertTrue(PhotoOpportunityConfig.saveOpportunityConfig(context, config));

        List<PhotoOpportunity> list = monthList(sunrise, PhotoOpportunityConfig.getConfigMap(context));

        assertFalse(list.isEmpty());
        // a day allowed at 96 % drops out at 98 %
        assertTrue(list.size() < atDefault.size());
        double last = 0;
        for (PhotoOpportunity opportunity : list) {
            double start = opportunity.getTimeRange().getStart();
            // Starts must not go down from one entry to the next.
            assertTrue(start >= last);
            last = start;
            assertTrue(MoonUtil.getIlluminatedFraction(start) >= 0.98);
            // Each entry kept at 98 % must also be in the list built at the default 96 %.
            assertTrue(atDefault.contains(opportunity));
        }
    }

    @Test
    public void fewerSelectedTypesNarrowTheList() {
        Context context = RuntimeEnvironment.getApplication();
        Map<OpportunityType, PhotoOpportunityConfig> configs = PhotoOpportunityConfig.getConfigMap(context);
        PhotoOpportunityFilter filter = PhotoOpportunityFilter.getInstance();
        // Only two flags are set; the selected types are then read back from the filter.
        filter.setSelectedFlags(new boolean[]{true, true}, context);
        List<PhotoOpportunity> all = monthList(EnumSet.copyOf(filter.getSelectedOpportunityTypes(context)), configs);
        // the user unticks "full moon at sunrise"
        filter.setSelected(filter.indexOf(OpportunityType.FULL_MOON_AT_SUNRISE), false, context);
        List<PhotoOpportunity> sunsetOnly = monthList(EnumSet.copyOf(filter.getSelectedOpportunityTypes(context)), configs);

        assertFalse(sunsetOnly.isEmpty());
        assertTrue(sunsetOnly.size() < all.size());
        for (PhotoOpportunity opportunity : sunsetOnly) {
            // Every remaining entry is a full-moon-at-sunset window.
            assertEquals(OpportunityType.FULL_MOON_AT_SUNSET, opportunity.getOpportunityType());
            assertTrue(all.contains(opportunity));
        }
    }

    @Test
    public void windowsOfTwoTypesStartingTogetherAreBothListed() {
        // July nights at 33.5 N: the galactic centre is already up when full darkness begins
        List<PhotoOpportunity> list = monthList(33.45, -112.07, TimeZone.getTimeZone("America/Phoenix"), Calendar.JULY,
                EnumSet.of(OpportunityType.TOTAL_DARKNESS, OpportunityType.MILKY_WAY_CENTER_VISIBILITY),
                PhotoOpportunityConfig.getConfigMap(RuntimeEnvironment.getApplication()));

        boolean together = false;
        for (PhotoOpportunity milkyWay : list) {
            for (PhotoOpportunity darkness : list) {
                // Looks for a pair of entries of the two types whose starts are the same value.
                together |= milkyWay.getOpportunityType() == OpportunityType.MILKY_WAY_CENTER_VISIBILITY
                        && darkness.getOpportunityType() == OpportunityType.TOTAL_DARKNESS
                        && milkyWay.getTimeRange().getStart() == darkness.getTimeRange().getStart();
            }
        }
        assertTrue(together);
    }

    @Test
    public void monthsStillComputedForTheLastPlaceAreNotMergedIntoTheNewPlacesList() {
        final List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        PhotoOpportunityListManager.getInstance().setConfigVersion(System.nanoTime());
        Set<OpportunityType> fullMoons = EnumSet.of(OpportunityType.FULL_MOON_AT_SUNRISE, OpportunityType.FULL_MOON_AT_SUNSET);
        Map<OpportunityType, PhotoOpportunityConfig> configs = PhotoOpportunityConfig.getConfigMap(RuntimeEnvironment.getApplication());
        request(51.5074, -0.1278, LONDON, Calendar.NOVEMBER, fullMoons, configs);
        // London's request has queued its own tasks; the next index belongs to Sydney's request.
        int londonTasks = queued.size();
        // the user moves to Sydney before London's neighbouring months are done
        TimeZone sydney = TimeZone.getTimeZone("Australia/Sydney");
        List<PhotoOpportunity> list = request(-33.87, 151.21, sydney, Calendar.NOVEMBER, fullMoons, configs).list;
        queued.get(1).run();    // London's December, with the full moon of 15 December
        shadowOf(Looper.getMainLooper()).idle();
        // Runs Sydney's first task, its own November.
        queued.get(londonTasks).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(list.isEmpty());
        // 10 December in Sydney's zone, converted below to a Julian day to compare with each
        // start.
        Calendar endOfSydneysMonth = Calendar.getInstance(sydney);
        endOfSydneysMonth.clear();
        endOfSydneysMonth.set(2024, Calendar.DECEMBER, 10);
        for (PhotoOpportunity opportunity : list) {
            // No entry reaches London's mid-December full moon, so London's December was kept out
            // of Sydney's list.
            assertTrue(opportunity.getTimeRange().getStart() < AstronomyUtil.millisToJulianDay(endOfSydneysMonth.getTimeInMillis()));
        }
    }

    @Test
    public void aScreenThatStopsListeningIsNotGivenTheMonthStillComputing() {
        final List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        PhotoOpportunityListManager.getInstance().setConfigVersion(System.nanoTime());
        Set<OpportunityType> sunrise = EnumSet.of(OpportunityType.FULL_MOON_AT_SUNRISE);
        Map<OpportunityType, PhotoOpportunityConfig> configs = PhotoOpportunityConfig.getConfigMap(RuntimeEnvironment.getApplication());
        Collector screen = request(51.5074, -0.1278, LONDON, Calendar.NOVEMBER, sunrise, configs);
        // the screen is paused while its month is computed
        PhotoOpportunityListManager.getInstance().removeCallback(screen);
        queued.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();

        // The detached screen got nothing when the month finished.
        assertTrue(screen.list.isEmpty());
        // once resumed, its request is answered with the finished month
        assertFalse(request(51.5074, -0.1278, LONDON, Calendar.NOVEMBER, sunrise, configs).list.isEmpty());
    }
}

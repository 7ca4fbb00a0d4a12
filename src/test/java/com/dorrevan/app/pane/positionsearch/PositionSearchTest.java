/*
 * Tests the shared position search manager with a sun search for a low, eastern window over
 * London. Each result is checked against the sun and moon model. The file also runs a search that
 * finds nothing, twice, and saves a config into the preference store. The search helper starts the
 * asynchronous search and pumps the main looper until the completion callback fires, and only then
 * reads the results from the manager. The handoff test reuses this helper and the config builder.
 */
package com.dorrevan.app.pane.positionsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Looper;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.experience.PreferenceManagerProxy;
import com.google.gson.Gson;
import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PositionSearchTest {

    /**
     * One zone is used both for the start-of-day calendar and for the model, so the search start
     * and the verification times agree.
     */
    private static final TimeZone LONDON = TimeZone.getTimeZone("Europe/London");

    /** Runs the search as the results screen starts it and waits for its results on the main thread. */
    static List<PositionSearchResult> search(PositionSearchConfig config) throws InterruptedException {
        // A one-element array lets the anonymous callback set a flag that the polling loop below
        // can read.
        final boolean[] done = {false};
        PositionSearchManager.getInstance().searchAsync(config, new PositionSearchManager.SearchCallback() {
            @Override
            public void onSearchStarted() {
            }

            @Override
            public void onSearchComplete(List<PositionSearchResult> results) {
                done[0] = true;
            }
        });
        // The loop polls up to 600 times 50 ms, about 30 seconds. Idling the main looper each time
        // lets the completion callback run, since Robolectric does not run posted work on its own.
        for (int i = 0; i < 600 && !done[0]; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // A search that has not finished fails the test here rather than returning a partial
        // result list.
        assertTrue("search finished", done[0]);
        // The results are read from the manager rather than from the callback's argument.
        return PositionSearchManager.getInstance().getResults();
    }

    /** Sun between 0 and 5 degrees up at true azimuth 85..95, from 1 March 2024 in London. */
    static PositionSearchConfig sunriseEastConfig() {
        PositionSearchConfig config = new PositionSearchConfig(PositionSearchConfig.SearchType.SUN, PositionSearchConfig.SearchPeriod.NINETY_DAYS);
        config.setAltitudeMin(0);
        config.setAltitudeMax(5);
        config.setAltitudeSearched(true);
        config.setAzimuthMin(85);
        config.setAzimuthMax(95);
        config.setAzimuthSearched(true);
        // True north makes the azimuth window comparable with getTrueAzimuth in the checks below.
        config.setUsingTrueNorth(true);
        config.setObserverLatitude(51.5074);
        config.setObserverLongitudE(-0.1278);
        Calendar calendar = Calendar.getInstance(LONDON);
        // clear() zeroes every field, so the start is local midnight of that day in London.
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, 1);
        config.setStartDateMillis(calendar.getTimeInMillis());
        // The same instant is given twice, as epoch millis and as a Julian day.
        config.setStartDate(AstronomyUtil.millisToJulianDay(calendar.getTimeInMillis()));
        return config;
    }

    @Test
    public void sunSearchFindsTheMorningsTheModelGives() throws Exception {
        List<PositionSearchResult> results = search(sunriseEastConfig());
        assertFalse(results.isEmpty());

        // Each result is a time when the model puts the sun in the searched window.
        Location london = new Location("test");
        london.setLatitude(51.5074);
        london.setLongitude(-0.1278);
        SunMoonDataModel model = SunMoonDataModel.getSharedInstance();
        model.setTimeZone(LONDON);
        for (PositionSearchResult result : results) {
            model.calculateFor(RuntimeEnvironment.getApplication(), london, result.getTimeMillis());
            CelestialEvent sun = model.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.CurrentSun);
            // The tolerance of 5.5 around 90 covers the 85 to 95 window plus 0.5 of slack.
            // Likewise 2.5 plus or minus 3 covers 0 to 5 degrees of altitude.
            assertEquals("azimuth of result " + result.getIndex(), 90, sun.getTrueAzimuth(), 5.5);
            assertEquals("altitude of result " + result.getIndex(), 2.5, sun.getDeltaAltitude(), 3);
        }

        // The first result is the first morning whose sunrise the model puts at 95 degrees or
        // less (the sun rises due east around the March equinox), shortly after that sunrise.
        PositionSearchResult first = results.get(0);
        model.calculateFor(RuntimeEnvironment.getApplication(), london, first.getTimeMillis());
        CelestialEvent sunrise = model.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.Sunrise);
        // 95.2 allows 0.2 degrees of slack over the window's upper azimuth.
        assertTrue(sunrise.getTrueAzimuth() <= 95.2);
        // The first hit must fall between one minute before that day's sunrise and 45 minutes
        // after it.
        assertTrue(first.getTimeMillis() >= sunrise.getTimeMillis() - 60_000L && first.getTimeMillis() < sunrise.getTimeMillis() + 45 * 60_000L);
        // 86_400_000 ms is one day. A sunrise azimuth above 94.8 on the day before shows that no
        // earlier morning could have matched.
        model.calculateFor(RuntimeEnvironment.getApplication(), london, first.getTimeMillis() - 86_400_000L);
        assertTrue(model.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.Sunrise).getTrueAzimuth() > 94.8);
        // The manager keeps the config of the search it last ran.
        assertNotNull(PositionSearchManager.getInstance().getConfig());
    }

    @Test
    public void searchWithNoResultsCompletesWhenRunAgain() throws Exception {
        // The sun never stands low in the south over London in spring, so nothing is found.
        PositionSearchConfig config = sunriseEastConfig();
        // A window of 175 to 185 degrees is true south.
        config.setAzimuthMin(175);
        config.setAzimuthMax(185);
        assertTrue(search(config).isEmpty());
        // The second run checks that an empty search still reaches its completion callback when
        // repeated, since search() asserts it finished.
        assertTrue(search(config).isEmpty());
    }

    @Test
    public void savedSearchIsReadBackFromTheStoreTheConfigScreenReads() {
        // Demo preferences, as the lite edition starts: the config screen reads through the proxy.
        PreferenceManagerProxy.setIsStandardPreferences(false);
        // The config is saved under the prefix key followed by the search type's name, "SUN".
        PositionSearchConfig.saveSearchConfig(RuntimeEnvironment.getApplication(), sunriseEastConfig());

        String json = PreferenceManagerProxy.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(PositionSearchConfig.SEARCH_PREF_PREFIX_KEY + "SUN", null);
        // Each sunriseEastConfig call builds a new object, so this compares with equals, not
        // identity.
        assertEquals(sunriseEastConfig(), new Gson().fromJson(json, PositionSearchConfig.class));
    }
}

/*
 * Robolectric tests for the moon, Milky Way and moon phases panes, built on shared helpers from
 * InfoPanesTest: standardSettings resets settings, londonModel gives the computed London model,
 * show is handed the controller list along with the fragment, and text reads a view's text. Each
 * test compares what a pane shows with values formatted from the same model, so the tests check
 * wiring and formatting rather than astronomy. tearDown walks the collected controllers to pause,
 * stop and destroy every activity show started.
 */
package com.dorrevan.lite.app.pane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dorrevan.app.pane.InfoPanesTest.LONDON;
import static com.dorrevan.app.pane.InfoPanesTest.londonModel;
import static com.dorrevan.app.pane.InfoPanesTest.show;
import static com.dorrevan.app.pane.InfoPanesTest.standardSettings;
import static com.dorrevan.app.pane.InfoPanesTest.text;

import android.os.Looper;
import android.text.format.Time;

import androidx.fragment.app.FragmentActivity;

import com.dorrevan.astronomy.AstronomyUtil;
import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.SunArcData;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.prefs.SettingsManager;

/** The moon, Milky Way and moon phases panes for London, 21 June 2024 12:00 BST. */
@RunWith(RobolectricTestRunner.class)
public class LitePanesTest {

    /**
     * Filled by show, so that each activity started in a test can be taken down afterwards.
     */
    private final List<ActivityController<FragmentActivity>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        // The moon test depends on this reset, as it expects moon display to be off before the
        // tap.
        standardSettings();
    }

    @After
    public void tearDown() {
        for (ActivityController<FragmentActivity> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void moonPaneShowsTheMoonAndItsToggleReachesTheSettings() {
        SunMoonDataModel model = londonModel();
        MoonPaneFragment pane = show(controllers, new MoonPaneFragment());

        // The pane's altitude is compared as the same formatted string, so a change in number
        // format shows up on both sides.
        CelestialEvent moon = model.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.CurrentMoon);
        assertEquals(FormatUtil.formatSignedDegrees(moon.getDeltaAltitude()), text(pane, R.id.moon_pane_moon_altitude));
        assertFalse(SettingsManager.getInstance().isDisplayMoon());

        // Both moon settings off: the tap turns both on, in the store the settings follow.
        pane.getView().findViewById(R.id.pane_moon_moon_panel).performClick();

        assertTrue(SettingsManager.getInstance().isDisplayMoon());
        assertTrue(SettingsManager.getInstance().isDisplayMoonrise());
    }

    @Test
    public void milkyWayPaneShowsTheCentreAndTheFinerPeak() {
        SunMoonDataModel model = londonModel();
        MilkyWayPaneFragment pane = show(controllers, new MilkyWayPaneFragment());

        List<CelestialEvent> points = model.getResults().getMilkyWayData().getEvents();
        assertEquals(FormatUtil.formatSignedDegrees(points.get(0).getDeltaAltitude()), text(pane, R.id.milky_way_center_altitude));

        // The bearing search runs shortly after the data change and replaces the coarse peak.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The task is run directly with run(), so the listener has filled altitude, magnetic
        // azimuth and true azimuth into this array before the asserts. It repeats the search whose
        // result the pane should already show.
        final float[] best = new float[3];
        new SunArcData.BearingSearchTask(new SunArcData.BearingSearchTask.BestResultListener() {
            @Override
            public void onBestResult(float altitude, float azimuth, float trueAzimuth) {
                best[0] = altitude;
                best[1] = azimuth;
                best[2] = trueAzimuth;
            }
        }).run();
        // The pane line shows the peak altitude followed by the true bearing, not the magnetic
        // one.
        assertEquals(FormatUtil.formatSignedDegrees(best[0]) + " @ " + FormatUtil.formatDegrees(best[2]),
                text(pane, R.id.milky_way_max_altitude));

        // The finer search is never below the outline points it interpolates, and its magnetic
        // bearing is the true one less the declination.
        for (int i = 1; i < points.size() - 1; i++) {
            assertTrue("point " + i, best[0] >= points.get(i).getDeltaAltitude() - 0.01f);
        }
        // normalizeDegrees keeps the difference in the same range as the reported magnetic azimuth
        // before the 0.01 comparison.
        assertEquals(AstronomyUtil.normalizeDegrees(best[2] - model.getResults().getMagneticDeclination()), best[1], 0.01);
    }

    @Test
    public void moonPhasesPaneListsTheNextPhasesInOrder() {
        SunMoonDataModel model = londonModel();
        MoonPhasesPane pane = show(controllers, new MoonPhasesPane());

        // Full moon on 22 June 2024, then last quarter, new moon and first quarter.
        CelestialEvent full = model.getResults().getMoonCurrentDay().getEventByName("moonphase_0");
        // Uses the London zone so the expected date and time text matches what the pane formats
        // with the same FormatUtil calls.
        Time time = new Time(LONDON.getID());
        time.set(full.getTimeMillis());
        assertEquals(pane.getString(R.string.moon_phase_full_moon), text(pane, R.id.pane_moon_phases_name_0));
        assertEquals(FormatUtil.formatDate(pane.getActivity(), time) + " " + FormatUtil.formatTime(pane.getActivity(), time),
                text(pane, R.id.pane_moon_phases_date_0));
        // Names 1 to 3 follow the full moon in the phase order of the month.
        assertEquals(pane.getString(R.string.moon_phase_last_quarter), text(pane, R.id.pane_moon_phases_name_1));
        assertEquals(pane.getString(R.string.moon_phase_new_moon), text(pane, R.id.pane_moon_phases_name_2));
        assertEquals(pane.getString(R.string.moon_phase_first_quarter), text(pane, R.id.pane_moon_phases_name_3));
    }
}

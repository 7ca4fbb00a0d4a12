/*
 * Shows single info panes in bare activities, compares their text with values from the shared
 * SunMoonDataModel, and checks that taps write display settings. londonModel, standardSettings,
 * show and text are public static so that ShadowPaneTest can reuse them. Each test calls
 * londonModel before show, so a pane reads the computed model when it builds its view. Every show
 * adds its controller to a list that tearDown winds down.
 */
package com.dorrevan.app.pane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.location.Location;
import android.text.format.Time;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorrevan.experience.PreferenceManagerProxy;
import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.prefs.SettingsManager;

/** The info panes of com.dorrevan.app.pane for London, 21 June 2024 12:00 BST. */
@RunWith(RobolectricTestRunner.class)
public class InfoPanesTest {

    /**
     * Used both for the model and for formatting the expected times, so the pane and the
     * expectation agree on the zone.
     */
    public static final TimeZone LONDON = TimeZone.getTimeZone("Europe/London");

    /**
     * JUnit creates a new instance for each test, so this list starts empty every time.
     */
    private final List<ActivityController<FragmentActivity>> controllers = new ArrayList<>();

    /** The model of the shared instance, computed for London at noon on 21 June 2024. */
    public static SunMoonDataModel londonModel() {
        Location location = new Location("test");
        location.setLatitude(51.5074);
        location.setLongitude(-0.1278);
        Calendar calendar = Calendar.getInstance(LONDON);
        // clear() wipes the current time that Calendar.getInstance filled in, so seconds and
        // milliseconds come out as zero.
        calendar.clear();
        // Calendar months are zero-based, hence the named constant.
        calendar.set(2024, Calendar.JUNE, 21, 12, 0);
        SunMoonDataModel model = SunMoonDataModel.getSharedInstance();
        model.setTimeZone(LONDON);
        // calculateFor fills the shared instance, so panes created later read these results; the
        // returned model is that same instance.
        model.calculateFor(RuntimeEnvironment.getApplication(), location, calendar.getTimeInMillis());
        return model;
    }

    /** Standard preferences, with the settings following them as the main screen sets it up. */
    public static SharedPreferences standardSettings() {
        // The flag is set before getDefaultSharedPreferences, so the proxy hands back the standard
        // preferences.
        PreferenceManagerProxy.setIsStandardPreferences(true);
        SharedPreferences prefs = PreferenceManagerProxy.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Registering the singleton as a listener keeps it in step with later writes, which the
        // toggle tests read back through SettingsManager.
        prefs.registerOnSharedPreferenceChangeListener(SettingsManager.getInstance());
        // The listener reports only changes made after registration, so the current values are
        // loaded once here.
        SettingsManager.getInstance().reloadPreferences(prefs);
        return prefs;
    }

    static String formatTime(FragmentActivity activity, long millis) {
        // The expected string is built from an android.text.format.Time in the London zone and
        // formatted through the same FormatUtil call.
        Time time = new Time(LONDON.getID());
        time.set(millis);
        return FormatUtil.formatTime(activity, time).toString();
    }

    /**
     * Hosts the pane in android.R.id.content of a new activity. commitNow runs the transaction at
     * once, so the pane's view exists on return.
     */
    public static <T extends Fragment> T show(List<ActivityController<FragmentActivity>> controllers, T pane) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        controllers.add(controller);
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, pane).commitNow();
        return pane;
    }

    public static String text(Fragment pane, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // pane has no view yet.
        return ((TextView) pane.getView().findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() {
        standardSettings();
    }

    @After
    public void tearDown() {
        for (ActivityController<FragmentActivity> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void sunPaneShowsSunriseAndSunset() {
        SunMoonDataModel model = londonModel();
        SunPane pane = show(controllers, new SunPane());

        CelestialEvent sunrise = model.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.Sunrise);
        CelestialEvent sunset = model.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.Sunset);
        assertEquals(formatTime(pane.getActivity(), sunrise.getTimeMillis()), text(pane, R.id.sun_pane_rise_time));
        assertEquals(formatTime(pane.getActivity(), sunset.getTimeMillis()), text(pane, R.id.sun_pane_set_time));
        // True north by default: the sunrise azimuth shown is the true one.
        assertEquals(FormatUtil.formatDegrees(sunrise.getTrueAzimuth()), text(pane, R.id.sun_pane_rise_azimuth));
    }

    @Test
    public void twilightPaneShowsCivilDusk() {
        SunMoonDataModel model = londonModel();
        TwilightPane pane = show(controllers, new TwilightPane());

        long dusk = model.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.DuskCivil).getTimeMillis();
        assertEquals(formatTime(pane.getActivity(), dusk), text(pane, R.id.pane_twilight_dusk_civil_time));
    }

    @Test
    public void solsticePaneShowsTheJuneSolsticeDate() {
        SunMoonDataModel model = londonModel();
        SolsticeEquinoxPaneFragment pane = show(controllers, new SolsticeEquinoxPaneFragment());

        Time time = new Time(LONDON.getID());
        time.set(model.getJuneSolstice());
        assertEquals(FormatUtil.formatDate(pane.getActivity(), time).toString(), text(pane, R.id.pane_solstice_june_date));
        // assertEquals with a delta of 1 accepts days 19 to 21, so this only pins the date near
        // the twentieth.
        assertEquals(20, time.monthDay, 1);
    }

    @Test
    public void sunPaneToggleWritesItsDisplaySetting() {
        londonModel();
        SunPane pane = show(controllers, new SunPane());
        // Sun display starts on, so one click should switch it off.
        assertTrue(SettingsManager.getInstance().isDisplaySun());

        // The click should both store false under display_sun_v2 and reach SettingsManager through
        // the registered listener.
        pane.getView().findViewById(R.id.pane_sun_sun_panel).performClick();

        assertFalse(PreferenceManagerProxy.getDefaultSharedPreferences(pane.getActivity()).getBoolean("display_sun_v2", true));
        assertFalse(SettingsManager.getInstance().isDisplaySun());
    }

    @Test
    public void twilightPanelSwitchesTheMode() {
        londonModel();
        TwilightPane pane = show(controllers, new TwilightPane());

        // Dawn display is on and the stored mode is astronomical: the nautical panel switches the mode.
        pane.getView().findViewById(R.id.pane_twilight_nautical_panel).performClick();
        // The mode is stored as a string, and "2" is the value the nautical panel writes.
        assertEquals("2", PreferenceManagerProxy.getDefaultSharedPreferences(pane.getActivity()).getString("twilight_mode", null));
        assertTrue(SettingsManager.getInstance().isDisplayDawn());

        // The selected mode tapped again turns the twilight display off.
        pane.getView().findViewById(R.id.pane_twilight_nautical_panel).performClick();
        // Display of dawn turning false shows that the display was switched off, rather than the
        // mode being changed back.
        assertFalse(SettingsManager.getInstance().isDisplayDawn());
    }
}

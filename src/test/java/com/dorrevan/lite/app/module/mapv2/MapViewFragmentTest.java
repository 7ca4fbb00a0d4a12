/*
 * Robolectric tests for the map fragment, its drawn lines, its lock and pin controls and its
 * dialogs. Setup loads the location experiences and sends the current experience's observer
 * location to the broker. It computes the sun and moon model for the fixed TIME in the London time
 * zone and adjusts the settings. It then hosts the fragment in a container next to a view carrying
 * the time_machine_slider id and waits for the map through getMapAsync. An InfoPanelListener
 * copies the panel and distance-label strings into two arrays that the tests read. Location state,
 * settings and the event bus are shared singletons, so setup resets the relevant flags before
 * every test.
 */
package com.dorrevan.lite.app.module.mapv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.dorrevan.app.dialog.DialogHelper;
import com.dorrevan.app.services.EventBus;
import com.dorrevan.app.services.LocationBroker;
import com.dorrevan.experience.PreferenceManagerProxy;
import com.dorrevan.experience.LocationExperience;
import com.dorrevan.experience.LocationExperienceManager;
import com.dorrevan.experience.RichLocation;
import com.dorrevan.lite.app.ApplicationState;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.prefs.SettingsManager;
import geo.GeoUtil;

@RunWith(RobolectricTestRunner.class)
public class MapViewFragmentTest {

    /** 10 February 2024, 12:00 UTC: the sun rises some 30 degrees away from its June solstice azimuth. */
    private static final long TIME = 1707566400000L;

    private AppCompatActivity activity;
    private MapViewFragment fragment;
    private GoogleMap map;
    /**
     * Start string at index 0 and end string at index 1, as last passed to showInfoPanel.
     */
    private final String[] infoPanel = new String[2];
    /**
     * Range text at index 0, or null when the labels were hidden, and bearing text at index 1.
     */
    private final String[] distanceLabels = new String[2];

    /**
     * Advancing the clock two seconds also runs tasks posted with a delay, not just those already
     * due.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Before
    public void showMap() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        LocationExperienceManager.getInstance().initialize(context, R.raw.lite_location_experiences);
        Location observer = LocationExperienceManager.getInstance().getCurrentExperience().getMapLocation().getObserverLocation().toLocation();
        LocationBroker.getInstance().updateLocation(observer, LocationBroker.LocationSource.MANUAL, LocationBroker.LocationUpdateReason.INITIAL);
        // The time zone is set before calculateFor, so the day's events are computed for it.
        SunMoonDataModel.getSharedInstance().setTimeZone(TimeZone.getTimeZone("Europe/London"));
        SunMoonDataModel.getSharedInstance().calculateFor(context, observer, TIME);
        // The map module runs on the demo settings, as MainDrawerActivity sets it up for the module.
        PreferenceManagerProxy.setIsStandardPreferences(false);
        SettingsManager.getInstance().reloadPreferences(PreferenceManagerProxy.getDefaultSharedPreferences(context));
        SettingsManager.getInstance().setGenElevationLookups(true);
        SettingsManager.getInstance().setUseTrueNorth(true);
        // Location state is static and outlives each fragment, so a lock left by an earlier test
        // is cleared here.
        MapViewFragment.getLocationState().setStartFixed(false);
        MapViewFragment.getLocationState().setBearingLocked(false);

        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View slider = new View(activity);
        slider.setId(R.id.time_machine_slider);
        root.addView(slider);
        FrameLayout container = new FrameLayout(activity);
        // A generated id gives the container a unique id for the add transaction.
        container.setId(View.generateViewId());
        root.addView(container);
        activity.setContentView(root);
        fragment = new MapViewFragment();
        fragment.setInfoPanelListener(new MapViewFragment.InfoPanelListener() {
            @Override
            public void showInfoPanel(int panelVisibility, String startString, int endVisibility, String endString, String deltaString) {
                infoPanel[0] = startString;
                infoPanel[1] = endString;
            }

            @Override
            public void showDistanceLabels(int visibility, String rangeValue, String bearingText) {
                distanceLabels[0] = visibility == View.VISIBLE ? rangeValue : null;
                distanceLabels[1] = bearingText;
            }
        });
        // commitNow attaches the fragment synchronously, before the looper is idled.
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        idle();
        SupportMapFragment mapFragment = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(googleMap -> map = googleMap);
        // Lets the map callback run, so map is set before the assertion.
        idle();
        assertNotNull(map);
    }

    @After
    public void hideMap() {
        // Removes the fragment, so it is not left attached once the test ends.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
    }

    /** Initial bearing (0 to 360) of the line from its first to its last point. */
    private static double bearingOf(Polyline line) {
        // A one-point line yields the same point twice and a bearing of 0; an empty line throws.
        LatLng from = line.getPoints().get(0), to = line.getPoints().get(line.getPoints().size() - 1);
        float[] results = new float[2];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        // distanceBetween gives the initial bearing in -180 to 180; adding 360 and taking the
        // remainder maps -90 to 270 and keeps 45 as 45.
        return (results[1] + 360) % 360;
    }

    private Polyline lineOfColor(int colorId) {
        // Alpha is masked off on both sides, so only RGB is compared: 0x80FF8800 and 0xFFFF8800
        // match.
        int rgb = ContextCompat.getColor(activity, colorId) & 0xFFFFFF;
        for (Polyline line : map.getPolylines()) {
            // Hidden lines are skipped, and the first visible match wins.
            if (line.isVisible() && (line.getColor() & 0xFFFFFF) == rgb) return line;
        }
        throw new AssertionError("no line drawn in colour " + activity.getResources().getResourceEntryName(colorId));
    }

    private static double number(String text) {
        // Commas are stripped first, so "1,000 m" gives 1000, and the first signed decimal is
        // taken, e.g. 45.2 from "45.2°".
        Matcher m = Pattern.compile("-?[0-9]+(\\.[0-9]+)?").matcher(text.replace(",", ""));
        // The label text is the failure message, so a label with no number is shown as it was.
        assertTrue(text, m.find());
        return Double.parseDouble(m.group());
    }

    @Test
    @Config(qualifiers = "land")
    public void aPhoneHeldSidewaysKeepsTheMapInLandscape() {
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Stepping the fragment down to STARTED and back to RESUMED makes it pause and resume
        // under the rotated display.
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow();
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void sunRiseAndSetLinesLeaveTheObserverAtTheModelsAzimuths() {
        DaySchedule sun = SunMoonDataModel.getSharedInstance().getResults().getSunCurrentDay();
        LatLng observer = MapViewFragment.getLocationState().getPointA();
        Polyline sunrise = lineOfColor(R.color.sun_rise);
        Polyline sunset = lineOfColor(R.color.sun_set);

        assertTrue(GeoUtil.isSameLocation(observer, sunrise.getPoints().get(0)));
        // Bearings are measured against true north, matching setUseTrueNorth(true) in setup, and
        // must agree within half a degree.
        assertEquals(sun.getEventByType(CelestialEvent.EventType.Sunrise).getTrueAzimuth(), bearingOf(sunrise), 0.5);
        assertEquals(sun.getEventByType(CelestialEvent.EventType.Sunset).getTrueAzimuth(), bearingOf(sunset), 0.5);
    }

    @Test
    public void lockAndPinGiveTheDistanceAndBearingBetweenTwoPoints() {
        ImageButton lock = new ImageButton(activity), pin = new ImageButton(activity);
        LatLng observer = MapViewFragment.getLocationState().getPointA();
        // Locking fixes the observer as point A; the camera is then moved to the point 1000 m away
        // at bearing 45, and the pin is taken there.
        fragment.onLockLocationClick(lock);
        map.moveCamera(CameraUpdateFactory.newLatLng(GeoUtil.destination(observer.latitude, observer.longitude, 1000, 45)));
        idle();
        fragment.onLockTargetClick(pin);
        idle();

        // Allowed slack is 5 m on the range and 0.3 degrees on the bearing.
        assertEquals(1000, number(distanceLabels[0]), 5);
        assertEquals(45, number(distanceLabels[1]), 0.3);
        assertTrue(MapViewFragment.getLocationState().isStartFixed() && MapViewFragment.getLocationState().isBearingLocked());
    }

    /** Elevations 10 m and 30 m, 20 m apart: the panel's elevation angle is 45 degrees, the distance given last. */
    @Test
    public void elevationAngleIsComputedWhenTheDistanceComesLast() {
        // A standalone calculator, not the fragment's shared location state.
        BearingCalculator state = new BearingCalculator();
        state.setStartValue(10);
        state.setEndValue(30);
        state.setPointA(new LatLng(51.5, -0.1));
        state.setPointB(new LatLng(51.5002, -0.1));
        state.setDx(20);
        assertTrue(state.hasBearing());
        // A 20 m rise (30 minus 10) over a 20 m run gives atan(20/20) = 45 degrees, matched to
        // 1e-9.
        assertEquals(45, state.getBearing(), 1e-9);
    }

    @Test
    public void mapTypeAndElevationDialogsChangeTheMapAndThePanel() {
        fragment.onShowInfoDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // Sends ELEVATION_EDIT data from the elevation dialog to applyDialogSelection; other event
        // types are ignored.
        EventBus.EventObserver host = (type, data) -> {
            if (type == EventBus.EventType.ELEVATION_EDIT) fragment.applyDialogSelection((DialogHelper.ElevationValue) data);
        };
        EventBus.getInstance().addObserver(host);
        try {
            // Both points are locked before the elevation dialog is opened from the location info
            // action.
            fragment.onLockLocationClick(new ImageButton(activity));
            fragment.onLockTargetClick(new ImageButton(activity));
            fragment.onLocationInfoClick(null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.dialog_elevation_entry_observer_value)).setText("120");
            ((EditText) dialog.findViewById(R.id.dialog_elevation_entry_target_value)).setText("35");
            // Enters 120 for the observer and 35 for the target, then confirms.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        } finally {
            // Removed in finally, so the observer does not stay on the shared bus if an assertion
            // above throws.
            EventBus.getInstance().removeObserver(host);
        }
        SettingsManager settings = SettingsManager.getInstance();
        // The expected text is formatLength's output plus a trailing asterisk, so the check holds
        // in whichever unit system the settings hold.
        assertEquals(FormatUtil.formatLength(120, settings.getUnitSystem()) + "*", infoPanel[0]);
        assertEquals(FormatUtil.formatLength(35, settings.getUnitSystem()) + "*", infoPanel[1]);
    }

    private LatLng cameraTargetOf(LocationExperience experience) {
        RichLocation place = experience.getMapLocation();
        // The observer location is used when the experience has no camera target.
        Location target = place.getCameraTarget() != null ? place.getCameraTarget().toLocation() : place.getObserverLocation().toLocation();
        return new LatLng(target.getLatitude(), target.getLongitude());
    }

    private void assertMapShows(LocationExperience experience) {
        // Re-sends the application's location with the INITIAL_EXPERIENCE reason and idles, so the
        // fragment can react before the checks.
        LocationBroker.getInstance().updateLocation(ApplicationState.getInstance().getLocation(),
                LocationBroker.LocationSource.MANUAL, LocationBroker.LocationUpdateReason.INITIAL_EXPERIENCE);
        idle();
        Location observer = experience.getMapLocation().getObserverLocation().toLocation();
        // Point A must sit at the experience's observer location.
        assertTrue(GeoUtil.isSameLocation(new LatLng(observer.getLatitude(), observer.getLongitude()), MapViewFragment.getLocationState().getPointA()));
        // The camera must centre on the experience's target, or on its observer when it has no
        // target.
        assertTrue(GeoUtil.isSameLocation(cameraTargetOf(experience), map.getCameraPosition().target));
    }

    @Test
    public void nextAndPreviousExperienceMoveTheMap() {
        LocationExperience first = LocationExperienceManager.getInstance().getCurrentExperience();
        ApplicationState.getInstance().showNextExperience(activity, LocationExperienceManager.ExperienceContext.MAP);
        LocationExperience second = LocationExperienceManager.getInstance().getCurrentExperience();
        // Compares references, so any object other than the first counts as a change of
        // experience.
        assertTrue(first != second);
        assertMapShows(second);

        // Stepping back must restore the first experience's observer and camera.
        ApplicationState.getInstance().showPreviousExperience(activity, LocationExperienceManager.ExperienceContext.MAP);
        assertMapShows(first);
    }
}

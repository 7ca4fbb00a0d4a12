/*
 * Robolectric tests that drive MainDrawerActivity the way a user reaches it and check what appears
 * on screen. setUp pins the clock and default zone, grants location, adds a compass, points the
 * time zone and elevation URLs at local stub servers and clears their caches, so start() always
 * builds the activity into the same state. Every controller that start() builds is kept in
 * started, and tearDown winds each one down and stops both servers. Helpers step the paused main
 * looper, draw frames for animations, poll for answers that arrive off the main thread, feed GPS
 * fixes and count dialogs by their text. Tests then assert on the module's viewMode, TextView
 * texts, started intents and overlay visibility.
 */
package com.dorrevan.lite.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.dorrevan.app.module.Calibration;
import com.dorrevan.app.module.help.Help;
import com.dorrevan.app.services.LocationBroker;
import com.dorrevan.experience.PreferenceManagerProxy;
import com.dorrevan.lite.app.module.InfoPaneFragment;
import com.dorrevan.lite.app.module.InfoPaneFragment.SubFragmentType;
import com.dorrevan.lite.app.module.preferences.Preferences;
import com.google.android.material.navigation.NavigationView;
import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.services.ElevationService;
import com.pririlix.sunsurveyorcore.services.TimezoneService;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import app.prefs.AppPreferenceKeys;
import stubs.web.ElevationStubServer;
import stubs.web.TimezoneStubServer;

/** The main screen as a user reaches it: start, drawer, location, modules, time machine, tour. */
@RunWith(RobolectricTestRunner.class)
// The app's own classes read the clock too: instrumented, they read the pinned one.
@Config(instrumentedPackages = {"com.dorrevan", "com.pririlix"})
public class MainDrawerActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    // Read before setUp changes the default, so tearDown can put the process zone back for later
    // tests in the same JVM.
    private final TimeZone deviceZone = TimeZone.getDefault();
    private TimezoneStubServer timezoneServer;
    private ElevationStubServer elevationServer;
    private MainDrawerActivity activity;
    // Holds every controller this test built, including repeated starts, so tearDown can wind each
    // one down.
    private final List<ActivityController<MainDrawerActivity>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Granted before any activity is built, so the app already holds location permission when
        // fix() sends locations.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        // The pinned clock below is 12:00 UTC, which is 13:00 in London in September (BST, UTC+1).
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        // "now" for the app: 1 September 2025, 12:00 UTC
        SystemClock.setCurrentTimeMillis(1756728000000L);
        timezoneServer = new TimezoneStubServer();
        // The 35 passed here is the altitude that elevationAnswerReachesTheLocation expects to
        // see, as 35.0, on the model's location.
        elevationServer = new ElevationStubServer(35);
        // commit() writes synchronously, so both stub URLs are stored before any activity reads
        // the settings.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(AppPreferenceKeys.KEY_TIMEZONE_SERVICE_URL, timezoneServer.getBaseUrl())
                .putString(AppPreferenceKeys.KEY_ELEVATION_SERVICE_URL, elevationServer.getBaseUrl()).commit();
        // Both caches are emptied so each test starts without results stored by an earlier test.
        TimezoneService.clearCache();
        ElevationService.clearCache();
        // As in a new process: standard settings, no device fix yet.
        PreferenceManagerProxy.setIsStandardPreferences(true);
        LocationBroker.clearLastDeviceResolutionTime();
    }

    @After
    public void tearDown() {
        for (ActivityController<MainDrawerActivity> controller : started) {
            // Each controller was setup(), which leaves it resumed, so it is paused, stopped and
            // destroyed in lifecycle order.
            controller.pause().stop().destroy();
        }
        TimeZone.setDefault(deviceZone);
        timezoneServer.stop();
        elevationServer.stop();
    }

    private void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every message that falls due
        // in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets time pass with frames drawn, which runs the view animations (the tutorials' fades). */
    private void frames(long ms) {
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so the decor view must already be
        // laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // The bound is inclusive: for 600 ms this runs 38 times (t = 0 to 592), which is 608 ms of
        // frames.
        for (long t = 0; t <= ms; t += 16) {
            idle(16);
            decor.draw(canvas);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Tries up to 200 times with a 25 ms real sleep, about 5 s in all; on timeout it returns
        // quietly and the caller's assert reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private void start() {
        // setup() takes the activity through create, start, post-create and resume.
        started.add(Robolectric.buildActivity(MainDrawerActivity.class).setup());
        activity = started.get(started.size() - 1).get();
        // 600 ms is long enough for the loading screen to be replaced by the module, as the first
        // test shows.
        idle(600);
    }

    private void pick(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle(600);
    }

    private InfoPaneFragment module() {
        // Callers idle before calling this, so the container holds the module and not the loading
        // screen.
        return (InfoPaneFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Depth first, each TextView's text followed by a newline; a group holding "OK" and "Cancel"
    // gives "OK\nCancel\n", and any other view gives "".
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private int dialogsShowing(int text) {
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Shown dialogs can be dismissed later, so isShowing filters those out; the match is a
            // substring of any text in the dialog.
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(ctx.getString(text))) {
                n++;
            }
        }
        return n;
    }

    /** GPS fixes once a second, as a receiver gives them, until the one-shot listener reports. */
    private void fix(double latitude, double longitude) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Three fixes one second apart, each a new Location stamped with the pinned clock, so its
        // time and age stay current.
        for (int i = 0; i < 3; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(location);
            idle(1000);
        }
    }

    private void autodetectZoneAndElevation() {
        // Tests that expect the zone and altitude to follow the fix set these before start(), so
        // the activity reads them when it is created.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(AppPreferenceKeys.KEY_TIMEZONE_SELECTION, "autodetect")
                .putBoolean(AppPreferenceKeys.KEY_GEN_ELEVATION_LOOKUPS, true).commit();
    }

    @Test
    public void firstStartShowsLoadingThenCompassThenTutorialsAndWhatsNewOnce() {
        // Built directly rather than through start(), so the loading screen can be checked before
        // any idle lets it go.
        started.add(Robolectric.buildActivity(MainDrawerActivity.class).setup());
        activity = started.get(0).get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoadingScreenFragment);
        idle(600);
        assertEquals(SubFragmentType.COMPASS, module().viewMode);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // On the very first start the drawer is open and no what's-new dialog is shown.
        assertEquals(0, dialogsShowing(R.string.menu_choice_whats_new));

        // Closed without animation; the tutorials then appear one at a time in the order of the
        // array below.
        drawer.closeDrawer(GravityCompat.START, false);
        for (int id : new int[] {R.id.tutorial_calibration, R.id.tutorial_time_machine, R.id.tutorial_info_panel}) {
            // Fades run only while frames are drawn: 600 ms lets each tutorial fade in, and 600 ms
            // after OK lets it fade out.
            frames(600);
            View tutorial = activity.findViewById(id);
            assertEquals(View.VISIBLE, tutorial.getVisibility());
            tutorial.findViewById(R.id.tutorial_ok).performClick();
            frames(600);
            assertEquals(View.GONE, tutorial.getVisibility());
        }

        // A new version: its what's new shows on the next start, and only then.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove("whats_new_seen__" + ctx.getString(R.string.version_name)).commit();
        start();
        // ShadowDialog lists dialogs from every activity started in this test. The first restart's
        // dialog still counts on the second, so 1 means no second copy opened, while 2 would mean
        // it showed again.
        assertEquals(1, dialogsShowing(R.string.menu_choice_whats_new));
        start();
        assertEquals(1, dialogsShowing(R.string.menu_choice_whats_new));
    }

    @Test
    public void drawerItemsOpenTheirModuleOrScreen() {
        start();
        // The two arrays are parallel: picking items[i] must show modules[i].
        int[] items = {R.id.nav_live_view, R.id.nav_map, R.id.nav_street_view, R.id.nav_ephemeris, R.id.nav_compass};
        SubFragmentType[] modules = {SubFragmentType.LIVE, SubFragmentType.MAP, SubFragmentType.STREETVIEW,
                SubFragmentType.EPHEMERIS, SubFragmentType.COMPASS};
        for (int i = 0; i < items.length; i++) {
            pick(items[i]);
            assertEquals(modules[i], module().viewMode);
        }
        int[] screenItems = {R.id.nav_calibration, R.id.nav_settings, R.id.nav_help};
        Class<?>[] screens = {Calibration.class, Preferences.class, Help.class};
        for (int i = 0; i < screenItems.length; i++) {
            pick(screenItems[i]);
            // getNextStartedActivity removes intents in the order they were started, one per pick.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        pick(R.id.nav_upgrade);
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The upgrade item starts an intent whose data is the store link from resources.
        assertEquals(ctx.getString(R.string.link_market_full), store.getDataString());
        pick(R.id.nav_contact_support);
        assertTrue(shadowOf(activity).getNextStartedActivity() != null);
        // Opening other screens leaves the last chosen module, compass, in the container.
        assertEquals(SubFragmentType.COMPASS, module().viewMode);
    }

    @Test
    public void locationFixFillsTheActionBarTitle() {
        start();
        fix(35.68, 139.77);
        // 35.68 rounds to 35.7 and 139.77 to 139.8, with hemisphere letters and two spaces between
        // them.
        assertEquals("35.7°N  139.8°E", text(R.id.ab_location_text));
    }

    @Test
    public void fixInAnotherZoneGivesThatZoneInTheActionBar() throws Exception {
        autodetectZoneAndElevation();
        start();
        fix(35.68, 139.77);
        // Tokyo's short zone name in the default locale, worked out here rather than hard-coded.
        String tokyo = TimeZone.getTimeZone("Asia/Tokyo").getDisplayName(false, TimeZone.SHORT, Locale.getDefault());
        // The zone comes from the stub server's answer, so the test polls until the secondary text
        // contains it.
        await(() -> text(R.id.ab_location_text_secondary).contains(tokyo));
        assertTrue(text(R.id.ab_location_text_secondary), text(R.id.ab_location_text_secondary).startsWith(tokyo));
    }

    @Test
    public void elevationAnswerReachesTheLocation() throws Exception {
        autodetectZoneAndElevation();
        start();
        fix(35.68, 139.77);
        // The altitude arrives from the elevation stub after the fix, hence the wait.
        await(() -> SunMoonDataModel.getSharedInstance().getLocation().getAltitude() == 35.0);
        assertEquals(35.0, SunMoonDataModel.getSharedInstance().getLocation().getAltitude(), 0.0);
    }

    @Test
    public void compassPanesShowThePlace() throws Exception {
        autodetectZoneAndElevation();
        start();
        fix(35.68, 139.77);
        await(() -> SunMoonDataModel.getSharedInstance().getTimeZoneId().equals("Asia/Tokyo"));
        // After the model switches zones, 100 ms more lets the panes redraw with Tokyo times.
        idle(100);
        // Tokyo's sunrise on 1 September 2025 is at 5:13 local time.
        String rise = text(R.id.sun_pane_rise_time);
        // The pattern accepts any time from 5:10 to 5:19 AM, so a small difference in the computed
        // minute still passes.
        assertTrue(rise, rise.matches("5:1\\d AM"));
    }

    @Test
    public void timeMachineSwipeChangesTheSunrise() {
        start();
        View span = activity.findViewById(R.id.time_machine_span);
        // Two clicks move the span on twice; the assert checks that it has reached the year span.
        span.performClick();
        span.performClick();
        idle(100);
        assertEquals(ctx.getString(R.string.time_machine_span_year), text(R.id.time_machine_span));
        String rise = text(R.id.sun_pane_rise_time);
        View slider = activity.findViewById(R.id.time_machine_slider);
        long t = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        // The drag runs along the vertical middle and starts at 80% of the slider's width.
        float x = slider.getWidth() * 0.8f;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 5% each, 10 ms apart: at i = 10 the finger is at 30% of the width, and
            // the UP at 120 ms lands on the same point.
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * slider.getWidth() * 0.05f, y, 0));
        }
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - slider.getWidth() * 0.5f, y, 0));
        idle(100);
        assertNotEquals(rise, text(R.id.sun_pane_rise_time));
        SunMoonDataModel model = SunMoonDataModel.getSharedInstance();
        // The expected text is rebuilt from the model's sunrise in the model's zone with the app's
        // formatter, so the pane must show the moved date's sunrise.
        Time time = new Time(model.getTimeZoneId());
        time.set(model.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.Sunrise).getTimeMillis());
        assertEquals(FormatUtil.formatTime(activity, time).toString(), text(R.id.sun_pane_rise_time));
    }

    @Test
    public void mapTourMovesToTheNextExperience() {
        start();
        pick(R.id.nav_map);
        assertEquals(ctx.getString(R.string.experience_description_1), text(R.id.lite_experience_text));
        activity.findViewById(R.id.lite_experience_next_button).performClick();
        idle(600);
        assertEquals(ctx.getString(R.string.experience_description_2), text(R.id.lite_experience_text));
        // Moving to the next experience also changes the place shown in the action bar title.
        assertEquals(ctx.getString(R.string.experience_locality_2), text(R.id.ab_location_text));
    }

    @Test
    public void ephemerisShowsItsTabsAndALockedOneShowsTheUpgradeOverlay() {
        start();
        pick(R.id.nav_ephemeris);
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tabs);
        // The ephemeris module shows ten tabs; index 1 is a locked tab and index 9 an unlocked
        // one.
        assertEquals(10, tabs.getTabCount());
        View overlay = activity.findViewById(R.id.lite_upgrade_overlay);
        assertEquals(View.GONE, overlay.getVisibility());
        tabs.getTabAt(1).select();
        idle(600);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        tabs.getTabAt(9).select();
        // No idle follows this select, so the overlay is hidden synchronously when tab 9 is
        // chosen.
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void liveViewAndShareShowTheLiteEditionsUpgrade() {
        // Camera permission is granted before start, so opening live view can show its overlay.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start();
        pick(R.id.nav_live_view);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lite_upgrade_overlay).getVisibility());
        pick(R.id.nav_share);
        // Share opens a dialog whose text is the lite edition's upgrade message.
        assertEquals(1, dialogsShowing(R.string.lite_uprade_for_feature));
    }
}

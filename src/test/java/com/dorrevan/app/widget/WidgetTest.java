/*
 * Tests the home-screen widgets under Robolectric. Widgets are placed through the shadow widget
 * manager with a fixed London location written to WidgetPreferenceStore. They are refreshed
 * through the update broadcast and the refresh service, through the refresh click's work request,
 * or by running the refresh worker directly. The rendered views are read back from the shadow
 * manager and compared with values the shared sun and moon model computes for the same place and
 * clock time. WorkManager runs on a synchronous executor, so enqueued work has finished before the
 * assertions. A shadow geocoder and an unconfigured GPS widget cover the title fallback and the
 * no-location path.
 */
package com.dorrevan.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dorrevan.app.widget.drawing.WidgetTitleFormatter;
import com.dorrevan.app.widget.worker.RefreshWidgetsWorker;
import com.dorrevan.app.util.MoonPhaseNames;
import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DayData;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.RiseSetInfo;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * The same zone is stored on each widget and used to format expected times, so both sides
     * format alike.
     */
    private static final String ZONE = "Europe/London";
    private Context ctx;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // A synchronous executor makes enqueued work run during the enqueue call, so tests need
        // not wait for it.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        // the widgets compute for "now": 1 September 2025, 12:00 UTC
        SystemClock.setCurrentTimeMillis(1756728000000L);
    }

    /** Places a widget with a fixed location (London) the way the configuration screen stores it. */
    private int placeFixed(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout, String title) {
        // Writes location, type, zone and title under the new widget id. FIXED means the refresh
        // needs no location permission.
        int id = widgets.createWidget(provider, layout);
        Location london = new Location("fixed");
        london.setLatitude(51.5074);
        london.setLongitude(-0.1278);
        WidgetPreferenceStore.setLocation(ctx, id, london);
        WidgetPreferenceStore.setLocationType(ctx, id, WidgetPreferenceStore.LocationType.FIXED);
        WidgetPreferenceStore.setLocationTimezone(ctx, id, ZONE);
        WidgetPreferenceStore.setTitle(ctx, id, title);
        return id;
    }

    /** Sends the system's update broadcast to the provider, then lets the alarm it sets start the service. */
    private void sendUpdateAndRunRefresh(Class<?> provider, int id) {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(ctx, provider);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        // The broadcast carries just this one widget id. Idling lets the provider's onReceive run.
        ctx.sendBroadcast(update);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        // The update is expected to schedule a refresh alarm rather than draw at once. The alarm's
        // pending intent holds the refresh intent.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("the update schedules a refresh", alarm);
        Intent refresh = shadowOf(alarm.operation).getSavedIntent();
        // The alarm must target the refresh-all action, not some other widget action.
        assertEquals(WidgetIntentService.ACTION_WIDGET_REFRESH_ALL, refresh.getAction());
        WidgetIntentService service = Robolectric.buildService(WidgetIntentService.class, refresh).create().get();
        // onHandleIntent is called on the test thread, so the widget views are filled before this
        // method returns.
        service.onHandleIntent(refresh);
    }

    private String text(int widgetId, int viewId) {
        // The widget's rendered view comes from the shadow manager. The view must be a TextView or
        // the cast throws.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** Every text the widget shows, one per line. */
    private String allText(int widgetId) {
        StringBuilder sb = new StringBuilder();
        collect(widgets.getViewFor(widgetId), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A TextView's text is appended with a newline, and a ViewGroup's children are visited in
        // order, so every text is collected depth-first.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The expected values, worked out for London at the pinned time on the other model, not the one the widgets fill. */
    private DayData expected() {
        Location london = new Location("expected");
        london.setLatitude(51.5074);
        london.setLongitude(-0.1278);
        // The model is recomputed for the same instant the clock is pinned to in setUp, so it
        // matches what the widgets compute for "now".
        SunMoonDataModel model = SunMoonDataModel.getSharedInstance();
        model.setTimeZone(TimeZone.getTimeZone(ZONE));
        // The same millis value as setUp's clock.
        model.calculateFor(ctx, london, 1756728000000L);
        return model.getResults();
    }

    private String timeOf(CelestialEvent event) {
        Time t = new Time(ZONE);
        // Times are formatted in ZONE, the zone stored on the placed widgets.
        t.set(event.getTimeMillis());
        return FormatUtil.formatTime(ctx, t).toString();
    }

    @Test
    public void sunWidgetShowsTheModelsSunriseAndSunset() {
        int id = placeFixed(SunWidget.class, R.layout.widget_sun_2x3_layout, "London");
        sendUpdateAndRunRefresh(SunWidget.class, id);

        assertEquals("London", text(id, R.id.text_title));
        // expected() is called for each assertion. Each call recomputes the shared model for the
        // same inputs.
        assertEquals(timeOf(expected().getSunCurrentDay().getEventByType(CelestialEvent.EventType.Sunrise)), text(id, R.id.text_sunrise));
        assertEquals(timeOf(expected().getSunCurrentDay().getEventByType(CelestialEvent.EventType.Sunset)), text(id, R.id.text_sunset));
    }

    @Test
    public void moonWidgetShowsTheModelsPhaseAndMoonriseAndMoonset() {
        int id = placeFixed(MoonWidget.class, R.layout.widget_moon_2x3_layout, "London");
        sendUpdateAndRunRefresh(MoonWidget.class, id);

        DaySchedule moon = expected().getMoonCurrentDay();
        CelestialEvent rise = moon.getEventByType(CelestialEvent.EventType.Moonrise);
        CelestialEvent set = moon.getEventByType(CelestialEvent.EventType.Moonset);
        // Both events must exist on that day, otherwise the text checks below would have nothing
        // to look for.
        assertFalse(rise.missing || set.missing);
        String shown = allText(id);
        assertTrue(shown, shown.contains(timeOf(rise)));
        assertTrue(shown, shown.contains(timeOf(set)));
        // The phase name and illumination are taken from the moonrise event.
        assertTrue(shown, shown.contains(ctx.getString(MoonPhaseNames.getMoonPhaseName(rise.getMoonPhase()))));
        assertTrue(shown, shown.contains(FormatUtil.formatPercent(rise.getIllumination())));
    }

    @Test
    public void milkyWayWidgetShowsTheVisibilityWindow() {
        int id = placeFixed(MilkyWayWidget.class, R.layout.widget_milky_way_2x2_layout, "London");
        sendUpdateAndRunRefresh(MilkyWayWidget.class, id);

        RiseSetInfo milkyWay = expected().getMilkyWayData().getRiseSetInfo();
        // A start time above zero shows the model found a visibility window on that day.
        assertTrue(milkyWay.getTwilightStartTime() > 0);
        Time t = new Time(ZONE);
        t.set(milkyWay.getTwilightStartTime());
        // Only the prefix is compared, since the shown text may carry more after the time.
        assertTrue(text(id, R.id.text_milky_way_start_time).startsWith(FormatUtil.formatTime(ctx, t).toString()));
        t.set(milkyWay.getTwilightEndTime());
        assertTrue(text(id, R.id.text_milky_way_end_time).startsWith(FormatUtil.formatTime(ctx, t).toString()));
        assertEquals("London", text(id, R.id.text_title));
    }

    @Test
    public void refreshClickEnqueuesAForcedRefresh() throws Exception {
        int id = placeFixed(Sun1x1Widget.class, R.layout.widget_sun_1x1_layout, "London");
        // Sending the click's pending intent and idling runs whatever it starts. The synchronous
        // executor then runs the enqueued work.
        WidgetUpdateHelper.getRefreshAllClickIntent(ctx, id).send();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // the one-time refresh ran (the test executor is synchronous); it then keeps the periodic one queued
        boolean ran = false;
        for (WorkInfo info : WorkManager.getInstance(ctx).getWorkInfosByTag(RefreshWidgetsWorker.class.getName()).get()) {
            // Any succeeded work with the worker's tag counts. Other work with that tag may remain
            // enqueued.
            ran |= info.getState() == WorkInfo.State.SUCCEEDED;
        }
        assertTrue(ran);
        // The title shows that the forced refresh drew the widget.
        assertEquals("London", text(id, R.id.text_title));
    }

    @Test
    public void refreshWorkerUpdatesEveryPlacedWidget() {
        int sun = placeFixed(Sun1x1Widget.class, R.layout.widget_sun_1x1_layout, "Sun here");
        int moon = placeFixed(Moon1x1Widget.class, R.layout.widget_moon_1x1_layout, "Moon here");

        // doWork is called directly, without WorkManager, on a worker built for the test.
        RefreshWidgetsWorker worker = TestWorkerBuilder.from(ctx, RefreshWidgetsWorker.class, Executors.newSingleThreadExecutor()).build();
        assertTrue(worker.doWork() instanceof androidx.work.ListenableWorker.Result.Success);

        // Both widgets, of different providers, are drawn by a single worker run.
        assertEquals("Sun here", text(sun, R.id.text_title));
        assertEquals("Moon here", text(moon, R.id.text_title));
        assertFalse(text(sun, R.id.text_sunrise).isEmpty());
        assertFalse(text(moon, R.id.text_moonrise).isEmpty());
    }

    /** A geocoder whose one address has no locality and no lines. */
    @Implements(Geocoder.class)
    public static class BlankAddressGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // An Address built from a locale alone has no locality and no address lines.
            return Collections.singletonList(new Address(Locale.UK));
        }
    }

    @Test
    @Config(shadows = BlankAddressGeocoder.class)
    public void titleOfAnAddressWithoutLinesIsTheCoordinates() {
        Location here = new Location("gps");
        here.setLatitude(51.5074);
        here.setLongitude(-0.1278);
        // The title falls back to coordinates rounded to three places: 51.5074 gives 51.507 and
        // -0.1278 gives -0.128.
        assertEquals("51.507, -0.128", WidgetTitleFormatter.getLocationTitle(ctx, here));
    }

    @Test
    public void noGpsWidgetOpensLocationCapabilityRequester() {
        // a GPS widget (the default type) without location permission
        int id = widgets.createWidget(Sun1x1Widget.class, R.layout.widget_sun_1x1_layout);
        Intent refresh = WidgetUpdateHelper.createRefreshAllIntent(ctx);
        WidgetIntentService service = Robolectric.buildService(WidgetIntentService.class, refresh).create().get();
        // Handled on the test thread, so the message is already drawn.
        service.onHandleIntent(refresh);

        assertEquals("*NO GPS*", text(id, R.id.widget_text_message));
        // Clicking the container sends its pending intent, and Robolectric records the started
        // activity on the application.
        widgets.getViewFor(id).findViewById(R.id.widget_container).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LocationCapabilityRequester.class.getName(), started.getComponent().getClassName());
        // The widget id travels as an extra. The default of -1 would show that it is missing.
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}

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
import android.location.Location;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dorrevan.app.widget.worker.RefreshWidgetsWorker;
import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private static final String ZONE = "Europe/London";
    private Context ctx;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        widgets = shadowOf(AppWidgetManager.getInstance(ctx));
    }

    /** Places a widget with a fixed location (London) the way the configuration screen stores it. */
    private int placeFixed(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout, String title) {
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
        ctx.sendBroadcast(update);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("the update schedules a refresh", alarm);
        Intent refresh = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(WidgetIntentService.ACTION_WIDGET_REFRESH_ALL, refresh.getAction());
        WidgetIntentService service = Robolectric.buildService(WidgetIntentService.class, refresh).create().get();
        service.onHandleIntent(refresh);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private String timeOf(CelestialEvent event) {
        Time t = new Time(ZONE);
        t.set(event.getTimeMillis());
        return FormatUtil.formatTime(ctx, t).toString();
    }

    @Test
    public void sunWidgetShowsTheModelsSunriseAndSunset() {
        int id = placeFixed(SunWidget.class, R.layout.widget_sun_2x3_layout, "London");
        sendUpdateAndRunRefresh(SunWidget.class, id);

        SunMoonDataModel model = SunMoonDataModel.getInstance();
        assertEquals("London", text(id, R.id.text_title));
        assertEquals(timeOf(model.getResults().getDawnEvents().getEventByType(CelestialEvent.EventType.Sunrise)), text(id, R.id.text_sunrise));
        assertEquals(timeOf(model.getResults().getDawnEvents().getEventByType(CelestialEvent.EventType.Sunset)), text(id, R.id.text_sunset));
    }
}

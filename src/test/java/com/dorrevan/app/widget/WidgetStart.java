package com.dorrevan.app.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Start command for the home-screen widgets (README): places one widget with a fixed location,
 * sends it the system's update broadcast, lets the refresh alarm start the widget service, and
 * prints every text the widget then shows. Not a test; left out of the normal test run.
 *
 * System properties: widget (a class name of com.dorrevan.app.widget, default SunWidget),
 * lat, lon (default 51.5074, -0.1278), zone (default Europe/London), title.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetStart {

    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());

        @SuppressWarnings("unchecked")
        Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>)
                Class.forName("com.dorrevan.app.widget." + System.getProperty("widget", "SunWidget"));
        int layout = 0;
        for (android.appwidget.AppWidgetProviderInfo p : providers(ctx)) {
            if (p.provider.getClassName().equals(provider.getName())) layout = p.initialLayout;
        }
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        int id = widgets.createWidget(provider, layout);

        Location place = new Location("fixed");
        place.setLatitude(Double.parseDouble(System.getProperty("lat", "51.5074")));
        place.setLongitude(Double.parseDouble(System.getProperty("lon", "-0.1278")));
        WidgetPreferenceStore.setLocation(ctx, id, place);
        WidgetPreferenceStore.setLocationType(ctx, id, WidgetPreferenceStore.LocationType.FIXED);
        WidgetPreferenceStore.setLocationTimezone(ctx, id, System.getProperty("zone", "Europe/London"));
        WidgetPreferenceStore.setTitle(ctx, id, System.getProperty("title", "Widget"));

        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(ctx, provider);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        ctx.sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();

        Intent refresh = shadowOf(shadowOf(ctx.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        WidgetIntentService service = Robolectric.buildService(WidgetIntentService.class, refresh).create().get();
        service.onHandleIntent(refresh);

        System.out.println("== " + provider.getSimpleName() + " " + id);
        print(ctx, widgets.getViewFor(id));
    }

    /** The providers the manifest declares, with their appwidget-provider XML. */
    private static java.util.List<android.appwidget.AppWidgetProviderInfo> providers(Context ctx) throws Exception {
        java.util.List<android.appwidget.AppWidgetProviderInfo> list = new java.util.ArrayList<>();
        for (Class<?> c : WidgetIntentService.WIDGET_CLASSES) {
            android.content.pm.ActivityInfo ai = ctx.getPackageManager().getReceiverInfo(
                    new android.content.ComponentName(ctx, c), android.content.pm.PackageManager.GET_META_DATA);
            android.content.res.XmlResourceParser xml = ai.loadXmlMetaData(ctx.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            android.appwidget.AppWidgetProviderInfo p = new android.appwidget.AppWidgetProviderInfo();
            p.provider = new android.content.ComponentName(ctx, c);
            while (xml.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                if (xml.getEventType() == org.xmlpull.v1.XmlPullParser.START_TAG && "appwidget-provider".equals(xml.getName())) {
                    p.initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
                }
            }
            list.add(p);
        }
        return list;
    }

    private static void print(Context ctx, View v) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            System.out.println(ctx.getResources().getResourceEntryName(v.getId()) + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(ctx, ((ViewGroup) v).getChildAt(i));
        }
    }
}

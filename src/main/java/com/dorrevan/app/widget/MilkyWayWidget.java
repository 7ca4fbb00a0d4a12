/*
 * An app widget provider that shows when the Milky Way is visible during twilight, for a location
 * stored per widget. onUpdate, onReceive, onEnabled and onDisabled hand off to
 * WidgetIntentService, while onDeleted clears the stored preferences of each removed widget.
 * Drawing goes through updateWidget, which reads location, time zone and title from
 * WidgetPreferenceStore, and then updateWidgetView. updateWidgetView sets the shared
 * SunMoonDataModel to that zone, runs calculateFor with the current time and fills a RemoteViews
 * from the results. Because the model is a single shared instance, its results are read right
 * after calculateFor and reflect the last calculation run.
 */
package com.dorrevan.app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.text.format.Time;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import androidx.collection.ArrayMap;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.RiseSetInfo;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.model.VisibilityState;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.widget.drawing.SunMoonWidgetDrawer;

import java.util.TimeZone;

import logging.Logger;

/**
 * This is the interface for the Android system, and also coordinates with the rest of the widget
 * classes to draw and update their appearance.
 */
public class MilkyWayWidget extends AppWidgetProvider {
    public static void updateWidgetView(Context context, AppWidgetManager appWidgetManager,
                                        int appWidgetId, Location location, String overrideTimezone, String title, boolean showGpsIcon) {

        int backgroundColor = WidgetPreferenceStore.getBackgroundColor(context, appWidgetId);

        Logger.log("MilkyWayWidget.updateAppWidget(): id:" + appWidgetId + " title: " + title + " backgroundColor: " + backgroundColor);

        // appTime and riseTime use the same zone passed in, so the day comparison below compares
        // two times in one zone.
        final Time appTime = new Time(overrideTimezone);
        appTime.setToNow();

        // riseTime is reused, first for the start and then for the end, and each value is
        // formatted before it is overwritten.
        final Time riseTime = new Time(overrideTimezone);

        Resources resources = context.getResources();

        SunMoonDataModel sunMoonDataModel = SunMoonDataModel.getInstance();

        // The zone must be set before calculateFor, which computes the results for the given
        // location and instant.
        sunMoonDataModel.setTimeZone(TimeZone.getTimeZone(overrideTimezone));

        sunMoonDataModel.calculateFor(context, location, appTime.toMillis(false));

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_milky_way_2x2_layout);

        final RiseSetInfo milkyWayRiseSetInfo = sunMoonDataModel.getResults().getMilkyWayData().getRiseSetInfo();


        // When the rise/set info is null, only the click target and the GPS arrow are set; the
        // times, title and background color stay as the layout defines them.
        if (milkyWayRiseSetInfo != null) {
            // Rotation is applied only from Android 12 (API S) onward.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                views.setFloat(R.id.img_milky_way, "setRotation", milkyWayRiseSetInfo.getOrientation() );

            CelestialEvent currentMoon = sunMoonDataModel.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.CurrentMoon);
            // The first Milky Way event is used as the sun's state, so get(0) expects that event
            // list to hold at least one entry.
            CelestialEvent currentSun = sunMoonDataModel.getResults().getMilkyWayData().getEvents().get(0);

            // The "below" image is hidden only while the Milky Way is visible during twilight, the
            // current time is inside that window, the sun is not descending faster than -0.5667 in
            // delta altitude, and the moon is not rising above 0.035 illumination.
            if(milkyWayRiseSetInfo.getVisibility() == VisibilityState.VISIBLE_DURING_TWILIGHT &&
                    sunMoonDataModel.getTimestamp() >= milkyWayRiseSetInfo.getTwilightStartTime() &&
                    sunMoonDataModel.getTimestamp() <= milkyWayRiseSetInfo.getTwilightEndTime() &&
                    !(currentSun.getDeltaAltitude() < -0.56666666f) &&
                    !(currentMoon.getDeltaAltitude() > 0 && currentMoon.getIllumination() > 0.035) )
            {
                views.setViewVisibility(R.id.milky_way_image_below, View.INVISIBLE);

            }else{
                views.setViewVisibility(R.id.milky_way_image_below, View.VISIBLE);
            }

            String twilightStart;
            // A -1 timestamp marks no twilight start and shows the none string. Otherwise a +
            // follows the time when it falls on a different day than now; a start of 01:10 seen at
            // 22:00 the evening before reads as that formatted time followed by +.
            if (milkyWayRiseSetInfo.getTwilightStartTime() == -1) {
                twilightStart = resources.getString(R.string.details_none);
            } else {
                riseTime.set(milkyWayRiseSetInfo.getTwilightStartTime());

                twilightStart = FormatUtil.formatTime(context, riseTime)
                        + (SunMoonWidgetDrawer.isSameDay(riseTime, appTime) ? "" : "+");
            }

            String twilightEnd;
            // The end time shows "none" when either the start or the end time is the -1
            // marker.
            if (milkyWayRiseSetInfo.getTwilightStartTime() == -1 || milkyWayRiseSetInfo.getTwilightEndTime() == -1) {
                twilightEnd = resources.getString(R.string.details_none);
            } else {
                riseTime.set(milkyWayRiseSetInfo.getTwilightEndTime());

                twilightEnd = FormatUtil.formatTime(context, riseTime)
                        + (SunMoonWidgetDrawer.isSameDay(riseTime, appTime) ? "" : "+");
            }
            views.setTextViewText(R.id.text_milky_way_start_time, twilightStart);
            views.setTextViewText(R.id.text_milky_way_end_time, twilightEnd);
            views.setTextViewText(R.id.text_title, title);
            // The background color from the store is applied only here, inside the non-null
            // branch.
            views.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);
        }

        // From Android 12 a tap opens the app; on older versions a tap goes to the mode-select
        // intent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setOnClickPendingIntent(R.id.widget_container, WidgetUpdateHelper.getLaunchAppIntent(context, appWidgetId));
        }else{
            views.setOnClickPendingIntent(R.id.widget_container, WidgetUpdateHelper.getModeSelectIntent(context, appWidgetId));
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The GPS arrow shows only when the widget's stored location type is GPS, and only
            // from Android 12.
            views.setViewVisibility(R.id.location_gps_arrow, WidgetPreferenceStore.getLocationType(context, appWidgetId) == WidgetPreferenceStore.LocationType.GPS ? View.VISIBLE : View.GONE);
        }

        // Instruct the widget manager to update the widget
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 the views are placed in a one-entry map keyed by a 110 by 117 size,
            // and RemoteViewsCreator builds the object that is sent.
            ArrayMap<SizeF, RemoteViews> mapping = new ArrayMap<>();
            mapping.put(new SizeF(110.0f, 117.0f), views);
            RemoteViews remoteViewsCombo = RemoteViewsCreator.create(mapping);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViewsCombo);
        }else{
            appWidgetManager.updateAppWidget(appWidgetId,views);
        }
    }


    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                     int appWidgetId, boolean showGpsIcon) {
        // Each value is read for this widget id and passed straight through; showGpsIcon is
        // forwarded as given.
        Location location = WidgetPreferenceStore.getLocation(context, appWidgetId);
        String overrideTimezone = WidgetPreferenceStore.getLocationTimezone(context, appWidgetId);
        String title = WidgetPreferenceStore.getTitle(context, appWidgetId);

        updateWidgetView(context, appWidgetManager, appWidgetId, location, overrideTimezone, title, showGpsIcon);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        Logger.log("MilkyWayWidget.onUpdate(): starting service to refresh all..");

        WidgetIntentService.handleOnUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and onDisabled. Every intent, including those, is then also handed to
        // WidgetIntentService.
        super.onReceive(context, intent);

        // Defaults to -1 when the intent carries no widget id; here it only feeds the log line.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        Logger.log(getClass().getName() + ".onReceive(): id: " + appWidgetId + " action: " + intent.getAction());

        WidgetIntentService.handleBroadcastIntentAction(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds){
        Logger.log("MilkyWayWidget.onDeleted(): ");

        // The stored preferences are cleared for each deleted id in turn.
        for (int appWidgetId : appWidgetIds) {
            WidgetPreferenceStore.clearWidgetPreferences(context, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context){
        Logger.log("MilkyWayWidget.onDisabled(): ");

        WidgetIntentService.onWidgetDisabled(context);
    }

    @Override
    public void onEnabled(Context context){
        Logger.log("MilkyWayWidget.onEnabled(): ");

        WidgetIntentService.scheduleRefreshWorkers(context);
    }
}

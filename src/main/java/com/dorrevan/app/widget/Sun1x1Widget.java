/*
 * Draws a one-cell sun widget. Each update reads the stored settings for one widget id and
 * recomputes today's sun data for its location and time zone through the shared SunMoonDataModel.
 * It fills a RemoteViews and hands it to the AppWidgetManager. From API 31 the widget shows title,
 * GPS arrow and below-horizon marker, and rise/set drawing goes to SunMoonWidgetDrawer; older
 * releases show the date and sunrise/sunset times or a rise-state word. Lifecycle callbacks
 * forward to WidgetIntentService, and deletion clears the stored preferences.
 */
package com.dorrevan.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.widget.drawing.SunMoonWidgetDrawer;

import java.util.TimeZone;

import logging.Logger;

public class Sun1x1Widget extends AppWidgetProvider {

    /**
     * Renders one widget id from values already loaded by updateWidgetById; the single layout is
     * the only RemoteViews sent for this id.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                    int appWidgetId,
                                    Location location,
                                    String timeZoneId,
                                    String widgetTitle,
                                    boolean useAzimuth) {
        Resources resources = context.getResources();
        int backgroundColor = WidgetPreferenceStore.getBackgroundColor(context,appWidgetId);

        Logger.log("Sun1x1Widget.updateAppWidget(): id:" + appWidgetId + " title: " + widgetTitle + " backgroundColor: " + backgroundColor);


        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_1x1_layout);
        // curTime is read once, so the model, the date and every formatted time share the same
        // instant; time is a scratch Time reused for each event.
        Time curTime = new Time(timeZoneId);
        curTime.setToNow();
        Time time = new Time(timeZoneId);
        SunMoonDataModel model = SunMoonDataModel.getInstance();
        // The model is a shared singleton, so its time zone must be set before calculateFor;
        // results read below come from this call.
        model.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        model.calculateFor(context, location, curTime.toMillis(false));

        views.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);

        DaySchedule daySchedule = model.getResults().getSunCurrentDay();


        // Only API 31 and later take this branch; older releases fill text fields instead of
        // delegating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setTextViewText(R.id.text_title, widgetTitle);
            boolean showArrow = false;

            if (WidgetPreferenceStore.getLocationType(context,appWidgetId) == WidgetPreferenceStore.LocationType.GPS) {
                showArrow = true;
            }
            views.setViewVisibility(R.id.location_gps_arrow, (showArrow ? View.VISIBLE : View.GONE));

            // show the below-horizon marker only while the sun is under the rise/set altitude
            CelestialEvent currentSun = daySchedule.getEventByType(CelestialEvent.EventType.CurrentSun);
            // A delta altitude of -0.5 passes the test and hides the marker, while -2.0 fails it
            // and shows the marker.
            views.setViewVisibility(R.id.sun_image_below, (currentSun.getDeltaAltitude() >= -0.8333333333333334 ? View.INVISIBLE : View.VISIBLE));

            // No second layout is passed here, so the drawer fills only this widget's views.
            SunMoonWidgetDrawer.updateSunRiseSet(context, timeZoneId, curTime, model, views, null,true);
        } else {
            views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, curTime).toString());

            // Sunrise and sunset are handled the same way, each with its own "none" state:
            // StateNoRise for sunrise and StateNoSet for sunset.
            CelestialEvent sunriseEvent = daySchedule.getEventByType(CelestialEvent.EventType.Sunrise);

            // A missing event has no usable time today, so a rise-state word replaces the
            // clock time. Any other state leaves the previous text in place.
            if (!sunriseEvent.missing) {
                time.set(sunriseEvent.getTimeMillis());
                views.setTextViewText(R.id.text_sunrise, FormatUtil.formatTime(context, time));
            } else {
                switch (daySchedule.getSunRiseSetState()) {
                    case StateAlwaysBelow:
                        views.setTextViewText(R.id.text_sunrise, resources.getString(R.string.overlay_value_below));
                        break;
                    case StateAlwaysAbove:
                        views.setTextViewText(R.id.text_sunrise, resources.getString(R.string.overlay_value_above));
                        break;
                    case StateNoRise:
                        views.setTextViewText(R.id.text_sunrise, resources.getString(R.string.overlay_value_none));
                        break;
                    default:
                        break;
                }
            }

            CelestialEvent sunsetEvent = daySchedule.getEventByType(CelestialEvent.EventType.Sunset);

            if (!sunsetEvent.missing) {
                time.set(sunsetEvent.getTimeMillis());
                views.setTextViewText(R.id.text_sunset, FormatUtil.formatTime(context, time));
            } else {
                switch (daySchedule.getSunRiseSetState()) {
                    case StateAlwaysBelow:
                        views.setTextViewText(R.id.text_sunset, resources.getString(R.string.overlay_value_below));
                        break;
                    case StateAlwaysAbove:
                        views.setTextViewText(R.id.text_sunset, resources.getString(R.string.overlay_value_above));
                        break;
                    case StateNoSet:
                        views.setTextViewText(R.id.text_sunset, resources.getString(R.string.overlay_value_none));
                        break;
                    default:
                        break;
                }
            }
        }

            // From API 31 a tap opens the app; older releases open mode selection for this widget
            // id.
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = WidgetUpdateHelper.getLaunchAppIntent(context, appWidgetId);
            } else {
                pendingIntent = WidgetUpdateHelper.getModeSelectIntent(context, appWidgetId);
            }

            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);

            // Replaces whatever the host showed for this id with the views built above.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }


    /**
     * Loads the location, time zone id and title saved for this widget id and renders with them.
     */
    public static void updateWidgetById(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean useAzimuth) {
        Location location = WidgetPreferenceStore.getLocation(context, appWidgetId);
        String timeZoneId = WidgetPreferenceStore.getLocationTimezone(context, appWidgetId);
        String widgetTitle = WidgetPreferenceStore.getTitle(context, appWidgetId);
        updateWidget(context, appWidgetManager, appWidgetId, location, timeZoneId, widgetTitle, useAzimuth);
    }

    /**
     * Runs once per removal batch; each removed id has its preferences cleared so that a reused id
     * starts clean.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Logger.log("Sun1x1Widget.onDeleted(): ");

        // remove the stored preferences of the deleted widgets

        for (final int appWidgetId : appWidgetIds) {
            WidgetPreferenceStore.clearWidgetPreferences(context,appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
        Logger.log("Sun1x1Widget.onDisabled(): ");

        // The platform calls this when the last instance of this provider is removed.
        WidgetIntentService.onWidgetDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        Logger.log("Sun1x1Widget.onEnabled(): ");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Logs -1 when the intent carries no widget id extra.
        Logger.log(getClass().getName() + ".onReceive(): id: " + intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,-1) + " action: " + intent.getAction());
        WidgetIntentService.handleBroadcastIntentAction(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.log("Sun1x1Widget.onUpdate(): starting service to refresh all..");

        // The refresh runs through WidgetIntentService rather than in this callback.
        WidgetIntentService.handleOnUpdate(context, appWidgetManager, appWidgetIds);
    }
}

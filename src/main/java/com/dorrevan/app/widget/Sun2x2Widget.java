/*
 * Draws a resizable sun widget with a compact layout and, from API 31, a wide layout. Each update
 * reads the per-widget settings and recomputes today's sun data once through the shared
 * SunMoonDataModel. Both layouts are filled from that single result. On API 31 and later the wide
 * layout gets a bitmap, a next-event countdown and rise/set plus golden/blue hour values from the
 * drawer helpers. Older releases fill the compact layout with formatted times and angles. The two
 * layouts go to the host as a size map so it can switch between them. Lifecycle callbacks delegate
 * to WidgetIntentService.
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
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import androidx.collection.ArrayMap;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.widget.drawing.SizedWidgetDrawing;
import com.dorrevan.app.widget.drawing.SunMoonWidgetDrawer;

import java.util.Map;
import java.util.TimeZone;

import logging.Logger;

public class Sun2x2Widget extends AppWidgetProvider {

    /**
     * useAzimuth chooses whether older releases show true azimuth or azimuth beside rise, set and noon
     * times.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId,
                             Location location,
                             String timeZoneId,
                             String widgetTitle,
                             boolean useAzimuth) {
        // Resources are needed only for the fallback words shown when an event is missing.
        Resources resources = context.getResources();
        int backgroundColor = WidgetPreferenceStore.getBackgroundColor(context, appWidgetId);

        Logger.log("Sun2x2Widget.updateAppWidget(): id:" + appWidgetId  + " title: " + widgetTitle + " backgroundColor: " + backgroundColor);

        // curTime fixes one instant for the model, the countdown and the date; time is a scratch
        // Time reset for each event shown.
        Time curTime = new Time(timeZoneId);
        curTime.setToNow();
        Time time = new Time(timeZoneId);
        SunMoonDataModel model = SunMoonDataModel.getInstance();
        // The time zone must be set on the shared model before calculateFor, or the results would
        // use whatever zone an earlier caller left.
        model.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        model.calculateFor(context, location, curTime.toMillis(false));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_2x2_layout);
        // hugeLayout stays null below API 31, so every use of it sits behind the same version
        // check.
        RemoteViews hugeLayout = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hugeLayout = new RemoteViews(context.getPackageName(), R.layout.widget_sun_widex2_layout);
        }

        views.setTextViewText(R.id.text_title, widgetTitle);

        DaySchedule daySchedule = model.getResults().getSunCurrentDay();

        // CurrentSun holds the sun's position at curTime; it drives the below-horizon marker on
        // both layouts.
        CelestialEvent sunEvent = daySchedule.getEventByType(CelestialEvent.EventType.CurrentSun);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hugeLayout.setTextViewText(R.id.text_title, widgetTitle);

            boolean showArrow = false;

            if (WidgetPreferenceStore.getLocationType(context, appWidgetId) == WidgetPreferenceStore.LocationType.GPS) {
                showArrow = true;
            }
            views.setViewVisibility(R.id.location_gps_arrow, (showArrow ? View.VISIBLE : View.GONE));
            // The GPS arrow appears only for widgets whose stored location type is GPS, and both
            // layouts get the same visibility.
            hugeLayout.setViewVisibility(R.id.location_gps_arrow, (showArrow ? View.VISIBLE : View.GONE) );

            // show the below-horizon marker only while the sun is under the rise/set altitude
            views.setViewVisibility(R.id.sun_image_below, (sunEvent.getDeltaAltitude() >= -0.8333333333333334 ? View.INVISIBLE : View.VISIBLE));
            // The marker is hidden at or above the threshold, for example at a delta altitude of
            // 1.0, and shown below it, for example at -3.0.
            hugeLayout.setViewVisibility(R.id.sun_image_below, (sunEvent.getDeltaAltitude() >= -0.8333333333333334 ? View.INVISIBLE : View.VISIBLE));

            // The options bundle carries the host's size information for this widget; it is passed
            // to the bitmap drawing, which fills only the wide layout.
            Bundle appOptionBundle = appWidgetManager.getAppWidgetOptions(appWidgetId);
            SizedWidgetDrawing.updateWidgetBitmap(context,appOptionBundle,curTime,model,hugeLayout,false,false);

           // Looks for the next sun event after curTime using the sun-only filter; a null result
           // means none was found.
           CelestialEvent nextEvent = SunMoonWidgetDrawer.findNextEvent(model,curTime.toMillis(false), SunMoonWidgetDrawer.EventFilter.createSunFilter());

           if (nextEvent != null) {
               time.set(nextEvent.getTimeMillis());

               String nextEventString = SunMoonWidgetDrawer.getEventLabel(context,nextEvent) + " @ " + FormatUtil.formatTime(context,time);
               // For example, an event at 18:30 with now at 17:00 gives 5,400,000 ms remaining.
               long timeRemaining = nextEvent.getTimeMillis() - curTime.toMillis(false);

               hugeLayout.setViewVisibility(R.id.text_next_event, View.VISIBLE);
               hugeLayout.setViewVisibility(R.id.chronometer_countdown, View.VISIBLE);

               hugeLayout.setTextViewText(R.id.text_next_event, nextEventString);
               // The chronometer base uses the elapsedRealtime clock, so the remaining
               // milliseconds are added to it rather than to wall time; counting down then reaches
               // zero at the event.
               hugeLayout.setChronometer(R.id.chronometer_countdown, SystemClock.elapsedRealtime() + timeRemaining, null, true);
               hugeLayout.setChronometerCountDown(R.id.chronometer_countdown,true);

               views.setViewVisibility(R.id.chronometer_countdown, View.VISIBLE);
               views.setTextViewText(R.id.text_next_event, nextEventString);
               views.setChronometer(R.id.chronometer_countdown, SystemClock.elapsedRealtime() + timeRemaining, null, true);
               views.setChronometerCountDown(R.id.chronometer_countdown,true);
           } else {
               // With no next event, the wide layout hides both fields, and the compact one shows
               // a fixed label and hides only the countdown.
               hugeLayout.setViewVisibility(R.id.text_next_event, View.INVISIBLE);
               hugeLayout.setViewVisibility(R.id.chronometer_countdown, View.INVISIBLE);

               views.setTextViewText(R.id.text_next_event,context.getString(R.string.act_details_sun));
               views.setViewVisibility(R.id.chronometer_countdown, View.INVISIBLE);
           }

            // Both helpers receive both layouts, so rise/set and golden/blue hour values match in
            // compact and wide form.
            SunMoonWidgetDrawer.updateSunRiseSet(context,timeZoneId,curTime,model,views,hugeLayout,false);
            SunMoonWidgetDrawer.updateGoldenBlueHour(context,timeZoneId,curTime,model,views,hugeLayout);
        } else {
            CelestialEvent sunriseEvent = daySchedule.getEventByType(CelestialEvent.EventType.Sunrise);

            // Missing events lack a real time today. The angle is cleared and a rise-state
            // word is shown; any other state leaves the old time text.
            if (!sunriseEvent.missing) {
                time.set(sunriseEvent.getTimeMillis());
                views.setTextViewText(R.id.text_sunrise, FormatUtil.formatTime(context, time));

                // useAzimuth picks getTrueAzimuth; otherwise getAzimuth is shown.
                views.setTextViewText(R.id.text_sunrise_angle, (useAzimuth ? FormatUtil.formatDegrees(sunriseEvent.getTrueAzimuth()) : FormatUtil.formatDegrees(sunriseEvent.getAzimuth())));
            } else {
                // The angle is cleared first so that a value from an earlier update does not stay
                // beside a missing sunrise.
                views.setTextViewText(R.id.text_sunrise_angle, "");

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

                CelestialEvent shadowEvent = sunsetEvent;

                // The sunset angle follows the same useAzimuth choice as the sunrise angle.
                views.setTextViewText(R.id.text_sunset_angle, FormatUtil.formatDegrees(useAzimuth ? shadowEvent.getTrueAzimuth() : shadowEvent.getAzimuth()));
            } else {
                views.setTextViewText(R.id.text_sunset_angle, "");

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

            // Golden hour values fall back to the "none" word whenever the event is missing,
            // whatever the rise/set state.
            CelestialEvent goldenMorningEvent = daySchedule.getEventByType(CelestialEvent.EventType.GoldenHourMorningEnd);

            if (!goldenMorningEvent.missing) {
                time.set(goldenMorningEvent.getTimeMillis());
                views.setTextViewText(R.id.text_golden_hour_end, FormatUtil.formatTime(context, time));
            } else {
                views.setTextViewText(R.id.text_golden_hour_end, resources.getString(R.string.overlay_value_none));
            }

            CelestialEvent sunnoonEvent = daySchedule.getEventByType(CelestialEvent.EventType.SolarNoon);

            if (!sunnoonEvent.missing) {
                time.set(sunnoonEvent.getTimeMillis());
                views.setTextViewText(R.id.text_sun_noon, FormatUtil.formatTime(context, time));

                // The noon field joins azimuth and delta altitude with a comma, for example "180°,
                // 45°" when formatted.
                String noonText = FormatUtil.formatDegrees(useAzimuth ? sunnoonEvent.getTrueAzimuth() : sunnoonEvent.getAzimuth()) + ", " +
                        FormatUtil.formatDegrees(sunnoonEvent.getDeltaAltitude());
                views.setTextViewText(R.id.text_sun_noon_angle, noonText);
            } else {
                views.setTextViewText(R.id.text_sun_noon_angle, "");
                views.setTextViewText(R.id.text_sun_noon, "");

                views.setTextViewText(R.id.text_sun_noon, resources.getString(R.string.overlay_value_none));
            }

            CelestialEvent goldenEveningEvent = daySchedule.getEventByType(CelestialEvent.EventType.GoldenHourEveningBegin);

            if (!goldenEveningEvent.missing) {
                time.set(goldenEveningEvent.getTimeMillis());
                views.setTextViewText(R.id.text_golden_hour_begin, FormatUtil.formatTime(context, time));
            } else {
                views.setTextViewText(R.id.text_golden_hour_begin, resources.getString(R.string.overlay_value_none));
            }

            CelestialEvent blueMorningEvent = daySchedule.getEventByType(CelestialEvent.EventType.BlueHourMorningBegin);
            CelestialEvent blueMorningEventEnd = daySchedule.getEventByType(CelestialEvent.EventType.BlueHourMorningEnd);

            // The blue hour is shown as a begin–end range, so it needs both events; if either is
            // missing, "none" is shown.
            if (!blueMorningEvent.missing && !blueMorningEventEnd.missing) {
                time.set(blueMorningEvent.getTimeMillis());
                CharSequence morningBegin = FormatUtil.formatTime(context, time);

                time.set(blueMorningEventEnd.getTimeMillis());
                CharSequence morningEnd = FormatUtil.formatTime(context, time);

                views.setTextViewText(R.id.text_blue_hour_morning, morningBegin + " - " + morningEnd);
            } else {
                views.setTextViewText(R.id.text_blue_hour_morning, resources.getString(R.string.overlay_value_none));
            }

            CelestialEvent blueEveningEvent = daySchedule.getEventByType(CelestialEvent.EventType.BlueHourEveningBegin);
            CelestialEvent blueEveningEventEnd = daySchedule.getEventByType(CelestialEvent.EventType.BlueHourEveningEnd);

            if (!blueEveningEvent.missing && !blueEveningEventEnd.missing) {
                time.set(blueEveningEvent.getTimeMillis());
                CharSequence blueTime1 = FormatUtil.formatTime(context, time);

                time.set(blueEveningEventEnd.getTimeMillis());
                CharSequence blueTime2 = FormatUtil.formatTime(context, time);

                views.setTextViewText(R.id.text_blue_hour_evening, blueTime1 + " - " + blueTime2);
            } else {
                views.setTextViewText(R.id.text_blue_hour_evening, resources.getString(R.string.overlay_value_none));
            }
        }

        // Background color and date apply to the compact layout on every release.
        views.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);
        views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, curTime).toString());

        PendingIntent pendingIntent;
        // On API 31 and later a tap opens the app; older releases open mode selection for this
        // widget id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = WidgetUpdateHelper.getLaunchAppIntent(context, appWidgetId);
        } else {
            pendingIntent = WidgetUpdateHelper.getModeSelectIntent(context, appWidgetId);
        }

        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The wide layout gets the same background and always opens the app, since it exists
            // only from API 31.
            hugeLayout.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);
            PendingIntent largePendingIntent = WidgetUpdateHelper.getLaunchAppIntent(context, appWidgetId);
            hugeLayout.setOnClickPendingIntent(R.id.widget_container, largePendingIntent);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Each SizeF key pairs a size with the layout for it: 110×117 for compact and 230×117
            // for wide, both sharing the same height.
            Map<SizeF,RemoteViews> sizeMap = new ArrayMap<>();
            sizeMap.put(new SizeF((float)110,(float)117),views);
            sizeMap.put(new SizeF((float)230,(float)117),hugeLayout);

            // RemoteViewsCreator builds one RemoteViews from the size map, so the host receives
            // both layouts in a single update.
            appWidgetManager.updateAppWidget(appWidgetId,RemoteViewsCreator.create(sizeMap));
        } else {
            // Older releases get only the compact layout.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Loads the location, time zone id and title saved for this widget id and renders with them.
     */
    public static void updateWidgetById(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean useAzimuth) {
        Location location = WidgetPreferenceStore.getLocation(context,appWidgetId);
        String timeZoneId = WidgetPreferenceStore.getLocationTimezone(context,appWidgetId);
        String widgetTitle = WidgetPreferenceStore.getTitle(context, appWidgetId);
        updateWidget(context, appWidgetManager, appWidgetId, location, timeZoneId, widgetTitle, useAzimuth);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Logger.log("Sun2x2Widget.onDeleted(): ");

        // remove the stored preferences of the deleted widgets

        for (final int appWidgetId : appWidgetIds) {
            // Each removed id loses its stored preferences so that a reused id starts clean.
            WidgetPreferenceStore.clearWidgetPreferences(context, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
        Logger.log("Sun2x2Widget.onDisabled(): ");

        // The platform calls onDisabled when the last instance of this provider is removed.
        WidgetIntentService.onWidgetDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        Logger.log("Sun2x2Widget.onEnabled(): ");
        // The platform calls onEnabled when the first instance of this provider is placed, so
        // refresh workers are scheduled once at that point.
        WidgetIntentService.scheduleRefreshWorkers(context);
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
        Logger.log("Sun2x2Widget.onUpdate(): starting service to refresh all..");
        // The refresh of all listed ids is handled by WidgetIntentService, not drawn here.
        WidgetIntentService.handleOnUpdate(context, appWidgetManager, appWidgetIds);
    }


}

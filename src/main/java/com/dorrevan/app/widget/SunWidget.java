/*
 * Renders one day of sun events for a stored location into a home-screen widget layout. The
 * platform callbacks (onUpdate, onReceive, onDisabled) hand their work to WidgetIntentService,
 * while refreshWidget reads a widget's stored location, timezone and title from
 * WidgetPreferenceStore and passes them to updateWidget. updateWidget sets the timezone on the
 * model from SunMoonDataModel.getInstance(), runs the calculation and only then reads the results,
 * so that order must be kept. It then fills every text row, the title, date, background and tap
 * action, and pushes the views for that widget id. onDeleted clears each removed widget's stored
 * preferences.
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
import android.widget.RemoteViews;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;

import java.util.TimeZone;

import logging.Logger;

public class SunWidget extends AppWidgetProvider {

    /**
     * Builds the whole widget for one id from the current moment in timezoneId. When isAzimuth is
     * true, angles come from getTrueAzimuth(), otherwise from getAzimuth(). Each event row shows a
     * formatted time, or a placeholder when the event is missing.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Location location,
                             String timezoneId, String title, boolean isAzimuth) {

        int backgroundColor = WidgetPreferenceStore.getBackgroundColor(context, appWidgetId);

        Logger.log("SunWidget.updateAppWidget(): id:" + appWidgetId + " title: " + title + " backgroundColor: " +
                backgroundColor);

        // t is the current instant in the widget's zone. It drives the model calculation and also
        // the date line at the bottom.
        Time t = new Time(timezoneId);
        t.setToNow();

        // day is reused scratch state: it is re-set from each event's millis just before
        // formatTime, so event times display in the location's zone rather than the device's.
        Time day = new Time(timezoneId);

        Resources resources = context.getResources();

        SunMoonDataModel model = SunMoonDataModel.getInstance();
        // The zone is set before calculateFor so the model uses the same zone as t.
        model.setTimeZone(TimeZone.getTimeZone(timezoneId));
        // toMillis(false) converts t honoring its daylight-saving flag rather than ignoring it.
        model.calculateFor(context, location, t.toMillis(false));

        // A fresh RemoteViews is built on each call, and updateAppWidget below replaces whatever
        // the widget showed before.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_2x3_layout);

        // Every row below reads from this single current-day sun schedule.
        DaySchedule schedule = model.getResults().getSunCurrentDay();

        // Sunrise
        CelestialEvent sunrise = schedule.getEventByType(CelestialEvent.EventType.Sunrise);
        // A missing event is treated as not occurring today, so its time and angle are not
        // shown. The rise state then picks the placeholder text: always above, always below, or no
        // rise.
        if (sunrise.missing == false) {
            day.set(sunrise.getTimeMillis());
            CharSequence sunriseTime = FormatUtil.formatTime(context, day);
            views.setTextViewText(R.id.text_sunrise, sunriseTime);
            // The same isAzimuth choice is applied to sunrise, sunset and noon.
            double value = isAzimuth ? sunrise.getTrueAzimuth() : sunrise.getAzimuth();
            views.setTextViewText(R.id.text_sunrise_angle, FormatUtil.formatDegrees(value));
        } else {
            // The angle is blanked because a missing sunrise has no direction to show.
            views.setTextViewText(R.id.text_sunrise_angle, "");
            // A missing sunrise with a null rise state, or a state not listed here, sets
            // nothing on text_sunrise, so the RemoteViews leaves that field unset.
            if (schedule.getSunRiseSetState() != null) {
                switch (schedule.getSunRiseSetState()) {
                    case StateAlwaysAbove:
                        views.setTextViewText(R.id.text_sunrise, resources.getString(R.string.overlay_value_above));
                        break;
                    case StateAlwaysBelow:
                        views.setTextViewText(R.id.text_sunrise, resources.getString(R.string.overlay_value_below));
                        break;
                    case StateNoRise:
                        views.setTextViewText(R.id.text_sunrise, resources.getString(R.string.overlay_value_none));
                        break;
                }
            }
        }
        // Sunset
        CelestialEvent sunset = schedule.getEventByType(CelestialEvent.EventType.Sunset);
        if (sunset.missing == false) {
            day.set(sunset.getTimeMillis());
            CharSequence sunsetTime = FormatUtil.formatTime(context, day);
            views.setTextViewText(R.id.text_sunset, sunsetTime);
            double value = isAzimuth ? sunset.getTrueAzimuth() : sunset.getAzimuth();
            views.setTextViewText(R.id.text_sunset_angle, FormatUtil.formatDegrees(value));
        } else {
            views.setTextViewText(R.id.text_sunset_angle, "");
            // The sunset branch also reads getSunRiseSetState(); only the StateNoSet case differs from
            // the sunrise branch.
            if (schedule.getSunRiseSetState() != null) {
                // This switch lists StateNoSet where the sunrise switch lists StateNoRise, so a
                // missing sunset during StateNoRise leaves text_sunset unset.
                switch (schedule.getSunRiseSetState()) {
                    case StateAlwaysAbove:
                        views.setTextViewText(R.id.text_sunset, resources.getString(R.string.overlay_value_above));
                        break;
                    case StateAlwaysBelow:
                        views.setTextViewText(R.id.text_sunset, resources.getString(R.string.overlay_value_below));
                        break;
                    case StateNoSet:
                        views.setTextViewText(R.id.text_sunset, resources.getString(R.string.overlay_value_none));
                        break;
                }
            }
        }

        // End of golden hour (morning)
        CelestialEvent goldenHourMorningEnd = schedule.getEventByType(
                CelestialEvent.EventType.GoldenHourMorningEnd);
        // Golden-hour rows show only a time, with no angle, and a missing event always shows the
        // none string whatever the rise state is.
        if (goldenHourMorningEnd.missing == false) {
            day.set(goldenHourMorningEnd.getTimeMillis());
            CharSequence goldenHourEnd = FormatUtil.formatTime(context, day);
            views.setTextViewText(R.id.text_golden_hour_end, goldenHourEnd);

        } else {
            views.setTextViewText(R.id.text_golden_hour_end, resources.getString(R.string.overlay_value_none));
        }

        // Sun Noon
        CelestialEvent noon = schedule.getEventByType(CelestialEvent.EventType.SolarNoon);
        // Solar noon is the one row whose angle text combines two values.
        if (noon.missing == false) {
            day.set(noon.getTimeMillis());
            views.setTextViewText(R.id.text_sun_noon, FormatUtil.formatTime(context, day));

            double value = isAzimuth ? noon.getTrueAzimuth() : noon.getAzimuth();
            // The text is the azimuth and the delta altitude joined by a comma, for example
            // formatted degrees of 180 and 45 giving "180°, 45°", depending on FormatUtil.
            String noonText = FormatUtil.formatDegrees(value) + ", " + FormatUtil.formatDegrees(noon.getDeltaAltitude());
            views.setTextViewText(R.id.text_sun_noon_angle, noonText);
        } else {
            // With no noon event, the angle is blanked and the time field ends up showing the none
            // string.
            views.setTextViewText(R.id.text_sun_noon_angle, "");
            views.setTextViewText(R.id.text_sun_noon, "");
            views.setTextViewText(R.id.text_sun_noon, resources.getString(R.string.overlay_value_none));
        }

        // Beginning of golden hour (afternoon)
        CelestialEvent goldenHourEveningBegin = schedule.getEventByType(
                CelestialEvent.EventType.GoldenHourEveningBegin);
        // This mirrors the morning golden-hour row, but reads the evening begin event and writes
        // text_golden_hour_begin.
        if (goldenHourEveningBegin.missing == false) {
            day.set(goldenHourEveningBegin.getTimeMillis());
            CharSequence goldenHourEnd = FormatUtil.formatTime(context, day);
            views.setTextViewText(R.id.text_golden_hour_begin, goldenHourEnd);

        } else {
            views.setTextViewText(R.id.text_golden_hour_begin, resources.getString(R.string.overlay_value_none));
        }

        // Morning blue hour is shown as one "begin - end" range, so both events must be
        // present; if either one is missing, the whole row reads as none.
        CelestialEvent blueHourBegin = schedule.getEventByType(
                CelestialEvent.EventType.BlueHourMorningBegin);
        CelestialEvent blueHourEnd = schedule.getEventByType(
                CelestialEvent.EventType.BlueHourMorningEnd);
        if (blueHourBegin.missing == false && blueHourEnd.missing == false) {
            // begin is formatted before day is re-set to the end time, so the two strings capture
            // different instants from the one Time object. For example, begin 05:40 and end 06:05
            // give "05:40 - 06:05".
            day.set(blueHourBegin.getTimeMillis());
            CharSequence beginTime = FormatUtil.formatTime(context, day);
            day.set(blueHourEnd.getTimeMillis());
            CharSequence endTime = FormatUtil.formatTime(context, day);
            String bueHourTxt = beginTime + " - " + endTime;
            views.setTextViewText(R.id.text_blue_hour_morning, bueHourTxt);
        } else {
            views.setTextViewText(R.id.text_blue_hour_morning, resources.getString(R.string.overlay_value_none));
        }

        // The evening blue hour reuses the same variables and the same both-present rule as the
        // morning row.
        blueHourBegin = schedule.getEventByType(CelestialEvent.EventType.BlueHourEveningBegin);
        blueHourEnd = schedule.getEventByType(CelestialEvent.EventType.BlueHourEveningEnd);
        if (blueHourBegin.missing == false && blueHourEnd.missing == false) {
            day.set(blueHourBegin.getTimeMillis());
            CharSequence beginTime = FormatUtil.formatTime(context, day);
            day.set(blueHourEnd.getTimeMillis());
            CharSequence endTime = FormatUtil.formatTime(context, day);
            String bueHourTxt = beginTime + " - " + endTime;
            views.setTextViewText(R.id.text_blue_hour_evening, bueHourTxt);
        } else {
            views.setTextViewText(R.id.text_blue_hour_evening, resources.getString(R.string.overlay_value_none));
        }

        // Set some info at the bottom..
        views.setTextViewText(R.id.text_title, title);

        // Set the background color
        views.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);

        // The date comes from t, the current time, so it shows today in the widget's zone rather
        // than any event's date.
        views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, t).toString());

        PendingIntent launchPendingIntent;
        // On Android 12 (API S) and later a tap launches the app, and on earlier versions it opens
        // the mode-select intent. Both intents are built for this widget id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            launchPendingIntent = WidgetUpdateHelper.getLaunchAppIntent(context, appWidgetId);
        } else {
            launchPendingIntent = WidgetUpdateHelper.getModeSelectIntent(context, appWidgetId);
        }
        // The tap target is the root container, so a tap anywhere on the widget fires the intent.
        views.setOnClickPendingIntent(R.id.widget_container, launchPendingIntent);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Reloads the location, timezone and title saved for this widget id and redraws it. isAzimuth
     * comes from the caller, not from the store.
     */
    public static void refreshWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean isAzimuth) {
        Location location = WidgetPreferenceStore.getLocation(context, appWidgetId);
        String timeZone = WidgetPreferenceStore.getLocationTimezone(context, appWidgetId);
        String title = WidgetPreferenceStore.getTitle(context, appWidgetId);

        updateWidget(context, appWidgetManager, appWidgetId, location, timeZone, title, isAzimuth);
    }

    /**
     * No drawing happens here. All requested ids go to WidgetIntentService, which decides how each
     * one is refreshed.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        Logger.log("SunWidget.onUpdate(): starting service to refresh all..");
        WidgetIntentService.handleOnUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Remove the prefs when widget associated with them is deleted.
     *
     * @param context      The context of the receiver
     * @param appWidgetIds The ids of the deleted widgets
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        Logger.log("SunWidget.onDeleted(): ");
        // Each deleted id is cleared on its own, and an empty array does nothing.
        for (int appWidgetId : appWidgetIds) {
            WidgetPreferenceStore.clearWidgetPreferences(context, appWidgetId);
        }
    }

    /**
     * Enabling the first instance only logs, and no setup is done here.
     */
    @Override
    public void onEnabled(Context context) {
        Logger.log("SunWidget.onEnabled(): ");
    }

    /**
     * The platform calls this when the last instance of this widget is removed, so the service is
     * told to stop its widget work.
     */
    @Override
    public void onDisabled(Context context) {
        Logger.log("SunWidget.onDisabled(): ");
        WidgetIntentService.onWidgetDisabled(context);
    }

    /**
     * Process incoming intents
     *
     * @param context The context of the receiver
     * @param intent  The received intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive runs first so AppWidgetProvider dispatches standard broadcasts to
        // onUpdate, onDeleted, onEnabled and onDisabled before the service sees the intent.
        super.onReceive(context, intent);

        // When the extra is absent the id is -1. Here it is only logged, because the service
        // receives the whole intent.
        int appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                -1);


        // Note - we may not have appWidgetId if we're dealing with an action
        // unique to a widget (i.e. if the button pressed is inside a widget)
        Logger.log(getClass().getName() + ".onReceive(): id: " + appWidgetId + " action: " + intent.getAction());

        WidgetIntentService.handleBroadcastIntentAction(context, intent);
    }


}

/*
 * Builds, schedules and cancels the PendingIntents that drive the home-screen widgets. Some
 * PendingIntents start WidgetIntentService as a foreground service; others broadcast to each
 * widget's own provider class. It also draws the simple text and mode-select views. For a new
 * location, settings are written to WidgetPreferenceStore first and then the widget is redrawn
 * from that stored data by dispatching on its class. Cancels work by rebuilding a PendingIntent
 * with the same action, target and request code as the one scheduled. Scheduling methods cancel
 * their earlier alarm first, or rely on AlarmManager replacing an alarm for an equal
 * PendingIntent.
 */
package com.dorrevan.app.widget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.text.format.Time;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.widget.drawing.WidgetTitleFormatter;

import java.util.Calendar;
import java.util.TimeZone;

import logging.Logger;

public class WidgetUpdateHelper {
    /**
     * Used in place of a zero delay by scheduleRefreshAll and scheduleRestoreAppearance, and as
     * the delay after the mode-select view is shown.
     */
    public static final int DEFAULT_REFRESH_SECONDS = 3;

    public static void cancelFusedLocationIntent(Context c) {
        // getForegroundService returns the existing matching PendingIntent or creates one, so this
        // cancel reaches the one registered for fused location callbacks.
        getFusedLocationCallbackIntent(c).cancel();
    }

    /**
     * Cancels location resolution cancellation single-shot alarm.
     *
     * No-op if intent hasn't been scheduled.
     *
     */
    @SuppressLint("NewApi")
    public static void cancelLocationCancelIntents(Context c) {
        Logger.log("WidgetUpdateHelper.cancelLocationCancelIntents()");
        // removeUpdates unregisters location updates that were requested with this PendingIntent;
        // the broadcast and the foreground-service variants are then both cancelled.
        LocationManager lm = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
        Intent i = new Intent(c, WidgetIntentService.class);
        i.setAction("com.dorrevan.action.LOCATION_RESOLUTION_CANCEL");
        // Request code 0 and the LOCATION_RESOLUTION_CANCEL action must match the intent that was
        // scheduled, or the cancel calls below affect nothing.
        PendingIntent locationCancelFGIntent = PendingIntent.getForegroundService(c, 0, i, PendingIntent.FLAG_MUTABLE);
        PendingIntent locationCancelIntent = PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        lm.removeUpdates(locationCancelFGIntent);
        locationCancelIntent.cancel();
        locationCancelFGIntent.cancel();
    }

    /**
     * Cancels location resolution callback single-shot alarm.
     *
     * No-op if intent hasn't been scheduled.
     *
     */
    @SuppressLint("NewApi")
    public static void cancelLocationResolutionCallbackIntents(Context c) {
        Logger.log("WidgetUpdateHelper.cancelLocationResolutionCallbackIntents()");
        LocationManager lm = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
        Intent i = new Intent(c, WidgetIntentService.class);
        i.setAction("com.dorrevan.action.LOCATION_RESOLUTION_CALLBACK");
        // Same pattern as cancelLocationCancelIntents, but for the LOCATION_RESOLUTION_CALLBACK
        // action.
        PendingIntent locationCallbackFGIntent = PendingIntent.getForegroundService(c, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        PendingIntent locationCallbackIntent = PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        lm.removeUpdates(locationCallbackFGIntent);
        locationCallbackIntent.cancel();
        locationCallbackFGIntent.cancel();
    }

    @SuppressLint("NewApi")
    public static void cancelMidnightUpdateIntents(Context c) {
        Logger.log("WidgetUpdateHelper.cancelMidnightUpdateIntents()");
        Intent i = new Intent("com.dorrevan.action.WIDGET_REFRESH_ALL_MIDNIGHT");
        i.setClass(c, WidgetIntentService.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Same foreground-service PendingIntent as scheduleMidnightUpdate registers;
        // AlarmManager.cancel matches only an equal PendingIntent.
        PendingIntent pi = PendingIntent.getForegroundService(c, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        // The PendingIntent is cancelled and the matching alarm is then removed from AlarmManager.
        pi.cancel();
        AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

    }

    /**
     * Cancels scheduled all widget update intents
     *
     * No-op if intent hasn't been scheduled.
     *
     */
    protected static void cancelRefreshIntents(Context c) {
        Logger.log("WidgetUpdateHelper.cancelRefreshIntents()");
        // getRefreshAllPendingIntent returns the same PendingIntent that scheduleRefreshAll hands
        // to AlarmManager, so cancelling it stops that pending refresh.
        getRefreshAllPendingIntent(c).cancel();
    }

    /**
     * Cancels restore widget appearance pending intents for all widgets of all types.
     *
     */
    public static void cancelRestoreAppearanceIntents(Context c) {
        Logger.log("WidgetUpdateHelper.cancelRestoreApperanceIntents()");
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        // Restore PendingIntents use the widget id as request code, so each id of each class in
        // WIDGET_CLASSES is cancelled separately; ids of classes outside that list are not
        // touched.
        for (Class<?> widgetClass : WidgetIntentService.WIDGET_CLASSES) {
            for (int i : m.getAppWidgetIds(new ComponentName(c, widgetClass))) {
                PendingIntent pi = getRestoreAppearancePendingIntent(c, i);
                pi.cancel();
            }
        }
    }

    /**
     * Request code 0 and no extras: widgets of the same provider class share this PendingIntent,
     * and the receiver is not told which widget was tapped.
     */
    public static PendingIntent getRefreshAllClickIntent(Context context, int appWidgetId) {
        // Targets the widget's own provider class.
        Intent i = new Intent(context, WidgetIntentService.getAppWidgetClass(context, appWidgetId));
        i.setAction("com.dorrevan.action.WIDGET_REFRESH_ALL_CLICK");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_MUTABLE);
        return pi;
    }

    public static PendingIntent getConfigureIntent(Context c, int appWidgetId) {
        Intent configureIntent = new Intent(c, WidgetIntentService.getAppWidgetClass(c, appWidgetId));
        configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configureIntent.setAction("com.dorrevan.action.WIDGET_ACTION_CONFIGURE");
        // Using the widget id as request code keeps one PendingIntent per widget, and
        // FLAG_UPDATE_CURRENT refreshes its extras if it already exists.
        return PendingIntent.getBroadcast(c, appWidgetId, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent getLaunchAppIntent(Context c, int appWidgetId) {
        Intent launchIntent = new Intent(c, WidgetIntentService.getAppWidgetClass(c, appWidgetId));
        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        launchIntent.setAction("com.dorrevan.action.LAUNCH_APP");
        // Unlike the other per-widget click intents, this one is created mutable.
        return PendingIntent.getBroadcast(c, appWidgetId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    public static PendingIntent getModeSelectNoRestoreIntent(Context c, int appWidgetId) {
        Intent modeSelectIntent = new Intent(c, WidgetIntentService.getAppWidgetClass(c, appWidgetId));
        modeSelectIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        modeSelectIntent.setAction("com.dorrevan.action.WIDGET_MODE_SELECT_NO_RESTORE");
        // The mode-select intents differ only in action, which is part of PendingIntent equality,
        // so both can exist for one widget with the same request code.
        return PendingIntent.getBroadcast(c, appWidgetId, modeSelectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent getModeSelectIntent(Context c, int appWidgetId) {
        Intent modeSelectIntent = new Intent(c, WidgetIntentService.getAppWidgetClass(c, appWidgetId));
        modeSelectIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        modeSelectIntent.setAction("com.dorrevan.action.WIDGET_MODE_SELECT");
        return PendingIntent.getBroadcast(c, appWidgetId, modeSelectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Creates intent that asks the widget's provider to restore the appearance of
     * a widget.
     *
     * @param c Context
     * @param appWidgetId Widget ID being updated
     * @return Intent addressed to the widget's provider class.
     */
    private static Intent createRestoreAppearanceIntent(Context c, int appWidgetId) {
        // The intent is addressed to the provider class that owns this widget id, so the restore
        // is handled by that widget type.
        Intent iShowText = new Intent(c, WidgetIntentService.getAppWidgetClass(c, appWidgetId));
        iShowText.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        iShowText.setAction("com.dorrevan.action.WIDGET_RESTORE_APPEARANCE");
        return iShowText;
    }

    private static PendingIntent getRestoreAppearancePendingIntent(Context c, int appWidgetId) {
        // The request code is appWidgetId; cancelRestoreAppearanceIntents rebuilds the same
        // PendingIntent to cancel it.
        return PendingIntent.getBroadcast(c, appWidgetId, createRestoreAppearanceIntent(c, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static Intent createRefreshAllIntent(Context c) {
        Intent i = new Intent(c,  WidgetIntentService.class);
        i.setAction("com.dorrevan.action.WIDGET_REFRESH_ALL");
        return i;
    }

    @SuppressLint("NewApi")
    public static PendingIntent getRefreshAllPendingIntent(Context c) {
        // Scheduling and cancelling both call this, so they always agree on request code 0 and on
        // the intent built by createRefreshAllIntent.
        return PendingIntent.getForegroundService(c, 0, createRefreshAllIntent(c), PendingIntent.FLAG_IMMUTABLE);
    }

    @SuppressLint("NewApi")
    public static PendingIntent getFusedLocationCallbackIntent(Context c) {
        Intent callbackIntent = new Intent(c, WidgetIntentService.class);
        callbackIntent.setAction("com.dorrevan.action.LOCATION_RESOLUTION_FUSED_CALLBACK");
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        return PendingIntent.getForegroundService(c, 0, callbackIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Schedules an alarm shortly after the next midnight which starts the
     * midnight refresh of all widgets.
     *
     */
    @SuppressLint("NewApi")
    public static void scheduleMidnightUpdate(Context c) {
        Logger.log("WidgetUpdateHelper.scheduleMidnightUpdate(): ");
        // Any earlier midnight alarm is cleared first, so only one stays pending.
        WidgetUpdateHelper.cancelMidnightUpdateIntents(c);

        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();

        Calendar midnightCal = Calendar.getInstance(TimeZone.getDefault());
        // Hours, minutes and seconds are then overwritten, but milliseconds are not, so the
        // current millisecond value carries over into the alarm time.
        midnightCal.setTimeInMillis(now.toMillis(false));
        midnightCal.set(Calendar.HOUR_OF_DAY, 0);
        midnightCal.set(Calendar.MINUTE, 0);
        midnightCal.set(Calendar.SECOND, 5); // 5 seconds after midnight
        // Example: at 22:30:12 on day D, the fields give D 00:00:05 and adding a day gives D+1
        // 00:00:05. Calendar.add rolls over month and year ends.
        midnightCal.add(Calendar.DAY_OF_YEAR, 1);
        long startTime = midnightCal.getTimeInMillis();

        Logger.log("WidgetUpdateHelper.scheduleMidnightUpdate(): Midnight Alarm set for: " + midnightCal.getTime());

        Intent i = new Intent("com.dorrevan.action.WIDGET_REFRESH_ALL_MIDNIGHT");
        i.setClass(c, WidgetIntentService.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getForegroundService(c, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        // RTC fires at wall-clock time but does not wake a sleeping device; the alarm is delivered
        // when the device next wakes.
        am.set(AlarmManager.RTC, startTime, pi);
    }

    /**
     * Schedules a refresh of all widgets N seconds from the invocation of this method,
     * using a basic RTC alarm.
     *
     * @param seconds delay in seconds; 0 selects the default delay
     */
    public static void scheduleRefreshAll(Context c, int seconds) {
        Logger.log("WidgetUpdateHelper.scheduleRefreshAllIntent(): " + seconds);
        // Pending restore-appearance alarms and any earlier refresh-all alarm are cancelled before
        // the new refresh is scheduled, so only this refresh remains.
        cancelRestoreAppearanceIntents(c);
        cancelRefreshIntents(c);
        // no delay given: use the default delay
        if (seconds == 0) seconds = DEFAULT_REFRESH_SECONDS;

        // schedule wake to refresh all widgets of all types.
        Calendar refreshCal = Calendar.getInstance();
        refreshCal.setTimeInMillis(System.currentTimeMillis());
        // Example: seconds 0 becomes 3, so a call at 12:00:00 schedules the refresh for 12:00:03;
        // scheduleRefreshAlarms passes 1800 for 30 minutes.
        refreshCal.add(Calendar.SECOND, seconds);
        long refreshStartTime = refreshCal.getTimeInMillis();

        Logger.log("WidgetUpdateHelper.scheduleRefreshAllIntent(): " + seconds + " seconds for: " + refreshCal.getTime());

        AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; the refresh runs once the device is awake after
        // refreshStartTime.
        am.set(AlarmManager.RTC, refreshStartTime, getRefreshAllPendingIntent(c));
    }

    /**
     * No earlier alarm is cancelled here: the PendingIntent for a widget is equal on each call,
     * and AlarmManager.set replaces an alarm already set for an equal PendingIntent.
     */
    private static void scheduleRestoreAppearance(Context c, int appWidgetId, int seconds) {
        Logger.log("WidgetUpdateHelper.scheduleRestoreAppearanceIntent(): ");
        // no delay given: use the default delay
        if (seconds == 0) seconds = DEFAULT_REFRESH_SECONDS;

        // schedule wake in N seconds
        Calendar refreshCal = Calendar.getInstance();
        refreshCal.setTimeInMillis(System.currentTimeMillis());
        refreshCal.add(Calendar.SECOND, seconds);
        long refreshStartTime = refreshCal.getTimeInMillis();

        Logger.log("WidgetUpdateHelper.scheduleRestoreAppearanceIntent(): " + seconds + " seconds for: " + refreshCal.getTime());

        AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        // When the alarm fires, the widget's provider receives WIDGET_RESTORE_APPEARANCE with this
        // widget id.
        am.set(AlarmManager.RTC, refreshStartTime, getRestoreAppearancePendingIntent(c, appWidgetId));
    }

    /**
     * Shows the NO GPS message on every widget that uses GPS location.
     *
     * This method is synchronous, and will not return until all the views have been updated.
     *
     * @param c Context
     */
    public static void updateNoGpsWidgets(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);

        for (Class<?> widgetClass : WidgetIntentService.WIDGET_CLASSES) {
            for (int id : m.getAppWidgetIds(new ComponentName(c, widgetClass))) {
                WidgetPreferenceStore.LocationType locationType = WidgetPreferenceStore.getLocationType(c, id);
                // Only GPS widgets get the NO GPS view; FIXED widgets keep what they show, since
                // the switch has no other case.
                switch (locationType) {
                    case GPS: WidgetUpdateHelper.updateNoGpsWidget(c, m, id); break;
                }
            }
        }
    }

    public static void updateAllWidgetsWithLocation(Context c, Location result) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);

        // All GPS widgets get the same location, so the title is resolved once.
        String newTitle = WidgetTitleFormatter.getLocationTitle(c, result);

        for (Class<?> widgetClass : WidgetIntentService.WIDGET_CLASSES) {
            // The title is computed only once before this loop, but each GPS widget still gets its
            // own stored copy of location, timezone and title.
            for (int id : m.getAppWidgetIds(new ComponentName(c, widgetClass))) {
                WidgetPreferenceStore.LocationType type = WidgetPreferenceStore.getLocationType(c, id);
                switch (type) {
                    case GPS:
                        Logger.log("WidgetIntentService.updateAllWidgetsWithLocation():  updating GPS widget: " + id);

                        WidgetUpdateHelper.storeLocationAndUpdateWidget(
                                widgetClass,
                                c,
                                m,
                                id,
                                result,
                                Time.getCurrentTimezone(), /* device timezone */
                                newTitle);
                        break;
                    // FIXED widgets keep their stored location and are not redrawn here.
                    default:
                        Logger.log("WidgetIntentService.updateAllWidgetsWithLocation():  not updating widget: " + id);
                        break;
                }
            }
        }
    }

    public static void updateModeSelectWidget(Context c, AppWidgetManager m, int appWidgetId, boolean schedule) {
        // Shows configure, refresh and launch buttons over the widget's stored background color.
        RemoteViews rvs = new RemoteViews(c.getPackageName(), R.layout.material_widget_mode_select);

        rvs.setInt(R.id.widget_container, "setBackgroundColor", WidgetPreferenceStore.getBackgroundColor(c, appWidgetId));

        rvs.setOnClickPendingIntent(R.id.configure_button, WidgetUpdateHelper.getConfigureIntent(c, appWidgetId));
        rvs.setOnClickPendingIntent(R.id.refresh_button, WidgetUpdateHelper.getRefreshAllClickIntent(c, appWidgetId));
        rvs.setOnClickPendingIntent(R.id.launch_button, WidgetUpdateHelper.getLaunchAppIntent(c, appWidgetId));
        m.updateAppWidget(appWidgetId, rvs);

        // If schedule is true, a restore of the widget's normal appearance is set for
        // DEFAULT_REFRESH_SECONDS later, so the mode-select view is temporary.
        if (schedule) {
            WidgetUpdateHelper.scheduleRestoreAppearance(c, appWidgetId, DEFAULT_REFRESH_SECONDS);
        }
    }

    /**
     * Updates widget to show NO GPS message.
     *
     * This method is synchronous, and will not return until view has been updated.
     *
     * @param c Application Context
     * @param id Widget ID
     */
    public static void updateNoGpsWidget(Context c, AppWidgetManager m, int id) {
        Logger.log("WidgetUpdateHelper.updateAppWidgetNoGPS(): id:" + id);
        final RemoteViews rvs = new RemoteViews(c.getPackageName(), R.layout.material_widget_show_text);

        rvs.setTextViewText(R.id.widget_text_message, "*NO GPS*");

        rvs.setInt(R.id.widget_container, "setBackgroundColor", WidgetPreferenceStore.getBackgroundColor(c, id));

        // Tapping the NO GPS view opens LocationCapabilityRequester for this widget; the clear
        // flags replace any task the activity already has.
        Intent tapIntent = new Intent(c, LocationCapabilityRequester.class);
        tapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        tapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        int tapIntentFlags = 0;
        // Before S, flags stay 0 and no mutability flag is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            tapIntentFlags |= PendingIntent.FLAG_MUTABLE;
        }
        tapIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The widget id is the request code, so each widget gets its own PendingIntent. Without
        // FLAG_UPDATE_CURRENT, an existing PendingIntent keeps its first extras, which carry the
        // same id.
        rvs.setOnClickPendingIntent(R.id.widget_container, PendingIntent.getActivity(c, id, tapIntent, tapIntentFlags));

        m.updateAppWidget(id, rvs);
    }

    /**
     * Updates widget to show waiting for GPS fix state.
     *
     * This method sets "..." in the view.
     *
     * This method is synchronous, and will not return until view has been updated.
     *
     * @param c Application Context
     * @param id Widget ID
     */
    public static void updateWaitingForResolutionWidget(Context c, AppWidgetManager m, int id) {
        Logger.log("WidgetUpdateHelper.updateAppWidgetWaitingForResolution(): id:" + id);

        // No click handler is set on this view, so the "..." state has no tap action.
        final RemoteViews rvs = new RemoteViews(c.getPackageName(), R.layout.material_widget_show_text);
        rvs.setTextViewText(R.id.widget_text_message, "...");

        rvs.setInt(R.id.widget_container, "setBackgroundColor", WidgetPreferenceStore.getBackgroundColor(c, id));

        m.updateAppWidget(id, rvs);
    }

    /**
     * Updates the widget specified by appWidgetId using the widget's stored configuration
     * values and the app's preferences.  GPS widgets without a stored location are
     * left unchanged.
     *
     * This method is synchronous, and will not return until the widget has been updated.
     *
     * @param widgetClass   Widget class, selects the widget's update routine.
     * @param c
     * @param m
     * @param appWidgetId
     */
    public static void updateWidgetFromStoredData(Class widgetClass, Context c, AppWidgetManager m, int appWidgetId) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);

        // A GPS widget with no stored location keeps its current view; all other cases are redrawn
        // from stored data.
        if (WidgetPreferenceStore.getLocationType(c, appWidgetId).equals(WidgetPreferenceStore.LocationType.GPS) &&
            WidgetPreferenceStore.getLocation(c, appWidgetId) == null) {
            Logger.log("WidgetUpdateHelper.updateWidgetFromStoredData: gps, and invalid location, not updating.");
        }
        else {
            // The "gen_use_true_north" app preference, true when unset, is passed to each widget's
            // update routine.
            boolean earthModel = settings.getBoolean("gen_use_true_north", true);

            // Classes are compared by identity; a class not listed here falls through and nothing
            // is drawn.
            if (widgetClass == Sun2x2Widget.class) {
                Sun2x2Widget.updateWidgetById(c, m, appWidgetId, earthModel);
            } else if (widgetClass == Sun1x1Widget.class) {
                Sun1x1Widget.updateWidgetById(c, m, appWidgetId, earthModel);
            } else if (widgetClass == SunWidget.class) {
                SunWidget.refreshWidget(c, m, appWidgetId, earthModel);
            } else if (widgetClass == SunMoon2x1Widget.class) {
                SunMoon2x1Widget.updateWidgetFromSettings(c, m, appWidgetId, earthModel);
            } else if (widgetClass == SunMoon1x1Widget.class) {
                SunMoon1x1Widget.updateWidgetFromSettings(c, m, appWidgetId, earthModel);
            } else if (widgetClass == Moon1x1Widget.class) {
                Moon1x1Widget.updateAppWidgetFromSettings(c, m, appWidgetId, earthModel);
            } else if (widgetClass == Moon2x2Widget.class) {
                Moon2x2Widget.refreshWidget(c, m, appWidgetId, earthModel);
            } else if (widgetClass == MoonWidget.class) {
                MoonWidget.refreshWidget(c, m, appWidgetId, earthModel);
            } else if (widgetClass == MoonPhase2x2Widget.class) {
                MoonPhase2x2Widget.refreshWidget(c, m, appWidgetId, earthModel);
            } else if (widgetClass == MilkyWayWidget.class) {
                MilkyWayWidget.updateWidget(c, m, appWidgetId, earthModel);
            }
        }
    }

    public static void storeLocationAndUpdateWidget(
            Class widgetClass,
            Context c,
            AppWidgetManager m,
            int appWidgetId,
            Location l,
            String locationTimezone,
            String newTitle) {

        // The location, timezone and title must be stored before updateWidgetFromStoredData runs,
        // since it reads them. A null location clears the stored one, and a GPS widget then stays
        // unchanged.
        WidgetPreferenceStore.setLocation(c, appWidgetId, l);
        WidgetPreferenceStore.setLocationTimezone(c, appWidgetId, locationTimezone);
        WidgetPreferenceStore.setTitle(c, appWidgetId, newTitle);

        updateWidgetFromStoredData(widgetClass, c, m, appWidgetId);
    }

    /**
     * Before Android S: schedules the next periodic refresh of all widgets (30 minutes, as the
     * periodic worker does from S on) and the refresh after midnight.
     */
    public static void scheduleRefreshAlarms(Context c) {
        // 30 * 60 = 1800 seconds, i.e. a refresh-all alarm 30 minutes from now, plus the separate
        // alarm just after the next midnight.
        scheduleRefreshAll(c, 30 * 60);
        scheduleMidnightUpdate(c);
    }

}

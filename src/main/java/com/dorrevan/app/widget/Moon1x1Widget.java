/*
 * Renders a 1x1 home-screen widget showing the Moon for one stored location and time zone. The
 * provider callbacks only log and hand work to WidgetIntentService, except deletion, which clears
 * each deleted widget's stored preferences. Rendering happens in the static updateAppWidget. It
 * computes sun and moon data for the current instant in the location's zone. It then fills a
 * RemoteViews layout in one of two styles chosen by Android version, and pushes the result to
 * AppWidgetManager.
 */
package com.dorrevan.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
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
import com.dorrevan.app.util.MoonPhaseIcons;
import com.dorrevan.app.widget.drawing.SunMoonWidgetDrawer;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.view.MoonPhaseView;

import java.util.TimeZone;

import logging.Logger;

/**
 * Receives the widget broadcasts for this 1x1 moon widget and holds the static methods that build
 * its views.
 */
public class Moon1x1Widget extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        Logger.log("Moon1x1Widget.onEnabled(): ");
    }

    /**
     * Called when app widget for this provider is deleted.
     *
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Logger.log("Moon1x1Widget.onDeleted(): ");

        // Each deleted id has its stored preferences removed, so nothing saved for those ids stays
        // behind.
        for (int id : appWidgetIds) {
            WidgetPreferenceStore.clearWidgetPreferences(context, id);
        }
    }

    @Override
    public void onDisabled(Context context) {
        Logger.log("Moon1x1Widget.onDisabled(): ");
        // The framework calls onDisabled when the last instance of this provider is removed, and
        // the service is told so it can stop its widget work.
        WidgetIntentService.onWidgetDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.log("Moon1x1Widget.onUpdate(): starting service to refresh all..");
        // No drawing happens here; the service receives all the ids and does the refresh.
        WidgetIntentService.handleOnUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget actions to onUpdate, onDeleted and the
        // other callbacks. Every intent, those included, is then also passed to the service; the
        // log shows -1 when the intent carries no widget id.
        super.onReceive(context, intent);
        Logger.log(getClass().getName() + ".onReceive(): id: " + intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) + " action: "
                + intent.getAction());
        WidgetIntentService.handleBroadcastIntentAction(context, intent);
    }

    /**
     * Update the widget
     */
    public static void updateAppWidgetFromSettings(Context context, AppWidgetManager appWidgetManager,
                                                    int appWidgetId, boolean highResolution) {
        // Location, title and time zone are read from this widget's stored preferences, so the
        // caller only needs the id.
        Location location = WidgetPreferenceStore.getLocation(context, appWidgetId);
        String widgetName = WidgetPreferenceStore.getTitle(context, appWidgetId);
        String timeZoneId = WidgetPreferenceStore.getLocationTimezone(context, appWidgetId);
        updateAppWidget(context, appWidgetManager, appWidgetId, location, timeZoneId, widgetName, highResolution);
    }

    /**
     * Update the widget
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                        int appWidgetId, Location location, String timeZoneId, String widgetName,
                                        boolean highResolution) {
        // Any exception in the body is caught at the end and logged, so a failed render never
        // reaches appWidgetManager.updateAppWidget and the widget keeps its previous views.
        try {
            int backgroundColour = WidgetPreferenceStore.getBackgroundColor(context, appWidgetId);

            Logger.log("Moon1x1Widget.updateAppWidget(): id:" + appWidgetId + " title: " + widgetName
                    + " backgroundColor: " + backgroundColour + " timeZone: " + timeZoneId
                    + " location: " + location);

            // time based on the timezone of the location being used
            Time time = new Time(timeZoneId);
            // toMillis(false) honours the daylight-saving flag that setToNow filled in, giving the
            // current instant as the calculation time.
            time.setToNow();
            // A second Time in the same zone serves as scratch for formatting the rise and set
            // instants, which keeps them in the location's local time.
            Time t = new Time(timeZoneId);

            Resources resources = context.getResources();

            // Build the widget update for today
            RemoteViews updateViews;

            // Get all the data for our widget
            final SunMoonDataModel dataModel = SunMoonDataModel.getInstance();
            // The zone must be set before calculateFor, because getResults is read afterwards and
            // reflects whatever the last calculation used.
            dataModel.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            dataModel.calculateFor(context, location, time.toMillis(false));

            updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_moon_1x1_layout);
            // The current day's moon schedule supplies the rise, set and current-moon events used
            // by both branches.
            DaySchedule schedule = dataModel.getResults().getMoonCurrentDay();

            // On API 31 and above the widget shows a title, a GPS marker, a drawn moon and the
            // drawer's rise/set views. Older versions show a date, rise/set arrows with text, and
            // a rotated phase icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                // set the title
                updateViews.setTextViewText(R.id.text_title, widgetName);

                // hide location arrow if we don't have GPS set
                if (WidgetPreferenceStore.getLocationType(context, appWidgetId) == WidgetPreferenceStore.LocationType.GPS) {
                    updateViews.setViewVisibility(R.id.location_gps_arrow, View.VISIBLE);
                }
                else {
                    updateViews.setViewVisibility(R.id.location_gps_arrow, View.GONE);
                }

                CelestialEvent moon = schedule.getEventByType(CelestialEvent.EventType.CurrentMoon);
                if (moon.getDeltaAltitude() >= -0.8333333333333334) {
                    updateViews.setViewVisibility(R.id.moon_image_below, View.INVISIBLE);
                }
                else {
                    updateViews.setViewVisibility(R.id.moon_image_below, View.VISIBLE);
                }
                boolean waxing = moon.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing;
                // The phase image is drawn from illumination, bright limb angle and the waxing
                // flag. Its bitmap is extracted because RemoteViews takes a Bitmap, not a
                // Drawable.
                BitmapDrawable bitMap = MoonPhaseView.createMoonDrawable(context, moon.getIllumination(),
                        moon.getBrightLimbAngle(), waxing, false, R.drawable.moon_full_256);
                updateViews.setImageViewBitmap(R.id.img_moon_phase, bitMap.getBitmap());

                if (moon.getDeltaAltitude() >= 0.125) {
                    updateViews.setViewVisibility(R.id.moon_image_below, View.INVISIBLE);
                }
                else {
                    updateViews.setViewVisibility(R.id.moon_image_below, View.VISIBLE);
                }

                // The rise/set rows come from the same model and time, so they match the phase
                // drawn above.
                SunMoonWidgetDrawer.updateMoonRiseSet(context, timeZoneId, time, dataModel, updateViews, null, true);
            }
            else {
                // Below API 31 we have an older style update
                updateViews.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, time).toString());

                // By default the rise fills the upper slot and the set fills the lower slot. For
                // example, with a set at 03:00 and a rise at 14:00, the set is earlier, so the
                // views are swapped. The set arrow and text then land in the upper, moonrise-named
                // slot, and the earlier event shows first.
                int RISES_VIEW = R.id.img_moonrise_arrow;
                int SETS_VIEW = R.id.img_moonset_arrow;
                int RISES_TEXT_VIEW = R.id.text_moonrise;
                int SETS_TEXT_VIEW = R.id.text_moonset;

                // decide what sort of arrow to show; when the set comes before the rise the slots are swapped
                CelestialEvent moonRise = schedule.getEventByType(CelestialEvent.EventType.Moonrise);
                CelestialEvent moonSet = schedule.getEventByType(CelestialEvent.EventType.Moonset);
                // The swap needs both events. If either is missing, the default order stays.
                boolean riseIsFirst = !moonRise.missing && !moonSet.missing && moonSet.getTimeMillis() < moonRise.getTimeMillis();
                if (riseIsFirst) {
                    RISES_VIEW = R.id.img_moonset_arrow;
                    SETS_VIEW = R.id.img_moonrise_arrow;
                    RISES_TEXT_VIEW = R.id.text_moonset;
                    SETS_TEXT_VIEW = R.id.text_moonrise;
                }

                updateViews.setImageViewResource(RISES_VIEW, R.drawable.arrow_moonrise);
                updateViews.setImageViewResource(SETS_VIEW, R.drawable.arrow_moonset_top);

                // Rise time
                CelestialEvent moonRise2 = schedule.getEventByType(CelestialEvent.EventType.Moonrise);
                // Without a rise time, the text reflects the rise/set state. Any state not named
                // in the switch leaves the text as it already is.
                if (!moonRise2.missing) {
                    // rise time available
                    t.set(moonRise2.getTimeMillis());
                    updateViews.setTextViewText(RISES_TEXT_VIEW, FormatUtil.formatTime(context, t));
                }
                else {
                    // no rise time
                    // check current status
                    switch (schedule.getMoonRiseSetState()) {
                        case StateAlwaysAbove:
                            updateViews.setTextViewText(RISES_TEXT_VIEW, resources.getString(R.string.overlay_value_above));
                            break;
                        case StateAlwaysBelow:
                            updateViews.setTextViewText(RISES_TEXT_VIEW, resources.getString(R.string.overlay_value_below));
                            break;
                        case StateNoRise:
                            updateViews.setTextViewText(RISES_TEXT_VIEW, resources.getString(R.string.overlay_value_none));
                            break;
                    }
                }

                // Set time
                CelestialEvent moonSet2 = schedule.getEventByType(CelestialEvent.EventType.Moonset);
                // This mirrors the rise handling; here the StateNoSet case shows the none string.
                if (!moonSet2.missing) {
                    // set time available
                    t.set(moonSet2.getTimeMillis());
                    updateViews.setTextViewText(SETS_TEXT_VIEW, FormatUtil.formatTime(context, t).toString());
                }
                else {
                    // no set time
                    // check current status
                    switch (schedule.getMoonRiseSetState()) {
                        case StateAlwaysAbove:
                            updateViews.setTextViewText(SETS_TEXT_VIEW, resources.getString(R.string.overlay_value_above));
                            break;
                        case StateAlwaysBelow:
                            updateViews.setTextViewText(SETS_TEXT_VIEW, resources.getString(R.string.overlay_value_below));
                            break;
                        case StateNoSet:
                            updateViews.setTextViewText(SETS_TEXT_VIEW, resources.getString(R.string.overlay_value_none));
                    }
                }

                // The current-moon event supplies illumination, wax/wane state and bright limb
                // angle for the icon.
                CelestialEvent moon = schedule.getEventByType(CelestialEvent.EventType.CurrentMoon);

                // Draw the Moon phase
                try {
                    Matrix matrix = new Matrix();
                    // Rotation is about (50, 50), the centre of the 100x100 region copied below,
                    // so the icon turns in place by the bright limb angle. An angle of 90 turns it
                    // a quarter turn.
                    matrix.setRotate(moon.getBrightLimbAngle(), 50f, 50f);
                    // The icon is chosen from illumination and wax/wane state. If decoding or
                    // createBitmap throws, the catch decodes the same icon again and shows it
                    // without rotation.
                    updateViews.setImageViewBitmap(R.id.img_moon_phase, Bitmap.createBitmap(
                            BitmapFactory.decodeResource(context.getResources(),
                                    MoonPhaseIcons.getMoonPhaseIcon(moon.getIllumination(), moon.getWaxWaneState()),
                                    MoonPhaseIcons.getDecodeOptions()),
                            0, 0, 100, 100, matrix, false));
                } catch (Exception err) {
                    // matrix caused an error, so only display the moon icon without the bright limb angle
                    updateViews.setImageViewBitmap(R.id.img_moon_phase,
                            BitmapFactory.decodeResource(context.getResources(),
                                    MoonPhaseIcons.getMoonPhaseIcon(moon.getIllumination(), moon.getWaxWaneState()),
                                    MoonPhaseIcons.getDecodeOptions()));
                }
            }

            // Apply a background based on the widget preferences
            updateViews.setInt(R.id.widget_container, "setBackgroundColor", backgroundColour);

            // On API 31 and above a tap launches the app; older versions open the mode-select
            // intent instead, both bound to this widget's id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent pendingIntent = WidgetUpdateHelper.getLaunchAppIntent(context, appWidgetId);
                updateViews.setOnClickPendingIntent(R.id.widget_container, pendingIntent);
            }
            else {
                PendingIntent pendingIntent = WidgetUpdateHelper.getModeSelectIntent(context, appWidgetId);
                updateViews.setOnClickPendingIntent(R.id.widget_container, pendingIntent);
            }

            // The views built here replace the widget's whole view for this id.
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);

        } catch (Exception err) {
            // The error is both printed and logged; no partial update is sent.
            err.printStackTrace();
            Logger.log("Moon1x1Widget: error updating: " + err);
        }
    }
}

/*
 * Builds a moon widget showing today's moonrise and moonset, each with its time, an angle,
 * illumination with a wax/wane sign, a phase name and a rotated phase icon, plus a title, the date
 * and a large moon image. updateWidget runs the SunMoonDataModel calculation for the stored
 * location and zone, fills the rise slot, then the set slot, then the shared image and header, and
 * pushes the views. refreshWidget reloads the stored settings and calls it. On delete the
 * lifecycle callbacks clear per-widget preferences, and updates, broadcasts and the disable event
 * are passed to WidgetIntentService.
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
import android.widget.RemoteViews;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.util.MoonPhaseIcons;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.view.MoonPhaseView;

import java.util.TimeZone;

import logging.Logger;

/**
 * Implementation of App Widget functionality.
 */
public class MoonWidget extends AppWidgetProvider {
    /**
     * Draws one widget instance for the present moment at location in locationTimezone; useAzimuth
     * picks which angle is shown for both events.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Location location, String locationTimezone, String title, boolean useAzimuth) {

        int backgroundColor = WidgetPreferenceStore.getBackgroundColor(context, appWidgetId);

        Logger.log("MoonWidget.updateAppWidget(): id:" + appWidgetId + " title: " + title + " backgroundColor: " + backgroundColor );

        // nowDate is used twice: its millis drive the calculation, and the same value later gives
        // the date text.
        final Time nowDate = new Time(locationTimezone);
        nowDate.setToNow();

        // eventTime is shared by both slots and is re-set before each time is formatted.
        final Time eventTime = new Time(locationTimezone);

        Resources resources = context.getResources();

        SunMoonDataModel sunMoonDataModel = SunMoonDataModel.getInstance();

        // The zone is set before calculateFor, and results are read only after that call, so the
        // day's events come out in the widget's zone.
        sunMoonDataModel.setTimeZone(TimeZone.getTimeZone(locationTimezone));

        sunMoonDataModel.calculateFor(context, location, nowDate.toMillis(false));

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_moon_2x3_layout);

        // Both lookups below are dereferenced without a null check, so getEventByType has to
        // return an event object for each type, with missing flagging an absent one.
        DaySchedule events = sunMoonDataModel.getResults().getMoonCurrentDay();

        CelestialEvent moonriseEvent = events.getEventByType(CelestialEvent.EventType.Moonrise);
        CelestialEvent moonsetEvent = events.getEventByType(CelestialEvent.EventType.Moonset);

        // If either event is missing, moonrise is always placed in the first slot. Otherwise
        // the earlier event goes first. For example, a set at 06:10 and a rise at 18:40 puts the
        // moonset in slot 1.
        boolean showMoonsetFirst = (moonriseEvent.missing || moonsetEvent.missing) ? false : (moonsetEvent.getTimeMillis() < moonriseEvent.getTimeMillis());

        // Rise data always goes to the _1 ids and set data to the _2 ids; showMoonsetFirst only
        // swaps which layout views those ids name. With showMoonsetFirst true, text_time_id_1 is
        // R.id.text_moonset and receives the moonrise time.
        int text_title_id_1 = showMoonsetFirst ? R.id.text_moon_set_title : R.id.text_moon_rise_title;
        int text_time_id_1 = showMoonsetFirst ? R.id.text_moonset : R.id.text_moonrise;
        int text_phase_id_1 = showMoonsetFirst ? R.id.text_moonset_phase : R.id.text_moonrise_phase;
        int text_info_id_1 = showMoonsetFirst ? R.id.text_moonset_info : R.id.text_moonrise_info;
        int img_phase_id_1 = showMoonsetFirst ? R.id.img_moonset_phase : R.id.img_moonrise_phase;
        int text_angle_id_1 = showMoonsetFirst ? R.id.text_moonset_angle : R.id.text_moonrise_angle;
        int text_title_id_2 = showMoonsetFirst ? R.id.text_moon_rise_title : R.id.text_moon_set_title;
        int text_time_id_2 = showMoonsetFirst ? R.id.text_moonrise : R.id.text_moonset;
        int text_info_id_2 = showMoonsetFirst ? R.id.text_moonrise_info : R.id.text_moonset_info;
        int text_phase_id_2 = showMoonsetFirst ? R.id.text_moonrise_phase : R.id.text_moonset_phase;
        int img_phase_id_2 = showMoonsetFirst ? R.id.img_moonrise_phase : R.id.img_moonset_phase;
        int text_angle_id_2 = showMoonsetFirst ? R.id.text_moonrise_angle : R.id.text_moonset_angle;

        // The moonrise title goes to whichever view is slot 1, so the label follows the swapped
        // data.
        views.setTextViewText(text_title_id_1, resources.getString(R.string.overlay_title_moonrise));
        views.setTextViewText(text_title_id_2, resources.getString(R.string.overlay_title_moonset));

        views.setTextColor(text_title_id_1, resources.getColor(R.color.moon_rise));
        // The colour of slot 2's title depends on the API level: moon_set on 31+ and
        // moon_set_widget below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setTextColor(text_title_id_2, resources.getColor(R.color.moon_set));
        } else {
            views.setTextColor(text_title_id_2, resources.getColor(R.color.moon_set_widget));
        }

        // Stays true until the moonrise icon is copied to the pre-31 big image, which happens only
        // when showMoonsetFirst is false; the moonset block checks it before writing the same
        // view.
        boolean controlMoonPhaseImg = true;

        // A missing event is one with no time to show. In that case its fields are blanked and
        // the rise/set state text is shown instead.
        if( moonriseEvent.missing == false ) {
            // The sign is appended to formatPercent's text: "-" for Waning and "+" for any other
            // state.
            String illuminationPercent = FormatUtil.formatPercent(moonriseEvent.getIllumination());
            illuminationPercent += moonriseEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+";

            // Re-set so formatTime reads the moonrise instant.
            eventTime.set(moonriseEvent.getTimeMillis());
            views.setTextViewText(text_time_id_1, FormatUtil.formatTime(context, eventTime));

            // useAzimuth decides whether the angle column shows the true azimuth or the azimuth.
            double moonAngle = useAzimuth ? moonriseEvent.getTrueAzimuth() : moonriseEvent.getAzimuth();
            String angleStr = FormatUtil.formatDegrees( moonAngle );
            views.setTextViewText(text_angle_id_1, angleStr);

            views.setTextViewText(text_info_id_1, illuminationPercent);

            // Rotate image
            try {
                Matrix matrix = new Matrix();
                // The image is rotated by the event's bright limb angle around point (50, 50), the
                // centre of the 100x100 region copied below.
                matrix.setRotate( moonriseEvent.getBrightLimbAngle(), 50, 50 );

                // MoonPhaseIcons picks the icon from illumination and wax/wane state, and the
                // top-left 100x100 pixels are then copied through the rotation matrix.
                Bitmap moonImage = BitmapFactory.decodeResource(context.getResources(), MoonPhaseIcons.getMoonPhaseIcon(moonriseEvent.getIllumination(), moonriseEvent.getWaxWaneState()), MoonPhaseIcons.getDecodeOptions());
                // Bitmap.createBitmap throws if the decoded image is smaller than 100 in either
                // dimension; the catch block then shows the same icon unrotated.
                Bitmap rotatedbitmap = Bitmap.createBitmap(moonImage, 0, 0, 100, 100, matrix, false);

                views.setImageViewBitmap(img_phase_id_1, rotatedbitmap);
                // Pre-31 only: the big image shows the moonrise icon when showMoonsetFirst is
                // false, and the flag is cleared so the moonset block leaves it alone.
                if (!showMoonsetFirst && Build.VERSION.SDK_INT < 31) {
                    views.setImageViewBitmap(R.id.img_moon_phase, rotatedbitmap);
                    controlMoonPhaseImg = false;
                }
            } catch (Exception ex) {
                Bitmap moonImage = BitmapFactory.decodeResource(context.getResources(), MoonPhaseIcons.getMoonPhaseIcon(moonriseEvent.getIllumination(), moonriseEvent.getWaxWaneState()), MoonPhaseIcons.getDecodeOptions());
                views.setImageViewBitmap(img_phase_id_1, moonImage);
                if (!showMoonsetFirst && Build.VERSION.SDK_INT < 31) {
                    views.setImageViewBitmap(R.id.img_moon_phase, moonImage);
                    controlMoonPhaseImg = false;
                }
            }

            // Moon phase
            switch (moonriseEvent.getMoonPhase()) {
                case PhaseNew:
                    views.setTextViewText(text_phase_id_1, resources.getString(R.string.moon_phase_new_moon));
                    break;
                case PhaseFull:
                    views.setTextViewText(text_phase_id_1, resources.getString(R.string.moon_phase_full_moon));
                    break;
                case PhaseWaxingCrescent:
                    views.setTextViewText(text_phase_id_1, resources.getString(R.string.moon_phase_waxing_crescent));
                    break;
                case PhaseWaningCrescent:
                    views.setTextViewText(text_phase_id_1, resources.getString(R.string.moon_phase_waning_crescent));
                    break;
                case PhaseWaxingGibbous:
                    views.setTextViewText(text_phase_id_1, resources.getString(R.string.moon_phase_waxing_gibbous));
                    break;
                case PhaseWaningGibbous:
                    views.setTextViewText(text_phase_id_1, resources.getString(R.string.moon_phase_waning_gibbous));
                    break;
                case PhaseFirstQuarter:
                    views.setTextViewText(text_phase_id_1, resources.getString(R.string.moon_phase_first_quarter));
                    break;
                case PhaseLastQuarter:
                    views.setTextViewText(text_phase_id_1, resources.getString(R.string.moon_phase_last_quarter));
                    break;
            }
        } else {
            // Without a moonrise the angle, icon, illumination and phase are blanked, and resource
            // id 0 clears the image.
            views.setTextViewText(text_angle_id_1, "");
            views.setImageViewResource(img_phase_id_1, 0);
            views.setTextViewText(text_info_id_1, "");
            views.setTextViewText(text_phase_id_1, "");

            // Only StateAlwaysAbove, StateNoRise and StateAlwaysBelow write the time text; any
            // other state, or a null one, leaves it unset.
            if( events.getMoonRiseSetState() != null ) {
                switch( events.getMoonRiseSetState() ) {
                    case StateAlwaysAbove:
                        views.setTextViewText(text_time_id_1, resources.getString(R.string.overlay_value_above));
                        break;

                    case StateNoRise:
                        views.setTextViewText(text_time_id_1, resources.getString(R.string.overlay_value_none));
                        break;

                    case StateAlwaysBelow:
                        views.setTextViewText(text_time_id_1, resources.getString(R.string.overlay_value_below));
                        break;
                }
            }
        }

        // moonriseEvent is reused to hold the Moonset event, and everything up to the end of this
        // block fills slot 2.
        moonriseEvent = events.getEventByType(CelestialEvent.EventType.Moonset);

        if( moonriseEvent.missing == false ) {
            String illuminationPercent = FormatUtil.formatPercent(moonriseEvent.getIllumination());
            illuminationPercent += moonriseEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+";

            eventTime.set(moonriseEvent.getTimeMillis());
            views.setTextViewText(text_time_id_2, (FormatUtil.formatTime(context, eventTime)));

            // Same choice as for moonrise: the true azimuth when useAzimuth is set, otherwise the
            // plain azimuth.
            String angleStr = FormatUtil.formatDegrees( useAzimuth ? moonriseEvent.getTrueAzimuth() : moonriseEvent.getAzimuth());
            views.setTextViewText(text_angle_id_2, angleStr);

            views.setTextViewText(text_info_id_2, illuminationPercent);

            // Rotate image
            try {
                Matrix matrix = new Matrix();
                // Rotated about (50, 50), the centre of the 100x100 copy, as in the moonrise
                // block.
                matrix.setRotate( moonriseEvent.getBrightLimbAngle(), 50, 50 );

                Bitmap moonImage = BitmapFactory.decodeResource(context.getResources(), MoonPhaseIcons.getMoonPhaseIcon(moonriseEvent.getIllumination(), moonriseEvent.getWaxWaneState()), MoonPhaseIcons.getDecodeOptions());
                Bitmap rotatedbitmap = Bitmap.createBitmap(moonImage, 0, 0, 100, 100, matrix, false);

                views.setImageViewBitmap(img_phase_id_2, rotatedbitmap);
                // The moonset icon fills the pre-31 big image only when the rise block did not,
                // for example when showMoonsetFirst is true or there is no moonrise.
                if (controlMoonPhaseImg && Build.VERSION.SDK_INT < 31) {
                    views.setImageViewBitmap(R.id.img_moon_phase, rotatedbitmap);
                }
            } catch (Exception ex) {
                Bitmap moonImage = BitmapFactory.decodeResource(context.getResources(), MoonPhaseIcons.getMoonPhaseIcon(moonriseEvent.getIllumination(), moonriseEvent.getWaxWaneState()), MoonPhaseIcons.getDecodeOptions());
                views.setImageViewBitmap(img_phase_id_2, moonImage);
                if (controlMoonPhaseImg && Build.VERSION.SDK_INT < 31) {
                    views.setImageViewBitmap(R.id.img_moon_phase, moonImage);
                }
            }

            // Moon phase
            switch (moonriseEvent.getMoonPhase()) {
                case PhaseNew:
                    views.setTextViewText(text_phase_id_2, resources.getString(R.string.moon_phase_new_moon));
                    break;
                case PhaseFull:
                    views.setTextViewText(text_phase_id_2, resources.getString(R.string.moon_phase_full_moon));
                    break;
                case PhaseWaxingCrescent:
                    views.setTextViewText(text_phase_id_2, resources.getString(R.string.moon_phase_waxing_crescent));
                    break;
                case PhaseWaningCrescent:
                    views.setTextViewText(text_phase_id_2, resources.getString(R.string.moon_phase_waning_crescent));
                    break;
                case PhaseWaxingGibbous:
                    views.setTextViewText(text_phase_id_2, resources.getString(R.string.moon_phase_waxing_gibbous));
                    break;
                case PhaseWaningGibbous:
                    views.setTextViewText(text_phase_id_2, resources.getString(R.string.moon_phase_waning_gibbous));
                    break;
                case PhaseFirstQuarter:
                    views.setTextViewText(text_phase_id_2, resources.getString(R.string.moon_phase_first_quarter));
                    break;
                case PhaseLastQuarter:
                    views.setTextViewText(text_phase_id_2, resources.getString(R.string.moon_phase_last_quarter));
                    break;
            }
        } else {
            // Without a moonset the slot 2 fields are blanked in the same way as slot 1.
            views.setTextViewText(text_angle_id_2, "");
            views.setImageViewResource(img_phase_id_2, 0);
            views.setTextViewText(text_info_id_2, "");
            views.setTextViewText(text_phase_id_2, "");

            // Mirrors the moonrise case, but the no-event state checked here is StateNoSet rather
            // than StateNoRise.
            if( events.getMoonRiseSetState() != null ) {
                switch( events.getMoonRiseSetState() ) {
                    case StateAlwaysAbove:
                        views.setTextViewText(text_time_id_2, resources.getString(R.string.overlay_value_above));
                        break;

                    case StateNoSet:
                        views.setTextViewText(text_time_id_2, resources.getString(R.string.overlay_value_none));
                        break;

                    case StateAlwaysBelow:
                        views.setTextViewText(text_time_id_2, resources.getString(R.string.overlay_value_below));
                        break;
                }
            }
        }

        // On API 31+ the big image comes from the CurrentMoon event, the moon at nowDate, rendered
        // on the moon_full_256 base; the pre-31 copies above are skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            CelestialEvent moonNow = sunMoonDataModel.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.CurrentMoon);
            // Any state other than Waxing is passed to the renderer as waning.
            final boolean isWaxing = moonNow.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing;

            BitmapDrawable drawable = MoonPhaseView.createMoonDrawable(context, moonNow.getIllumination(), moonNow.getBrightLimbAngle(), isWaxing, false, R.drawable.moon_full_256);

            views.setImageViewBitmap(R.id.img_moon_phase, drawable.getBitmap());
        }

        views.setTextViewText(R.id.text_title, title);

        views.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);

        // The header date is nowDate, formatted in the location's zone.
        views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, nowDate).toString());

        final PendingIntent modeSelectPendingIntent;
        // On API 31+ a tap launches the app, and on older versions it opens the mode-select
        // intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            modeSelectPendingIntent = WidgetUpdateHelper.getLaunchAppIntent(context, appWidgetId);
        } else {
            modeSelectPendingIntent = WidgetUpdateHelper.getModeSelectIntent(context, appWidgetId);
        }
        views.setOnClickPendingIntent(R.id.widget_container, modeSelectPendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Redraws one widget from its stored location, time zone and title; useAzimuth is passed
     * through unchanged.
     */
    public static void refreshWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean useAzimuth) {
        Location location = WidgetPreferenceStore.getLocation(context, appWidgetId);
        String locationTimezone = WidgetPreferenceStore.getLocationTimezone(context, appWidgetId);
        String title = WidgetPreferenceStore.getTitle(context, appWidgetId);

        updateWidget(context, appWidgetManager, appWidgetId, location, locationTimezone, title, useAzimuth);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Logger.log("MoonWidget.onDeleted(): ");

        // Stored settings are cleared for each deleted widget id.
        for( int widgetId : appWidgetIds) {
            WidgetPreferenceStore.clearWidgetPreferences(context, widgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
        Logger.log("MoonWidget.onDisabled(): ");

        // The framework calls this once the last instance of this provider is removed.
        WidgetIntentService.onWidgetDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        // Only logs; nothing is scheduled from this callback.
        Logger.log( "MoonWidget.onEnabled(): ");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to this class's callbacks;
        // every intent is then also handed to WidgetIntentService.
        super.onReceive(context, intent);

        // -1 is the result when the extra is absent, and the id is used only for logging.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        Logger.log(getClass().getName() + ".onReceive(): id: " + appWidgetId + " action: " + intent.getAction());

        WidgetIntentService.handleBroadcastIntentAction(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        Logger.log( "MoonWidget.onUpdate(): starting service to refresh all..");

        // No drawing happens here; WidgetIntentService receives every id to refresh.
        WidgetIntentService.handleOnUpdate(context, appWidgetManager, appWidgetIds);
    }
}

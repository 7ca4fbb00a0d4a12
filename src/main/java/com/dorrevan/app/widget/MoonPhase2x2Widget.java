/*
 * Builds the home-screen widget that lists the principal moon phases from the current day's moon
 * schedule, and passes the widget lifecycle callbacks on to WidgetIntentService and
 * WidgetPreferenceStore. refreshWidget loads a widget's stored location, time zone and title and
 * hands them to updateWidget. updateWidget runs the SunMoonDataModel calculation for the present
 * moment, walks the moon events and fills numbered phase slots. On API 31 and above it fills two
 * layouts, writing up to eight slots to one and the first four to the other, and registers both by
 * size. Below API 31 it fills up to four slots of a single layout, with full and new moons only.
 */
package com.dorrevan.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Build;
import android.text.format.Time;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.view.MoonPhaseView;

import java.util.Map;
import java.util.TimeZone;

import logging.Logger;

/**
 * Implementation of App Widget functionality.
 */
public class MoonPhase2x2Widget extends AppWidgetProvider {

    /**
     * Renders a crescent or gibbous moon image for a phase event, using the event's illumination and
     * bright limb angle values as the two shape inputs, plus its waxing state. Full and new moons get fixed
     * images from the callers instead.
     */
    @NonNull
    private static BitmapDrawable moonPhaseDrawable(final Context context, final CelestialEvent celestialEvent) {
        // Any wax/wane state other than Waxing, including a null one, is passed to the renderer as
        // waning.
        final boolean isWaxing = celestialEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing;

        // Only illumination, limb angle and waxing change from call to call; the false flag and
        // the moon_full_128 base are the same for every phase drawn here.
        BitmapDrawable moonPhaseDrawable = MoonPhaseView.createMoonDrawable(context, celestialEvent.getIllumination(), celestialEvent.getBrightLimbAngle(), isWaxing, false, R.drawable.moon_full_128);

        return moonPhaseDrawable;
    }

    /**
     * Draws one widget instance for the present moment at location, in locationTimezone, and sends
     * the result to appWidgetManager; what gets built depends on the API level, as the two loops
     * below show.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Location location, String locationTimezone, String title, boolean useAzimuth) {

        final int backgroundColor = WidgetPreferenceStore.getBackgroundColor(context, appWidgetId);

        Logger.log("MoonPhase2x2Widget.updateAppWidget(): id:" + appWidgetId + " title: " + title + " backgroundColor: " + backgroundColor);

        final Time nowDate = new Time(locationTimezone);
        nowDate.setToNow();

        // A single Time object is reused for every event and is re-set with set() before each
        // value is formatted.
        final Time eventTime = new Time(locationTimezone);

        Resources resources = context.getResources();

        SunMoonDataModel sunMoonDataModel = SunMoonDataModel.getInstance();

        // The zone is set before calculateFor, so the calculation for nowDate's millis runs in the
        // widget's zone; getResults below is read only after this call.
        sunMoonDataModel.setTimeZone(TimeZone.getTimeZone(locationTimezone));

        sunMoonDataModel.calculateFor(context, location, nowDate.toMillis(false));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_moon_phase_2x2_layout);
        // viewsSmall stays null below API 31; each use of it sits inside a Build.VERSION_CODES.S
        // check, and S is level 31.
        RemoteViews viewsSmall = null;
        if (Build.VERSION.SDK_INT >= 31) {
            viewsSmall = new RemoteViews(context.getPackageName(), R.layout.widget_moon_phase_widex2_layout);
        }

        DaySchedule events = sunMoonDataModel.getResults().getMoonCurrentDay();

        // API 31+ path: each accepted phase event takes the next slot, up to eight in viewsSmall,
        // and the first four also go to views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int index = 0;
            for (CelestialEvent celestialEvent: events.getEvents()) {
                // Only NewMoon, FirstQuarter, LastQuarter and FullMoon pass; any other event type
                // reaches default and is skipped without taking a slot.
                boolean isPhase = true;
                int phaseResource = R.string.moon_phase_full_moon;
                switch (celestialEvent.getOwner()) {
                    case NewMoon:
                        phaseResource = R.string.moon_phase_new_moon;
                        break;

                    case FirstQuarter:
                        phaseResource = R.string.moon_phase_first_quarter;
                        break;

                    case LastQuarter:
                        phaseResource = R.string.moon_phase_last_quarter;
                        break;

                    case FullMoon:
                        // A full moon with getDistance below 360000 is labelled a super moon:
                        // 357000 gives moon_phase_super_moon, while 380000 keeps
                        // moon_phase_full_moon.
                        if (celestialEvent.getDistance() < 360000) {
                            phaseResource = R.string.moon_phase_super_moon;
                        }
                        break;

                    default:
                        isPhase = false;
                        phaseResource = R.string.moon_phase_full_moon;
                        break;
                }

                if (!isPhase) {
                    continue;
                }

                int imageViewId;
                int phaseTextId;
                int dateTextId;
                // index counts accepted phases only, not all events, and index 0 reaches the final
                // else, so the first phase maps to slot 1. A ninth phase ends the loop.
                if ( index >=8 ) {
                    break;
                } else if ( index == 1) {
                    dateTextId = R.id.text_phase_2_date;
                    imageViewId = R.id.img_phase_2;
                    phaseTextId = R.id.text_phase_2;
                } else if ( index == 2 ) {
                    dateTextId = R.id.text_phase_3_date;
                    imageViewId = R.id.img_phase_3;
                    phaseTextId = R.id.text_phase_3;
                } else if ( index == 3 ) {
                    dateTextId = R.id.text_phase_4_date;
                    phaseTextId = R.id.text_phase_4;
                    imageViewId = R.id.img_phase_4;
                } else if ( index == 4 ) {
                    imageViewId = R.id.img_phase_5;
                    phaseTextId = R.id.text_phase_5;
                    dateTextId = R.id.text_phase_5_date;
                } else if ( index == 5) {
                    imageViewId = R.id.img_phase_6;
                    phaseTextId = R.id.text_phase_6;
                    dateTextId = R.id.text_phase_6_date;
                } else if ( index == 6) {
                    imageViewId = R.id.img_phase_7;
                    phaseTextId = R.id.text_phase_7;
                    dateTextId = R.id.text_phase_7_date;
                } else if ( index == 7) {
                    imageViewId = R.id.img_phase_8;
                    phaseTextId = R.id.text_phase_8;
                    dateTextId = R.id.text_phase_8_date;
                } else {
                    dateTextId = R.id.text_phase_1_date;
                    phaseTextId = R.id.text_phase_1;
                    imageViewId = R.id.img_phase_1;
                }

                // eventTime is re-set here, so both formatDateLong calls below use this event's
                // time.
                eventTime.set(celestialEvent.getTimeMillis());
                // Only slots 1 to 4 are written to views; from index 4 on, the phase goes to
                // viewsSmall alone.
                if (index < 4) {
                    // Full and new moons use fixed images, and quarters are rendered from the
                    // event's illumination and limb angle.
                    if (celestialEvent.getOwner() == CelestialEvent.EventType.FullMoon) {
                        views.setImageViewResource(imageViewId, R.drawable.moon_full_128);
                    } else if (celestialEvent.getOwner() == CelestialEvent.EventType.NewMoon) {
                        views.setImageViewResource(imageViewId, R.drawable.moon_new_128);
                    } else {
                        views.setImageViewBitmap(imageViewId, moonPhaseDrawable(context, celestialEvent).getBitmap());
                    }
                    views.setTextViewText(phaseTextId, resources.getString(phaseResource));
                    views.setTextViewText(dateTextId, FormatUtil.formatDateLong(context, eventTime));
                }

                if (celestialEvent.getOwner() == CelestialEvent.EventType.FullMoon) {
                    viewsSmall.setImageViewResource(imageViewId, R.drawable.moon_full_128);
                } else if (celestialEvent.getOwner() == CelestialEvent.EventType.NewMoon) {
                    viewsSmall.setImageViewResource(imageViewId, R.drawable.moon_new_128);
                } else {
                    viewsSmall.setImageViewBitmap(imageViewId, moonPhaseDrawable(context, celestialEvent).getBitmap());
                }
                viewsSmall.setTextViewText(phaseTextId, resources.getString(phaseResource));
                viewsSmall.setTextViewText(dateTextId, FormatUtil.formatDateLong(context, eventTime));
                // Incremented only after both view sets are filled for an accepted phase.
                index++;
            }
        } else {
            // Pre-API-31 path: only NewMoon and FullMoon events are shown, up to four, each as a
            // drawable icon with date and time text in views. Quarters reach default and are
            // skipped.
            int index = 0;
            for (CelestialEvent celestialEvent: events.getEvents()) {
                boolean isPhase = true;
                // Here phaseResource is a drawable, not a string: moon_phase_full unless the event
                // is NewMoon.
                int phaseResource = R.drawable.moon_phase_full;
                switch (celestialEvent.getOwner()) {
                    case NewMoon:
                        phaseResource = R.drawable.moon_phase_new;
                        // falls through: new moons are shown like full moons

                    case FullMoon:
                        break;

                    default:
                        isPhase = false;
                        break;
                }

                if (!isPhase) {
                    continue;
                }

                int imageViewId;
                int textViewId;
                // index counts shown phases, as above; the fifth ends the loop, and indexes 0 to 3
                // never reach the final else.
                if ( index >=4 ) {
                    break;
                } else if ( index == 0) {
                    textViewId = R.id.text_phase_1;
                    imageViewId = R.id.img_phase_1;
                } else if ( index == 1) {
                    imageViewId = R.id.img_phase_2;
                    textViewId = R.id.text_phase_2;
                } else if ( index == 2 ) {
                    imageViewId = R.id.img_phase_3;
                    textViewId = R.id.text_phase_3;
                } else if ( index == 3 ) {
                    textViewId = R.id.text_phase_4;
                    imageViewId = R.id.img_phase_4;
                } else {
                    textViewId = R.id.text_phase_1;
                    imageViewId = R.id.img_phase_1;
                }

                eventTime.set(celestialEvent.getTimeMillis());
                views.setImageViewResource(imageViewId, phaseResource);
                // A full-phase event nearer than 360000 gets its date wrapped as >date< ahead of
                // the @ time line; the test reads getMoonPhase rather than the event owner.
                if (celestialEvent.getDistance() < 360000 && celestialEvent.getMoonPhase() == MoonUtil.MoonPhase.PhaseFull) {
                    views.setTextViewText(textViewId, ">" + FormatUtil.formatDate(context, eventTime) + "<\n@ " + FormatUtil.formatTime(context, eventTime));
                } else {
                    views.setTextViewText(textViewId, FormatUtil.formatDate(context, eventTime) + "\n@ " + FormatUtil.formatTime(context, eventTime));
                }
                index++;
            }
        }

        // Title, background colour and click action are applied to views on every API level;
        // viewsSmall gets its own copies in the API 31 block below.
        views.setTextViewText(R.id.text_title, title);

        views.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);

        final PendingIntent modeSelectPendingIntent;
        // On API 31+ a tap launches the app, and on older versions it opens the mode-select intent
        // from WidgetUpdateHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            modeSelectPendingIntent = WidgetUpdateHelper.getLaunchAppIntent(context, appWidgetId);
        } else {
            modeSelectPendingIntent = WidgetUpdateHelper.getModeSelectIntent(context, appWidgetId);
        }
        views.setOnClickPendingIntent(R.id.widget_container, modeSelectPendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The GPS arrow shows only when the widget's stored location type is GPS, and it is
            // set only on API 31+, in both layouts.
            WidgetPreferenceStore.LocationType locationType = WidgetPreferenceStore.getLocationType(context, appWidgetId);
            boolean isGPSLocation = locationType == WidgetPreferenceStore.LocationType.GPS;

            views.setViewVisibility(R.id.location_gps_arrow, isGPSLocation ? View.VISIBLE : View.GONE);

            viewsSmall.setViewVisibility(R.id.location_gps_arrow, isGPSLocation ? View.VISIBLE : View.GONE);

            viewsSmall.setTextViewText(R.id.text_title, title);
            viewsSmall.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);
            viewsSmall.setOnClickPendingIntent(R.id.widget_container, WidgetUpdateHelper.getLaunchAppIntent(context, appWidgetId));
        }

        // The two layouts are keyed by size, views under 110x117 and viewsSmall under 230x117.
        // RemoteViewsCreator.create turns the map into the single RemoteViews that is pushed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Map<SizeF, RemoteViews> viewMap = new ArrayMap<>();
            final SizeF smallSize = new SizeF(110f, 117f);
            viewMap.put(smallSize, views);
            final SizeF largeSize = new SizeF(230f, 117f);
            viewMap.put(largeSize, viewsSmall);

            appWidgetManager.updateAppWidget(appWidgetId, RemoteViewsCreator.create(viewMap));
        } else {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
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
        Logger.log("MoonPhase2x2Widget.onDeleted(): ");

        // Stored settings are cleared for each deleted widget id.
        for( int widgetId : appWidgetIds) {
            WidgetPreferenceStore.clearWidgetPreferences(context, widgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
        Logger.log("MoonPhase2x2Widget.onDisabled(): ");

        // The framework calls this once the last instance of this provider is removed.
        WidgetIntentService.onWidgetDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        Logger.log( "MoonPhase2x2Widget.onEnabled(): ");

        // Runs when the first instance is added; scheduling of periodic refreshes is handed to
        // WidgetIntentService.
        WidgetIntentService.scheduleRefreshWorkers(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to this class's callbacks;
        // every intent is then also handed to WidgetIntentService, whatever its action.
        super.onReceive(context, intent);

        // -1 is the result when the extra is absent, and the id is used only in the log line.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        Logger.log(getClass().getName() + ".onReceive(): id: " + appWidgetId + " action: " + intent.getAction());

        WidgetIntentService.handleBroadcastIntentAction(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.log("MoonPhase2x2Widget.onUpdate(): starting service to refresh all..");

        // No drawing happens here; WidgetIntentService receives every id to refresh.
        WidgetIntentService.handleOnUpdate(context, appWidgetManager, appWidgetIds);
    }
}

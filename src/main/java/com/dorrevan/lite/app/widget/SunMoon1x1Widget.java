/*
 * Renders one day's moonrise, moonset, sunrise and sunset times and today's date into a small
 * home-screen widget, one widget id per call. updateWidget reads the id's stored location, time
 * zone id and title from WidgetPrefs and passes them to updateAppWidget. updateAppWidget points
 * the shared AstronomyEngine singleton at that zone and location, reads the computed rise/set
 * data, fills a RemoteViews layout and pushes it to AppWidgetManager. The framework callbacks only
 * log, clear per-id prefs on deletion, or defer to WidgetIntentService.
 */
package com.dorrevan.lite.app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.pririlix.sunsurveyorcore.model.AstronomyEngine;
import com.pririlix.sunsurveyorcore.model.DailyRiseSet;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;

import logging.Logger;

import java.util.TimeZone;

public class SunMoon1x1Widget extends AppWidgetProvider {

	/**
	 * Builds and pushes the whole layout for one widget id. The engine is shared global state, so
	 * this call and any other caller of AstronomyEngine overwrite each other's zone and location;
	 * the steps must run in order: set the zone, call update, then read getRiseSetData. An event
	 * with a concrete time is shown as a formatted time. A special event is shown as the above,
	 * below or none string chosen from the body's state.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
								 int appWidgetId, Location location, String timeZoneId, String title, boolean showApparentAngle) {

		int backgroundColor = WidgetPrefs.getBackgroundColor(context, appWidgetId);

		Logger.log("SunMoon1x1Widget.updateAppWidget(): id:" + appWidgetId + " title: " + title + " backgroundColor: " + backgroundColor);

		// currentTime does two jobs: it is the instant passed to the engine, and it supplies the
		// date label set near the end, so both always refer to the same moment in the widget's
		// zone.
		Time currentTime = new Time(timeZoneId);		// current date display
		currentTime.setToNow();

		// Scratch Time in the widget's zone, reset with each event's millis before formatting, so
		// every time label reads as wall-clock time in that zone rather than the device's zone.
		Time t = new Time(timeZoneId);
		Resources resources = context.getResources();

		AstronomyEngine engine = AstronomyEngine.getInstance();
		engine.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		// toMillis(false) tells android.text.format.Time to honour its daylight-saving field when
		// converting to epoch millis.
		engine.update(context, location, currentTime.toMillis(false));

		// Construct the RemoteViews object
	    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_moon_1x1_layout);

	    // refresh the data
	    DailyRiseSet moon = engine.getRiseSetData().getMoon();

        RiseSetEvent moonriseEvent = moon.getEvent(RiseSetEvent.RiseSetType.Moonrise);
        RiseSetEvent moonsetEvent = moon.getEvent(RiseSetEvent.RiseSetType.Moonset);

        // The left slot normally holds moonrise. When both events have real times and the moonset
        // comes first, the two slots trade places. For example, with a moonset at 09:00 and a
        // moonrise at 21:00, the left slot shows the 09:00 set. If either event is special, the
        // default rise-then-set order is kept.
        boolean swapEventOrder = !moonriseEvent.special && !moonsetEvent.special && (moonsetEvent.getTimeMillis() < moonriseEvent.getTimeMillis());

	    // determine which order to put the events
	    int arrowImageId1 = swapEventOrder ? R.id.img_moonset_arrow : R.id.img_moonrise_arrow;
	    // The text view ids are picked once here. Every text write below goes through these
	    // variables, so the chosen order carries through to the text written into both slots.
	    int leftTextId = swapEventOrder ? R.id.text_moonset : R.id.text_moonrise;
	    int arrowImageId2 = swapEventOrder ? R.id.img_moonrise_arrow : R.id.img_moonset_arrow;
	    int rightTextId = swapEventOrder ? R.id.text_moonrise : R.id.text_moonset;

	    // set the arrow icons
	    views.setImageViewResource(arrowImageId1, R.drawable.arrow_moonrise);
	    views.setImageViewResource(arrowImageId2, R.drawable.arrow_moonset_top);



        // handle the moonrise event
        moonriseEvent = moon.getEvent(RiseSetEvent.RiseSetType.Moonrise);
        // A moonrise with a real time goes into whichever slot the swap chose for it, which is the
        // right slot when the set comes first.
        if (!moonriseEvent.special)
        {
            t.set(moonriseEvent.getTimeMillis());
            views.setTextViewText(leftTextId, FormatUtil.formatTime(context, t));
        }
        else
        {
            int strResId;
            // With no moonrise time, the label comes from the moon's overall state. Only the
            // always-above, always-below and no-rise states write text; any other state leaves
            // this slot as the layout defines it.
            switch (moon.getMoonState())
            {
                case StateAlwaysAbove:
                    strResId = R.string.overlay_value_above;
                    views.setTextViewText(leftTextId, resources.getString(strResId));
                    break;

                case StateAlwaysBelow:
                    strResId = R.string.overlay_value_below;
                    views.setTextViewText(leftTextId, resources.getString(strResId));
                    break;

                case StateNoRise:
                    strResId = R.string.overlay_value_none;
                    views.setTextViewText(leftTextId, resources.getString(strResId));
                    break;
            }
        }

        // handle the moonset event
        moonsetEvent = moon.getEvent(RiseSetEvent.RiseSetType.Moonset);
        // Mirror of the moonrise branch for the other slot. Here the state that yields the none
        // string is StateNoSet instead of StateNoRise.
        if (!moonsetEvent.special)
        {
            t.set(moonsetEvent.getTimeMillis());
            views.setTextViewText(rightTextId, FormatUtil.formatTime(context, t).toString());
        }
        else
        {
            int strResId;
            switch (moon.getMoonState())
            {
                case StateAlwaysAbove:
                    strResId = R.string.overlay_value_above;
                    views.setTextViewText(rightTextId, resources.getString(strResId));
                    break;

                case StateAlwaysBelow:
                    strResId = R.string.overlay_value_below;
                    views.setTextViewText(rightTextId, resources.getString(strResId));
                    break;

                case StateNoSet:
                    strResId = R.string.overlay_value_none;
                    views.setTextViewText(rightTextId, resources.getString(strResId));
                    break;
            }
        }

        // Sun rows have fixed view ids: sunrise and sunset never swap, unlike the moon pair.
        DailyRiseSet sun = engine.getRiseSetData().getSun();

        // sunrise event
        RiseSetEvent sunriseEvent = sun.getEvent(RiseSetEvent.RiseSetType.Sunrise);
        if (!sunriseEvent.special)
        {
            t.set(sunriseEvent.getTimeMillis());
            views.setTextViewText(R.id.text_sunrise, FormatUtil.formatTime(context, t));
        }
        else
        {
            int strResId;
            // Same state-to-string rule as the moon: above, below, or none for StateNoRise. Other
            // states write nothing.
            switch (sun.getSunState())
            {
                case StateAlwaysAbove:
                    strResId = R.string.overlay_value_above;
                    views.setTextViewText(R.id.text_sunrise, resources.getString(strResId));
                    break;

                case StateAlwaysBelow:
                    strResId = R.string.overlay_value_below;
                    views.setTextViewText(R.id.text_sunrise, resources.getString(strResId));
                    break;

                case StateNoRise:
                    strResId = R.string.overlay_value_none;
                    views.setTextViewText(R.id.text_sunrise, resources.getString(strResId));
                    break;
            }
        }


        // sunset event
        RiseSetEvent sunsetEvent = sun.getEvent(RiseSetEvent.RiseSetType.Sunset);
        if (!sunsetEvent.special)
        {
            t.set(sunsetEvent.getTimeMillis());
            views.setTextViewText(R.id.text_sunset, FormatUtil.formatTime(context, t));
        }
        else
        {
            int strResId;
            // For sunset, the none string is tied to StateNoSet, so a no-rise day whose sunset is
            // special gets no sunset text here.
            switch (sun.getSunState())
            {
                case StateAlwaysAbove:
                    strResId = R.string.overlay_value_above;
                    views.setTextViewText(R.id.text_sunset, resources.getString(strResId));
                    break;

                case StateAlwaysBelow:
                    strResId = R.string.overlay_value_below;
                    views.setTextViewText(R.id.text_sunset, resources.getString(strResId));
                    break;

                case StateNoSet:
                    strResId = R.string.overlay_value_none;
                    views.setTextViewText(R.id.text_sunset, resources.getString(strResId));
                    break;
            }
        }


	    // background and date display
		views.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);
		// The date label is formatted from the same currentTime used for the engine update, not
		// from any event time.
		views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, currentTime).toString());

        // --- install click listener on the widget ---
        views.setOnClickPendingIntent(R.id.widget_container, WidgetPendingIntents.getClickIntent(context, appWidgetId));

	    // push the views to the widget
	    appWidgetManager.updateAppWidget(appWidgetId, views);
	}

    /**
     * Convenience entry that looks up this id's saved location, zone id and title and forwards
     * them, with showApparentAngle passed through unchanged.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean showApparentAngle) {

        updateAppWidget(context, appWidgetManager, appWidgetId,
                WidgetPrefs.getLocation(context, appWidgetId),
                WidgetPrefs.getTimeZoneId(context, appWidgetId),
                WidgetPrefs.getTitle(context, appWidgetId), showApparentAngle);
    }

	/**
	 * Called when widgets are removed from the home screen.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Removes the stored prefs for each deleted id. An empty id array does nothing.
		Logger.log("SunMoon1x1Widget.onDeleted(): ");

		// remove the widget pref
		for (int i=0; i < appWidgetIds.length; i++) {

			// remove the widget prefs
			WidgetPrefs.remove(context, appWidgetIds[i]);
		}
	}

	@Override
	public void onDisabled(Context context) {
		Logger.log("SunMoon1x1Widget.onDisabled(): ");

        // Runs when no instances of this provider remain. The shared service is told so it can
        // react; this provider keeps no state of its own.
        WidgetIntentService.onWidgetDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		// Nothing to set up on first placement beyond logging.
		Logger.log("SunMoon1x1Widget.onEnabled(): ");
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // No views are built here. All ids are handed to WidgetIntentService.handleOnUpdate, which
        // performs the refresh outside this broadcast callback.
        Logger.log("SunMoon1x1Widget.onUpdate(): starting service to refresh all..");

        // let the IntentService update the widgets
        WidgetIntentService.handleOnUpdate(context, appWidgetManager, appWidgetIds);
	}


}

/*
 * Renders a tall sun-only widget: sunrise and sunset with their angles, morning golden-hour end,
 * solar noon with angle and azimuth, evening golden-hour begin, morning and evening blue-hour
 * ranges, a title and today's date. updateWidget loads the id's location, zone id and title from
 * WidgetPrefs and calls updateAppWidget. updateAppWidget configures the shared AstronomyEngine
 * singleton, reads the sun's DailyRiseSet and writes one label per event into a RemoteViews layout
 * before pushing it. Lifecycle callbacks log, clear per-id prefs, or defer to WidgetIntentService.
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

public class SunWidget extends AppWidgetProvider {

	/**
	 * Fills every label of the layout for one id. The shared engine must get the zone, then
	 * update, before getRiseSetData is read. showApparentAngle selects apparent rather than true
	 * angles for sunrise, sunset and noon.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                        Location location, String timeZoneId, String title, boolean showApparentAngle) {

		int backgroundColor = WidgetPrefs.getBackgroundColor(context, appWidgetId);

		Logger.log("SunWidget.updateAppWidget(): id:" + appWidgetId + " title: " + title + " backgroundColor: " + backgroundColor);

		// The same instant drives both the engine update and the date label.
		Time currentTime = new Time(timeZoneId);		// current date display
		currentTime.setToNow();

		// Scratch Time in the widget's zone, re-set to each event's millis before formatting.
		Time t = new Time(timeZoneId);
		Resources resources = context.getResources();

		AstronomyEngine engine = AstronomyEngine.getInstance();
		engine.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		engine.update(context, location, currentTime.toMillis(false));

		// Construct the RemoteViews object
	    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_2x3_layout);
	
	    // refresh the data
	    DailyRiseSet sun = engine.getRiseSetData().getSun();

		RiseSetEvent event = sun.getEvent(RiseSetEvent.RiseSetType.Sunrise);

		// A timed sunrise shows its time and its angle, chosen by showApparentAngle.
		if (!event.special)
		{
			t.set(event.getTimeMillis());
			views.setTextViewText(R.id.text_sunrise, FormatUtil.formatTime(context, t));

			views.setTextViewText(R.id.text_sunrise_angle, FormatUtil.formatDegrees(showApparentAngle ? event.getApparentAngle() : event.getTrueAngle()));

		}
		else
		{
			// A special sunrise has no angle, so the angle label is blanked and the time label
			// shows a state string. Only the above, below and no-rise states write text.
			views.setTextViewText(R.id.text_sunrise_angle, "");

			int strResId;

			switch (sun.getSunState()) {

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
		event = sun.getEvent(RiseSetEvent.RiseSetType.Sunset);

		// Same handling as sunrise. For a special sunset the none string comes from StateNoSet.
		if (!event.special)
		{
			t.set(event.getTimeMillis());
			views.setTextViewText(R.id.text_sunset, FormatUtil.formatTime(context, t));

			views.setTextViewText(R.id.text_sunset_angle, FormatUtil.formatDegrees(showApparentAngle ? event.getApparentAngle() : event.getTrueAngle()));
		}
		else
		{
			views.setTextViewText(R.id.text_sunset_angle, "");

			int strResId;
			String value;

			switch (sun.getSunState()) {

				case StateAlwaysAbove:
					strResId = R.string.overlay_value_above;
					value = resources.getString(strResId);
					views.setTextViewText(R.id.text_sunset, value);
					break;

				case StateAlwaysBelow:
					strResId = R.string.overlay_value_below;
					value = resources.getString(strResId);
					views.setTextViewText(R.id.text_sunset, value);
					break;

				case StateNoSet:
					strResId = R.string.overlay_value_none;
					value = resources.getString(strResId);
					views.setTextViewText(R.id.text_sunset, value);
					break;
			}
		}

		// golden hour end
		event = sun.getEvent(RiseSetEvent.RiseSetType.GoldenHourMorningEnd);
		// Golden-hour labels do not consult the sun state: any special event simply shows the none
		// string.
		if (!event.special)
		{
			t.set(event.getTimeMillis());
			views.setTextViewText(R.id.text_golden_hour_end, FormatUtil.formatTime(context, t));
		}
		else
		{
			views.setTextViewText(R.id.text_golden_hour_end, resources.getString(R.string.overlay_value_none));
		}

		// sun noon
		RiseSetEvent noonEvent = sun.getEvent(RiseSetEvent.RiseSetType.SolarNoon);
		if (!noonEvent.special)
		{
			t.set(noonEvent.getTimeMillis());
			views.setTextViewText(R.id.text_sun_noon, FormatUtil.formatTime(context, t));

			// Shown as "angle, azimuth", both formatted by formatDegrees. The angle follows
			// showApparentAngle; the azimuth does not.
			String degreesString = FormatUtil.formatDegrees(showApparentAngle ? noonEvent.getApparentAngle() : noonEvent.getTrueAngle()) + ", " + FormatUtil.formatDegrees(noonEvent.getAzimuth());
			views.setTextViewText(R.id.text_sun_noon_angle, degreesString);
		}
		else
		{
			// A special noon blanks the angle, and the time label ends up showing the none string.
			views.setTextViewText(R.id.text_sun_noon_angle, "");
			views.setTextViewText(R.id.text_sun_noon, "");
			views.setTextViewText(R.id.text_sun_noon, resources.getString(R.string.overlay_value_none));
		}

		// golden hour begin
		event = sun.getEvent(RiseSetEvent.RiseSetType.GoldenHourEveningBegin);
		if (!event.special)
		{
			t.set(event.getTimeMillis());
			views.setTextViewText(R.id.text_golden_hour_begin, FormatUtil.formatTime(context, t));
		}
		else
		{
			views.setTextViewText(R.id.text_golden_hour_begin, resources.getString(R.string.overlay_value_none));
		}

		// blue hour morning/evening
		event = sun.getEvent(RiseSetEvent.RiseSetType.BlueHourMorningBegin);
		RiseSetEvent event2 = sun.getEvent(RiseSetEvent.RiseSetType.BlueHourMorningEnd);
		// A blue-hour range needs both ends. If either is special, the whole range shows the none
		// string, not a half-range. Otherwise it reads "start - end", each in the widget's zone.
		if (!event.special && !event2.special)
		{
			String result;
			t.set(event.getTimeMillis());
			// toString makes result a String so the end time can be appended with +=.
			result = FormatUtil.formatTime(context, t).toString();

			t.set(event2.getTimeMillis());
			result += " - " + FormatUtil.formatTime(context, t);

			views.setTextViewText(R.id.text_blue_hour_morning, result);
		}
		else
		{
			views.setTextViewText(R.id.text_blue_hour_morning, resources.getString(R.string.overlay_value_none));
		}

		event = sun.getEvent(RiseSetEvent.RiseSetType.BlueHourEveningBegin);
		event2 = sun.getEvent(RiseSetEvent.RiseSetType.BlueHourEveningEnd);

		// Here the text is chosen first and written once after the branch, giving the same output
		// as the morning block.
		String result;
		if (!event.special && !event2.special)
		{
			t.set(event.getTimeMillis());
			result = FormatUtil.formatTime(context, t).toString();

			t.set(event2.getTimeMillis());
			result += " - " + FormatUtil.formatTime(context, t);
		}
		else
		{
			result = resources.getString(R.string.overlay_value_none);
		}

		views.setTextViewText(R.id.text_blue_hour_evening, result);

		// The stored title fills text_title.
		views.setTextViewText(R.id.text_title, title);

	    // background and date display
		views.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);
		views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, currentTime).toString());
	
        // --- install click listener on the widget ---
        views.setOnClickPendingIntent(R.id.widget_container, WidgetPendingIntents.getClickIntent(context, appWidgetId));

	    // push the views to the widget
	    appWidgetManager.updateAppWidget(appWidgetId, views);
	}

    /**
     * Looks up this id's saved location, zone id and title and forwards them. showApparentAngle
     * sets which angle the sunrise, sunset and noon labels show.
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
		// Drops stored prefs for each deleted id. Nothing happens for an empty array.
		Logger.log("SunWidget.onDeleted(): ");
		
		// remove the widget pref
		for (int i=0; i < appWidgetIds.length; i++) {
			
			// remove the widget prefs
			WidgetPrefs.remove(context, appWidgetIds[i]);
		}
	}

	@Override
	public void onDisabled(Context context) {
		Logger.log("SunWidget.onDisabled(): ");

        // Runs once no instances of this provider remain. The shared service is notified.
        WidgetIntentService.onWidgetDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		Logger.log("SunWidget.onEnabled(): ");
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Views are not built here. handleOnUpdate receives every id to refresh.
        Logger.log("SunWidget.onUpdate(): starting service to refresh all..");

        // let the IntentService update the widgets
        WidgetIntentService.handleOnUpdate(context, appWidgetManager, appWidgetIds);
	}


}

/*
 * Renders a 1x1 widget with today's sunrise and sunset times, plus title, date and background
 * colour, for a location and zone stored per widget id. updateAppWidget sets the zone on the
 * shared AstronomyEngine, runs it for the current instant and reads the sun's DailyRiseSet; a
 * missing event falls back to text chosen from the sun's day state. refreshAppWidget fetches
 * location, zone and title from WidgetPrefs before delegating, and the provider callbacks remove
 * per-id preferences and forward updates and disabling to WidgetIntentService.
 */
package com.dorrevan.lite.app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.pririlix.sunsurveyorcore.model.DailyRiseSet;
import com.pririlix.sunsurveyorcore.model.AstronomyEngine;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;

import logging.Logger;

import java.util.TimeZone;

public class Sun1x1Widget extends AppWidgetProvider 
{
	/**
	 * Writes the header views first, then the two event times; the engine is given this widget's
	 * zone and updated before getResults, so the sun data matches this widget's place and day.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId, Location location, String timeZoneId, String title, 
			boolean showApparentAngles) 
	{
		int backgroundColor = WidgetPrefs.getBackgroundColor(context, appWidgetId);

		Logger.debug("Sun1x1Widget.updateAppWidget(): id:" + appWidgetId + " title: " + title 
				+ " backgroundColor: " + backgroundColor);

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_1x1_layout);

		// nowTime is both the instant the engine computes for and the date written below.
		Time nowTime = new Time(timeZoneId);
		nowTime.setToNow();

		// Scratch Time reused for sunrise then sunset; set(millis) replaces its value each time.
		Time displayTime = new Time(timeZoneId);

        Resources res = context.getResources();

        AstronomyEngine engine = AstronomyEngine.getInstance();
        // The zone is set on the shared instance before update so the computation runs in this
        // widget's zone.
        engine.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        engine.update(context, location, nowTime.toMillis(false));

        views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, nowTime).toString());
        views.setTextViewText(R.id.appwidget_text, title);
        views.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);

        WidgetPrefs.refreshPrefs(context, appWidgetId);
        
        DailyRiseSet dailyRiseSet = engine.getResults().getSun();
        CharSequence cs;

        RiseSetEvent event = dailyRiseSet.getEvent(RiseSetEvent.RiseSetType.Sunrise);

        // Only the time is shown. When sunrise is missing, the sun state picks above, below or,
        // for StateNoRise, none; any other state writes nothing to the view.
        if (!event.noEvent) 
        {
            displayTime.set(event.getTimeMillis());
            cs = FormatUtil.formatTime(context, displayTime);
            views.setTextViewText(R.id.text_sunrise, cs);
        }
        else
        {
            switch (dailyRiseSet.getSunState())
            {
                case StateAlwaysAbove:
                    views.setTextViewText(R.id.text_sunrise, res.getString(R.string.overlay_value_above)); 
                    break;

                case StateAlwaysBelow:
                    views.setTextViewText(R.id.text_sunrise, res.getString(R.string.overlay_value_below)); 
                    break;

                case StateNoRise:
                    views.setTextViewText(R.id.text_sunrise, res.getString(R.string.overlay_value_none)); 
                    break;

                default:
                    break;
            }
        }

        event = dailyRiseSet.getEvent(RiseSetEvent.RiseSetType.Sunset);

        // Same fallback as sunrise, except StateNoSet is the case that shows none.
        if (!event.noEvent) 
        {
            displayTime.set(event.getTimeMillis());
            cs = FormatUtil.formatTime(context, displayTime);
            views.setTextViewText(R.id.text_sunset, cs);
        }
        else
        {
            switch (dailyRiseSet.getSunState())
            {
                case StateAlwaysAbove:
                    views.setTextViewText(R.id.text_sunset, res.getString(R.string.overlay_value_above)); 
                    break;

                case StateAlwaysBelow:
                    views.setTextViewText(R.id.text_sunset, res.getString(R.string.overlay_value_below)); 
                    break;

                case StateNoSet:
                    views.setTextViewText(R.id.text_sunset, res.getString(R.string.overlay_value_none)); 
                    break;

                default:
                    break;
            }
        }

		// Add onclick handler
		views.setOnClickPendingIntent(R.id.widget_container, WidgetPendingIntents.getClickIntent(context, appWidgetId));

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Loads this widget's stored location, time-zone id and title by id and redraws it.
	 */
	public static void refreshAppWidget(Context context, AppWidgetManager appWidgetManager, 
			int appWidgetId, boolean showApparentAngles)
	{
		Location location = WidgetPrefs.getLocation(context, appWidgetId);
		String timeZoneId = WidgetPrefs.getTimeZoneId(context, appWidgetId);
		String title = WidgetPrefs.getTitle(context, appWidgetId);
		updateAppWidget(context, appWidgetManager, appWidgetId, 
				location, timeZoneId, title, showApparentAngles);
	}

	/**
	 * Removes the stored preferences of every deleted id; an empty array does nothing.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		Logger.debug("Sun1x1Widget.onDeleted(): ");

		for (int id : appWidgetIds)
		{
			// Remove the widget preferences associated with this id.
			WidgetPrefs.removePrefs(context, id);
		}
	}

	/**
	 * Android calls this when the last instance of this provider is removed; the work is handed to
	 * WidgetIntentService.
	 */
	@Override
	public void onDisabled(Context context)
	{
		Logger.debug("Sun1x1Widget.onDisabled(): ");

		WidgetIntentService.onWidgetDisabled(context);
	}

	@Override
	public void onEnabled(Context context)
	{
		Logger.debug("Sun1x1Widget.onEnabled(): ");
	}

	/**
	 * Redraw work for the given ids is delegated wholly to WidgetIntentService.handleOnUpdate.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		Logger.debug("Sun1x1Widget.onUpdate(): starting service to refresh all..");

		WidgetIntentService.handleOnUpdate(context, appWidgetManager, appWidgetIds);
	}
}

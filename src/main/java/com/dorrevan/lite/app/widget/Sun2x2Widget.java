/*
 * Renders a 2x2 sun widget for a location and zone stored per widget id: sunrise and sunset with
 * altitudes, solar noon with altitude and azimuth, the morning golden-hour end, the evening
 * golden-hour begin, and morning and evening blue-hour ranges. updateAppWidget sets the zone on
 * the shared AstronomyEngine, runs it for the current instant, reads the sun's DailyRiseSet and
 * fills one block of views per event. Sunrise and sunset fall back to the sun's day state when
 * missing; the other blocks fall back to a plain none text. refreshAppWidget and the provider
 * callbacks read and remove per-id preferences and forward updates and disabling to
 * WidgetIntentService.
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

public class Sun2x2Widget extends AppWidgetProvider
{
	/**
	 * Every results read comes after engine.update, since getResults returns what the shared
	 * engine last computed; one scratch Time, displayTime, is reset with set(millis) before each
	 * formatted time.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId, Location location, String timeZoneId, String title, 
			boolean showApparentAngles) 
	{
		int backgroundColor = WidgetPrefs.getBackgroundColor(context, appWidgetId);

		Logger.debug("Sun2x2Widget.updateAppWidget(): id:" + appWidgetId + " title: " + title 
				+ " backgroundColor: " + backgroundColor);

		Time nowTime = new Time(timeZoneId);
		nowTime.setToNow();

		Time displayTime = new Time(timeZoneId);

        Resources res = context.getResources();

        AstronomyEngine engine = AstronomyEngine.getInstance();
        // The zone is set on the shared instance before update so the computation runs in this
        // widget's zone.
        engine.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        engine.update(context, location, nowTime.toMillis(false));

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_2x2_layout);

        views.setTextViewText(R.id.text_title, title);

        DailyRiseSet dailyRiseSet = engine.getResults().getSun();
        // event is reassigned for each lookup, and every branch reads it straight after its own
        // assignment.
        RiseSetEvent event;

        event = dailyRiseSet.getEvent(RiseSetEvent.RiseSetType.Sunrise);

        if (!event.noEvent) 
        {
        	displayTime.set(event.getTimeMillis());
            views.setTextViewText(R.id.text_sunrise, FormatUtil.formatTime(context, displayTime));
            // showApparentAngles picks apparent altitude over plain altitude for the shown angle.
            views.setTextViewText(R.id.text_sunrise_angle, FormatUtil.formatDegrees(showApparentAngles? event.getAltitudeApparent() : event.getAltitude()));
        }
        else
        {
            // With no sunrise the angle is cleared and the time slot shows above, below or, for
            // StateNoRise, none; any other state writes nothing to it.
            views.setTextViewText(R.id.text_sunrise_angle, "");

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

        if (!event.noEvent) 
        {
        	displayTime.set(event.getTimeMillis());
        	views.setTextViewText(R.id.text_sunset, FormatUtil.formatTime(context, displayTime));
            views.setTextViewText(R.id.text_sunset_angle, FormatUtil.formatDegrees(showApparentAngles? event.getAltitudeApparent() : event.getAltitude()));
        }
        else
        {
        	// Same fallback as sunrise, except StateNoSet is the case that shows none.
        	views.setTextViewText(R.id.text_sunset_angle, "");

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

        event = dailyRiseSet.getEvent(RiseSetEvent.RiseSetType.GoldenHourMorningEnd);

        if (!event.noEvent) 
        {
        	displayTime.set(event.getTimeMillis());
        	views.setTextViewText(R.id.text_golden_hour_end, FormatUtil.formatTime(context, displayTime));
        }
        else
        {
            // A missing golden-hour event always shows none, whatever the sun's day state.
            views.setTextViewText(R.id.text_golden_hour_end, res.getString(R.string.overlay_value_none)); 
        }

        event = dailyRiseSet.getEvent(RiseSetEvent.RiseSetType.SolarNoon);

        if (!event.noEvent) 
        {
        	displayTime.set(event.getTimeMillis());
        	views.setTextViewText(R.id.text_sun_noon, FormatUtil.formatTime(context, displayTime));
        	// Angle text is altitude then azimuth, both through formatDegrees, joined by ", ".
        	views.setTextViewText(R.id.text_sun_noon_angle, 
        			FormatUtil.formatDegrees(showApparentAngles? event.getAltitudeApparent() : event.getAltitude()) 
        			+ ", " + FormatUtil.formatDegrees(event.getAzimuth()));
        }
        else
        {
            // With no solar noon the angle is cleared and the time slot ends up showing none.
            views.setTextViewText(R.id.text_sun_noon_angle, "");
            views.setTextViewText(R.id.text_sun_noon, "");
            views.setTextViewText(R.id.text_sun_noon, res.getString(R.string.overlay_value_none)); 
        }

        event = dailyRiseSet.getEvent(RiseSetEvent.RiseSetType.GoldenHourEveningBegin);

        if (!event.noEvent) 
        {
        	displayTime.set(event.getTimeMillis());
        	views.setTextViewText(R.id.text_golden_hour_begin, FormatUtil.formatTime(context, displayTime));
        }
        else
        {
            views.setTextViewText(R.id.text_golden_hour_begin, res.getString(R.string.overlay_value_none)); 
        }

        RiseSetEvent eventBeginMorning = dailyRiseSet.getEvent(RiseSetEvent.RiseSetType.BlueHourMorningBegin);
        RiseSetEvent eventEndMorning = dailyRiseSet.getEvent(RiseSetEvent.RiseSetType.BlueHourMorningEnd);

        // The morning blue-hour range needs both its begin and end; if either is missing the whole
        // range shows none.
        if (!eventBeginMorning.noEvent && !eventEndMorning.noEvent) 
        {
        	CharSequence cs1;
        	CharSequence cs2;

        	displayTime.set(eventBeginMorning.getTimeMillis());
            cs1 = FormatUtil.formatTime(context, displayTime);
            displayTime.set(eventEndMorning.getTimeMillis());
            cs2 = FormatUtil.formatTime(context, displayTime);

            // Both times are formatted through the same displayTime, so cs1 is taken before it is
            // reset; the two are joined as plain strings, such as begin " - " end.
            views.setTextViewText(R.id.text_blue_hour_morning, cs1 + " - " + cs2);
        }
        else
        {
            views.setTextViewText(R.id.text_blue_hour_morning, res.getString(R.string.overlay_value_none)); 
        }

        RiseSetEvent eventBeginEvening = dailyRiseSet.getEvent(RiseSetEvent.RiseSetType.BlueHourEveningBegin);
        RiseSetEvent eventEndEvening = dailyRiseSet.getEvent(RiseSetEvent.RiseSetType.BlueHourEveningEnd);

        // Same rule as the morning range: both evening events must exist, or the range shows none.
        if (!eventBeginEvening.noEvent && !eventEndEvening.noEvent) 
        {
        	CharSequence cs1;
        	CharSequence cs2;

        	displayTime.set(eventBeginEvening.getTimeMillis());
            cs1 = FormatUtil.formatTime(context, displayTime);
            displayTime.set(eventEndEvening.getTimeMillis());
            cs2 = FormatUtil.formatTime(context, displayTime);

            views.setTextViewText(R.id.text_blue_hour_evening, cs1 + " - " + cs2);
        }
        else
        {
            views.setTextViewText(R.id.text_blue_hour_evening, res.getString(R.string.overlay_value_none)); 
        }

        views.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);

        // The printed date comes from nowTime, the computing instant, not from any event's time.
        views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, nowTime).toString());

		// Add onclick handler
		views.setOnClickPendingIntent(R.id.widget_container, WidgetPendingIntents.getClickIntent(context, appWidgetId));

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Loads this widget's stored location, time-zone id and title by id and redraws it;
	 * showApparentAngles is passed through unchanged.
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
		Logger.debug("Sun2x2Widget.onDeleted(): ");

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
		Logger.debug("Sun2x2Widget.onDisabled(): ");

		WidgetIntentService.onWidgetDisabled(context);
	}

	/**
	 * Only logs; no setup is done when the first instance appears.
	 */
	@Override
	public void onEnabled(Context context)
	{
		Logger.debug("Sun2x2Widget.onEnabled(): ");
	}

	/**
	 * Redraw work for the given ids is delegated wholly to WidgetIntentService.handleOnUpdate.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		Logger.debug("Sun2x2Widget.onUpdate(): starting service to refresh all..");

		WidgetIntentService.handleOnUpdate(context, appWidgetManager, appWidgetIds);
	}
}

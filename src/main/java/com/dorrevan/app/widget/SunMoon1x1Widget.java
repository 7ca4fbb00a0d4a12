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
import android.view.View;
import android.widget.RemoteViews;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.widget.drawing.SunMoonWidgetDrawer;

import java.util.TimeZone;

import logging.Logger;

/**
 * Widget implementation that shows sun and moon rise & set times
 */
public class SunMoon1x1Widget extends AppWidgetProvider
{
	/**
	 * Builds and pushes one 1x1 widget instance. On API 31+ the shared drawer fills the views.
	 * Older APIs fill rise and set texts by hand.
	 */
	public static void updateWidget (Context ctx, AppWidgetManager appWidgetManager,
									int appWidgetId, Location location,
									String locationTimezoneName,
									String title,
									boolean showGpsIcon) 
	{
		int backgroundColor = WidgetPreferenceStore.getBackgroundColor(ctx, appWidgetId);
		
		Logger.log("SunMoon1x1Widget.updateAppWidget(): id:" + appWidgetId + " title: " + title + " backgroundColor: " + backgroundColor);
		
		Time nowTime = new Time(locationTimezoneName);
		nowTime.setToNow();
		// One Time object is reused for every formatted event, and each set() overwrites the
		// previous value. It is created with the location's zone so times print in that zone.
		Time timeToFormat = new Time(locationTimezoneName);

        // Construct the RemoteViews object
		Resources resources = ctx.getResources();
		SunMoonDataModel dataModel = SunMoonDataModel.getInstance();
		// The data model is a shared singleton. Its time zone must be set before calculateFor so
		// results match the widget's location.
		dataModel.setTimeZone(TimeZone.getTimeZone(locationTimezoneName));
		dataModel.calculateFor(ctx, location, nowTime.toMillis(false));

		RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_sun_moon_1x1_layout);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			// Use for SDK level 31 and greater
			views.setTextViewText(R.id.text_title, title);
			// The GPS arrow follows the stored location type, not the showGpsIcon parameter.
			views.setViewVisibility(R.id.location_gps_arrow,  WidgetPreferenceStore.getLocationType(ctx, appWidgetId) == WidgetPreferenceStore.LocationType.GPS ? View.VISIBLE : View.GONE);

			// A null large view and true tell the drawer that only this single layout is filled.
			SunMoonWidgetDrawer.updateSunRiseSet(ctx, locationTimezoneName, nowTime, dataModel, views, null, true);
			SunMoonWidgetDrawer.updateMoonRiseSet(ctx, locationTimezoneName, nowTime, dataModel, views, null, true);
		}
		else
		{
			// Use for SDK level prior to 31

			// date
			views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(ctx, nowTime).toString());

			// moon rise & set times
			DaySchedule moonSchedule = dataModel.getResults().getMoonCurrentDay();

			CelestialEvent moonRiseEvent = moonSchedule.getEventByType(CelestialEvent.EventType.Moonrise);
			CelestialEvent moonSetEvent = moonSchedule.getEventByType(CelestialEvent.EventType.Moonset);
			// The earlier event goes into the top slot. Slots are swapped only when both rise and
			// set are real events (neither missing) and the set comes first. For example, a
			// set at 04:10 and a rise at 15:30 put the set time on top.
			boolean moonsetBeforeMoonrise = !moonRiseEvent.missing &&
					!moonSetEvent.missing &&
					moonSetEvent.getTimeMillis() < moonRiseEvent.getTimeMillis();

			int upMoonArrowImageView = moonsetBeforeMoonrise ? R.id.img_moonset_arrow : R.id.img_moonrise_arrow;
			int upMoonTextView = moonsetBeforeMoonrise ? R.id.text_moonset : R.id.text_moonrise;

			int downMoonArrowImageView = moonsetBeforeMoonrise ? R.id.img_moonrise_arrow : R.id.img_moonset_arrow;
			int downMoonTextView = moonsetBeforeMoonrise ? R.id.text_moonrise : R.id.text_moonset;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				views.setImageViewResource(upMoonArrowImageView, R.drawable.ic_moonrise_arrow_up_24);
				views.setImageViewResource(downMoonArrowImageView, R.drawable.ic_moonset_arrow_down_24);
			}
			else
			{
				views.setImageViewResource(upMoonArrowImageView, R.drawable.arrow_moonrise);
				views.setImageViewResource(downMoonArrowImageView, R.drawable.arrow_moonset_top);
			}

			CelestialEvent moonriseEvent = moonSchedule.getEventByType(CelestialEvent.EventType.Moonrise);
			// A missing event has no usable time. In that case the slot shows a text state
			// from the schedule instead. States not listed in the switch leave the slot's previous
			// text.
			if (!moonriseEvent.missing)
			{
				timeToFormat.set(moonriseEvent.getTimeMillis());
				views.setTextViewText(upMoonTextView, FormatUtil.formatTime(ctx, timeToFormat));
			}
			else
			{
				switch (moonSchedule.getMoonRiseSetState())
				{
					case StateAlwaysAbove:
						views.setTextViewText(upMoonTextView, resources.getString(R.string.overlay_value_above));
						break;

					case StateAlwaysBelow:
						views.setTextViewText(upMoonTextView, resources.getString(R.string.overlay_value_below));
						break;

					case StateNoRise:
						views.setTextViewText(upMoonTextView, resources.getString(R.string.overlay_value_none));
						break;
				}
			}

			CelestialEvent moonsetEvent = moonSchedule.getEventByType(CelestialEvent.EventType.Moonset);
			// This slot follows the same rule as moonrise. A missing moonset shows a text
			// state instead of a time.
			if (!moonsetEvent.missing)
			{
				timeToFormat.set(moonsetEvent.getTimeMillis());
				views.setTextViewText(downMoonTextView, FormatUtil.formatTime(ctx, timeToFormat).toString());
			}
			else
			{
				switch (moonSchedule.getMoonRiseSetState())
				{
					case StateAlwaysAbove:
						views.setTextViewText(downMoonTextView, resources.getString(R.string.overlay_value_above));
						break;

					case StateAlwaysBelow:
						views.setTextViewText(downMoonTextView, resources.getString(R.string.overlay_value_below));
						break;

					case StateNoSet:
						views.setTextViewText(downMoonTextView, resources.getString(R.string.overlay_value_none));
						break;
				}
			}

			// sun rise & set times
			moonSchedule = dataModel.getResults().getSunCurrentDay();

			CelestialEvent sunriseEvent = moonSchedule.getEventByType(CelestialEvent.EventType.Sunrise);
			if (!sunriseEvent.missing)
			{
				timeToFormat.set(sunriseEvent.getTimeMillis());
				views.setTextViewText(R.id.text_sunrise, FormatUtil.formatTime(ctx, timeToFormat));
			}
			else
			{
				switch (moonSchedule.getSunRiseSetState())
				{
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

			CelestialEvent sunsetEvent = moonSchedule.getEventByType(CelestialEvent.EventType.Sunset);
			if (!sunsetEvent.missing)
			{
				timeToFormat.set(sunsetEvent.getTimeMillis());
				views.setTextViewText(R.id.text_sunset, FormatUtil.formatTime(ctx, timeToFormat));
			}
			else
			{
				switch (moonSchedule.getSunRiseSetState())
				{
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

		// The background color comes from this widget's preferences and is applied last on every
		// update.
		views.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);

		// add click handler to widget
		PendingIntent pendingClick = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				? WidgetUpdateHelper.getLaunchAppIntent(ctx, appWidgetId)
				: WidgetUpdateHelper.getModeSelectIntent(ctx, appWidgetId);
		// On API 31+ a tap launches the app. Older versions open mode selection.
		views.setOnClickPendingIntent(R.id.widget_container, pendingClick);
        
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

	public static void updateWidgetFromSettings(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean showGpsArrow)
	{
		updateWidget(context, appWidgetManager, appWidgetId,
				WidgetPreferenceStore.getLocation(context, appWidgetId),
				WidgetPreferenceStore.getLocationTimezone(context, appWidgetId),
				WidgetPreferenceStore.getTitle(context, appWidgetId),
				showGpsArrow);
	}

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);

		Logger.log(getClass().getName() + ".onReceive(): id: " + intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) + " action: " + intent.getAction());

		WidgetIntentService.handleBroadcastIntentAction(context, intent);
    }

	/**
	 * Called when the user removes the widget
	 */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
		Logger.log("SunMoon1x1Widget.onDeleted(): ");
		
		for ( int appWidgetId : appWidgetIds )
		{
			// Preferences are keyed by widget id, so only the removed ids are cleared.
			WidgetPreferenceStore.clearWidgetPreferences(context, appWidgetId);
		}
    }

    /**
     * Called when the first instance of this widget is created (all previous instances already removed)
     */
    @Override
    public void onEnabled(Context context)
    {
        Logger.log("SunMoon1x1Widget.onEnabled(): ");
    }

	/**
	 * Called when the last instance of this widget is removed (still enabled)
	 */
    @Override
    public void onDisabled(Context context)
    {
		Logger.log("SunMoon1x1Widget.onDisabled(): ");

		// Cleanup on removing the last instance is delegated to the service. Unlike the 2x1
		// widget, onEnabled here schedules nothing.
		WidgetIntentService.onWidgetDisabled(context);
    }

	/**
	 * This method is called to update an instance of this widget, either on
	 * the periodic update interval (defined in the AppWidgetProviderInfo .xml file of every widget instance)
	 * or manually (by configuration activities)
	 *
	 * @param context		current context
	 * @param appWidgetManager	widgetManager reference
	 * @param appWidgetIds	array of widgetIds (its easier to update all instances sometimes)
	 */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
		// There may be multiple widgets active, so update all of them
		Logger.log("SunMoon1x1Widget.onUpdate(): starting service to refresh all..");

		// The redraw of all ids is delegated to the service, not done in the broadcast.
		WidgetIntentService.handleOnUpdate(context, appWidgetManager, appWidgetIds);
    }
}

/*
 * Renders a widget that shows up to four new or full moon events from the astronomy engine's
 * results for a stored location, each with an icon, its date and its time. updatePhaseWidget
 * computes the results in the widget's time zone and fills four fixed slots in the order the
 * events are listed, marking events whose distance is below 360000. refreshPhaseWidget reloads
 * location, zone and title from WidgetPrefs before calling it, and the provider callbacks mirror
 * the rise/set widget: refreshes go through WidgetIntentService and deleted widgets lose their
 * stored settings.
 */
package com.dorrevan.lite.app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.location.Location;
import android.text.format.Time;
import android.widget.RemoteViews;

import logging.Logger;
import com.pririlix.sunsurveyorcore.model.AstronomyEngine;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;

import java.util.TimeZone;

public class MoonPhase2x2Widget extends AppWidgetProvider {

	/**
	 * Update the widget with the given data.
	 */
	public static void updatePhaseWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId, Location l, String timeZoneString, String locationName,
			boolean apparentPosition) {

		int backgroundColor = WidgetPrefs.getBackgroundColor(context, appWidgetId);

		Logger.debug("MoonPhase2x2Widget.updateAppWidget(): id:" + appWidgetId
				+ " title: " + locationName + " backgroundColor: "
				+ backgroundColor);

		// all times are computed in the widget's time zone, which sets the
		// day boundaries for the calculation
		final Time now = new Time(timeZoneString);
		now.setToNow();
		final Time outputTime = new Time(timeZoneString);
		context.getResources();

		AstronomyEngine engine = AstronomyEngine.getInstance();
		// As in the rise/set widget, the zone is set before calculate and the results are read
		// only after it.
		engine.setTimeZone(TimeZone.getTimeZone(timeZoneString));
		engine.calculate(context, l, now.toMillis(false));

		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_moon_phase_2x2_layout);

		int counter = 0;

		// Event order from getEvents decides which slot each shown event fills.
		for (RiseSetEvent rse : engine.getResults().getDailyRiseSet().getEvents()) {
			int drawableId = R.drawable.moon_phase_full;
			boolean displayMoonPhase = false;
			// NewMoon falls through into the FullMoon case, which only sets the flag again, so
			// both kinds are shown; new moons keep moon_phase_new and full moons keep the default
			// moon_phase_full.
			switch (rse.getType()) {
			case NewMoon:
				drawableId = R.drawable.moon_phase_new;
				displayMoonPhase = true;
			case FullMoon:
				displayMoonPhase = true;
				break;
			default:
				break;
			}

			// counter counts events already placed, so the fifth matching event onward is skipped;
			// if fewer than four match, the unused slots are left unset.
			if (displayMoonPhase && counter < 4) {
				int imageResource = R.id.img_phase_1;
				int textViewResource = R.id.text_phase_1;

				// counter 0 keeps the slot 1 ids set just above.
				switch (counter) {
				case 1:
					imageResource = R.id.img_phase_2;
					textViewResource = R.id.text_phase_2;
					break;
				case 2:
					imageResource = R.id.img_phase_3;
					textViewResource = R.id.text_phase_3;
					break;
				case 3:
					imageResource = R.id.img_phase_4;
					textViewResource = R.id.text_phase_4;
					break;
				default:
					break;
				}

				outputTime.set(rse.getTime());

				views.setImageViewResource(imageResource, drawableId);

				// events closer than 360000 are marked with > <
				String prefix = "";
				String postfix = "";
				// Example: a distance of 358000 gives ">date<" on the first line, while 365000
				// gives the plain date.
				if (rse.getDistance() < 360000.0) {
					prefix = ">";
					postfix = "<";
				}

				// Two lines: the date, with any markers, then "@ " and the time, both from the
				// event's time in the widget's zone.
				views.setTextViewText(textViewResource, prefix + FormatUtil.formatDate(context, outputTime) + postfix + "\n@ "
						+ FormatUtil.formatTime(context, outputTime));
				counter++;
			}
		}

		views.setTextViewText(R.id.text_title, locationName);
		views.setInt(R.id.widget_container, "setBackgroundColor",
				backgroundColor);

		views.setOnClickPendingIntent(R.id.widget_container,
				WidgetPendingIntents.getClickIntent(context, appWidgetId));

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);

	}

	/**
	 * Reloads the widget's stored location, time zone and title and updates
	 * the widget with them.
	 */
	public static void refreshPhaseWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			boolean apparentPosition) {
		Location l = WidgetPrefs.getLocation(context,
				appWidgetId);
		String timeZoneString = WidgetPrefs.getTimeZone(
				context, appWidgetId);
		String locationName = WidgetPrefs.getTitle(
				context, appWidgetId);

		updatePhaseWidget(context, appWidgetManager, appWidgetId, l,
				timeZoneString, locationName, apparentPosition);
	}

	/**
	 * Refreshing is handed to WidgetIntentService, as in the rise/set widget.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Logger.debug("MoonPhase2x2Widget.onUpdate(): starting service to refresh all..");

		// fire a refresh of all relevant widgets, one time in a background
		// service
		WidgetIntentService.handleOnUpdate(context, appWidgetManager,
				appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Logger.debug("MoonPhase2x2Widget.onDeleted(): ");

		// clear the stored settings of each deleted widget
		for (int widgetId : appWidgetIds) {
			WidgetPrefs.deletePrefs(context, widgetId);
		}
	}

	@Override
	public void onEnabled(Context context) {
		Logger.debug("MoonPhase2x2Widget.onEnabled(): ");
	}

	@Override
	public void onDisabled(Context context) {
		Logger.debug("MoonPhase2x2Widget.onDisabled(): ");
		WidgetIntentService.onWidgetDisabled(context);
	}
}

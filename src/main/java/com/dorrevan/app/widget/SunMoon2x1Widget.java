/*
 * Renders one home-screen widget instance that shows sun and moon rise and set times plus moon
 * phase details. updateWidget reads the widget's stored background colour, recomputes the shared
 * SunMoonDataModel singleton for the given location and timezone at the current instant, and then
 * fills RemoteViews from its results. On API 31 and above it fills a compact and a wide layout
 * from the same data and combines them, keyed by size, through RemoteViewsCreator. Older platforms
 * get one hand-filled layout. The lifecycle callbacks hand work to WidgetIntentService, and
 * removing a widget clears its stored preferences.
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
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import androidx.collection.ArrayMap;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.util.MoonPhaseIcons;
import com.dorrevan.app.util.MoonPhaseNames;
import com.dorrevan.app.widget.drawing.SizedWidgetDrawing;
import com.dorrevan.app.widget.drawing.SunMoonWidgetDrawer;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.view.MoonPhaseView;

import java.util.Map;
import java.util.TimeZone;

import logging.Logger;

/**
 * Widget implementation that shows sun and moon rise & set times
 */
@SuppressWarnings("deprecation")
public class SunMoon2x1Widget extends AppWidgetProvider
{
	/**
	 * Builds the views for one widget id and pushes them to the AppWidgetManager in a single call
	 * at the end. If java.util.TimeZone does not recognise locationTimezoneName, it resolves the
	 * name to GMT, so the model would be computed for GMT.
	 */
	public static void updateWidget (Context ctx, AppWidgetManager appWidgetManager,
									int appWidgetId, Location location,
									String locationTimezoneName,
									String title,
									boolean showGpsIcon) 
	{
		// Read per widget id and applied later to the container of the compact layout and, on API
		// 31 and above, the wide layout too.
		int backgroundColor = WidgetPreferenceStore.getBackgroundColor(ctx, appWidgetId);
		
		Logger.log("SunMoon2x1Widget.updateAppWidget(): id:" + appWidgetId + " title: " + title + " backgroundColor: " + backgroundColor);
		
		// Both Time objects use the location's zone, so formatted times and dates match the place
		// being shown rather than the device. timeToFormat is reset with set(millis) before each
		// event time is formatted.
		Time nowTime = new Time(locationTimezoneName);
		nowTime.setToNow();
		Time timeToFormat = new Time(locationTimezoneName);

        // Construct the RemoteViews object
		Resources resources = ctx.getResources();
		// The model is a shared singleton. Its timezone must be set before calculateFor so this
		// calculation does not use whatever zone an earlier caller left on it.
		SunMoonDataModel dataModel = SunMoonDataModel.getInstance();
		dataModel.setTimeZone(TimeZone.getTimeZone(locationTimezoneName));
		dataModel.calculateFor(ctx, location, nowTime.toMillis(false));

		// large_view is only created on API 31 and above. Every later use of it sits behind the
		// same SDK check, because it stays null on older platforms.
		RemoteViews views = null;
		RemoteViews large_view = null;

		views = new RemoteViews(ctx.getPackageName(), R.layout.widget_sun_moon_2x1_layout);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			large_view = new RemoteViews(ctx.getPackageName(), R.layout.widget_sun_moon_widex2_layout);
		}

		Rect moonRect = new Rect();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			// Use for SDK level 31 and greater
			boolean gpsLocation = WidgetPreferenceStore.getLocationType(ctx, appWidgetId) == WidgetPreferenceStore.LocationType.GPS;
			views.setViewVisibility(R.id.location_gps_arrow,  gpsLocation ? View.VISIBLE : View.GONE);
			large_view.setViewVisibility(R.id.location_gps_arrow,  gpsLocation ? View.VISIBLE : View.GONE);

			// Draws the size-dependent bitmap into the wide layout only. It uses the widget's
			// current options bundle from the manager.
			SizedWidgetDrawing.updateWidgetBitmap(ctx, appWidgetManager.getAppWidgetOptions(appWidgetId), nowTime, dataModel, large_view, true, true);

			// Next big event
			CelestialEvent nextDisplayEvent = SunMoonWidgetDrawer.findNextEvent(dataModel, nowTime.toMillis(false), SunMoonWidgetDrawer.EventFilter.createSunMoonFilter());
			// findNextEvent can return null, for example when no sun or moon event passes the
			// filter. In that case both layouts hide the event line and countdown.
			if (nextDisplayEvent != null)
			{
				timeToFormat.set(nextDisplayEvent.getTimeMillis());
				String eventInfo = SunMoonWidgetDrawer.getEventLabel(ctx, nextDisplayEvent) + " @ " + FormatUtil.formatTime(ctx, timeToFormat);
				// Milliseconds from now until the event. For example, an event 90 minutes away
				// gives 5,400,000.
				long timeLeft = nextDisplayEvent.getTimeMillis() - nowTime.toMillis(false);

				// add the timer and event info for the next event
				large_view.setViewVisibility(R.id.text_next_event, View.VISIBLE);
				large_view.setViewVisibility(R.id.chronometer_countdown, View.VISIBLE);
				large_view.setTextViewText(R.id.text_next_event, eventInfo);
				// The chronometer base is on the elapsedRealtime clock, so the wall-clock gap is
				// added to the current elapsedRealtime. Counting down, it reaches zero at the
				// event time; with 5,400,000 ms left it starts at 1:30:00.
				large_view.setChronometer(R.id.chronometer_countdown, timeLeft + SystemClock.elapsedRealtime(), null, true);
				large_view.setChronometerCountDown(R.id.chronometer_countdown, true);

				// The compact layout shows only the event text and gets no chronometer setup.
				views.setViewVisibility(R.id.text_next_event, View.VISIBLE);
				views.setTextViewText(R.id.text_next_event, eventInfo);
			}
			else
			{
				// clear the timer and event info
				large_view.setViewVisibility(R.id.text_next_event, View.INVISIBLE);
				large_view.setViewVisibility(R.id.chronometer_countdown, View.INVISIBLE);

				// The compact text is blanked as well as hidden, so no stale event label remains
				// if a later update makes the view visible.
				views.setTextViewText(R.id.text_next_event, "");
				views.setViewVisibility(R.id.text_next_event, View.INVISIBLE);
				views.setViewVisibility(R.id.chronometer_countdown, View.INVISIBLE);
			}

			// update the images for below the horizon
			DaySchedule daySchedule = dataModel.getResults().getSunCurrentDay();
			CelestialEvent currentSunEvent = daySchedule.getEventByType(CelestialEvent.EventType.CurrentSun);

			// The below-horizon sun image is shown only when the delta altitude is strictly below
			// the threshold. At exactly the threshold or above it, the image stays hidden.
			views.setViewVisibility(R.id.sun_image_below, (currentSunEvent.getDeltaAltitude() >= -0.8333333333333334) ? View.INVISIBLE : View.VISIBLE);
			large_view.setViewVisibility(R.id.sun_image_below, (currentSunEvent.getDeltaAltitude() >= -0.8333333333333334) ? View.INVISIBLE : View.VISIBLE);

			// sun rise & set times
			SunMoonWidgetDrawer.updateSunRiseSet(ctx, locationTimezoneName, nowTime, dataModel, views, large_view, false);

			// moon rise & set times
			daySchedule = dataModel.getResults().getMoonCurrentDay();
			CelestialEvent currentMoonEvent = daySchedule.getEventByType(CelestialEvent.EventType.CurrentMoon);
			// Same rule for the moon with its own threshold of 0.125. A value of 0.1 shows the
			// below image, and 0.125 hides it.
			views.setViewVisibility(R.id.moon_image_below, (currentMoonEvent.getDeltaAltitude() >= 0.125) ? View.INVISIBLE : View.VISIBLE);
			large_view.setViewVisibility(R.id.moon_image_below, (currentMoonEvent.getDeltaAltitude() >= 0.125) ? View.INVISIBLE : View.VISIBLE);

			// Illumination is passed as the first argument to createMoonDrawable. The bright-limb
			// angle and the waxing flag set the orientation of the drawn moon.
			float moonPhaseElevation = currentMoonEvent.getIllumination();
			float moonAngle = currentMoonEvent.getBrightLimbAngle();
			boolean waxing = currentMoonEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing;

			// A single bitmap is created and set on both layouts.
			BitmapDrawable moonView = MoonPhaseView.createMoonDrawable(ctx, moonPhaseElevation, moonAngle, waxing, false, R.drawable.moon_full_256);
			Bitmap moonPhase = moonView.getBitmap();

			// The waxing flag picks the sign that formatSignedPercent adds to the illumination
			// percentage.
			String illuminationText = FormatUtil.formatSignedPercent(currentMoonEvent.getIllumination(), currentMoonEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing);
			String phaseName = "";
			// The phase can be null, and then the phase label is set to an empty string.
			if (currentMoonEvent.getMoonPhase() != null)
			{
				phaseName = ctx.getString(MoonPhaseNames.getMoonPhaseName(currentMoonEvent.getMoonPhase()));
			}

			// Moon age is shown with one fixed decimal followed by the localised days suffix.
			String ageText = FormatUtil.formatOneDecimalFixed(daySchedule.getMoonAge()) + " " + ctx.getString(R.string.act_details_moon_age_days);

			views.setImageViewBitmap(R.id.img_moon_phase, moonPhase);
			views.setTextViewText(R.id.text_moon_age, ageText);
			views.setTextViewText(R.id.text_moon_illum, illuminationText);
			views.setTextViewText(R.id.text_moon_phase, phaseName);

			large_view.setImageViewBitmap(R.id.img_moon_phase, moonPhase);
			large_view.setTextViewText(R.id.text_moon_age, ageText);
			large_view.setTextViewText(R.id.text_moon_illum, illuminationText);
			large_view.setTextViewText(R.id.text_moon_phase, phaseName);

			// moon rise & set times
			SunMoonWidgetDrawer.updateMoonRiseSet(ctx, locationTimezoneName, nowTime, dataModel, views, large_view, false);
		}
		else
		{
			// Use for SDK level prior to 31

			// moon rise & set times
			DaySchedule moonSchedule = dataModel.getResults().getMoonCurrentDay();

			// The rise and set events are read first so the slot order can be chosen before any
			// text is written.
			CelestialEvent moonRiseEvent = moonSchedule.getEventByType(CelestialEvent.EventType.Moonrise);
			CelestialEvent moonSetEvent = moonSchedule.getEventByType(CelestialEvent.EventType.Moonset);
			// The earlier event goes into the top slot. Slots are swapped only when both rise and
			// set are real events (neither missing) and the set comes first. For example, a
			// set at 04:10 and a rise at 15:30 put the set time on top.
			boolean moonsetBeforeMoonrise = !moonRiseEvent.missing && !moonSetEvent.missing && moonSetEvent.getTimeMillis() < moonRiseEvent.getTimeMillis();

			// The top and bottom slot ids swap as a set, so each time, illumination text and arrow
			// stay paired with the same event.
			int upMoonTextView = moonsetBeforeMoonrise ? R.id.text_moonset : R.id.text_moonrise;
			int upMoonIllumTextView = moonsetBeforeMoonrise ? R.id.text_moonset_illum : R.id.text_moonrise_illum;

			int downMoonTextView = moonsetBeforeMoonrise ? R.id.text_moonrise : R.id.text_moonset;
			int downMoonIllumTextView = moonsetBeforeMoonrise ? R.id.text_moonrise_illum : R.id.text_moonset_illum;

			// Only the bottom arrow id gets its own variable. The top arrow id is chosen inline
			// below with the same condition.
			int downMoonArrowImageView = moonsetBeforeMoonrise ? R.id.img_moonrise_arrow : R.id.img_moonset_arrow;

			// Whichever view holds the top slot always gets the rise arrow drawable, and the
			// bottom slot gets the set arrow. The arrow image therefore follows the slot position,
			// not the event type.
			views.setImageViewResource(moonsetBeforeMoonrise ? R.id.img_moonset_arrow : R.id.img_moonrise_arrow, R.drawable.arrow_moonrise);
			views.setImageViewResource(downMoonArrowImageView, R.drawable.arrow_moonset);

			CelestialEvent moonriseEvent = moonSchedule.getEventByType(CelestialEvent.EventType.Moonrise);
			// showSize records that the moonrise branch already set the phase image. The moonset
			// branch then draws it only when moonrise is missing, so the moonrise icon wins when
			// both exist.
			boolean showSize = false;
			if (!moonriseEvent.missing)
			{
				showSize = true;

				try
				{
					// draw the phase icon rotated by the moon's angle
					BitmapFactory.Options options = MoonPhaseIcons.getDecodeOptions();
					Bitmap originalMoonBitmap = BitmapFactory.decodeResource(ctx.getResources(), MoonPhaseIcons.getMoonPhaseIcon(moonriseEvent.getIllumination(), moonriseEvent.getWaxWaneState()), options);
					Matrix matrix = new Matrix();
					// The rotation pivot (50, 50) is the centre of the 100×100 area cropped on the
					// next line.
					matrix.setRotate(moonriseEvent.getBrightLimbAngle(), 50, 50);
					// Bitmap.createBitmap throws IllegalArgumentException if the decoded icon is
					// smaller than 100×100. The catch then sets the unrotated icon instead.
					Bitmap rotatedMoonBitmap = Bitmap.createBitmap(originalMoonBitmap, 0, 0, 100, 100, matrix, false);

					views.setImageViewBitmap(R.id.img_moon_phase, rotatedMoonBitmap);
				}
				catch (Exception e)
				{
					// error rendering moon phase
					views.setImageViewBitmap(R.id.img_moon_phase, BitmapFactory.decodeResource(ctx.getResources(), MoonPhaseIcons.getMoonPhaseIcon(moonriseEvent.getIllumination(), moonriseEvent.getWaxWaneState()), MoonPhaseIcons.getDecodeOptions()));
				}

				// The suffix is "-" only for Waning and "+" for any other state. For example, 42%
				// waning reads as the formatted 42 percent followed by "-".
				String illumStr = FormatUtil.formatPercent(moonriseEvent.getIllumination()) + (moonriseEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+");
				timeToFormat.set(moonriseEvent.getTimeMillis());

				views.setTextViewText(upMoonTextView, FormatUtil.formatTime(ctx, timeToFormat));
				views.setTextViewText(upMoonIllumTextView, illumStr);
			}
			else
			{
				// The illumination text is cleared because a missing event has no percentage.
				// States not matched by the switch leave the time text as it was.
				views.setTextViewText(upMoonIllumTextView, "");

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
			if (!moonsetEvent.missing)
			{
				CelestialEvent.setMoonIconBounds(moonsetEvent.getIllumination(), moonsetEvent.getWaxWaneState(), moonRect);

				// This branch draws only when moonrise was missing, so the phase image comes from
				// the moonset event.
				if (!showSize)
				{
					try
					{
						// draw the phase icon rotated by the moon's angle
						BitmapFactory.Options options = MoonPhaseIcons.getDecodeOptions();
						Bitmap originalMoonBitmap = BitmapFactory.decodeResource(ctx.getResources(), MoonPhaseIcons.getMoonPhaseIcon(moonsetEvent.getIllumination(), moonsetEvent.getWaxWaneState()), options);
						Matrix matrix = new Matrix();
						matrix.setRotate(moonsetEvent.getBrightLimbAngle(), 50, 50);
						Bitmap rotatedMoonBitmap = Bitmap.createBitmap(originalMoonBitmap, 0, 0, 100, 100, matrix, false);

						views.setImageViewBitmap(R.id.img_moon_phase, rotatedMoonBitmap);
					}
					catch (Exception e)
					{
						views.setImageViewBitmap(R.id.img_moon_phase, BitmapFactory.decodeResource(ctx.getResources(), MoonPhaseIcons.getMoonPhaseIcon(moonsetEvent.getIllumination(), moonsetEvent.getWaxWaneState()), MoonPhaseIcons.getDecodeOptions()));
					}
				}

				// Same suffix rule as for moonrise.
				String illumStr = FormatUtil.formatPercent(moonsetEvent.getIllumination()) + (moonsetEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+");
				timeToFormat.set(moonsetEvent.getTimeMillis());

				// A missing moonset falls to the else branch, where StateNoSet, not StateNoRise,
				// produces the none text.
				views.setTextViewText(downMoonTextView, FormatUtil.formatTime(ctx, timeToFormat).toString());
				views.setTextViewText(downMoonIllumTextView, illumStr);
			}
			else
			{
				views.setTextViewText(downMoonIllumTextView, "");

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

			// moonSchedule is reused here to hold the sun schedule. From this point it refers to
			// sun data, not moon data.
			CelestialEvent sunriseEvent = moonSchedule.getEventByType(CelestialEvent.EventType.Sunrise);
			if (!sunriseEvent.missing)
			{
				timeToFormat.set(sunriseEvent.getTimeMillis());
				views.setTextViewText(R.id.text_sunrise, FormatUtil.formatTime(ctx, timeToFormat));
			}
			else
			{
				// The sun state decides the placeholder text when sunrise is missing. Unlisted
				// states leave the previous text.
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

			// date
			views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(ctx, nowTime).toString());
		}

		//set title
		views.setTextViewText(R.id.text_title, title);

		// set widget background color
		views.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);

		// add click handler to widget
		PendingIntent pendingClick = null;
		// On API 31 and above a tap opens the app. On older platforms it opens the mode-select
		// intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			// Use for SDK level 31 and greater
			pendingClick = WidgetUpdateHelper.getLaunchAppIntent(ctx, appWidgetId);
		}
		else
		{
			// Use for SDK 30 and lower
			pendingClick = WidgetUpdateHelper.getModeSelectIntent(ctx, appWidgetId);
		}

		views.setOnClickPendingIntent(R.id.widget_container, pendingClick);

		// The wide layout is a separate RemoteViews, so the title, background and click handler
		// must be set on it as well or it would show none of them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			large_view.setTextViewText(R.id.text_title, title);
			large_view.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);

			// also add a click handler to the large version
			pendingClick = WidgetUpdateHelper.getLaunchAppIntent(ctx, appWidgetId);
			large_view.setOnClickPendingIntent(R.id.widget_container, pendingClick);
		}

		// Use different size population logic depending upon the SDK

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			// Use for SDK level 31 and greater
			// specify all the possible sizes that our widget will contain
			Map<SizeF, RemoteViews> sizeViewMap = new ArrayMap<>();

			// add the sizes of the different widget views
			sizeViewMap.put(new SizeF(110, 117), views);
			// Each key is the size at which that layout applies: 110×117 for the compact layout
			// and 230×117 for the wide one.
			sizeViewMap.put(new SizeF(230, 117), large_view);

			// use the RemoteViewsCreator helper to update the appWidgetId
			RemoteViews createdRemoteViews = RemoteViewsCreator.create(sizeViewMap);

			// A single update carries both layouts for this widget id.
			appWidgetManager.updateAppWidget(appWidgetId, createdRemoteViews);
		}
		else
		{
			// Use for SDK 30 and lower
			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
    }

	/**
	 * Reads the location, timezone and title saved for this widget id and forwards them with
	 * showGpsArrow.
	 */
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

		// The id falls back to -1 when the intent has no widget id extra.
		Logger.log(getClass().getName() + ".onReceive(): id: " + intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) + " action: " + intent.getAction());

		// AppWidgetProvider.onReceive has already dispatched standard widget actions to onUpdate
		// and the other callbacks during super. Every broadcast, including those, is then also
		// passed to WidgetIntentService.
		WidgetIntentService.handleBroadcastIntentAction(context, intent);
    }

	/**
	 * Called when the user removes the widget
	 */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
		Logger.log("SunMoon2x1Widget.onDeleted(): ");
		
		// Clears stored settings for each removed id. An empty array clears nothing.
		for ( int appWidgetId : appWidgetIds )
		{
			WidgetPreferenceStore.clearWidgetPreferences(context, appWidgetId);
		}
    }

    /**
     * Called when the first instance of this widget is created (all previous instances already removed)
     */
    @Override
    public void onEnabled(Context context)
    {
        Logger.log("SunMoon2x1Widget.onEnabled(): ");

		// Refresh workers are scheduled when the first instance appears. onDisabled hands the
		// matching teardown to WidgetIntentService.
		WidgetIntentService.scheduleRefreshWorkers(context);
    }

	/**
	 * Called when the last instance of this widget is removed (still enabled)
	 */
    @Override
    public void onDisabled(Context context)
    {
		Logger.log("SunMoon2x1Widget.onDisabled(): ");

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
		Logger.log("SunMoon2x1Widget.onUpdate(): starting service to refresh all..");

		// Updating is handed to WidgetIntentService with the full id array, not done inline per
		// id.
		WidgetIntentService.handleOnUpdate(context, appWidgetManager, appWidgetIds);
    }
}

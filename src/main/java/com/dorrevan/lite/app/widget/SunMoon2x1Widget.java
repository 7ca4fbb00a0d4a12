/*
 * Renders a wider sun and moon widget: moonrise and moonset times with an illumination percentage
 * each, one moon-phase image, sunrise and sunset times, a title and today's date. updateWidget
 * loads the id's location, zone id and title from WidgetPrefs and calls updateAppWidget.
 * updateAppWidget configures the shared AstronomyEngine singleton, reads its rise/set data and
 * fills a RemoteViews layout before pushing it to AppWidgetManager. The phase image is cut from
 * the shared MoonBitmaps sheet at bounds computed by RiseSetEvent.computeMoonBounds. Lifecycle
 * callbacks log, clear per-id prefs, or defer to WidgetIntentService.
 */
package com.dorrevan.lite.app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.pririlix.sunsurveyorcore.model.AstronomyEngine;
import com.pririlix.sunsurveyorcore.model.DailyRiseSet;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.lite.app.util.MoonBitmaps;

import logging.Logger;

import java.util.TimeZone;

public class SunMoon2x1Widget extends AppWidgetProvider {

	/**
	 * Builds and pushes the full layout for one id. The engine is a shared singleton, so setting
	 * the zone, calling update and then reading getRiseSetData must happen in that order, with no
	 * other engine use in between. Each event with a real time becomes a formatted time. A special
	 * event becomes the above, below or none string picked from the body's state.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
								 int appWidgetId, Location location, String timeZoneId, String title, boolean showApparentAngle) {

		int backgroundColor = WidgetPrefs.getBackgroundColor(context, appWidgetId);

		Logger.log("SunMoon2x1Widget.updateAppWidget(): id:" + appWidgetId + " title: " + title + " backgroundColor: " + backgroundColor);

		// Supplies both the instant for the engine update and the date label at the bottom, so the
		// two always agree.
		Time currentTime = new Time(timeZoneId);		// current date display
		currentTime.setToNow();

		// Reused for every event: set to the event's millis in the widget's zone just before each
		// time is formatted.
		Time t = new Time(timeZoneId);
		Resources resources = context.getResources();

		AstronomyEngine engine = AstronomyEngine.getInstance();
		engine.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		// Passing false to toMillis keeps the Time's daylight-saving field in the conversion.
		engine.update(context, location, currentTime.toMillis(false));

		// Construct the RemoteViews object
	    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sun_moon_2x1_layout);

        // Scratch rectangle that computeMoonBounds fills. Only its left and top are read, as the
        // corner of the 100×100 region cropped from the moon sheet.
        Rect phaseBounds = new Rect();

	    // refresh the data
	    DailyRiseSet moon = engine.getRiseSetData().getMoon();

        RiseSetEvent moonriseEvent = moon.getEvent(RiseSetEvent.RiseSetType.Moonrise);
        RiseSetEvent moonsetEvent = moon.getEvent(RiseSetEvent.RiseSetType.Moonset);

        // Left slot is moonrise by default. It switches to moonset only when both events have real
        // times and the set is earlier. For example, a set at 08:00 and a rise at 20:00 puts the
        // 08:00 set on the left. A special event on either side keeps the default order.
        boolean swapEventOrder = !moonriseEvent.special && !moonsetEvent.special && (moonsetEvent.getTimeMillis() < moonriseEvent.getTimeMillis());

	    // determine which order to put the events
	    int leftTextId = swapEventOrder ? R.id.text_moonset : R.id.text_moonrise;
        // The illumination labels follow the same swap as the time labels, so each percentage
        // stays next to its own event's time.
        int leftTextIllumId = swapEventOrder ? R.id.text_moonset_illum : R.id.text_moonrise_illum;
	    int rightTextId = swapEventOrder ? R.id.text_moonrise : R.id.text_moonset;
        int rightTextIllumId = swapEventOrder ? R.id.text_moonrise_illum : R.id.text_moonset_illum;

        // set the arrow icons appropriate for the event
	    int arrowImageId1 = swapEventOrder ? R.id.img_moonset_arrow : R.id.img_moonrise_arrow;
        int arrowImageId2 = swapEventOrder ?  R.id.img_moonrise_arrow : R.id.img_moonset_arrow;
        views.setImageViewResource(arrowImageId1, R.drawable.arrow_moonrise);
        views.setImageViewResource(arrowImageId2, R.drawable.arrow_moonset);

        // Tracks whether the moonrise branch has already drawn the phase image. The moonset branch
        // draws the image only when the moonrise was special, so moonrise takes priority. If both
        // events are special, img_moon_phase is never set by this call.
        boolean moonPhaseSet = false;

        // handle the moonrise event
        moonriseEvent = moon.getEvent(RiseSetEvent.RiseSetType.Moonrise);
        // The moonrise branch draws the phase image, the illumination text and the time.
        // Illumination and wax/wane state are taken at the moonrise moment.
        if (!moonriseEvent.special)
        {
            moonPhaseSet = true;

            // get moon illumination image
            RiseSetEvent.computeMoonBounds(moonriseEvent.getMoonIllumination(), moonriseEvent.getWaxWaneState(), phaseBounds);

            Bitmap bmp;
            // On API 11 and later, the 100×100 crop is rotated about its centre (50, 50) with
            // filtering. Bitmap.createBitmap returns the bounding box of the rotated crop, so a
            // 45° rotation yields roughly a 141-pixel square. Earlier versions get a plain
            // unrotated crop of the same region.
            if (Build.VERSION.SDK_INT >= 11)
            {
                Matrix matrix = new Matrix();
                matrix.setRotate(moonriseEvent.getMoonRotation(), 50, 50);
                bmp = Bitmap.createBitmap(MoonBitmaps.get(context), phaseBounds.left, phaseBounds.top, 100, 100, matrix, true);
            }
            else
                bmp = Bitmap.createBitmap(MoonBitmaps.get(context), phaseBounds.left, phaseBounds.top, 100, 100);

            views.setImageViewBitmap(R.id.img_moon_phase, bmp);

            // Label is the formatted percentage followed by "-" when the moon is waning and "+"
            // for any other wax/wane state.
            String strMoonIllum = FormatUtil.formatPercent(moonriseEvent.getMoonIllumination()) +
                    (moonriseEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+");

            t.set(moonriseEvent.getTimeMillis());
            views.setTextViewText(leftTextId, FormatUtil.formatTime(context, t));
            views.setTextViewText(leftTextIllumId, strMoonIllum);
        }
        else
        {
            // A special moonrise blanks its illumination label and shows a state string instead of
            // a time. Only always-above, always-below and no-rise states write text.
            views.setTextViewText(leftTextIllumId, "");
            int strResId;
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
        // Bounds are recomputed for the moonset in any case, but they are only used if moonrise
        // did not already draw the image.
        if (!moonsetEvent.special)
        {
            // get moon illumination image (if one wasn't already set from moonrise event)
            RiseSetEvent.computeMoonBounds(moonsetEvent.getMoonIllumination(), moonsetEvent.getWaxWaneState(), phaseBounds);

            if (!moonPhaseSet)
            {
                Bitmap bmp;
                if (Build.VERSION.SDK_INT >= 11)
                {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(moonsetEvent.getMoonRotation(), 50, 50);
                    bmp = Bitmap.createBitmap(MoonBitmaps.get(context), phaseBounds.left, phaseBounds.top, 100, 100, matrix, true);
                }
                else
                    bmp = Bitmap.createBitmap(MoonBitmaps.get(context), phaseBounds.left, phaseBounds.top, 100, 100);

                views.setImageViewBitmap(R.id.img_moon_phase, bmp);
            }

            // Built the same way as the moonrise label, but from the moonset's own illumination
            // and wax/wane state, so the two slots can differ.
            String strMoonIllum = FormatUtil.formatPercent(moonsetEvent.getMoonIllumination()) +
                    (moonsetEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+");

            t.set(moonsetEvent.getTimeMillis());
            views.setTextViewText(rightTextId, FormatUtil.formatTime(context, t).toString());
            views.setTextViewText(rightTextIllumId, strMoonIllum);
        }
        else
        {
            // A special moonset blanks its illumination label. The none string here is tied to
            // StateNoSet, not StateNoRise.
            views.setTextViewText(rightTextIllumId, "");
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

        // Sun labels use fixed view ids: sunrise and sunset never swap, and no angle or phase data
        // is shown for them.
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
            // State mapping for a special sunrise: above, below, or none for StateNoRise. Other
            // states leave the label untouched.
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
            // For a special sunset the none string needs StateNoSet, so a StateNoRise day gets no
            // sunset text from this switch.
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


        // Unlike the 1x1 widget, this layout displays the stored title.
        views.setTextViewText(R.id.text_title, title);

	    // background and date display
		views.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);
		// The date is formatted from currentTime, not from any event.
		views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, currentTime).toString());

        // --- install click listener on the widget ---
        views.setOnClickPendingIntent(R.id.widget_container, WidgetPendingIntents.getClickIntent(context, appWidgetId));

	    // push the views to the widget
	    appWidgetManager.updateAppWidget(appWidgetId, views);
	}

    /**
     * Loads this id's saved location, zone id and title and forwards them. showApparentAngle is
     * passed through unchanged.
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
		// Deletes stored prefs for each removed id. An empty array is a no-op.
		Logger.log("SunMoon2x1Widget.onDeleted(): ");

		// remove the widget pref
		for (int i=0; i < appWidgetIds.length; i++) {

			// remove the widget prefs
			WidgetPrefs.remove(context, appWidgetIds[i]);
		}
	}

	@Override
	public void onDisabled(Context context) {
		Logger.log("SunMoon2x1Widget.onDisabled(): ");

        // Called after the last instance of this provider is removed. The shared service is
        // notified.
        WidgetIntentService.onWidgetDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		Logger.log("SunMoon2x1Widget.onEnabled(): ");
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // The refresh is delegated to WidgetIntentService.handleOnUpdate instead of building views
        // in the broadcast.
        Logger.log("SunMoon2x1Widget.onUpdate(): starting service to refresh all..");

        // let the IntentService update the widgets
        WidgetIntentService.handleOnUpdate(context, appWidgetManager, appWidgetIds);
	}


}

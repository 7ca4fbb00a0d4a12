/*
 * Fills a 2x3 home-screen widget with the day's moonrise and moonset for a location and time zone,
 * then hands the finished RemoteViews to AppWidgetManager. updateAppWidget does all the drawing:
 * it sets the widget's zone on the shared AstronomyEngine, runs it for the current instant, reads
 * the moon's DailyRiseSet, and writes times, altitudes, phase text and a cropped, rotated phase
 * image into the layout. refreshAppWidget is the entry used when only a widget id is known; it
 * pulls location, zone and title from WidgetPrefs first. The provider callbacks remove per-widget
 * preferences on delete and pass updates and disabling on to WidgetIntentService.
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

import com.pririlix.sunsurveyorcore.model.DailyRiseSet;
import com.pririlix.sunsurveyorcore.model.AstronomyEngine;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.lite.app.util.MoonBitmaps;

import logging.Logger;

import java.util.TimeZone;

public class MoonWidget extends AppWidgetProvider
{
	/**
	 * Builds and pushes the whole view for one widget id. Every read of engine results comes after
	 * engine.update, because getResults returns what the shared engine last computed. Each event
	 * block writes its own views only when the event exists; otherwise it blanks that row and
	 * takes the time text from the moon's day state.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
								int appWidgetId, Location location, String timeZoneId, String title, boolean showApparentAngles) 
	{
		int backgroundColor = WidgetPrefs.getBackgroundColor(context, appWidgetId);

		Logger.debug("MoonWidget.updateAppWidget(): id:" + appWidgetId + " title: " + title 
				+ " backgroundColor: " + backgroundColor);

		// nowTime is both the instant the engine computes for and the date printed at the bottom,
		// so the two show the same moment in the widget's zone.
		Time nowTime = new Time(timeZoneId);
		nowTime.setToNow();

		// displayTime is one scratch Time reused for every event; each block calls set(millis) on
		// it just before formatting, so the rise time cannot leak into the set row.
		Time displayTime = new Time(timeZoneId);

        Resources res = context.getResources();

        AstronomyEngine engine = AstronomyEngine.getInstance();
        // The zone is set on the instance from getInstance before update, so this widget's
        // computation runs in this widget's zone; it is set again on every call.
        engine.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        engine.update(context, location, nowTime.toMillis(false));

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_moon_2x3_layout);

        DailyRiseSet dailyRiseSet = engine.getResults().getMoon();

        // One source rectangle serves both events: fillRect overwrites it for rise and again for
        // set, and only its left and top are read, because the crop size is fixed at 100 by 100.
        Rect rectPhaseSrc = new Rect();

        RiseSetEvent rise = dailyRiseSet.getEvent(RiseSetEvent.RiseSetType.Moonrise);
        RiseSetEvent set = dailyRiseSet.getEvent(RiseSetEvent.RiseSetType.Moonset);

        // See which is first, moonset or moonrise
        boolean setFirst = (!rise.noEvent && !set.noEvent && (set.getTimeMillis() < rise.getTimeMillis()));
        // setFirst is true only when both events exist and moonset is earlier. The id pairs then
        // swap, so the moonrise-named views get the earlier event and the moonset-named ones the
        // later. Example: moonset 06:10 and moonrise 18:40 give setFirst true, so the Moonset
        // title and 06:10 land in text_moon_rise_title and text_moonrise. If either event is
        // missing, setFirst is false and nothing swaps.
        int textViewTitleRiseId = (setFirst) ? R.id.text_moon_set_title     : R.id.text_moon_rise_title;
        int textViewRiseId      = (setFirst) ? R.id.text_moonset            : R.id.text_moonrise;
        int textViewPhaseId     = (setFirst) ? R.id.text_moonset_phase      : R.id.text_moonrise_phase;
        int textViewInfoId      = (setFirst) ? R.id.text_moonset_info       : R.id.text_moonrise_info;
        int imgPhaseId          = (setFirst) ? R.id.img_moonset_phase       : R.id.img_moonrise_phase;
        int textViewAngleId     = (setFirst) ? R.id.text_moonset_angle      : R.id.text_moonrise_angle;

        int textViewTitleSetId  = (setFirst) ? R.id.text_moon_rise_title    : R.id.text_moon_set_title;
        int textViewSetId       = (setFirst) ? R.id.text_moonrise           : R.id.text_moonset;
        int textViewSetPhaseId  = (setFirst) ? R.id.text_moonrise_phase     : R.id.text_moonset_phase;
        int textViewSetInfoId   = (setFirst) ? R.id.text_moonrise_info      : R.id.text_moonset_info;
        int imgSetPhaseId       = (setFirst) ? R.id.img_moonrise_phase      : R.id.img_moonset_phase;
        int textViewSetAngleId  = (setFirst) ? R.id.text_moonrise_angle     : R.id.text_moonset_angle;

        // Titles follow the swap, so each row's label names the event written into it; the colours
        // below belong to the event, not to the row.
        views.setTextViewText(textViewTitleRiseId, res.getString(R.string.overlay_title_moonrise));
        views.setTextViewText(textViewTitleSetId, res.getString(R.string.overlay_title_moonset));

        views.setTextColor(textViewTitleRiseId, res.getColor(R.color.moon_rise));
        views.setTextColor(textViewTitleSetId, res.getColor(R.color.moon_set_widget));

        // Makes the single img_moon_phase view show the earlier event's image: rise fills it only
        // when not setFirst, and set fills it when this is still false. If neither event exists it
        // is never set.
        boolean firstBitmapDone = false;

        if (!rise.noEvent)
        {
            // Info text is the formatted phase angle with "-" appended when waning and "+" for any
            // other wax/wane state.
            String angleInfo = FormatUtil.formatDegrees(rise.getPhaseAngle()) 
                    + ((rise.getWaxWaneState() == MoonUtil.WaxWaneState.Waning) ? "-" : "+");

            displayTime.set(rise.getTimeMillis());

            views.setTextViewText(textViewRiseId, FormatUtil.formatTime(context, displayTime));
            // showApparentAngles picks apparent altitude over plain altitude for the shown angle.
            views.setTextViewText(textViewAngleId, FormatUtil.formatDegrees(showApparentAngles? rise.getAltitudeApparent() : rise.getAltitude()));
            views.setTextViewText(textViewInfoId, angleInfo);

            // fillRect picks the source square within the bitmap from MoonBitmaps.load, from phase
            // angle and wax/wane state; the crop below takes 100 by 100 pixels from that square's
            // top-left corner.
            RiseSetEvent.fillRect(rise.getPhaseAngle(), rise.getWaxWaneState(), rectPhaseSrc);

            Bitmap moon;

            // Rotated phase image only on API 11 and later
            if (Build.VERSION.SDK_INT >= 11)
            {
                Matrix rotateMatrix = new Matrix();
                // The pivot is the centre of the 100-pixel crop, so the image turns in place by
                // getRotation degrees; the final true asks for filtering of the rotated pixels.
                float px = 100.0f/2.0f;
                float py = px;
                rotateMatrix.setRotate(rise.getRotation(), px, py);
                moon = Bitmap.createBitmap(MoonBitmaps.load(context), 
                        rectPhaseSrc.left, rectPhaseSrc.top, 
                        100, 100,
                        rotateMatrix, 
                        true);
            }
            else
            {
                // Same crop with no matrix, so the phase image stays unrotated.
                moon = Bitmap.createBitmap(MoonBitmaps.load(context), 
                        rectPhaseSrc.left, rectPhaseSrc.top, 
                        100, 100);
            }

            views.setImageViewBitmap(imgPhaseId, moon);

            // Rise's image becomes the main image only when rise is the earlier event; when
            // setFirst, the set block fills it instead.
            if (!setFirst)
            {
                views.setImageViewBitmap(R.id.img_moon_phase, moon);
                firstBitmapDone = true;
            }

            // There is no default case, so a phase value not listed leaves this text view unset.
            switch (rise.getPhase())
            {
                case PhaseNew:
                    views.setTextViewText(textViewPhaseId, res.getString(R.string.moon_phase_new_moon));
                    break;

                case PhaseFull:
                    views.setTextViewText(textViewPhaseId, res.getString(R.string.moon_phase_full_moon));
                    break;

                case PhaseWaxingCrescent:
                    views.setTextViewText(textViewPhaseId, res.getString(R.string.moon_phase_waxing_crescent));
                    break;

                case PhaseWaningCrescent:
                    views.setTextViewText(textViewPhaseId, res.getString(R.string.moon_phase_waning_crescent));
                    break;

                case PhaseWaxingGibbous:
                    views.setTextViewText(textViewPhaseId, res.getString(R.string.moon_phase_waxing_gibbous));
                    break;

                case PhaseWaningGibbous:
                    views.setTextViewText(textViewPhaseId, res.getString(R.string.moon_phase_waning_gibbous));
                    break;

                case PhaseFirstQuarter:
                    views.setTextViewText(textViewPhaseId, res.getString(R.string.moon_phase_first_quarter));
                    break;

                case PhaseLastQuarter:
                    views.setTextViewText(textViewPhaseId, res.getString(R.string.moon_phase_last_quarter));
                    break;
            }
        }
        else
        {
            // With no moonrise, the row's angle, info and phase texts are cleared, and resource id
            // 0 leaves the image view without a drawable.
            views.setTextViewText(textViewAngleId, "");
            views.setImageViewResource(imgPhaseId, 0);
            views.setTextViewText(textViewInfoId, "");
            views.setTextViewText(textViewPhaseId, "");

            // The time slot shows above, below or none from the moon's day state; any other state
            // leaves it unset. StateNoRise is the "none" case here, StateNoSet in the set block.
            switch (dailyRiseSet.getMoonState())
            {
                case StateAlwaysAbove:
                    views.setTextViewText(textViewRiseId, res.getString(R.string.overlay_value_above)); 
                    break;

                case StateAlwaysBelow:
                    views.setTextViewText(textViewRiseId, res.getString(R.string.overlay_value_below)); 
                    break;

                case StateNoRise:
                    views.setTextViewText(textViewRiseId, res.getString(R.string.overlay_value_none)); 
                    break;

                default:
                    break;
            }
        }

        // Mirrors the rise block through the Set-suffixed ids, which point at whichever row the
        // swap gave moonset.
        RiseSetEvent event = dailyRiseSet.getEvent(RiseSetEvent.RiseSetType.Moonset);

        if (!event.noEvent) 
        {
            String angleInfo = FormatUtil.formatDegrees(event.getPhaseAngle()) 
                    + ((event.getWaxWaneState() == MoonUtil.WaxWaneState.Waning) ? "-" : "+");

            displayTime.set(event.getTimeMillis());

            views.setTextViewText(textViewSetId, FormatUtil.formatTime(context, displayTime));
            views.setTextViewText(textViewSetAngleId, FormatUtil.formatDegrees(showApparentAngles? event.getAltitudeApparent() : event.getAltitude()));
            views.setTextViewText(textViewSetInfoId, angleInfo);

            RiseSetEvent.fillRect(event.getPhaseAngle(), event.getWaxWaneState(), rectPhaseSrc);

            Bitmap moon;

            // Rotated phase image only on API 11 and later
            if (Build.VERSION.SDK_INT >= 11)
            {
                Matrix rotateMatrix = new Matrix();
                float px = 100.0f/2.0f;
                float py = px;
                rotateMatrix.setRotate(event.getRotation(), px, py);
                moon = Bitmap.createBitmap(MoonBitmaps.load(context), 
                        rectPhaseSrc.left, rectPhaseSrc.top, 
                        100, 100,
                        rotateMatrix, 
                        true);
            }
            else
            {
                moon = Bitmap.createBitmap(MoonBitmaps.load(context), 
                        rectPhaseSrc.left, rectPhaseSrc.top, 
                        100, 100);
            }

            views.setImageViewBitmap(imgSetPhaseId, moon);

            // Still false here only when rise did not fill the main image, that is when moonset is
            // first or when there is no moonrise.
            if (!firstBitmapDone)
            {
                views.setImageViewBitmap(R.id.img_moon_phase, moon);
                firstBitmapDone = true;
            }

            switch (event.getPhase())
            {
                case PhaseNew:
                    views.setTextViewText(textViewSetPhaseId, res.getString(R.string.moon_phase_new_moon));
                    break;

                case PhaseFull:
                    views.setTextViewText(textViewSetPhaseId, res.getString(R.string.moon_phase_full_moon));
                    break;

                case PhaseWaxingCrescent:
                    views.setTextViewText(textViewSetPhaseId, res.getString(R.string.moon_phase_waxing_crescent));
                    break;

                case PhaseWaningCrescent:
                    views.setTextViewText(textViewSetPhaseId, res.getString(R.string.moon_phase_waning_crescent));
                    break;

                case PhaseWaxingGibbous:
                    views.setTextViewText(textViewSetPhaseId, res.getString(R.string.moon_phase_waxing_gibbous));
                    break;

                case PhaseWaningGibbous:
                    views.setTextViewText(textViewSetPhaseId, res.getString(R.string.moon_phase_waning_gibbous));
                    break;

                case PhaseFirstQuarter:
                    views.setTextViewText(textViewSetPhaseId, res.getString(R.string.moon_phase_first_quarter));
                    break;

                case PhaseLastQuarter:
                    views.setTextViewText(textViewSetPhaseId, res.getString(R.string.moon_phase_last_quarter));
                    break;
            }
        }
        else
        {
            views.setTextViewText(textViewSetAngleId, "");
            views.setImageViewResource(imgSetPhaseId, 0);
            views.setTextViewText(textViewSetInfoId, "");
            views.setTextViewText(textViewSetPhaseId, "");

            switch (dailyRiseSet.getMoonState())
            {
                case StateAlwaysAbove:
                    views.setTextViewText(textViewSetId, res.getString(R.string.overlay_value_above)); 
                    break;

                case StateAlwaysBelow:
                    views.setTextViewText(textViewSetId, res.getString(R.string.overlay_value_below)); 
                    break;

                case StateNoSet:
                    views.setTextViewText(textViewSetId, res.getString(R.string.overlay_value_none)); 
                    break;

                default:
                    break;
            }
        }

        views.setTextViewText(R.id.text_title, title);

        // setInt calls setBackgroundColor by name on the container, taking the colour read from
        // WidgetPrefs at the start.
        views.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);

        // The printed date comes from nowTime, the computing instant, not from either event's
        // time.
        views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, nowTime).toString());

		// Add onclick handler
		views.setOnClickPendingIntent(R.id.widget_container, WidgetPendingIntents.getClickIntent(context, appWidgetId));

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Looks up this widget's stored location, time-zone id and title by id, then redraws it;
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
		Logger.debug("MoonWidget.onDeleted(): ");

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
		Logger.debug("MoonWidget.onDisabled(): ");

		WidgetIntentService.onWidgetDisabled(context);
	}

	/**
	 * Only logs; no setup is done when the first instance appears.
	 */
	@Override
	public void onEnabled(Context context)
	{
		Logger.debug("MoonWidget.onEnabled(): ");
	}

	/**
	 * Redraw work for the given ids is delegated wholly to WidgetIntentService.handleOnUpdate.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		Logger.debug("MoonWidget.onUpdate(): starting service to refresh all..");

		WidgetIntentService.handleOnUpdate(context, appWidgetManager, appWidgetIds);
	}
}

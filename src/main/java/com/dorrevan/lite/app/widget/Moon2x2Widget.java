/*
 * Renders a home-screen widget with the day's moonrise and moonset for a stored location: each
 * event's time, illumination with a wax/wane sign, angle and named phase, plus a cropped and
 * possibly rotated moon-phase image. updateMoonWidget runs the astronomy engine for the current
 * moment in the widget's time zone, fills a RemoteViews from the daily rise/set results and pushes
 * it through AppWidgetManager. refreshMoonWidget first reloads the widget's location, zone and
 * title from WidgetPrefs, then calls updateMoonWidget. The provider callbacks hand periodic
 * updates to WidgetIntentService and drop each deleted widget's stored settings, while
 * setPhaseBounds maps an illumination fraction to a 100-pixel cell of the phase sprite sheet.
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

import logging.Logger;
import com.pririlix.sunsurveyorcore.model.AstronomyEngine;
import com.pririlix.sunsurveyorcore.model.DailyRiseSet;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.lite.app.util.MoonBitmaps;

import java.util.TimeZone;

/**
 * App widget provider whose static methods do the drawing, so WidgetIntentService and other
 * callers can redraw a widget id without an instance.
 */
public class Moon2x2Widget extends AppWidgetProvider {

	/**
	 * Update the widget with the given data.
	 */
	public static void updateMoonWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId, Location l, String timeZoneString, String locationName,
			boolean apparentPosition) {

		// Read per widget id up front; it is applied to the container near the end, together with
		// the title and date.
		int backgroundColor = WidgetPrefs.getBackgroundColor(context, appWidgetId);

		Logger.debug("Moon2x2Widget.updateAppWidget(): id:" + appWidgetId
				+ " title: " + locationName + " backgroundColor: "
				+ backgroundColor);

		// all times are computed in the widget's time zone, which sets the
		// day boundaries for the calculation
		final Time now = new Time(timeZoneString);
		now.setToNow();
		// Shares the widget's zone with now, so event millis are formatted as local clock times
		// there; it is reused for both events, and each set() overwrites the previous value.
		final Time outputTime = new Time(timeZoneString);
		final Resources r = context.getResources();

		AstronomyEngine engine = AstronomyEngine.getInstance();
		// The zone must be set before calculate, because it decides which day's events are found;
		// getResults is read only after calculate has run.
		engine.setTimeZone(TimeZone.getTimeZone(timeZoneString));
		engine.calculate(context, l, now.toMillis(false));

		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_moon_2x2_layout);

		DailyRiseSet drs = engine.getResults().getDailyRiseSet();

		boolean bitmapUpdated = false;

		// Reused for rise and set; each setPhaseBounds call refills it right before the crop that
		// reads it.
		Rect r1 = new Rect();

		RiseSetEvent firstRise = drs.getEvent(RiseSetEvent.RiseSetType.Moonrise);
		RiseSetEvent firstSet = drs.getEvent(RiseSetEvent.RiseSetType.Moonset);
		// True only when both events exist and moonset comes first, for example a set at 03:10 and
		// a rise at 14:40; if either is absent the default order stays.
		final boolean reverseDisplay = (!firstRise.absent
				&& !firstSet.absent) && firstSet.getTime() < firstRise.getTime();

		// These ids name the slots that receive moonrise data (the event* names) and moonset data
		// (the rise* names); by default moonrise fills the text_moonrise views.
		int eventRiseId = R.id.text_moonrise;
		int eventPhaseId = R.id.text_moonrise_phase;
		int eventIllumId = R.id.text_moonrise_illum;
		int eventAngleId = R.id.text_moonrise_angle;
		int riseValueId = R.id.text_moonset;
		int risePhaseId = R.id.text_moonset_phase;
		int riseIllumId = R.id.text_moonset_illum;
		int riseAngleId = R.id.text_moonset_angle;

		int riseArrowId = R.id.img_moonrise_arrow;
		int setArrowId = R.id.img_moonset_arrow;
		// In reverse order moonset data goes into the text_moonrise slot and moonrise data into
		// the text_moonset slot, so the earlier event is shown first; the arrows swap as well, so
		// each icon stays beside its own event.
		if (reverseDisplay) {
			eventRiseId = R.id.text_moonset;
			eventPhaseId = R.id.text_moonset_phase;
			eventIllumId = R.id.text_moonset_illum;
			eventAngleId = R.id.text_moonset_angle;
			riseValueId = R.id.text_moonrise;
			risePhaseId = R.id.text_moonrise_phase;
			riseIllumId = R.id.text_moonrise_illum;
			riseAngleId = R.id.text_moonrise_angle;

			riseArrowId = R.id.img_moonset_arrow;
			setArrowId = R.id.img_moonrise_arrow;
		}

		views.setImageViewResource(riseArrowId, R.drawable.arrow_moonrise);
		views.setImageViewResource(setArrowId, R.drawable.arrow_moonset);

		RiseSetEvent rise = drs.getEvent(RiseSetEvent.RiseSetType.Moonrise);
		if (!rise.absent) {

			// Fills r1 with the sprite-sheet cell for this illumination and wax/wane state; the
			// crop below reads only left and top and always takes a 100x100 region.
			RiseSetEvent.setPhaseBounds(rise.getIllumination(), rise.getWaxWaneState(), r1);

			Bitmap updateBmp = null;
			// On API 11 and above the crop is rotated by the event's rotation about (50, 50), the
			// centre of the 100x100 cell, with filtering on; older versions get the unrotated
			// crop.
			if (Build.VERSION.SDK_INT >= 11) {
				Matrix m1 = new Matrix();
				m1.setRotate(rise.getRotation(), 50.0f, 50.0f);
				updateBmp = Bitmap.createBitmap(MoonBitmaps.getMoonPhaseBitmap(context), r1.left,
						r1.top, 100, 100, m1, true);
			} else {
				updateBmp = Bitmap.createBitmap(MoonBitmaps.getMoonPhaseBitmap(context), r1.left,
						r1.top, 100, 100);
			}

			// The moonrise image is used only in normal order; when reversed, bitmapUpdated stays
			// false and the moonset block draws instead, so the picture belongs to the day's first
			// event. With no moonrise the moonset image is used, and with neither no image is set.
			if (!reverseDisplay) {
				views.setImageViewBitmap(R.id.img_moon_phase, updateBmp);
				bitmapUpdated = true;
			}

			// Example: illumination 0.42 while waning gives formatPercent's text for 0.42 followed
			// by "-"; any state other than Waning gets "+".
			String illumValue = FormatUtil.formatPercent(rise.getIllumination())
					+ (rise.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+");

			outputTime.set(rise.getTime());

			views.setTextViewText(
					eventRiseId,
					FormatUtil.formatTime(context,
							outputTime));
			views.setTextViewText(eventIllumId, illumValue);
			// apparentPosition picks the apparent angle over the plain one for the displayed
			// degrees.
			views.setTextViewText(eventAngleId, FormatUtil.formatDegrees(apparentPosition ? rise
					.getApparentAngle() : rise.getAngle()));

			// A phase value not listed here leaves the phase text unset in these views.
			switch (rise.getPhase()) {
			case PhaseNew:
				views.setTextViewText(eventPhaseId,
						r.getString(R.string.moon_phase_new_moon));
				break;
			case PhaseFull:
				views.setTextViewText(eventPhaseId,
						r.getString(R.string.moon_phase_full_moon));
				break;
			case PhaseWaxingCrescent:
				views.setTextViewText(eventPhaseId,
						r.getString(R.string.moon_phase_waxing_crescent));
				break;
			case PhaseWaningCrescent:
				views.setTextViewText(eventPhaseId,
						r.getString(R.string.moon_phase_waning_crescent));
				break;
			case PhaseWaxingGibbous:
				views.setTextViewText(eventPhaseId,
						r.getString(R.string.moon_phase_waxing_gibbous));
				break;
			case PhaseWaningGibbous:
				views.setTextViewText(eventPhaseId,
						r.getString(R.string.moon_phase_waning_gibbous));
				break;
			case PhaseFirstQuarter:
				views.setTextViewText(eventPhaseId,
						r.getString(R.string.moon_phase_first_quarter));
				break;
			case PhaseLastQuarter:
				views.setTextViewText(eventPhaseId,
						r.getString(R.string.moon_phase_last_quarter));
				break;
			default:
				break;
			}
		} else {
			// No moonrise today: the detail texts are blanked and the time slot gets a word for
			// the rise/set state; StateNoSet and any other state leave the time text unset here.
			views.setTextViewText(eventPhaseId, "");
			views.setTextViewText(eventAngleId, "");
			views.setTextViewText(eventIllumId, "");
			switch (drs.getRiseSetState()) {
			case StateAlwaysAbove:
				views.setTextViewText(eventRiseId,
						r.getString(R.string.overlay_value_above));
				break;
			case StateAlwaysBelow:
				views.setTextViewText(eventRiseId,
						r.getString(R.string.overlay_value_below));
				break;
			case StateNoRise:
				views.setTextViewText(eventRiseId,
						r.getString(R.string.overlay_value_none));
				break;

			default:
				break;
			}
		}

		// Moonset follows the same steps as moonrise, but writes into the rise* slots chosen
		// above.
		RiseSetEvent set = drs.getEvent(RiseSetEvent.RiseSetType.Moonset);
		if (!set.absent) {

			RiseSetEvent.setPhaseBounds(set.getIllumination(), set.getWaxWaneState(), r1);

			// Draws only when the moonrise block did not, so at most one phase image is placed.
			if (!bitmapUpdated) {
				Bitmap updateBmp = null;
				if (Build.VERSION.SDK_INT >= 11) {
					Matrix m1 = new Matrix();
					m1.setRotate(set.getRotation(), 50.0f, 50.0f);
					updateBmp = Bitmap.createBitmap(MoonBitmaps.getMoonPhaseBitmap(context), r1.left,
							r1.top, 100, 100, m1, true);
				} else {
					updateBmp = Bitmap.createBitmap(MoonBitmaps.getMoonPhaseBitmap(context), r1.left,
							r1.top, 100, 100);
				}

				views.setImageViewBitmap(R.id.img_moon_phase, updateBmp);
			}

			String illumValue = FormatUtil.formatPercent(set.getIllumination())
					+ (set.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+");

			outputTime.set(set.getTime());

			// formatTime's result is turned into a String here; the moonrise slot passes it
			// unchanged.
			views.setTextViewText(riseValueId, FormatUtil.formatTime(context, outputTime)
					.toString());
			views.setTextViewText(riseIllumId, illumValue);
			views.setTextViewText(riseAngleId, FormatUtil.formatDegrees(apparentPosition ? set
					.getApparentAngle() : set.getAngle()));

			switch (set.getPhase()) {
			case PhaseNew:
				views.setTextViewText(risePhaseId,
						r.getString(R.string.moon_phase_new_moon));
				break;
			case PhaseFull:
				views.setTextViewText(risePhaseId,
						r.getString(R.string.moon_phase_full_moon));
				break;
			case PhaseWaxingCrescent:
				views.setTextViewText(risePhaseId,
						r.getString(R.string.moon_phase_waxing_crescent));
				break;
			case PhaseWaningCrescent:
				views.setTextViewText(risePhaseId,
						r.getString(R.string.moon_phase_waning_crescent));
				break;
			case PhaseWaxingGibbous:
				views.setTextViewText(risePhaseId,
						r.getString(R.string.moon_phase_waxing_gibbous));
				break;
			case PhaseWaningGibbous:
				views.setTextViewText(risePhaseId,
						r.getString(R.string.moon_phase_waning_gibbous));
				break;
			case PhaseFirstQuarter:
				views.setTextViewText(risePhaseId,
						r.getString(R.string.moon_phase_first_quarter));
				break;
			case PhaseLastQuarter:
				views.setTextViewText(risePhaseId,
						r.getString(R.string.moon_phase_last_quarter));
				break;
			default:
				break;
			}
		} else {
			views.setTextViewText(riseAngleId, "");
			views.setTextViewText(risePhaseId, "");
			views.setTextViewText(riseIllumId, "");
			// StateNoRise is not matched here, so under that state the moonset time text stays
			// unset.
			switch (drs.getRiseSetState()) {
			case StateAlwaysAbove:
				views.setTextViewText(riseValueId,
						r.getString(R.string.overlay_value_above));
				break;
			case StateAlwaysBelow:
				views.setTextViewText(riseValueId,
						r.getString(R.string.overlay_value_below));
				break;
			case StateNoSet:
				views.setTextViewText(riseValueId,
						r.getString(R.string.overlay_value_none));
				break;

			default:
				break;
			}
		}

		// The date line shows now, the calculation moment, in the widget's zone rather than either
		// event's time.
		views.setTextViewText(R.id.text_title, locationName);
		views.setInt(R.id.widget_container, "setBackgroundColor",
				backgroundColor);
		views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(
				context, now).toString());

		// One click intent covers the whole container and is built for this widget id.
		views.setOnClickPendingIntent(R.id.widget_container,
				WidgetPendingIntents.getClickIntent(context, appWidgetId));

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Reloads the widget's stored location, time zone and title and updates
	 * the widget with them.
	 */
	public static void refreshMoonWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			boolean apparentPosition) {
		// The three stored values are read by widget id; apparentPosition is not stored and passes
		// straight through.
		Location l = WidgetPrefs.getLocation(context,
				appWidgetId);
		String timeZoneString = WidgetPrefs.getTimeZone(
				context, appWidgetId);
		String locationName = WidgetPrefs.getTitle(
				context, appWidgetId);

		updateMoonWidget(context, appWidgetManager, appWidgetId, l,
				timeZoneString, locationName, apparentPosition);
	}

	/*
	 * Sets the bounds of the moon image within the phase sprite sheet for the
	 * given illumination and wax/wane state.
	 */
	public static void setPhaseBounds(double phaseValue, MoonUtil.WaxWaneState wwState,
			Rect r1) {
		// Rounds to a whole percent first, for example 0.125 becomes 12.5, which rounds to 13 and
		// so lands in the band below 22, not the one below 13.
		int phasePercentage = (int) Math.round(phaseValue * 100);

		// Bands are about eight or nine points wide: below 4 is new and 94 or more is full,
		// whatever the state. Between them, waning cells come from rows with top 0 to 200 and
		// waxing cells from rows with top 200 to 400; every branch sets all four edges of r1.
		if (phasePercentage < 4) {
			// New
			r1.bottom = 500;
			r1.top = 400;
			r1.left = 300;
			r1.right = 400;
		} else if (phasePercentage < 13) {
			if (wwState == MoonUtil.WaxWaneState.Waning) {
				r1.bottom = 100;
				r1.top = 0;
				r1.left = 0;
				r1.right = 100;
			} else {
				r1.bottom = 500;
				r1.top = 400;
				r1.left = 200;
				r1.right = 300;
			}
		} else if (phasePercentage < 22) {
			if (wwState == MoonUtil.WaxWaneState.Waning) {
				r1.bottom = 100;
				r1.top = 0;
			} else {
				r1.bottom = 500;
				r1.top = 400;
			}
			r1.left = 100;
			r1.right = 200;
		} else if (phasePercentage < 30) {
			if (wwState == MoonUtil.WaxWaneState.Waning) {
				r1.bottom = 100;
				r1.top = 0;
				r1.left = 200;
				r1.right = 300;
			} else {
				r1.bottom = 500;
				r1.top = 400;
				r1.left = 0;
				r1.right = 100;
			}
		} else if (phasePercentage < 38) {
			if (wwState == MoonUtil.WaxWaneState.Waning) {
				r1.bottom = 100;
				r1.top = 0;
				r1.left = 300;
				r1.right = 400;
			} else {
				r1.bottom = 400;
				r1.top = 300;
				r1.left = 400;
				r1.right = 500;
			}
		} else if (phasePercentage < 47) {
			if (wwState == MoonUtil.WaxWaneState.Waning) {
				r1.bottom = 100;
				r1.top = 0;
				r1.left = 400;
				r1.right = 500;
			} else {
				r1.bottom = 400;
				r1.top = 300;
				r1.left = 300;
				r1.right = 400;
			}
		} else if (phasePercentage < 55) {
			if (wwState == MoonUtil.WaxWaneState.Waning) {
				r1.bottom = 200;
				r1.top = 100;
				r1.left = 0;
				r1.right = 100;
			} else {
				r1.bottom = 400;
				r1.top = 300;
				r1.left = 200;
				r1.right = 300;
			}
		} else if (phasePercentage < 63) {
			if (wwState == MoonUtil.WaxWaneState.Waning) {
				r1.bottom = 200;
				r1.top = 100;
			} else {
				r1.bottom = 400;
				r1.top = 300;
			}
			r1.left = 100;
			r1.right = 200;
		} else if (phasePercentage < 71) {
			if (wwState == MoonUtil.WaxWaneState.Waning) {
				r1.bottom = 200;
				r1.top = 100;
				r1.left = 200;
				r1.right = 300;
			} else {
				r1.bottom = 400;
				r1.top = 300;
				r1.left = 0;
				r1.right = 100;
			}
		} else if (phasePercentage < 79) {
			if (wwState == MoonUtil.WaxWaneState.Waning) {
				r1.bottom = 200;
				r1.top = 100;
				r1.left = 300;
				r1.right = 400;
			} else {
				r1.bottom = 300;
				r1.top = 200;
				r1.left = 400;
				r1.right = 500;
			}
		} else if (phasePercentage < 86) {
			if (wwState == MoonUtil.WaxWaneState.Waning) {
				r1.bottom = 200;
				r1.top = 100;
				r1.left = 400;
				r1.right = 500;
			} else {
				r1.bottom = 300;
				r1.top = 200;
				r1.left = 300;
				r1.right = 400;
			}
		} else if (phasePercentage < 94) {
			r1.bottom = 300;
			r1.top = 200;
			if (wwState == MoonUtil.WaxWaneState.Waning) {
				r1.left = 0;
				r1.right = 100;
			} else {
				r1.left = 200;
				r1.right = 300;
			}
		} else {
			r1.bottom = 300;
			r1.top = 200;
			r1.left = 100;
			r1.right = 200;
		}
	}

	/**
	 * Each id is redrawn in WidgetIntentService, not inside this broadcast callback.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Logger.debug("Moon2x2Widget.onUpdate(): starting service to refresh all..");

		// fire a refresh of all relevant widgets, one time in a background service
		WidgetIntentService.handleOnUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Settings are keyed by widget id, so each removed id's entry is deleted in turn.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Logger.debug("Moon2x2Widget.onDeleted(): ");

		// clear the stored settings of each deleted widget
		for (int widgetId : appWidgetIds) {
			WidgetPrefs.deletePrefs(context, widgetId);
		}
	}

	@Override
	public void onEnabled(Context context) {
		Logger.debug("Moon2x2Widget.onEnabled(): ");
	}

	/**
	 * The framework calls this when the last instance of this provider is removed;
	 * WidgetIntentService is told so it can act on that.
	 */
	@Override
	public void onDisabled(Context context) {
		Logger.debug("Moon2x2Widget.onDisabled(): ");
		WidgetIntentService.onWidgetDisabled(context);
	}
}

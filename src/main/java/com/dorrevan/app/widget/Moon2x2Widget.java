/*
 * Renders a moon widget for the home screen and forwards its lifecycle broadcasts to
 * WidgetIntentService, while WidgetPreferenceStore holds each widget id's settings. refreshWidget
 * reads a widget's stored location, time zone and title and passes them to drawWidget. drawWidget
 * computes moon data for the current time in that zone through the SunMoonDataModel instance and
 * writes the results into RemoteViews. On Android 12 and later it fills a 2x2 layout and a wide
 * layout with the phase image, age, illumination, phase name and up to four phase-event slots,
 * then hands both to the manager keyed by size. On older versions it fills moonrise and moonset
 * rows in the 2x2 layout only.
 */
package com.dorrevan.app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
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
import com.dorrevan.app.widget.drawing.SunMoonWidgetDrawer;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.view.MoonPhaseView;

import java.util.Map;
import java.util.TimeZone;

import logging.Logger;

/**
 * Keeps no instance fields, so refreshWidget and drawWidget are static and need no provider
 * instance to draw a widget id.
 */
public class Moon2x2Widget extends AppWidgetProvider {

	/**
	 * Handles a batch of removed ids, clearing the stored preferences of each one so no settings
	 * remain for ids that no longer exist.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

		Logger.log("Moon2x2Widget.onDeleted(): ");

		for (int i : appWidgetIds) {
			WidgetPreferenceStore.clearWidgetPreferences(context, i);
		}
	};

	/**
	 * Called once the last instance of this provider is removed; cleanup is left to
	 * WidgetIntentService.
	 */
	@Override
	public void onDisabled(Context context) {

		Logger.log("Moon2x2Widget.onDisabled(): ");

		WidgetIntentService.onWidgetDisabled(context);
	};

	/**
	 * Called when the first instance is added, so refresh workers are scheduled only while at
	 * least one widget exists.
	 */
	@Override
	public void onEnabled(Context context) {

		Logger.log("Moon2x2Widget.onEnabled(): ");

		WidgetIntentService.scheduleRefreshWorkers(context);
	}

    @Override
    public void onReceive(Context context, Intent intent) {

        // The superclass call dispatches the standard widget actions to onUpdate, onDeleted,
        // onEnabled and onDisabled first, so those actions also reach WidgetIntentService below
        // after the callbacks have run.
        super.onReceive(context, intent);

        // Logs -1 as the id when the intent carries no widget id extra.
        Logger.log(getClass().getName() + ".onReceive(): id: "
                + intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
                + " action: " + intent.getAction());

        WidgetIntentService.handleBroadcastIntentAction(context, intent);
    }

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		Logger.log("Moon2x2Widget.onUpdate(): starting service to refresh all..");

		WidgetIntentService.handleOnUpdate(context, appWidgetManager, appWidgetIds);
    }

	/**
	 * useAz is passed through unchanged and only picks which azimuth value is shown in the
	 * pre-Android 12 rise/set rows.
	 */
	public static void refreshWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean useAz) {

		Location location = WidgetPreferenceStore.getLocation(context, appWidgetId);
		String tzId = WidgetPreferenceStore.getLocationTimezone(context, appWidgetId);
		String title = WidgetPreferenceStore.getTitle(context, appWidgetId);

		drawWidget(context, appWidgetManager, appWidgetId, location, tzId, title, useAz);
	}

	/**
	 * Updates an instance of this widget with the desired location and other settings
	 * @param timezoneName the TimeZone.ID value that indicates which timezone to use during calcs
	 */
	public static void drawWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Location location, String timezoneName, String title, boolean useAz) {

		// Read before any calculation so the same color is applied to both layouts at the end.
		int backgroundColorValue = WidgetPreferenceStore.getBackgroundColor(context, appWidgetId);

		Logger.log("Moon2x2Widget.updateAppWidget(): id:" + appWidgetId + " title: " + title + " backgroundColor: " + backgroundColorValue);

		//Start our calcs at the current time in the target time zone
		final Time targetTime = new Time(timezoneName);
		// All calculations and the info-area date are based on this moment in the widget's own
		// time zone, not the device zone.
		targetTime.setToNow();

		//Create a holder Time object - will hold rise/set/phase event times
		final Time holderTime = new Time(timezoneName);

		final Resources resources = context.getResources();

		//Create a RemoteViews object that will define the view states to which we
		//want to set our widget
		RemoteViews views;

		//Calculate moonrise/moonset for target date/time
		final SunMoonDataModel model = SunMoonDataModel.getInstance();

		//Set the target time zone and refresh the calculation results
		model.setTimeZone(TimeZone.getTimeZone(timezoneName));

		// The time zone is set on the model before calculateFor so the day boundaries and results
		// use the widget's zone; the model comes from a static getInstance, so its results reflect
		// the last call.
		model.calculateFor(context, location, targetTime.toMillis(false));

        // The 2x2 views are built on every Android version and stay the fallback layout before
        // Android 12.
        views = new RemoteViews(context.getPackageName(), R.layout.widget_moon_2x2_layout);

        // support larger 4x2 widget for Android 12
        RemoteViews views4x2;
        // views4x2 exists only on Android 12 and later; each later use of it sits behind the same
        // version check, so the null on older versions is never dereferenced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views4x2 = new RemoteViews(context.getPackageName(), R.layout.widget_moon_widex2_layout);
            boolean isGpsLocation = WidgetPreferenceStore.getLocationType(context, appWidgetId) == WidgetPreferenceStore.LocationType.GPS;
            views.setViewVisibility(R.id.location_gps_arrow, isGpsLocation ? View.VISIBLE : View.GONE);
            views4x2.setViewVisibility(R.id.location_gps_arrow, isGpsLocation ? View.VISIBLE : View.GONE);
        } else {
            views4x2 = null;
        }

		//Get our schedule results
		DaySchedule schedule = model.getResults().getMoonCurrentDay();

		//Create a rect that holds the boundaries for our Moon icon bitmap
		Rect moonIconBounds = new Rect();

		// Rise and set are fetched here only to choose row order in the pre-Android 12 branch.
		CelestialEvent rise = schedule.getEventByType(CelestialEvent.EventType.Moonrise);
		CelestialEvent set = schedule.getEventByType(CelestialEvent.EventType.Moonset);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			CelestialEvent moonEvent = schedule.getEventByType(CelestialEvent.EventType.CurrentMoon);

			// The below-horizon image shows while the delta altitude is under 0.125; for example
			// 0.1 makes it visible and 0.2 hides it, on both layouts.
			views.setViewVisibility(R.id.moon_image_below, moonEvent.getDeltaAltitude() >= 0.125 ? View.INVISIBLE : View.VISIBLE);
			views4x2.setViewVisibility(R.id.moon_image_below, moonEvent.getDeltaAltitude() >= 0.125 ? View.INVISIBLE : View.VISIBLE);

			MoonUtil.WaxWaneState wwState = moonEvent.getWaxWaneState();
			// The phase bitmap is drawn once and shared by both layouts, with the waxing flag
			// taken from the current wax/wane state.
			Bitmap bitmap = MoonPhaseView.createMoonDrawable(context,
					moonEvent.getIllumination(),
					moonEvent.getBrightLimbAngle(),
					wwState == MoonUtil.WaxWaneState.Waxing,
					false,
					R.drawable.moon_full_128
			).getBitmap();

			String illumText = FormatUtil.formatSignedPercent(moonEvent.getIllumination(), moonEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing);
			// A null phase gives an empty label rather than a failed resource lookup.
			String phaseText = moonEvent.getMoonPhase() == null
					? ""
					: context.getString(MoonPhaseNames.getMoonPhaseName(moonEvent.getMoonPhase()));

			// show moon age
			String altText = FormatUtil.formatOneDecimalFixed(schedule.getMoonAge()) + " " + context.getString(R.string.act_details_moon_age_days);

			views.setImageViewBitmap(R.id.img_moon_phase, bitmap);
			views.setTextViewText(R.id.text_moon_age, altText);
			views.setTextViewText(R.id.text_moon_illum, illumText);
			views.setTextViewText(R.id.text_moon_phase, phaseText);

			// 4x2 widgets below
			views4x2.setImageViewBitmap(R.id.img_moon_phase, bitmap);
			views4x2.setTextViewText(R.id.text_moon_age, altText);
			views4x2.setTextViewText(R.id.text_moon_illum, illumText);
			views4x2.setTextViewText(R.id.text_moon_phase, phaseText);

			// Rise and set times for both layouts come from SunMoonWidgetDrawer rather than the
			// row logic used on older versions.
			SunMoonWidgetDrawer.updateMoonRiseSet(context, timezoneName, targetTime, model, views, views4x2, false);

			// Counts filled phase slots; it runs from 0 to 4 and picks which slot the next phase
			// event goes into.
			int moonPhasesShown = 0;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				for (CelestialEvent event : schedule.getEvents()) {
					// Only full, new, first-quarter and last-quarter events fill slots; all other
					// event kinds fall through the switch untouched.
					switch (event.getOwner()) {
						case FullMoon:
						case NewMoon:
						case FirstQuarter:
						case LastQuarter: {
							// This break leaves only the switch, so the loop goes on but writes
							// nothing more: with five phase events, the first four in getEvents
							// order fill slots 1 to 4 and the fifth is ignored.
							if (moonPhasesShown >= 4) {
								break;
							}

							int imageViewId;
							int textViewId;

							// Maps the counter to a slot; the default case takes slot 4, and the
							// guard above keeps the counter from going past 3 here.
							switch (moonPhasesShown) {
								case 0: imageViewId = R.id.img_phase_1; textViewId = R.id.text_phase_1;  break;
								case 1: imageViewId = R.id.img_phase_2; textViewId = R.id.text_phase_2;  break;
								case 2: imageViewId = R.id.img_phase_3; textViewId = R.id.text_phase_3; break;
								default: imageViewId = R.id.img_phase_4; textViewId = R.id.text_phase_4;
							}

							holderTime.set(event.getTimeMillis());

							// Phase-slot images and dates are written only to the wide layout; the
							// 2x2 layout has no slots.
							views4x2.setImageViewBitmap(imageViewId,
									MoonPhaseView.createMoonDrawable(context,
											event.getIllumination(),
											event.getBrightLimbAngle(),
											event.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing,
											false,
											R.drawable.moon_full_128
									).getBitmap());

							// A full moon whose distance is below 360000 gets its date wrapped
							// as ">date<" so it stands out from the other slots.
							if (event.getDistance() < 360000 && event.getMoonPhase() == MoonUtil.MoonPhase.PhaseFull) {
								views4x2.setTextViewText(textViewId, ">" + FormatUtil.formatMonthDayShort(context, holderTime) + "<");
							} else {
								views4x2.setTextViewText(textViewId, FormatUtil.formatMonthDayShort(context, holderTime));
							}

							// Incremented only after a slot is written, so each phase event takes
							// exactly one slot.
							++moonPhasesShown;

							break;
						}
					}
				}
			}
		} else {
			//Decide which of moonrise/moonset goes in the upper row: moonset only when both exist and moonset comes first
			boolean setBeforeRise = !rise.missing && !set.missing && set.getTimeMillis() < rise.getTimeMillis();

			// The upper ids always receive the rise event and the rise arrow; when moonset comes
			// first they point at the views named for moonset, so the two rows swap. For example,
			// set at 09:00 and rise at 22:00 puts the rise time into text_moonset and the set time
			// into text_moonrise.
			int upperTextId = setBeforeRise ? R.id.text_moonset : R.id.text_moonrise;
			int upperPhaseTextId = setBeforeRise ? R.id.text_moonset_phase : R.id.text_moonrise_phase;
			int upperIllumTextId = setBeforeRise ? R.id.text_moonset_illum : R.id.text_moonrise_illum;
			int upperAngleTextId = setBeforeRise ? R.id.text_moonset_angle : R.id.text_moonrise_angle;

			int lowerTextId = setBeforeRise ? R.id.text_moonrise : R.id.text_moonset;
			int lowerPhaseTextId = setBeforeRise ? R.id.text_moonrise_phase : R.id.text_moonset_phase;
			int lowerIllumTextId = setBeforeRise ? R.id.text_moonrise_illum : R.id.text_moonset_illum;
			int lowerAngleTextId = setBeforeRise ? R.id.text_moonrise_angle : R.id.text_moonset_angle;

			int upperArrowViewId = setBeforeRise ? R.id.img_moonset_arrow : R.id.img_moonrise_arrow;
			int lowerArrowViewId = setBeforeRise ? R.id.img_moonrise_arrow : R.id.img_moonset_arrow;

			// Arrow images follow the same swap, so each arrow stays beside its own event's time.
			views.setImageViewResource(upperArrowViewId, R.drawable.arrow_moonrise);
			views.setImageViewResource(lowerArrowViewId, R.drawable.arrow_moonset);

			//Get the rise event
			CelestialEvent event = schedule.getEventByType(CelestialEvent.EventType.Moonrise);

			// true while the moon phase icon has not been set from the rise event
			boolean useMainMoonIcon = true;

			// A missing rise event skips to the else branch, which clears the detail texts and may
			// show a rise/set state label.
			if (event.missing == false) {

				//Get the moon icon bounds
				CelestialEvent.setMoonIconBounds(event.getIllumination(), event.getWaxWaneState(), moonIconBounds);

				try {
					//Create a new Matrix for our rotation
					Matrix matrix = new Matrix();

					//Rotate around the center of the 100x100 bitmap
					matrix.setRotate(event.getBrightLimbAngle(), 50, 50);

					//Rotate the original moon phase bitmap
					Bitmap rotatedBitmap = Bitmap.createBitmap(
							//Load moon phase bitmap to be rotated
							BitmapFactory.decodeResource(context.getResources(), MoonPhaseIcons.getMoonPhaseIcon(event.getIllumination(), event.getWaxWaneState()),
									MoonPhaseIcons.getDecodeOptions()),
							0, 0, 100, 100, matrix, false);

					// The rise icon becomes the main icon only when rise comes before set;
					// otherwise it is dropped and the set event's icon is drawn below.
					if (setBeforeRise == false) {
						useMainMoonIcon = false;
						views.setImageViewBitmap(R.id.img_moon_phase, rotatedBitmap);
					}
				} catch (Exception e) {

					//Couldn't create the rotated bitmap, so default to unmodified bitmap
					views.setImageViewBitmap(R.id.img_moon_phase,
							BitmapFactory.decodeResource(context.getResources(), MoonPhaseIcons.getMoonPhaseIcon(event.getIllumination(), event.getWaxWaneState()),
									MoonPhaseIcons.getDecodeOptions()));
				}

				// The suffix is "-" for a waning moon and "+" for any other wax/wane state.
				String illumStr = FormatUtil.formatPercent(event.getIllumination()) + (event.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+");

				holderTime.set(event.getTimeMillis());

				views.setTextViewText(upperTextId, FormatUtil.formatTime(context, holderTime));
				views.setTextViewText(upperIllumTextId, illumStr);
				// useAz selects getTrueAzimuth; otherwise getAzimuth is shown.
				views.setTextViewText(upperAngleTextId, FormatUtil.formatDegrees(useAz ? event.getTrueAzimuth() : event.getAzimuth()));

				// A phase not listed here leaves the phase text unchanged.
				switch (event.getMoonPhase()) {
					case PhaseFull: {
						views.setTextViewText(upperPhaseTextId, resources.getString(R.string.moon_phase_full_moon));
						break;
					}
					case PhaseNew: {
						views.setTextViewText(upperPhaseTextId, resources.getString(R.string.moon_phase_new_moon));
						break;
					}
					case PhaseFirstQuarter: {
						views.setTextViewText(upperPhaseTextId, resources.getString(R.string.moon_phase_first_quarter));
						break;
					}
					case PhaseLastQuarter: {
						views.setTextViewText(upperPhaseTextId, resources.getString(R.string.moon_phase_last_quarter));
						break;
					}
					case PhaseWaningCrescent: {
						views.setTextViewText(upperPhaseTextId, resources.getString(R.string.moon_phase_waning_crescent));
						break;
					}
					case PhaseWaxingCrescent: {
						views.setTextViewText(upperPhaseTextId, resources.getString(R.string.moon_phase_waxing_crescent));
						break;
					}
					case PhaseWaxingGibbous: {
						views.setTextViewText(upperPhaseTextId, resources.getString(R.string.moon_phase_waxing_gibbous));
						break;
					}
					case PhaseWaningGibbous: {
						views.setTextViewText(upperPhaseTextId, resources.getString(R.string.moon_phase_waning_gibbous));
						break;
					}
				}
			} else {
				// Clears the detail texts so values from an earlier draw of this widget do not
				// remain.
				views.setTextViewText(upperPhaseTextId, "");
				views.setTextViewText(upperAngleTextId, "");
				views.setTextViewText(upperIllumTextId, "");

				// Only these rise/set states write a label; any other state leaves the upper time text
				// unchanged.
				switch (schedule.getMoonRiseSetState()) {
					case StateAlwaysAbove: {
						views.setTextViewText(upperTextId, resources.getString(R.string.overlay_value_above));
						break;
					}
					case StateAlwaysBelow: {
						views.setTextViewText(upperTextId, resources.getString(R.string.overlay_value_below));
						break;
					}
					case StateNoRise: {
						views.setTextViewText(upperTextId, resources.getString(R.string.overlay_value_none));
						break;
					}
				}
			}

			//Get the set event
			event = schedule.getEventByType(CelestialEvent.EventType.Moonset);

			if (event.missing == false) {

				//Get the moon icon bounds
				CelestialEvent.setMoonIconBounds(event.getIllumination(), event.getWaxWaneState(), moonIconBounds);

				// True when the rise event was missing, came after set, or its rotated icon
				// failed, so the set icon fills the main image in those cases.
				if (useMainMoonIcon) {
					// If moon phase icon hasn't been set yet, use set icon
					try {
						//Create a new Matrix for our rotation
						Matrix matrix = new Matrix();

						//Rotate around the center of the 100x100 bitmap
						matrix.setRotate(event.getBrightLimbAngle(), 50, 50);

						//Rotate the original moon phase bitmap
						Bitmap rotatedBitmap = Bitmap.createBitmap(
								//Load moon phase bitmap to be rotated
								BitmapFactory.decodeResource(context.getResources(), MoonPhaseIcons.getMoonPhaseIcon(event.getIllumination(), event.getWaxWaneState()),
										MoonPhaseIcons.getDecodeOptions()),
								0, 0, 100, 100, matrix, true);

						views.setImageViewBitmap(R.id.img_moon_phase, rotatedBitmap);
					} catch (Exception e) {

						//Couldn't create the rotated bitmap, so default to unmodified bitmap
						views.setImageViewBitmap(R.id.img_moon_phase,
                            BitmapFactory.decodeResource(context.getResources(), MoonPhaseIcons.getMoonPhaseIcon(event.getIllumination(), event.getWaxWaneState()),
                                    MoonPhaseIcons.getDecodeOptions())
                        );
					}
				}

				// Same suffix rule as for the rise event: "-" only when waning.
				String illumStr = FormatUtil.formatPercent(event.getIllumination()) + (event.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+");

				holderTime.set(event.getTimeMillis());

				views.setTextViewText(lowerTextId, FormatUtil.formatTime(context, holderTime).toString());
				views.setTextViewText(lowerIllumTextId, illumStr.toString());
				views.setTextViewText(lowerAngleTextId, FormatUtil.formatDegrees(useAz ? event.getTrueAzimuth() : event.getAzimuth()));

				switch (event.getMoonPhase()) {
					case PhaseFull: {
						views.setTextViewText(lowerPhaseTextId, resources.getString(R.string.moon_phase_full_moon));
						break;
					}
					case PhaseNew: {
						views.setTextViewText(lowerPhaseTextId, resources.getString(R.string.moon_phase_new_moon));
						break;
					}
					case PhaseFirstQuarter: {
						views.setTextViewText(lowerPhaseTextId, resources.getString(R.string.moon_phase_first_quarter));
						break;
					}
					case PhaseLastQuarter: {
						views.setTextViewText(lowerPhaseTextId, resources.getString(R.string.moon_phase_last_quarter));
						break;
					}
					case PhaseWaningCrescent: {
						views.setTextViewText(lowerPhaseTextId, resources.getString(R.string.moon_phase_waning_crescent));
						break;
					}
					case PhaseWaxingCrescent: {
						views.setTextViewText(lowerPhaseTextId, resources.getString(R.string.moon_phase_waxing_crescent));
						break;
					}
					case PhaseWaxingGibbous: {
						views.setTextViewText(lowerPhaseTextId, resources.getString(R.string.moon_phase_waxing_gibbous));
						break;
					}
					case PhaseWaningGibbous: {
						views.setTextViewText(lowerPhaseTextId, resources.getString(R.string.moon_phase_waning_gibbous));
						break;
					}
				}
			} else {
				// Clears the lower row's details so stale set data is not shown.
				views.setTextViewText(lowerAngleTextId, "");
				views.setTextViewText(lowerPhaseTextId, "");
				views.setTextViewText(lowerIllumTextId, "");

				// As above, only these three rise/set states write the lower time text.
				switch (schedule.getMoonRiseSetState()) {
					case StateAlwaysAbove: {
						views.setTextViewText(lowerTextId, resources.getString(R.string.overlay_value_above));
						break;
					}
					case StateAlwaysBelow: {
						views.setTextViewText(lowerTextId, resources.getString(R.string.overlay_value_below));
						break;
					}
					case StateNoSet: {
						views.setTextViewText(lowerTextId, resources.getString(R.string.overlay_value_none));
						break;
					}
				}
			}
		}

		//Update the title
		views.setTextViewText(R.id.text_title, title);

		//Update the background color
		views.setInt(R.id.widget_container, "setBackgroundColor", backgroundColorValue);

		//Add info area text
		views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, targetTime).toString());

		//Add a PendingIntent for clicks on the widget
		views.setOnClickPendingIntent(R.id.widget_container, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? WidgetUpdateHelper.getLaunchAppIntent(context, appWidgetId) : WidgetUpdateHelper.getModeSelectIntent(context, appWidgetId));

		// The wide layout gets the same title, color and launch intent as the 2x2 views.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			views4x2.setTextViewText(R.id.text_title, title);

			//Update the background color
			views4x2.setInt(R.id.widget_container, "setBackgroundColor", backgroundColorValue);
			views4x2.setOnClickPendingIntent(R.id.widget_container, WidgetUpdateHelper.getLaunchAppIntent(context, appWidgetId));
		}

		//Provide size-specific layouts on Android 12+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Keys are the two layout sizes, 110x117 for the 2x2 views and 230x117 for the wide
			// views; RemoteViewsCreator builds the single RemoteViews passed to the manager from
			// this map.
			Map<SizeF, RemoteViews> viewMapping = new ArrayMap<>();
			viewMapping.put(new SizeF(110f, 117f), views); //2x2
			viewMapping.put(new SizeF(230f, 117f), views4x2); //4x2
			RemoteViews widget = RemoteViewsCreator.create(viewMapping);

			appWidgetManager.updateAppWidget(appWidgetId, widget);
		} else {
			// Older versions receive only the 2x2 views.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}    
}

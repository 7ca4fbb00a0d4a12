/*
 * Draws a 1x1 home-screen widget with the day's moonrise and moonset times, a moon phase image and
 * the date, for a location saved per widget. refreshAppWidget reads the location, time zone and
 * title from WidgetPrefs and passes them to updateAppWidget. That method runs the shared
 * AstronomyEngine for the current time, fills RemoteViews and pushes them to the widget manager.
 * System update and last-removal callbacks go to WidgetIntentService, and deletion clears each
 * widget's saved prefs.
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
import com.dorrevan.lite.app.util.MoonBitmaps;

import java.util.TimeZone;

public class Moon1x1Widget extends AppWidgetProvider {

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                        int appWidgetId, Location location, String timeZoneName, String locationTitle, boolean showAlt) {

        // Any exception while computing or drawing is caught and logged, and updateAppWidget is
        // then never called, so the widget is not redrawn on that pass.
        try {

            int backgroundColor = WidgetPrefs.getBackgroundColor(context, appWidgetId);

            Logger.log("Moon1x1Widget.updateAppWidget(): id:" + appWidgetId + " title: " + locationTitle +
                    " backgroundColor: " + backgroundColor + " timeZone: " + timeZoneName + " location: " + location);

            // Both Time objects use the widget's own zone, so the times and the date shown match
            // that place rather than the device.
            Time currentTime = new Time(timeZoneName);
            currentTime.setToNow();
            Time riseSetTime = new Time(timeZoneName);

            Resources res = context.getResources();

            // The engine is a shared instance and its time zone is overwritten here, so the zone
            // must be set before calculate and the results read right after it.
            AstronomyEngine mAstroSolver = AstronomyEngine.getInstance();
            mAstroSolver.setTimeZone(TimeZone.getTimeZone(timeZoneName));

            mAstroSolver.calculate(context, location, currentTime.toMillis(false));

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_moon_1x1_layout);

            Rect pixelCropRect = new Rect();

            DailyRiseSet riseSet = mAstroSolver.getResults().getDailyRiseSet();

            RiseSetEvent riseEvent = riseSet.getEvent(RiseSetEvent.EventType.Moonrise);
            RiseSetEvent setEvent = riseSet.getEvent(RiseSetEvent.EventType.Moonset);

            // when both events occur and the set comes before the rise, the rise and set rows swap places
            boolean drawReversedRise = !(riseEvent.noEvent || setEvent.noEvent) &&
                    setEvent.getTime() < riseEvent.getTime();

            // The "weird" ids swap the rows: when reversed, the rise arrow and time go into the
            // views named for moonset, and the set arrow and time go into those named for
            // moonrise. Example: a set at 09:00 and a rise at 21:00 make drawReversedRise true, so
            // the 09:00 set shows in the moonrise-named views.
            int moonriseImageId, weirdRisingImageId, weirdSettingImageId, moonsetImageId;
            int moonriseTextId, weirdRisingTextId, weirdSettingTextId, moonsetTextId;

            moonriseImageId = R.id.img_moonrise_arrow;
            weirdRisingImageId = R.id.img_moonset_arrow;
            weirdSettingImageId = R.id.img_moonrise_arrow;
            moonsetImageId = R.id.img_moonset_arrow;
            moonriseTextId = R.id.text_moonrise;
            weirdRisingTextId = R.id.text_moonset;
            weirdSettingTextId = R.id.text_moonrise;
            moonsetTextId = R.id.text_moonset;

            int topArrowId, topTextId;
            int bottomArrowId, bottomTextId;
            if (drawReversedRise) {
                topArrowId = weirdRisingImageId;
                topTextId = weirdRisingTextId;
                bottomArrowId = weirdSettingImageId;
                bottomTextId = weirdSettingTextId;
            } else {
                topArrowId = moonriseImageId;
                topTextId = moonriseTextId;
                bottomArrowId = moonsetImageId;
                bottomTextId = moonsetTextId;
            }

            views.setImageViewResource(topArrowId, R.drawable.arrow_moonrise);
            views.setImageViewResource(bottomArrowId, R.drawable.arrow_moonset_top);

            // Only one phase image is shown; this flag records that the rise event supplied it, so
            // the set branch does not replace it.
            boolean bitmapSet = false;

            if (!riseEvent.noEvent) {

                // set the moon icon
                RiseSetEvent.getPhaseCropRect(riseEvent.getPhase(), riseEvent.getIllumination(), pixelCropRect);

                Bitmap cropped;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                    // this has the added anti-aliased bitmap filter enabled (the 'true' argument)
                    Matrix matrix = new Matrix();
                    // Rotates about (50, 50), the center of the 100x100 tile, so the moon turns by
                    // the event's rotation without drifting off center.
                    matrix.setRotate(riseEvent.getRotation(), 50.0f, 50.0f);

                    cropped = Bitmap.createBitmap(MoonBitmaps.getMoonPhaseSheet(context), pixelCropRect.left,
                            pixelCropRect.top, 100, 100, matrix, true);

                } else {
                    // Without the matrix overload, the tile is cut unrotated.
                    cropped = Bitmap.createBitmap(MoonBitmaps.getMoonPhaseSheet(context), pixelCropRect.left,
                            pixelCropRect.top, 100, 100);
                }
                // In the reversed case the set comes earlier in the day, so the image is left for
                // the set event to supply.
                if (!drawReversedRise) {
                    views.setImageViewBitmap(R.id.img_moon_phase, cropped);
                    bitmapSet = true;
                }
                riseSetTime.set(riseEvent.getTime());
                views.setTextViewText(topTextId, FormatUtil.formatTime(context, riseSetTime));

            } else if (riseSet.getAltitudeState() == DailyRiseSet.RiseSetAltitudeState.StateAlwaysAbove) {

                // With no rise event, the top text comes from the day's altitude state instead of
                // a time.
                views.setTextViewText(topTextId, res.getString(R.string.overlay_value_above));

            } else if (riseSet.getAltitudeState() == DailyRiseSet.RiseSetAltitudeState.StateAlwaysBelow) {

                views.setTextViewText(topTextId, res.getString(R.string.overlay_value_below));

            } else if (riseSet.getAltitudeState() == DailyRiseSet.RiseSetAltitudeState.StateNoRise) {

                views.setTextViewText(topTextId, res.getString(R.string.overlay_value_none));
            }

            if (!setEvent.noEvent) {

                RiseSetEvent.getPhaseCropRect(setEvent.getPhase(), setEvent.getIllumination(), pixelCropRect);

                // Reached when the rise had no event or the rows are reversed, so the set event's
                // phase, illumination and rotation give the image.
                if (!bitmapSet) {

                    Bitmap cropped;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                        // this has the added anti-aliased bitmap filter enabled (the 'true' argument)
                        Matrix matrix = new Matrix();
                        matrix.setRotate(setEvent.getRotation(), 50.0f, 50.0f);

                        cropped = Bitmap.createBitmap(MoonBitmaps.getMoonPhaseSheet(context), pixelCropRect.left,
                                pixelCropRect.top, 100, 100, matrix, true);

                    } else {
                        cropped = Bitmap.createBitmap(MoonBitmaps.getMoonPhaseSheet(context), pixelCropRect.left,
                                pixelCropRect.top, 100, 100);
                    }
                    views.setImageViewBitmap(R.id.img_moon_phase, cropped);
                }

                riseSetTime.set(setEvent.getTime());
                String result = FormatUtil.formatTime(context, riseSetTime).toString();
                views.setTextViewText(bottomTextId, result);

            } else if (riseSet.getAltitudeState() == DailyRiseSet.RiseSetAltitudeState.StateAlwaysAbove) {

                views.setTextViewText(bottomTextId, res.getString(R.string.overlay_value_above));

            } else if (riseSet.getAltitudeState() == DailyRiseSet.RiseSetAltitudeState.StateAlwaysBelow) {

                views.setTextViewText(bottomTextId, res.getString(R.string.overlay_value_below));

            } else if (riseSet.getAltitudeState() == DailyRiseSet.RiseSetAltitudeState.StateNoSet) {

                views.setTextViewText(bottomTextId, res.getString(R.string.overlay_value_none));
            }

            // setInt makes RemoteViews call setBackgroundColor on the container with the color
            // saved for this widget id.
            views.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);

            views.setTextViewText(R.id.text_info_date, FormatUtil.formatDate(context, currentTime).toString());

            // Register the intent fired when the widget is tapped
            views.setOnClickPendingIntent(R.id.widget_container, WidgetPendingIntents.createLaunchIntent(context, appWidgetId));

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);

        } catch (Exception e) {

            e.printStackTrace();

            Logger.log("Moon1x1Widget: error updating: " + e);
        }
    }

    /**
     * Redraws one widget with the location, time zone and title saved for its id.
     */
    public static void refreshAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean showAlt) {

        updateAppWidget(context, appWidgetManager, appWidgetId,
                WidgetPrefs.getLocation(context, appWidgetId), WidgetPrefs.getTimeZone(context, appWidgetId), WidgetPrefs.getTitle(context, appWidgetId), showAlt);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        Logger.log("Moon1x1Widget.onDeleted(): ");
        // Clears the saved settings of each deleted id, one by one.
        for (int appWidgetId : appWidgetIds) {
            WidgetPrefs.deletePrefs(context, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {

        Logger.log("Moon1x1Widget.onDisabled(): ");

        // called when the last instance of this widget is deleted
        WidgetIntentService.onWidgetDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {

        Logger.log("Moon1x1Widget.onEnabled(): ");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Logger.log("Moon1x1Widget.onUpdate(): starting service to refresh all..");
        // Refreshing is passed to WidgetIntentService with every id the system asked to update.
        WidgetIntentService.handleOnUpdate(context, appWidgetManager, appWidgetIds);
    }
}

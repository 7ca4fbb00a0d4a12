/*
 * Draws a 24-hour timeline bitmap for a home-screen widget. updateWidgetBitmap sizes a bitmap from
 * the widget options and hands it to drawTimeScale. drawTimeScale paints sun, moon and twilight
 * bands, then overlays hour ticks and labels. Each band painter collects events from the previous,
 * current and next day schedules, sorts them, and colours the span between each pair of
 * neighbouring events through TimeMachine's static gradient helpers. All x positions share one
 * mapping, a window from 12 hours before to 12 hours after the given time spread across the bitmap
 * width. Nothing is kept between calls.
 */
package com.dorrevan.app.widget.drawing;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.RiseSetInfo;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.model.VisibilityState;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.timemachine.TimeMachine;
import com.dorrevan.astronomy.AstronomyUtil;
import logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static helpers; each call builds its own Paint, Path and RectF objects, so calls
 * share no drawing state.
 */
public class SizedWidgetDrawing {

	/**
	 * Layers are painted in a fixed order: sun bands, then moon bands, then twilight bands, then
	 * tick marks and labels. Each layer paints over the ones before it, so the labels always end
	 * up on top. The three flags pick the layers, and whichever layers are enabled decide each
	 * band's height.
	 */
	public static void drawTimeScale(Context context, SunMoonDataModel riseSetData,  Canvas toDraw, Time midnightOfInitialTime, int width, int height, boolean showSun, boolean showMoon, boolean showDawn)
	{
		// A day is 86,400,000 ms. The visible window runs from 43,200,000 ms before the given time
		// to the same amount after it, so the given time sits at the horizontal centre.
		final int millisInDay = 24 * 60 * 60 * 1000;
		long initialTimeInMillis = midnightOfInitialTime.toMillis(false);
		long startOfDisplayTimeMillis = initialTimeInMillis - (millisInDay/2);
		long endOfDisplayTimeMillis = initialTimeInMillis + (millisInDay/2);
		
		float widthF = (float)width;
		float heightF = (float)height;
		
		// Spreads 1440 minutes over the bitmap width. For example, a width of 720 gives 0.5 px per
		// minute, so an event three hours after the window start lands at x = 90.
		float pixelsPerMinute = widthF / (24.0f * 60.0f);
		
		if (showSun) {
			// Sun bands take the full height, from y 0 down to the bitmap height.
			drawSunBands(toDraw, pixelsPerMinute, startOfDisplayTimeMillis, heightF, width, context.getResources(), riseSetData);
		}
		
		if (showMoon) {
			// Alone, the moon band fills the full height. With sun bands shown it shrinks to 15%
			// (for example 16.8 px of a 112 px bitmap), and drawMoonBands anchors it at the bottom
			// edge.
			float barHeight = heightF;
			if (showSun) {
				barHeight *= 0.15f;
			}
			drawMoonBands(toDraw, pixelsPerMinute, startOfDisplayTimeMillis, barHeight, width, height, context.getResources(), riseSetData);
		}
		
		if (showDawn) {
			// The twilight bar is full height only when it is the only layer; otherwise it is 15%
			// of the height, drawn from y 0.
			float barHeight = (showSun||showMoon)?0.15f * heightF:heightF;
			drawTwilightBands(toDraw, pixelsPerMinute, startOfDisplayTimeMillis, barHeight, width, height, riseSetData);
		}
		
		String dateSeparator = FormatUtil.getDateSeparator();
		boolean use24HourFormat = android.text.format.DateFormat.is24HourFormat(context);
		// Month-first is the default. It is kept when the locale order starts with 'M', or when
		// the order lookup fails and the fallback array below is used.
		String dateFormat = "%m" + dateSeparator + "%d";
		String timeFormat = use24HourFormat ? "%H" : "%l %p";
		
     	// Fallback order used if getDateFormatOrder throws; the catch keeps this array unchanged.
     	char[] dateFormatChar = {'M','d','y'};
     	try {
     		char[] examineFmt = android.text.format.DateFormat.getDateFormatOrder(context);
     		dateFormatChar = examineFmt;
		} catch (Exception ex) {
			
		}
		
		// A day-first locale gets day/month. A year-first locale takes its second field from the
		// middle character, so y-M-d gives month/day and y-d-M gives day/month.
		char mostSignificantField = dateFormatChar[0];
		if (mostSignificantField == 'd') {
			dateFormat = "%d" + dateSeparator + "%m";
		} else if (mostSignificantField == 'y') {
			char middle = dateFormatChar[1];
			if (middle == 'M') {
				dateFormat = "%m" + dateSeparator + "%d";
			} else {
				dateFormat = "%d" + dateSeparator + "%m";
			}
		}
		FormatUtil.getTimeSeparator();
		
		Typeface fontLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
		Typeface fontRegular = Typeface.create("sans-serif", Typeface.NORMAL); 
		
		Paint gradientPaint = new Paint();
		gradientPaint.setStyle(Paint.Style.STROKE);
		gradientPaint.setStrokeWidth(2.0f);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(fontLight);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.WHITE);

		// Label size comes from a dimension resource, so it is already scaled to the screen
		// density.
		float textSize = context.getResources().getDimension(R.dimen.theme_text_small);
		paint.setTextSize(textSize);
		
		// Starts from the given time and zeroes seconds and minutes, leaving the top of the hour
		// at or before that time. normalize folds the fields back into a valid instant before
		// toMillis reads it.
		Time t = new Time(midnightOfInitialTime.timezone);
		t.set(initialTimeInMillis);
		t.set(0,0,t.hour,t.monthDay,t.month,t.year);
		t.normalize(false);
		long curTickMillis = t.toMillis(false);
		
		// Records the hour of that base tick, which the loop offsets to label each tick without
		// re-reading the clock.
		int curHour = t.hour;
		
		gradientPaint.setColor(Color.WHITE);
		// Tries 25 hourly ticks, from 12 hours before the base hour to 12 after. This covers the
		// whole window whatever the minute offset of the given time.
		for (int i = -12; i < 13; i++) {
			long tickMarkTimeMillis = curTickMillis + ((long)i * 60 * 60 * 1000);
			
			// The comparisons are strict, so ticks exactly on the window edges are skipped. If the
			// given time is already on the hour, the first and last candidates drop out and 23
			// ticks remain.
			if ((tickMarkTimeMillis > startOfDisplayTimeMillis) && (tickMarkTimeMillis < endOfDisplayTimeMillis)) {
			
				// Java's % can return a negative value, so negatives are wrapped back into 0 to
				// 23. For example, a base hour of 3 with i = -12 gives -9, which becomes 15.
				int hour = (curHour + i) % 24;
				if (hour < 0) {
					hour+=24;
				}
				
				// Fraction of the day elapsed since the window start, scaled by the width. For
				// example, a tick 6 hours after the start on a 720 px bitmap gives 0.25 × 720 =
				// 180.
				float tickPositionPercent = (float)(tickMarkTimeMillis - startOfDisplayTimeMillis) / millisInDay;
				int tickMarkX = Math.round(tickPositionPercent * widthF);
				
				// Ticks at every fourth hour (midnight and noon included) run to a third of the
				// height; all other hours get a short tick at 15%.
				if ((hour % 12) == 0) {
					toDraw.drawLine((float)tickMarkX, 0, (float)tickMarkX, heightF*0.33f, gradientPaint);
				} else if ((hour % 4) == 0 ) {
					toDraw.drawLine((float)tickMarkX, 0, (float)tickMarkX, heightF*0.33f, gradientPaint);
				} else {
					toDraw.drawLine((float)tickMarkX, 0, (float)tickMarkX, heightF*.15f, gradientPaint);
				}
				
				// height/2 is integer division. For example, a 112 px height with 20 px font
				// spacing gives a baseline of 56 + 10 = 66, roughly vertically centred.
				int textY = Math.round(height/2 + paint.getFontSpacing()/2.0f);
				gradientPaint.setStyle(Paint.Style.FILL);
				// At midnight the label is the date instead of the hour, drawn bold with the
				// locale-ordered month/day pattern built above.
				if (hour == 0) {
				
					String displayStr;
					// Reuses the shared Time object to format this tick; the base tick was already
					// captured in curTickMillis and curHour.
					t.set(tickMarkTimeMillis);
					displayStr = t.format(dateFormat);
					
					paint.setTypeface(Typeface.DEFAULT_BOLD);
					toDraw.drawText(displayStr, (float)tickMarkX, textY, paint);
				} else if (((hour % 4) == 0) ) {
					String displayStr;
						
					t.set(tickMarkTimeMillis);
					displayStr = t.format(timeFormat);
					displayStr = displayStr.trim();
					
					paint.setTypeface((hour == 12) ? Typeface.DEFAULT_BOLD : fontRegular);
					toDraw.drawText(displayStr, (float)tickMarkX, textY, paint);
				}
			}
		}
		
	}
	
	/**
	 * Shades a twilight span on the top strip when the Milky Way data reports the current, the
	 * previous or the next day as visible during twilight. Up to three gradients are drawn with TimeMachine's
	 * default colours and twilight stops.
	 */
	private static void drawTwilightBands(Canvas toDraw, float pixelsPerMinute, long startOfDisplayTimeMillis, float barHeight, int width, int height, SunMoonDataModel riseSetData) {
		Path cachedPath = new Path();
		// Holds the start of the last twilight span drawn, so an identical span from the next
		// source is not painted twice. -100 is only a starting value that no real start time is
		// expected to match.
		long placedSunStart = -100;
		
		Paint twilightBandPaint = new Paint();
		twilightBandPaint.setStyle(Paint.Style.FILL);
		
		twilightBandPaint.setColor(Color.BLACK);
		twilightBandPaint.setStyle(Paint.Style.FILL);
		twilightBandPaint.setColor(Color.BLACK);
		
		// Each source is drawn only if its info is present and its visibility is
		// VISIBLE_DURING_TWILIGHT; a null info skips that source.
		RiseSetInfo twilightInfo = riseSetData.getResults().getMilkyWayData().getRiseSetInfo();
		if ((twilightInfo != null) && (twilightInfo.getVisibility() == VisibilityState.VISIBLE_DURING_TWILIGHT)) {
			long twilightStart = twilightInfo.getTwilightStartTime();
			long twilightEnd = twilightInfo.getTwilightEndTime();			
			
			// Turns both twilight times into x positions on the shared timeline; the gradient is
			// clipped to the bitmap width.
			float twilightStartX = TimeMachine.minutesToPixels(twilightStart, startOfDisplayTimeMillis, pixelsPerMinute);
			float twilightEndX = TimeMachine.minutesToPixels(twilightEnd,	startOfDisplayTimeMillis, pixelsPerMinute);
			
			TimeMachine.drawGradientStopsStatic(toDraw, barHeight, (int) twilightStartX, (int) twilightEndX, TimeMachine.defaultGradientColors, TimeMachine.twilightStops, twilightBandPaint, cachedPath, width, 0);
			placedSunStart = twilightStart;
		}
		
		twilightInfo = riseSetData.getResults().getMilkyWayData().getPreviousDayRiseSetInfo();
		if ((twilightInfo != null) && (twilightInfo.getVisibility() == VisibilityState.VISIBLE_DURING_TWILIGHT)) {
			if (twilightInfo.getTwilightStartTime() != placedSunStart) { // If the current day's window was the same as the previous day's, don't re-draw
				long twilightStart = twilightInfo.getTwilightStartTime();
				long twilightEnd = twilightInfo.getTwilightEndTime();
            
				float twilightStartX = TimeMachine.minutesToPixels(twilightStart, startOfDisplayTimeMillis, pixelsPerMinute);
				float twilightEndX = TimeMachine.minutesToPixels(twilightEnd, startOfDisplayTimeMillis, pixelsPerMinute);
            
				TimeMachine.drawGradientStopsStatic(toDraw, barHeight, (int) twilightStartX, (int) twilightEndX, TimeMachine.defaultGradientColors, TimeMachine.twilightStops, twilightBandPaint, cachedPath, width, 0);
				placedSunStart = twilightStart;
			}
		}
		
		// This check compares against the most recently drawn start, which may come from the
		// current or the previous day; a span that matches an earlier one but not the latest is drawn again.
		twilightInfo = riseSetData.getResults().getMilkyWayData().getNextDayRiseSetInfo();
		if ((twilightInfo != null) && (twilightInfo.getVisibility() == VisibilityState.VISIBLE_DURING_TWILIGHT)) {
			if (twilightInfo.getTwilightStartTime() != placedSunStart) { // If this twilight matches the one drawn last, don't re-draw
				long twilightStart = twilightInfo.getTwilightStartTime();
				long twilightEnd = twilightInfo.getTwilightEndTime();
            
				float twilightStartX = TimeMachine.minutesToPixels(twilightStart, startOfDisplayTimeMillis, pixelsPerMinute);
				float twilightEndX = TimeMachine.minutesToPixels(twilightEnd, startOfDisplayTimeMillis, pixelsPerMinute);
            
				TimeMachine.drawGradientStopsStatic(toDraw, barHeight, (int) twilightStartX, (int) twilightEndX, TimeMachine.defaultGradientColors, TimeMachine.twilightStops, twilightBandPaint, cachedPath, width, 0);
			}
		}
	}
	
	/**
	 * Draws moonlight spans in a band at the bottom of the bitmap. Each moonrise followed by a
	 * moonset gets a gradient, and the neighbouring days' rise/set states fill spans where the
	 * moon stays up past the first or last event.
	 */
	private static void drawMoonBands(Canvas toDraw, float pixelsPerMinute, long startOfDisplayTimeMillis, float bandHeight, int width, int height, Resources res, SunMoonDataModel riseSetData) {
		final int moonNoonColor = res.getColor(R.color.moon_noon);
		final int moonlightColor = res.getColor(R.color.moonlight);
		// The two zero colours are fully transparent ARGB values, so each rise-to-set gradient
		// fades in from moonrise, peaks at the moon noon colour midway, and fades out at moonset.
		final int[] moonGradientColors = {0, moonlightColor, moonNoonColor, moonlightColor, 0};
		final int moonNightColor = res.getColor(R.color.moon_night);

		// Events come sorted from getMoonEvents, so each loop step pairs an event with the one
		// just before it in time.
		List<CelestialEvent> displayEvents = getMoonEvents(riseSetData);

		Path cachedPath = new Path();

		RectF rectCache = new RectF();

		Paint moonBandPaint = new Paint();
		
		CelestialEvent firstMoonEvent = null;
		CelestialEvent lastVisibleEvent = null;
		CelestialEvent prevMoonEvent = null;
		moonBandPaint.setStyle(Paint.Style.FILL);
		moonBandPaint.setColor(Color.BLACK);
		
		// Only a Moonrise followed by a Moonset produces a drawn gradient; two rises or two sets
		// in a row draw nothing.
		for (CelestialEvent event : displayEvents) {
			if (prevMoonEvent != null) {
				switch(prevMoonEvent.getOwner()) {
				case Moonrise:
					switch(event.getOwner()) {
					case Moonset:{
						moonBandPaint.setColor(Color.BLACK);
						// Uses the day-span stops and passes the full bitmap height as the last
						// argument, unlike the sun and twilight calls, which pass 0.
						TimeMachine.drawGradientStopsStatic(toDraw, bandHeight, TimeMachine.eventToPixel(prevMoonEvent, startOfDisplayTimeMillis, pixelsPerMinute), TimeMachine.eventToPixel(event, startOfDisplayTimeMillis, pixelsPerMinute), moonGradientColors, TimeMachine.daySpanStops, moonBandPaint, cachedPath, width, height);
					}
					break;
				default:
					break;
					}
					break;
				case Moonset:
					switch(event.getOwner()) {
					case Moonrise:{
						moonBandPaint.setStyle(Paint.Style.FILL);
						rectCache.set(TimeMachine.eventToPixel(prevMoonEvent, startOfDisplayTimeMillis, pixelsPerMinute), height-bandHeight, TimeMachine.eventToPixel(event, startOfDisplayTimeMillis, pixelsPerMinute), bandHeight);
						moonBandPaint.setColor(moonNightColor);
					}
					break;	
					default:
						break;
					}
					break;
				default:
					break;
				}	
			}
		
			// After the loop, firstMoonEvent is the earliest event and lastVisibleEvent the
			// latest; both stay null when no events were collected.
			prevMoonEvent = event;
			lastVisibleEvent = event;
			if (firstMoonEvent == null) {
	          firstMoonEvent = lastVisibleEvent;
			}
		}
		
		
		// Special cases, for when the moon stays above the horizon
		AstronomyUtil.RiseSetState nextDayState = riseSetData.getResults().getMoonNextDay().getMoonRiseSetState();
		// If the moon never sets on the next day, moonlight is filled from the last event to the
		// right edge. The method then returns, so the previous-day and current-day cases are not
		// checked.
		if (nextDayState == AstronomyUtil.RiseSetState.StateAlwaysAbove && lastVisibleEvent != null) {
			rectCache.set(TimeMachine.eventToPixel(lastVisibleEvent, startOfDisplayTimeMillis, pixelsPerMinute), height-bandHeight, width, height);
			moonBandPaint.setStyle(Paint.Style.FILL);
			moonBandPaint.setColor(moonlightColor);
			toDraw.drawRect(rectCache, moonBandPaint);
			return;
		}
		// If the moon never set on the previous day, moonlight is filled from the left edge up to
		// the first event, and the method returns.
		if (riseSetData.getResults().getMoonPreviousDay().getMoonRiseSetState() == AstronomyUtil.RiseSetState.StateAlwaysAbove && firstMoonEvent != null) {
			rectCache.set(0, height-bandHeight, TimeMachine.eventToPixel(firstMoonEvent, startOfDisplayTimeMillis, pixelsPerMinute), height);
			moonBandPaint.setStyle(Paint.Style.FILL);
			moonBandPaint.setColor(moonlightColor);
			toDraw.drawRect(rectCache, moonBandPaint);
			return;
		}
		// Only draw the background if there are no moon events at all.
		if (riseSetData.getResults().getMoonCurrentDay().getMoonRiseSetState() == AstronomyUtil.RiseSetState.StateAlwaysAbove && firstMoonEvent == null) {
			// Fills the whole band width, since with no events there is no edge to stop at.
			rectCache.set(0, height-bandHeight, width, height);
			moonBandPaint.setStyle(Paint.Style.FILL);
			moonBandPaint.setColor(moonlightColor);
			toDraw.drawRect(rectCache, moonBandPaint);
		}
	}
	
	/**
	 * Colours the top strip, from y 0 to bandHeight, segment by segment between consecutive sun
	 * events. Each ordered pair of event types picks one of three looks: a multi-stop gradient
	 * drawn at once, a two-colour gradient, or a solid fill. Pairs not listed draw nothing and
	 * leave the bitmap as it was.
	 */
	private static void drawSunBands(Canvas toDraw, float pixelsPerMinute, long startOfDisplayTimeMillis, float bandHeight, int width, Resources res, SunMoonDataModel riseSetData) {
            final int sunNoonColor = res.getColor(R.color.sun_current);
            final int sunRise = res.getColor(R.color.sun_rise);
            final int sunSet = res.getColor(R.color.sun_set);
            final int blueHour = res.getColor(R.color.blue_hour);
            final int skyDuringEvening = res.getColor(R.color.blue_hour_end);
            final int night = res.getColor(R.color.night);
            final int daylight = res.getColor(R.color.daylight);
            // Three-colour sets for the multi-stop gradients, matched with TimeMachine's stop
            // arrays in the switch below.
            final int threeStopsSunRiseEvening[] = {sunSet, blueHour, sunRise};
            final int threeStopsSunRiseEveningEnd[] = {skyDuringEvening, night, skyDuringEvening};
            final int threeStopsSkyDuringEvening[] = {night, blueHour, night};
            final int threeStopsSkyDuringTheDay[] = {daylight, res.getColor(R.color.sun_noon), daylight};

            List<CelestialEvent> displayEvents = getSunEvents(riseSetData);

            Path cachedPath = new Path();

            Paint gradientPaint = new Paint();
            RectF rectCache = new RectF();
            gradientPaint.setStyle(Paint.Style.FILL);

            CelestialEvent prevEvent = null;
            // Declared outside the loop, so values from an earlier pair can remain. This causes no
            // stray colours because every case that sets gradientColor or solidColor also sets the
            // colours it uses.
            int startColor = 0;
            int endColor = 0;
            int solidColorValue = 0;
            // getSunEvents returns events already sorted, so prevEvent is always the event just
            // before this one.
            for (CelestialEvent event : displayEvents) {
                if (prevEvent != null) {
                    boolean solidColor = false;
                    boolean gradientColor = false;

                    // Each pair of neighbouring events either draws a multi-stop gradient directly,
                    // or picks a two-color gradient or a solid fill that is drawn after the switch.
                    switch (prevEvent.getOwner()) {
                        // After the evening blue hour ends, the next event decides whether the sky
                        // blends toward sunrise, toward night, or through the night stops to the
                        // next morning's blue hour.
                        case BlueHourEveningEnd:
                            switch (event.getOwner()) {
                                case Sunrise:
                                    gradientColor = true;
                                    startColor = skyDuringEvening;
                                    endColor = sunRise;
                                    break;
                                case DuskCivil:
                                case DuskAstronomical:
                                case DuskNautical:
                                case DawnAstronomical:
                                case DawnNautical:
                                    gradientColor = true;
                                    startColor = skyDuringEvening;
                                    endColor = night;
                                    break;
                                case BlueHourMorningBegin:
                                    // Draws immediately from end of evening blue hour to start of
                                    // morning blue hour with the night-centred triple; no flag is
                                    // set, so nothing more is drawn after the switch.
                                    TimeMachine.drawGradientStopsStatic(toDraw, bandHeight, TimeMachine.eventToPixel(prevEvent, startOfDisplayTimeMillis, pixelsPerMinute), TimeMachine.eventToPixel(event, startOfDisplayTimeMillis, pixelsPerMinute), threeStopsSunRiseEveningEnd, TimeMachine.threeStopsCopy, gradientPaint, cachedPath, width, 0);
                                    break;
                                case DawnCivil:
                                    gradientColor = true;
                                    startColor = night;
                                    endColor = blueHour;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // With no golden-hour events in between, sunrise blends straight into
                        // sunset. Otherwise it blends to the noon colour up to the end of the
                        // morning golden hour.
                        case Sunrise:
                            switch (event.getOwner()) {
                                case Sunset:
                                    gradientColor = true;
                                    startColor = sunRise;
                                    endColor = sunSet;
                                    break;
                                case GoldenHourMorningEnd:
                                    gradientColor = true;
                                    startColor = sunRise;
                                    endColor = sunNoonColor;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Only one dusk type is present per day, because getSunEvents falls back
                        // from astronomical to nautical to civil.
                        case DuskCivil:
                        case DuskAstronomical:
                        case DuskNautical:
                            switch (event.getOwner()) {
                                case BlueHourEveningEnd:
                                    // Only a civil dusk is coloured before the end of the evening
                                    // blue hour; a nautical or astronomical dusk leaves that span
                                    // unpainted.
                                    if (prevEvent.getOwner() == CelestialEvent.EventType.DuskCivil) {
                                        gradientColor = true;
                                        startColor = blueHour;
                                        endColor = skyDuringEvening;
                                    }
                                    break;
                                case Sunrise:
                                    gradientColor = true;
                                    startColor = night;
                                    endColor = sunRise;
                                    break;
                                case BlueHourMorningBegin:
                                    gradientColor = true;
                                    // Both branches set gradientColor, but only civil dusk starts
                                    // from the blue-hour colour; deeper dusks start from night.
                                    if (prevEvent.getOwner() == CelestialEvent.EventType.DuskCivil) {
                                        startColor = blueHour;
                                        endColor = skyDuringEvening;
                                    } else {
                                        startColor = night;
                                        endColor = skyDuringEvening;
                                    }
                                    break;
                                // Dusk to dawn is a solid fill: blue-hour colour when the dawn is
                                // civil, night colour when it is nautical or astronomical.
                                case DawnCivil:
                                    solidColor = true;
                                    solidColorValue = blueHour;
                                    break;
                                case DawnAstronomical:
                                case DawnNautical:
                                    solidColor = true;
                                    solidColorValue = night;
                                    break;
                                case BlueHourMorningEnd:
                                    gradientColor = true;
                                    startColor = night;
                                    endColor = skyDuringEvening;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Between the start of the morning blue hour and civil dawn the strip
                        // stays the solid blue-hour colour; the other listed pairs blend between
                        // blue hour and the evening-sky colour.
                        case BlueHourMorningBegin:
                            switch (event.getOwner()) {
                                case DuskCivil:
                                    gradientColor = true;
                                    startColor = skyDuringEvening;
                                    endColor = blueHour;
                                    break;
                                case DawnCivil:
                                    solidColor = true;
                                    solidColorValue = blueHour;
                                    break;
                                case BlueHourMorningEnd:
                                    gradientColor = true;
                                    startColor = blueHour;
                                    endColor = skyDuringEvening;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Dawn cases mirror the dusk cases; the DawnCivil check below colours only
                        // civil dawn before the end of the morning blue hour.
                        case DawnCivil:
                        case DawnAstronomical:
                        case DawnNautical:
                            switch (event.getOwner()) {
                                case BlueHourMorningEnd:
                                    if (prevEvent.getOwner() == CelestialEvent.EventType.DawnCivil) {
                                        solidColor = true;
                                        solidColorValue = blueHour;
                                    }
                                    break;
                                case BlueHourEveningEnd:
                                case DuskCivil:
                                    solidColor = true;
                                    solidColorValue = night;
                                    break;
                                case Sunrise:
                                    gradientColor = true;
                                    startColor = blueHour;
                                    endColor = sunRise;
                                    break;
                                case DuskAstronomical:
                                case DuskNautical:
                                    // A dawn followed by a nautical or astronomical dusk, with
                                    // nothing in between, is drawn at once as a night–blue
                                    // hour–night gradient.
                                    TimeMachine.drawGradientStopsStatic(toDraw, bandHeight, TimeMachine.eventToPixel(prevEvent, startOfDisplayTimeMillis, pixelsPerMinute), TimeMachine.eventToPixel(event, startOfDisplayTimeMillis, pixelsPerMinute), threeStopsSkyDuringEvening, TimeMachine.threeStopsAlias, gradientPaint, cachedPath, width, 0);
                                    break;
                                case BlueHourMorningBegin:
                                    gradientColor = true;
                                    startColor = night;
                                    endColor = skyDuringEvening;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // From the end of the morning blue hour the strip blends into sunrise, or
                        // holds the blue-hour colour until the evening blue hour begins.
                        case BlueHourMorningEnd:
                            switch (event.getOwner()) {
                                case Sunrise:
                                    gradientColor = true;
                                    startColor = blueHour;
                                    endColor = sunRise;
                                    break;
                                case BlueHourEveningBegin:
                                    solidColor = true;
                                    solidColorValue = blueHour;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // From the start of the evening blue hour the strip blends to the
                        // evening-sky colour or to sunrise, or holds the blue-hour colour until
                        // dusk.
                        case BlueHourEveningBegin:
                            switch (event.getOwner()) {
                                case BlueHourEveningEnd:
                                    gradientColor = true;
                                    startColor = blueHour;
                                    endColor = skyDuringEvening;
                                    break;
                                case Sunrise:
                                    gradientColor = true;
                                    startColor = blueHour;
                                    endColor = sunRise;
                                    break;
                                case DuskCivil:
                                case DuskAstronomical:
                                case DuskNautical:
                                    solidColor = true;
                                    solidColorValue = blueHour;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case Sunset:
                            switch (event.getOwner()) {
                                case Sunrise:
                                    // Sunset straight to sunrise is drawn at once as sunset, blue
                                    // hour, sunrise, using TimeMachine.threeStops.
                                    TimeMachine.drawGradientStopsStatic(toDraw, bandHeight, TimeMachine.eventToPixel(prevEvent, startOfDisplayTimeMillis, pixelsPerMinute), TimeMachine.eventToPixel(event, startOfDisplayTimeMillis, pixelsPerMinute), threeStopsSunRiseEvening, TimeMachine.threeStops, gradientPaint, cachedPath, width, 0);
                                    break;
                                case DuskCivil:
                                case DuskAstronomical:
                                case DuskNautical:
                                case BlueHourEveningBegin:
                                    gradientColor = true;
                                    startColor = sunSet;
                                    endColor = blueHour;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Between the golden hours the daytime triple peaks at the noon colour;
                        // without an evening golden hour event it blends from noon straight to
                        // sunset.
                        case GoldenHourMorningEnd:
                            switch (event.getOwner()) {
                                case Sunset:
                                    gradientColor = true;
                                    startColor = sunNoonColor;
                                    endColor = sunSet;
                                    break;
                                case GoldenHourEveningBegin:
                                    TimeMachine.drawGradientStopsStatic(toDraw, bandHeight, TimeMachine.eventToPixel(prevEvent, startOfDisplayTimeMillis, pixelsPerMinute), TimeMachine.eventToPixel(event, startOfDisplayTimeMillis, pixelsPerMinute), threeStopsSkyDuringTheDay, TimeMachine.threeStops, gradientPaint, cachedPath, width, 0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case GoldenHourEveningBegin:
                            switch (event.getOwner()) {
                                case Sunset:
                                    gradientColor = true;
                                    startColor = sunNoonColor;
                                    endColor = sunSet;
                                    break;
                                case GoldenHourMorningEnd:
                                    // Evening golden hour followed by a morning one is held at the
                                    // plain daylight colour.
                                    solidColor = true;
                                    solidColorValue = daylight;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    } // switch
	
                    // Two-colour gradient spanning the pair's x positions, clipped to the bitmap
                    // width.
                    if (gradientColor) {
                        TimeMachine.drawGradientRectStatic(toDraw, bandHeight, TimeMachine.eventToPixel(prevEvent, startOfDisplayTimeMillis, pixelsPerMinute), TimeMachine.eventToPixel(event, startOfDisplayTimeMillis, pixelsPerMinute), startColor, endColor, gradientPaint, cachedPath, width);
                    }
                    else {
                        if (solidColor) {
                            // Solid fills use rectCache from y 0 to bandHeight and restore FILL
                            // style before drawing.
                            rectCache.set(TimeMachine.eventToPixel(prevEvent, startOfDisplayTimeMillis, pixelsPerMinute), 0, TimeMachine.eventToPixel(event, startOfDisplayTimeMillis, pixelsPerMinute), bandHeight);
                            gradientPaint.setStyle(Paint.Style.FILL);
                            gradientPaint.setColor(solidColorValue);
                            toDraw.drawRect(rectCache, gradientPaint);
                        }
                    }
                }
                prevEvent = event;
            } // for

        }
	
    /**
     * Renders the timeline into a new bitmap and sets it on views. It draws the sun layer every
     * time and the moon and dawn layers as requested. It does not send views to the widget
     * manager.
     */
    public static void updateWidgetBitmap(Context context,
			Bundle appWidgetOptions, Time timeForToday, SunMoonDataModel
		    widgetModel, RemoteViews views, boolean showMoon, boolean showDawn) {		
		// The maximum width is only logged; sizing uses the minimum width.
		int maxWidthDp = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
		int minWidthDp = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		
		// Height comes from a dimension resource in pixels, not from the widget options.
		int heightPixels = context.getResources().getDimensionPixelSize(R.dimen.widget_time_machine_height);
		
		Logger.log("WidgetTimeMachineHelper.drawTimeMachine: minWidth:" + minWidthDp + "maxWidth: " + maxWidthDp + " heightPixels: " + heightPixels);
		
		// Subtracts 32 dp from the minimum width, then converts to pixels. For example, 250 dp at
		// density 2.0 gives (250 − 32) × 2 = 436 px. A missing option reads as 0, giving −32 dp
		// and a negative width.
		int widthToUse = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minWidthDp-32, metrics);
		// Non-positive widths would make createBitmap fail, so they are replaced by a fixed 536
		// px.
		if (widthToUse <= 0) {
			widthToUse = 536;
			Logger.log("WidgetTimeMachineHelper.drawTimeMachine: had to adjust width from 0 to: " + widthToUse);
		} 
		
		// Same guard for height, replaced by a fixed 112 px.
		if (heightPixels <= 0) {
			heightPixels = 112;
			Logger.log("WidgetTimeMachineHelper.drawTimeMachine: had to adjust height from 0 to: " + heightPixels);
		} 
		
		// RGB_565 stores no alpha, so the widget image is opaque.
		Bitmap bmp = Bitmap.createBitmap(widthToUse, heightPixels, Bitmap.Config.RGB_565);
		Canvas dest = new Canvas(bmp);
		drawTimeScale(context, widgetModel, dest, timeForToday, widthToUse, heightPixels, true, showMoon, showDawn);
		
		views.setImageViewBitmap(R.id.time_machine_image, bmp);
	}	
	
	/**
	 * Gathers the moonrise and moonset of the previous, current and next day into one list, at
	 * most six events, skipping null and missing ones.
	 */
	private static List<CelestialEvent> getMoonEvents(SunMoonDataModel riseSetData) {
		List<CelestialEvent> displayEvents = new ArrayList<CelestialEvent>();
		
		List<DaySchedule> days = new ArrayList<DaySchedule>();
		days.add(riseSetData.getResults().getMoonPreviousDay());
		days.add(riseSetData.getResults().getMoonCurrentDay());
		days.add(riseSetData.getResults().getMoonNextDay());
		
		for (DaySchedule day : days) {
			CelestialEvent event = day.getEventByType(CelestialEvent.EventType.Moonrise);
			if ((event != null) && (event.missing == false)) {
				displayEvents.add(event);
			}
			
			event = day.getEventByType(CelestialEvent.EventType.Moonset);
			if ((event != null) && (event.missing == false)) {
				displayEvents.add(event);
			}
		}
		
		// Sorts with CelestialEvent's own ordering; drawMoonBands pairs neighbours and relies on
		// this order.
		Collections.sort(displayEvents);
		return displayEvents;
	}
	
	/**
	 * Gathers up to ten sun event types from each of the previous, current and next day, skipping
	 * null and missing events. Dusk and dawn each fall back from astronomical to nautical
	 * to civil, so each day contributes at most one dusk and one dawn.
	 */
	private static List<CelestialEvent> getSunEvents(SunMoonDataModel riseSetData) {
		List<CelestialEvent> displayEvents = new ArrayList<CelestialEvent>();
		
		List<DaySchedule> days = new ArrayList<DaySchedule>();
 
		// Astronomical dusk/dawn fall back to nautical, then civil, when missing
		CelestialEvent.EventType eventSet [] = { CelestialEvent.EventType.Sunrise,
				                                   CelestialEvent.EventType.Sunset,
				                                   CelestialEvent.EventType.BlueHourEveningBegin,
				                                   CelestialEvent.EventType.BlueHourEveningEnd,
				                                   CelestialEvent.EventType.BlueHourMorningEnd,
				                                   CelestialEvent.EventType.BlueHourMorningBegin,
				                                   CelestialEvent.EventType.GoldenHourMorningEnd,
				                                   CelestialEvent.EventType.GoldenHourEveningBegin,
				                                   CelestialEvent.EventType.DuskAstronomical,
				                                   CelestialEvent.EventType.DawnAstronomical };

		int eventSetLength = eventSet.length;
		days.clear();
		days.add(riseSetData.getResults().getSunPreviousDay());
		days.add(riseSetData.getResults().getSunCurrentDay());
		days.add(riseSetData.getResults().getSunNextDay());
		
		// For each day, tries every type in eventSet; only the astronomical dusk and dawn entries
		// have fallbacks when absent.
		for (DaySchedule day : days) {
			for (int x=0; x < eventSetLength; x++) {
				CelestialEvent.EventType eventTypeToGet = eventSet[x];
				CelestialEvent event = day.getEventByType(eventTypeToGet);
				// A missing event is treated like a null one, so it triggers the dusk or
				// dawn fallback.
				if ((event != null) && (!event.missing)) {
					displayEvents.add(event);
				} else {
					// The fallback takes the first usable event, so a nautical dusk hides the
					// civil one. This is why drawSunBands checks for DuskCivil and DawnCivil
					// separately.
					if (eventTypeToGet == CelestialEvent.EventType.DuskAstronomical) {
						event = day.getEventByType(CelestialEvent.EventType.DuskNautical);
						if ((event != null) && (!event.missing)) {
							displayEvents.add(event);
						} else {
							event = day.getEventByType(CelestialEvent.EventType.DuskCivil);
							if ((event != null) && (!event.missing)) {
								displayEvents.add(event);
							}
						}
					} else if (eventTypeToGet == CelestialEvent.EventType.DawnAstronomical) {
						event = day.getEventByType(CelestialEvent.EventType.DawnNautical);
						if ((event != null) && (!event.missing)) {
							displayEvents.add(event);
						} else {
							event = day.getEventByType(CelestialEvent.EventType.DawnCivil);
							if ((event != null) && (!event.missing)) {
								displayEvents.add(event);
							}
						}
					}
					
				}
			}
		}
		// Events from all three days go into one list and are sorted together; drawSunBands
		// depends on this order to pair neighbours correctly across midnight.
		Collections.sort(displayEvents);
		return displayEvents;
	}
}

/*
 * Builds the plain-text sun and moon report. buildReport joins locationSection, the optional
 * sunDetails summary, sunTable and moonTable, then reportFooter, and each of these returns its own
 * string from a fresh StringBuilder. The sections read events from the data model's current-day
 * sun and moon schedules. They skip or replace any event flagged missing. Times are formatted
 * through an android.text.format.Time that is moved into the model's time zone, so clock times
 * show the location's local time. Azimuths come from the true or the magnetic getter according to
 * useTrueNorth, and distances and lengths use the unit system from the shared SettingsManager.
 */
package com.dorrevan.app.util;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.text.format.Time;

import com.pririlix.sunsurveyorlite.R;
import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.CelestialEvent.EventType;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.dorrevan.astronomy.MoonUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.prefs.SettingsManager;

/**
 * Holds only static helpers. The one piece of shared state is the settings reference kept in a
 * static field, and each method builds its text from its arguments and that reference.
 */
public class SunMoonReport {

	/**
	 * Goes between every label and its value, so each summary line reads like "Label: value".
	 */
	private static final String KEY_VALUE_SEPARATOR = ": ";
	/**
	 * Goes under each section title in the summary and location blocks, so the title sits on a
	 * line of its own above a dashed rule.
	 */
	private static final String SECTION_DIVIDER = "\n--------------\n";
	private static final char NEWLINE_CHAR = '\n';
	/**
	 * Concatenating with an empty string gives the two-character string "\n\n". Adding the two
	 * chars directly would give the int 20 instead.
	 */
	private static final String DOUBLE_NEWLINE = NEWLINE_CHAR
			+ "" + NEWLINE_CHAR;
	/**
	 * Fetched once when the class loads and then reused for the unit system in every distance and
	 * altitude value. buildReport still asks SettingsManager.getInstance() again each time it
	 * reads the true-north setting.
	 */
	private static SettingsManager settings = SettingsManager.getInstance();
	
	/**
	 * Returns an abbreviated compass version of a latitude or longitude.
	 * @param decimalDegs The latitude or longitude in decimal degrees.
	 * @param isLat Pass "true" in this field if you're converting a latitude, or "false" for a longitude.
	 * @param resources Resources used to look up the compass direction abbreviations.
	 * @return a string of format [deg]°[min]'[sec]"[N,S,E,W]
	 * @throws IllegalArgumentException when the passed "decimalDegs" value is outside the valid range for a geographic coordinate.
	 */
	public static String formatCoordinate(double decimalDegs, boolean isLat, Resources resources){

		// The same ±180 bound is checked for latitude and longitude alike. NaN needs its own test
		// because every comparison with NaN is false, so it would otherwise slip past the range
		// check.
		if(decimalDegs < -180.0 || decimalDegs > 180.0 || Double.isNaN(decimalDegs)){
			throw new IllegalArgumentException("coordinate=" + decimalDegs);
		}

		StringBuilder sb = new StringBuilder();
		
		String direction;
        // The sign picks the hemisphere letter and is then dropped, so the arithmetic below always
        // works on a non-negative value. A value of -0.0 is not less than zero, so it gets N or E.
        if(decimalDegs < 0){
        	direction = (isLat ? resources.getString(R.string.compass_s_abbrev) : resources.getString(R.string.compass_w_abbrev));
        	decimalDegs = -decimalDegs;
        }else {
 
        	direction = (isLat ? resources.getString(R.string.compass_n_abbrev) : resources.getString(R.string.compass_e_abbrev));
        }
        
        // Allows up to five fraction digits and forces no trailing zeros, using the default
        // locale's symbols. A seconds value of 30.0 prints as "30".
        NumberFormat df = new DecimalFormat("###.#####");
        
        double x = decimalDegs;
        // Worked example for -33.5 as a latitude: the direction is S and the value becomes 33.5,
        // so degrees is 33. The remainder 0.5 times 60 gives 30 minutes, and the remainder 0 times
        // 60 gives 0 seconds. The result is 33°30'0"S.
        int degrees = (int)StrictMath.floor(x);
        sb.append(degrees) ; sb.append('\u00B0');

        // Each stage strips the whole part and scales the fraction by 60. For 12.345 this gives 12
        // degrees, then 20.7 and so 20 minutes, then about 42 seconds. The five-digit format
        // rounds away the tiny binary error in that 42, so it prints as "42".
        x -= degrees;
        x *= 60.0;
        int minutes = (int) StrictMath.floor(x);
        sb.append(minutes); sb.append('\'');

        x -= minutes;
        x *= 60.0;
        // Seconds are the only part with a fraction. Degrees and minutes were floored to ints, so
        // any leftover precision ends up here.
        sb.append(df.format(x)); sb.append('"'); 
        sb.append(direction);
        return sb.toString();
	}
	
	/**
	 * A convenience method to return details for the upcoming Moon events as a formatted table.
	 */
	public static String moonTable(SunMoonDataModel moonData, boolean useTrueNorth, Context context){
		
		// The table is built from scratch on each call, so the method can be called any number of
		// times without carrying text over.
		StringBuilder message = new StringBuilder();
		// The Time is created in the device zone and then moved to the model's zone, so each later
		// set(millis) yields clock fields in the location's local time. One object serves every
		// row, so each row sets it just before formatting.
		Time eventTimeObj = new Time(Time.getCurrentTimezone());			
		eventTimeObj.switchTimezone(moonData.getTimeZone().getID());
		Resources resources = context.getResources();
		
		message.append("-- ");
		message.append(resources.getString(R.string.details_moon));
		message.append("  ----------\n");
		
		message.append(NEWLINE_CHAR); 
		message.append                (resources.getString(R.string.gen_time)); message.append(" \t");
		message.append                (resources.getString(R.string.act_details_moon_azi)); message.append(" \t");
		message.append                (resources.getString(R.string.act_details_moon_alt)); message.append(" \t");
		message.append                (resources.getString(R.string.act_details_moon_illumination));
		message.append                ("\n----- \t----- \t----- \t----\n");
		// Rows follow the order that getEvents returns. Each row holds time, azimuth, altitude and
		// illumination separated by tabs, matching the four header columns written above.
		for(CelestialEvent event : moonData.getResults().getMoonCurrentDay().getEvents()){

			// CurrentMoon marks the present position rather than an upcoming event, and
			// missing events have no usable time, so neither gets a row.
			if(event.getOwner() == EventType.CurrentMoon ||					//Skip rows for the "current" moon and flagged events.
			   event.missing){

				// Here continue moves straight to the next event, so no label line and no row are
				// written.
				continue;
			}
			
			// Moonrise and moonset get a parenthesised label line before their row. Phase and
			// apogee/perigee events hit continue, which inside a switch within a for loop moves to
			// the next event. Any other owner gets a row with no label line.
			switch(event.getOwner()){
				case Moonrise:
					message.append('(');
					message.append(resources.getString(R.string.act_details_moon_rise)); 
					message.append(")\n");
					break;
				case Moonset:
					message.append('(');
					message.append(resources.getString(R.string.act_details_moon_set));
					message.append(")\n");
					break;
				case Apogee:
				case Perigee:
				case FirstQuarter:
				case FullMoon:
				case LastQuarter:
				case NewMoon:
					continue;					//Skip these rows.
			}//end switch
			
			// The Time is set to this event's instant right before it is formatted, because the
			// same object was holding the previous row's time.
			eventTimeObj.set(event.getTimeMillis());

			message.append(FormatUtil.formatTime(context, eventTimeObj) + " \t");		//Time	
			// True north shows getTrueAzimuth(); otherwise the column shows getAzimuth(). The same
			// choice is made in every azimuth column and "(@ ...)" suffix in this class.
			message.append((useTrueNorth ? 
					FormatUtil.formatDegrees(event.getTrueAzimuth()) :
					FormatUtil.formatDegrees(event.getAzimuth())) 
				+ " \t");		
			// Altitude comes from getDeltaAltitude and is formatted with the same degree formatter
			// as the azimuth.
			message.append ( FormatUtil.formatDegrees(event.getDeltaAltitude()) + " \t");		//Alt	
			// The illumination column is filled from getIllumination(), formatted as a percent.
			message.append ( FormatUtil.formatPercent(event.getIllumination()) + "\n");	//Ill
		}//end for

		// A trailing newline leaves a blank line, so the next section starts after a gap.
		message.append('\n');	
		return message.toString();
	}
	
	/**
	 * A convenience method to return a summary of the Sun and Moon details.
	 * 
	 * @param useTrueNorth Pass "true" to use azimuth values relative to true North; pass "false" to use azimuth values relative to magnetic North.
	 */
	public static String sunDetails(SunMoonDataModel sunData, boolean useTrueNorth, Context context){
		// Builds the summary in a fixed order: current sun, day length, events from morning blue
		// hour through evening blue hour, three twilight lines, current moon, moonrise and
		// moonset, age, distance, apogee/perigee, and upcoming phases.
		StringBuilder message = new StringBuilder();
		Time eventTimeObj = new Time(Time.getCurrentTimezone());			
		// The Time object is moved to the model's zone so that every timed line shows local time.
		// It is shared by all timed lines, so each set call must come right before its own format
		// call.
		eventTimeObj.switchTimezone(sunData.getTimeZone().getID());
		Resources resources = context.getResources();
		

		message.append("-- ");
		message.append(resources.getString(R.string.details_summary));
		message.append("  ----\n");
		CelestialEvent theEvent;
		
		// todaysSunInfo here and sunSchedule below both come from getSunCurrentDay, so they refer
		// to the same day's events.
		DaySchedule todaysSunInfo = sunData.getResults().getSunCurrentDay();
		
		//Basic sun info
		theEvent = todaysSunInfo.getEventByType(EventType.CurrentSun);
		// The basic block uses the CurrentSun event fetched just above. Its azimuth, altitude and
		// shadow ratio are printed with no missing check.
		message.append                (resources.getString(R.string.act_details_sun));
		message.append                (SECTION_DIVIDER);
		
		message.append                (resources.getString(R.string.act_details_sun_azi));
		message.append                (KEY_VALUE_SEPARATOR);
		message.append                (useTrueNorth ? 
				FormatUtil.formatDegrees(theEvent.getTrueAzimuth()) : 
				FormatUtil.formatDegrees(theEvent.getAzimuth()) 
			);
		message.append                (NEWLINE_CHAR);
		
		message.append                (resources.getString(R.string.act_details_sun_alt));
		message.append                (KEY_VALUE_SEPARATOR);
		message.append                (FormatUtil.formatDegrees(theEvent.getDeltaAltitude()));
		message.append                (NEWLINE_CHAR);
		
		message.append                (resources.getString(R.string.act_details_sun_shadow_ratio));
		message.append                (KEY_VALUE_SEPARATOR);
		message.append                (FormatUtil.formatRatio(theEvent.getShadowRatio()));
		message.append                (NEWLINE_CHAR);
		
		DaySchedule sunSchedule = sunData.getResults().getSunCurrentDay();

		// These two lookups drive the day-length line. The sunrise and sunset lines later reuse
		// sunrise and fetch sunset again.
		CelestialEvent sunrise = sunSchedule.getEventByType(EventType.Sunrise);
		CelestialEvent sunset = sunSchedule.getEventByType(EventType.Sunset);
		
		// A missing event has no usable time; these events are left out or shown as a state
		// rather than as a clock time.
		if(sunrise.missing || sunset.missing){
			// When either event is missing, the rise/set state decides which two instants are
			// passed to formatDaylightDuration.
			switch(sunSchedule.getSunRiseSetState()){
				case StateNoRise:
	
					// StateNoRise case: the Time is set to sunset, then its clock fields are
					// zeroed while the date is kept, which gives local midnight at the start of
					// sunset's day. Day length runs from that midnight to sunset. A sunset at
					// 14:20 gives 14 h 20 min on a day without a clock change.
					eventTimeObj.set(sunset.getTimeMillis());
					eventTimeObj.set(0, 0, 0, eventTimeObj.monthDay, eventTimeObj.month, eventTimeObj.year);
					message.append                (resources.getString(R.string.act_details_sun_day_length));
					message.append                (KEY_VALUE_SEPARATOR);
					// toMillis(true) ignores the isDst field and works out daylight time for the
					// new midnight fields.
					message.append                (FormatUtil.formatDaylightDuration(eventTimeObj.toMillis(true), sunset.getTimeMillis(), sunSchedule.getSunRiseSetState()));
					message.append                (NEWLINE_CHAR);
					break;
				case StateNoSet:
					// StateNoSet case: one day in milliseconds (86,400,000) is added to sunrise,
					// then the time is truncated to midnight, which gives the midnight that ends
					// sunrise's day. Day length runs from sunrise to that point. A sunrise at
					// 09:15 gives 14 h 45 min on a day without a clock change.
					eventTimeObj.set(sunrise.getTimeMillis() + 24 * 60 * 60 * 1000);
					eventTimeObj.set(0, 0, 0, eventTimeObj.monthDay, eventTimeObj.month, eventTimeObj.year);
					message.append                (resources.getString(R.string.act_details_sun_day_length));
					message.append                (KEY_VALUE_SEPARATOR);
					message.append                (FormatUtil.formatDaylightDuration(sunrise.getTimeMillis(), eventTimeObj.toMillis(true), sunSchedule.getSunRiseSetState()));
					message.append                (NEWLINE_CHAR);
					break;
				default:
					message.append                (resources.getString(R.string.act_details_sun_day_length));
					message.append                (KEY_VALUE_SEPARATOR);
					// Any other state passes 0 for both instants, so the formatter has only the
					// state to work from.
					message.append                (FormatUtil.formatDaylightDuration( 0 , 0 , sunSchedule.getSunRiseSetState()));
					message.append                (NEWLINE_CHAR);
					break;
			}//end inner switch
		}
		else{	
			message.append                (resources.getString(R.string.act_details_sun_day_length));
			message.append                (KEY_VALUE_SEPARATOR);
			// When both events exist, the day length is simply the span from sunrise to sunset.
			message.append                (FormatUtil.formatDaylightDuration(sunrise.getTimeMillis(), sunset.getTimeMillis(), sunSchedule.getSunRiseSetState()));
			message.append                (NEWLINE_CHAR);
		}//end else (both sunrise and sunset occur)
		// A blank line separates the sun block from the events block.
		message.append('\n');
		
		//Events
		message.append                (resources.getString( R.string.act_details_events));
		message.append                (SECTION_DIVIDER);
		
		//Blue hour morning
		CelestialEvent blueHourBegin = sunData.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.BlueHourMorningBegin);
		CelestialEvent blueHourEnd = sunData.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.BlueHourMorningEnd);
		
		// The morning blue hour needs both ends. If either one is missing, both the begin line and
		// the end line say none.
		if(blueHourBegin.missing || blueHourEnd.missing){
			message.append                (resources.getString(R.string.act_details_blue_hour_begin));
			message.append                (KEY_VALUE_SEPARATOR);
			message.append                (resources.getString(R.string.details_none));
			message.append                (NEWLINE_CHAR);
			
			message.append                (resources.getString(R.string.act_details_blue_hour_end));
			message.append                (KEY_VALUE_SEPARATOR);
			message.append                (resources.getString(R.string.details_none));
			message.append                (NEWLINE_CHAR);
		}else{
			
			// Each string is formatted right after its own set call because the Time object is
			// shared. Formatting both strings afterwards would show the last time set for both.
			eventTimeObj.set(blueHourBegin.getTimeMillis());
			CharSequence blueHourBeginStr = FormatUtil.formatTime(context, eventTimeObj);
			
			eventTimeObj.set(blueHourEnd.getTimeMillis());
			CharSequence blueHourEndStr = FormatUtil.formatTime(context, eventTimeObj);
			
			message.append                (resources.getString(R.string.act_details_blue_hour_begin));
			message.append                (KEY_VALUE_SEPARATOR);
			message.append                (blueHourBeginStr);
			message.append                (NEWLINE_CHAR);
			
			message.append                (resources.getString(R.string.act_details_blue_hour_end));
			message.append                (KEY_VALUE_SEPARATOR);
			message.append                (blueHourEndStr);
			message.append                (NEWLINE_CHAR);
		}
		
		//Sunrise
		if(sunrise.missing){
			// A state not listed here, such as StateNoSet while sunrise is missing, prints no
			// sunrise line at all.
			switch(sunData.getResults().getSunCurrentDay().getSunRiseSetState()){
				case StateNoRise:
					message.append             (resources.getString(R.string.act_details_sun_rise));
					message.append             (KEY_VALUE_SEPARATOR);
					message.append             (resources.getString(R.string.sun_state_no_rise));
					message.append             (NEWLINE_CHAR);
					break;
				case StateAlwaysBelow:
					message.append             (resources.getString(R.string.act_details_sun_rise));
					message.append             (KEY_VALUE_SEPARATOR);
					message.append             (resources.getString(R.string.sun_state_always_below));
					message.append             (NEWLINE_CHAR);
					break;
				case StateAlwaysAbove:
					message.append             (resources.getString(R.string.act_details_sun_rise));
					message.append             (KEY_VALUE_SEPARATOR);
					message.append             (resources.getString(R.string.sun_state_always_above));
					message.append             (NEWLINE_CHAR);
					break;
				default:
					break;
			}//end switch
		}//end if
		else{
			// A present sunrise prints its time, then "(@ azimuth)", using the same true/magnetic
			// choice as every other azimuth.
			eventTimeObj.set(sunrise.getTimeMillis());
			message.append             (resources.getString(R.string.act_details_sun_rise));
			message.append             (KEY_VALUE_SEPARATOR);
			message.append             (FormatUtil.formatTime(context, eventTimeObj));
			message.append             (useTrueNorth ? 
				(" (@ " + FormatUtil.formatDegrees(sunrise.getTrueAzimuth()) + ")") : 
				(" (@ " + FormatUtil.formatDegrees(sunrise.getAzimuth()) + ")"));
			message.append             (NEWLINE_CHAR);
			
        }//end else (not always above or below)
		
		//Golden hour (morning)
		CelestialEvent goldenHourEnd = sunSchedule.getEventByType(EventType.GoldenHourMorningEnd);
		// Only the end of the morning golden hour is listed. A missing event prints none instead
		// of a time.
		if(goldenHourEnd.missing){
			message.append             (resources.getString(R.string.act_details_golden_hour_end));
			message.append             (KEY_VALUE_SEPARATOR);
			message.append             (resources.getString(R.string.details_none));
			message.append             (NEWLINE_CHAR);
		}
		else{
			eventTimeObj.set(goldenHourEnd.getTimeMillis());
			message.append             (resources.getString(R.string.act_details_golden_hour_end));
			message.append             (KEY_VALUE_SEPARATOR);
			message.append             (FormatUtil.formatTime(context, eventTimeObj));
			message.append             (NEWLINE_CHAR);
		}//end else
		
		//Solar noon
		CelestialEvent noon = sunSchedule.getEventByType(EventType.SolarNoon);
		// Solar noon prints none when missing. Otherwise it prints its time, azimuth and altitude.
		if(noon.missing){
			message.append             (resources.getString(R.string.act_details_sun_noon));
			message.append             (KEY_VALUE_SEPARATOR);
			message.append             (resources.getString(R.string.details_none));
			message.append             (NEWLINE_CHAR);
		}
		else{
			eventTimeObj.set(noon.getTimeMillis());
			message.append                (resources.getString(R.string.act_details_sun_noon));
			message.append                (KEY_VALUE_SEPARATOR);
			message.append                (FormatUtil.formatTime(context, eventTimeObj));

			// The "(@ azimuth" opened here is left unclosed. The next append adds ", altitude)",
			// so the line reads "time (@ az, alt)".
			message.append                (
					useTrueNorth ? 
						(" (@ " + FormatUtil.formatDegrees(noon.getTrueAzimuth()) ) :
						(" (@ " + FormatUtil.formatDegrees(noon.getAzimuth()))
					);

			message.append                (", " + FormatUtil.formatDegrees(noon.getDeltaAltitude()) +")");
			message.append                (NEWLINE_CHAR);
		}//end else
		
		//Golden hour (evening)
		CelestialEvent goldenHourBegin = sunSchedule.getEventByType(EventType.GoldenHourEveningBegin);
		// Only the start of the evening golden hour is listed, which mirrors the morning line
		// above.
		if(goldenHourBegin.missing){
			message.append             (resources.getString(R.string.act_details_golden_hour_begin));
			message.append             (KEY_VALUE_SEPARATOR);
			message.append             (resources.getString(R.string.details_none));
			message.append             (NEWLINE_CHAR);
		}
		else{
			eventTimeObj.set(goldenHourBegin.getTimeMillis());
			message.append                (resources.getString(R.string.act_details_golden_hour_begin));
			message.append                (KEY_VALUE_SEPARATOR);
			message.append                (FormatUtil.formatTime(context, eventTimeObj));
			message.append                (NEWLINE_CHAR);
		}//end else
		
		//Sunset
		CelestialEvent sunset2 = sunSchedule.getEventByType(EventType.Sunset);
		// sunset2 is a fresh lookup of the same Sunset event type already held in sunset. When it
		// is missing, StateNoSet, StateAlwaysBelow or StateAlwaysAbove text replaces the time, and
		// any other state prints no sunset line.
		if(sunset2.missing){
			switch(sunData.getResults().getSunCurrentDay().getSunRiseSetState()){
	
				case StateNoSet:
					message.append             (resources.getString(R.string.act_details_sun_set));
					message.append             (KEY_VALUE_SEPARATOR);
					message.append             (resources.getString(R.string.sun_state_no_set));
					message.append             (NEWLINE_CHAR);
					break;
				case StateAlwaysBelow:
					message.append             (resources.getString(R.string.act_details_sun_set));
					message.append             (KEY_VALUE_SEPARATOR);
					message.append             (resources.getString(R.string.sun_state_always_below));
					message.append             (NEWLINE_CHAR);
					break;
				case StateAlwaysAbove:
					message.append             (resources.getString(R.string.act_details_sun_set));
					message.append             (KEY_VALUE_SEPARATOR);
					message.append             (resources.getString(R.string.sun_state_always_above));
					message.append             (NEWLINE_CHAR);
					break;
				default:
					break;
			}//end switch
		}//end if
		else{
			// The sunset line uses the same "(@ azimuth)" suffix and true/magnetic choice as the
			// sunrise line.
			eventTimeObj.set(sunset2.getTimeMillis());
			message.append           (resources.getString(R.string.act_details_sun_set));
			message.append           (KEY_VALUE_SEPARATOR);
			message.append           (FormatUtil.formatTime(context, eventTimeObj));
			message.append			 (useTrueNorth ? 
					(" (@ " + FormatUtil.formatDegrees(sunset2.getTrueAzimuth()) + ")") :
					(" (@ " + FormatUtil.formatDegrees(sunset2.getAzimuth()) + ")"));
			message.append           (NEWLINE_CHAR);
		}//end else (not always above/below)
		
		//Blue hour evening
		blueHourBegin = sunData.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.BlueHourEveningBegin);
		// The morning variables are reused for the evening pair, with the same rule: if either end
		// is missing, both lines say none.
		blueHourEnd = sunData.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.BlueHourEveningEnd);
		
		if(blueHourBegin.missing || blueHourEnd.missing){
			message.append                (resources.getString(R.string.act_details_blue_hour_begin));
			message.append                (KEY_VALUE_SEPARATOR);
			message.append                (resources.getString(R.string.details_none));
			message.append                (NEWLINE_CHAR);
			
			message.append                (resources.getString(R.string.act_details_blue_hour_end));
			message.append                (KEY_VALUE_SEPARATOR);
			message.append                (resources.getString(R.string.details_none));
			message.append                (NEWLINE_CHAR);
		}else{
			
			// As in the morning block, each time is formatted right after its set call because the
			// Time object is shared.
			eventTimeObj.set(blueHourBegin.getTimeMillis());
			CharSequence blueHourBeginStr = FormatUtil.formatTime(context, eventTimeObj);
			
			eventTimeObj.set(blueHourEnd.getTimeMillis());
			CharSequence blueHourEndStr = FormatUtil.formatTime(context, eventTimeObj);
			
			message.append                (resources.getString(R.string.act_details_blue_hour_begin));
			message.append                (KEY_VALUE_SEPARATOR);
			message.append                (blueHourBeginStr);
			message.append                (NEWLINE_CHAR);
			
			message.append                (resources.getString(R.string.act_details_blue_hour_end));
			message.append                (KEY_VALUE_SEPARATOR);
			message.append                (blueHourEndStr);
			message.append                (NEWLINE_CHAR);
		}
		
		
		//Twilight
		message.append                (NEWLINE_CHAR);
		// The heading names dawn before dusk, which is the order each twilight line below prints
		// its two times.
		message.append                (resources.getString(R.string.act_details_twi));
		message.append                (" (");
		message.append                (resources.getString(R.string.act_details_twi_dawn));
		message.append                (" / ");
		message.append                (resources.getString(R.string.act_details_twi_dusk));
		message.append                (") ");
		message.append                (SECTION_DIVIDER);
		
		
		//Civil
		CelestialEvent duskCivil = sunSchedule.getEventByType(EventType.DuskCivil);
		CelestialEvent dawnCivil = sunSchedule.getEventByType(EventType.DawnCivil);
		// Each twilight line pairs dawn and dusk; if either is missing, the whole line says
		// none.
		if(duskCivil.missing || dawnCivil.missing){
			
			message.append             (resources.getString(R.string.act_details_twi_civil));
			message.append             (KEY_VALUE_SEPARATOR);
			message.append             (resources.getString(R.string.details_none));
			message.append             (NEWLINE_CHAR);
		}
		else{
			// Dusk is formatted before dawn, but the line prints dawn first and dusk second,
			// matching the heading.
			eventTimeObj.set(duskCivil.getTimeMillis());
			CharSequence civilDuskStr = FormatUtil.formatTime(context, eventTimeObj);

			eventTimeObj.set(dawnCivil.getTimeMillis());
			CharSequence civilDawnStr = FormatUtil.formatTime(context, eventTimeObj);
			
			message.append                (resources.getString(R.string.act_details_twi_civil));
			message.append                (KEY_VALUE_SEPARATOR);
			message.append                (civilDawnStr);
			message.append                (" / ");	
			message.append                (civilDuskStr);
			message.append                (NEWLINE_CHAR);
		}//end else
		
		//Nautical
		CelestialEvent duskNautical = sunSchedule.getEventByType(EventType.DuskNautical);
		CelestialEvent dawnNautical = sunSchedule.getEventByType(EventType.DawnNautical);
		// Nautical twilight follows the same pairing rule: if either end is missing, the whole
		// line says none.
		if(duskNautical.missing || dawnNautical.missing){
			message.append             (resources.getString(R.string.act_details_twi_nautical));
			message.append             (KEY_VALUE_SEPARATOR);
			message.append             (resources.getString(R.string.details_none));
			message.append             (NEWLINE_CHAR);
		}
		else{
			eventTimeObj.set(duskNautical.getTimeMillis());
			CharSequence nauticalDuskStr = FormatUtil.formatTime(context, eventTimeObj);

			eventTimeObj.set(dawnNautical.getTimeMillis());
			CharSequence nauticalDawnStr = FormatUtil.formatTime(context, eventTimeObj);

			message.append                (resources.getString(R.string.act_details_twi_nautical));
			message.append                (KEY_VALUE_SEPARATOR);
			message.append                (nauticalDawnStr);
			message.append                (" / ");	
			message.append                (nauticalDuskStr);
			message.append                (NEWLINE_CHAR);	
		}//end else
		
		//Astronomical
		CelestialEvent duskAstronomical = sunSchedule.getEventByType(EventType.DuskAstronomical);
		CelestialEvent dawnAstronomical = sunSchedule.getEventByType(EventType.DawnAstronomical);
		// Astronomical twilight follows the same rule as the civil and nautical lines.
		if(duskAstronomical.missing || dawnAstronomical.missing){
			
			message.append             (resources.getString(R.string.act_details_twi_astronomical));
			message.append             (KEY_VALUE_SEPARATOR);
			message.append             (resources.getString(R.string.details_none));
			message.append             (NEWLINE_CHAR);
		}
		else{
			eventTimeObj.set(duskAstronomical.getTimeMillis());
			CharSequence astronomicalDuskStr =  FormatUtil.formatTime(context, eventTimeObj);

			eventTimeObj.set(dawnAstronomical.getTimeMillis());
			CharSequence astronomicalDawnStr = FormatUtil.formatTime(context, eventTimeObj);
			
			message.append                (resources.getString(R.string.act_details_twi_astronomical));
			message.append                (KEY_VALUE_SEPARATOR);
			message.append                (astronomicalDawnStr);
			message.append                (" / ");	
			message.append                (astronomicalDuskStr);
			message.append                (NEWLINE_CHAR);
		}//end else
		
		
		//Moon
		DaySchedule moonSchedule = sunData.getResults().getMoonCurrentDay();
		// theEvent now points at the moon schedule's CurrentMoon event. It supplies the azimuth,
		// altitude, illumination and phase printed below, with no missing check.
		theEvent = moonSchedule.getEventByType(EventType.CurrentMoon);
		message.append                (NEWLINE_CHAR);
		message.append                (resources.getString(R.string.act_details_moon));
		message.append                (SECTION_DIVIDER);
		
		message.append                (resources.getString(R.string.act_details_moon_azi));
		message.append                (KEY_VALUE_SEPARATOR);
		message.append                (useTrueNorth ? 
			FormatUtil.formatDegrees(theEvent.getTrueAzimuth()) : FormatUtil.formatDegrees(theEvent.getAzimuth()));
		message.append                (NEWLINE_CHAR);
		
		message.append                (resources.getString(R.string.act_details_moon_alt));
		message.append                (KEY_VALUE_SEPARATOR);
		message.append                (FormatUtil.formatDegrees(theEvent.getDeltaAltitude()));
		message.append                (NEWLINE_CHAR);

		message.append                (resources.getString(R.string.act_details_moon_illumination));
		message.append                (KEY_VALUE_SEPARATOR);
		message.append                (FormatUtil.formatPercent(theEvent.getIllumination()));
		message.append                (NEWLINE_CHAR);

		// Each of the eight listed phases maps to its own label. Any other getMoonPhase value has
		// no case and prints no phase line.
		switch(theEvent.getMoonPhase()){
			case PhaseFirstQuarter:
				message.append         (resources.getString(R.string.act_details_moon_phase));
				message.append         (KEY_VALUE_SEPARATOR);
				message.append         (resources.getString(R.string.moon_phase_first_quarter));
				message.append         (NEWLINE_CHAR);
				break;
			case PhaseFull:
				message.append         (resources.getString(R.string.act_details_moon_phase));
				message.append         (KEY_VALUE_SEPARATOR);
				message.append         (resources.getString(R.string.moon_phase_full_moon));
				message.append         (NEWLINE_CHAR);
				break;
			case PhaseLastQuarter:
				message.append         (resources.getString(R.string.act_details_moon_phase));
				message.append         (KEY_VALUE_SEPARATOR);
				message.append         (resources.getString(R.string.moon_phase_last_quarter));
				message.append         (NEWLINE_CHAR);
				break;
			case PhaseNew:
				message.append         (resources.getString(R.string.act_details_moon_phase));
				message.append         (KEY_VALUE_SEPARATOR);
				message.append         (resources.getString(R.string.moon_phase_new_moon));
				message.append         (NEWLINE_CHAR);
				break;
			case PhaseWaningCrescent:
				message.append         (resources.getString(R.string.act_details_moon_phase));
				message.append         (KEY_VALUE_SEPARATOR);
				message.append         (resources.getString(R.string.moon_phase_waning_crescent));
				message.append         (NEWLINE_CHAR);
				break;
			case PhaseWaningGibbous:
				message.append         (resources.getString(R.string.act_details_moon_phase));
				message.append         (KEY_VALUE_SEPARATOR);
				message.append         (resources.getString(R.string.moon_phase_waning_gibbous));
				message.append         (NEWLINE_CHAR);
				break;
			case PhaseWaxingCrescent:
				message.append         (resources.getString(R.string.act_details_moon_phase));
				message.append         (KEY_VALUE_SEPARATOR);
				message.append         (resources.getString(R.string.moon_phase_waxing_crescent));
				message.append         (NEWLINE_CHAR);
				break;
			case PhaseWaxingGibbous:
				message.append         (resources.getString(R.string.act_details_moon_phase));
				message.append         (KEY_VALUE_SEPARATOR);
				message.append         (resources.getString(R.string.moon_phase_waxing_gibbous));
				message.append         (NEWLINE_CHAR);
				break;

		}//end switch
		
		//Moonrise
		theEvent = moonSchedule.getEventByType(EventType.Moonrise);
		// A missing moonrise is replaced by state text for StateNoRise, StateAlwaysBelow or
		// StateAlwaysAbove. Any other state prints no moonrise line.
		if(theEvent.missing ){
				
			// Both the moonrise and moonset lines are chosen by getMoonRiseSetState(), unlike the sun
			// lines, which use getSunRiseSetState().
			switch(moonSchedule.getMoonRiseSetState()){
				case StateNoRise:
					message.append             (resources.getString(R.string.act_details_moon_rise));
					message.append             (KEY_VALUE_SEPARATOR);
					message.append             (resources.getString(R.string.moon_state_no_rise));
					message.append             (NEWLINE_CHAR);
					break;
				case StateAlwaysBelow:
					message.append             (resources.getString(R.string.act_details_moon_rise));
					message.append             (KEY_VALUE_SEPARATOR);
					message.append             (resources.getString(R.string.moon_state_always_below));
					message.append             (NEWLINE_CHAR);
					break;
				case StateAlwaysAbove:
					message.append             (resources.getString(R.string.act_details_moon_rise));
					message.append             (KEY_VALUE_SEPARATOR);
					message.append             (resources.getString(R.string.moon_state_always_above));
					message.append             (NEWLINE_CHAR);
					break;
				default:
					break;
			}//end switch
		}//end if
		else{
			eventTimeObj.set(theEvent.getTimeMillis());
			
			// Built from the illumination percent text, followed by "-" when getWaxWaneState is
			// Waning and "+" for any other state.
			String elStr = 
					FormatUtil.formatPercent(theEvent.getIllumination()) + //Elevation
			(theEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+");			
			
			message.append             (resources.getString(R.string.act_details_moon_rise));
			message.append             (KEY_VALUE_SEPARATOR);
			// The line reads "time (@ azimuth, illumination±)", with the azimuth taken from the
			// true or the magnetic getter according to useTrueNorth.
			message.append             (
					FormatUtil.formatTime(context, eventTimeObj) + 
					(useTrueNorth ? 
						(" (@ " + FormatUtil.formatDegrees(theEvent.getTrueAzimuth()) + ", " + elStr + ")") : 			//Truewise... 
						(" (@ " + FormatUtil.formatDegrees(theEvent.getAzimuth()) + ", " + elStr + ")")) 			//Magwise	
					);
			message.append             (NEWLINE_CHAR);
		}//end else
		
		//Moonset
		theEvent = moonSchedule.getEventByType(EventType.Moonset);
		if(theEvent.missing ){
	
			// A missing moonset is handled like moonrise, except that StateNoSet supplies the
			// no-set text.
			switch(moonSchedule.getMoonRiseSetState()){
			case StateNoSet:
				message.append             (resources.getString(R.string.act_details_moon_set));
				message.append             (KEY_VALUE_SEPARATOR);
				message.append             (resources.getString(R.string.moon_state_no_set));
				message.append             (NEWLINE_CHAR);
				break;
			case StateAlwaysBelow:
				message.append             (resources.getString(R.string.act_details_moon_set));
				message.append             (KEY_VALUE_SEPARATOR);
				message.append             (resources.getString(R.string.moon_state_always_below));
				message.append             (NEWLINE_CHAR);
				break;
			case StateAlwaysAbove:
				message.append             (resources.getString(R.string.act_details_moon_set));
				message.append             (KEY_VALUE_SEPARATOR);
				message.append             (resources.getString(R.string.moon_state_always_above));
				message.append             (NEWLINE_CHAR);
				break;
			default:
				break;
		}//end switch
		}//end if
		else{
			eventTimeObj.set(theEvent.getTimeMillis());

			// Same suffix as moonrise: the illumination percent, then "-" for a waning moon and
			// "+" otherwise.
			String elStr = 
				FormatUtil.formatPercent(theEvent.getIllumination()) + //Elevation
				(theEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+");			
			
			message.append             (resources.getString(R.string.act_details_moon_set));
			message.append             (KEY_VALUE_SEPARATOR);
			message.append             (
					FormatUtil.formatTime(context, eventTimeObj) + 
					(useTrueNorth ? 
							(" (@ " + FormatUtil.formatDegrees(theEvent.getTrueAzimuth()) + ", " + elStr + ")") : 			//Truewise... 
							(" (@ " + FormatUtil.formatDegrees(theEvent.getAzimuth()) + ", " + elStr + ")")) 			//Magwise	
					);
			message.append             (NEWLINE_CHAR);
		}//end else

		//Age
		message.append                (NEWLINE_CHAR);
		// CurrentMoon is fetched again here. Its getDistance feeds the distance line, while the
		// age line takes getMoonAge from the schedule.
		theEvent = moonSchedule.getEventByType(EventType.CurrentMoon);
		
		message.append                (resources.getString(R.string.act_details_moon_age));
		message.append                (KEY_VALUE_SEPARATOR);
		// The age in days is the moon schedule's getMoonAge(); the formatted value is
		// followed by the days label.
		message.append                (FormatUtil.formatOneDecimalFixed(moonSchedule.getMoonAge()) + " " + resources.getString(R.string.act_details_moon_age_days));
		message.append                (NEWLINE_CHAR);	
		
		//Earth distance
		message.append                (resources.getString(R.string.act_details_moon_distance));
		message.append                (KEY_VALUE_SEPARATOR);
		// The distance shown is the current moon event's getDistance() value, formatted in the
		// user's unit system.
		message.append                (FormatUtil.formatDistance(theEvent.getDistance(), settings.getUnitSystem()));
		message.append                (NEWLINE_CHAR);	
		
		CelestialEvent apogeeEvent = moonSchedule.getEventByType(EventType.Apogee);
		CelestialEvent perigeeEvent = moonSchedule.getEventByType(EventType.Perigee);
		
		// The earlier of apogee and perigee is listed first. When both times are equal, the else
		// branch runs and perigee comes first. Each line shows date, time and distance, and
		// neither event is checked for missing.
		if(apogeeEvent.getTimeMillis() < perigeeEvent.getTimeMillis()){
			
			eventTimeObj.set(apogeeEvent.getTimeMillis());
			message.append                (resources.getString(R.string.act_details_moon_apogee));
			message.append                (KEY_VALUE_SEPARATOR);
			message.append                (
					FormatUtil.formatDate(context, eventTimeObj) + " @ " +
					FormatUtil.formatTime(context, eventTimeObj) + " " +
					FormatUtil.formatDistance(apogeeEvent.getDistance(), settings.getUnitSystem())
				);
			message.append                (NEWLINE_CHAR);	
			
			eventTimeObj.set(perigeeEvent.getTimeMillis());
			message.append                (resources.getString(R.string.act_details_moon_perigee));
			message.append                (KEY_VALUE_SEPARATOR);
			message.append                (
					FormatUtil.formatDate(context, eventTimeObj) + " @ " +
					FormatUtil.formatTime(context, eventTimeObj) + " "+
					FormatUtil.formatDistance(perigeeEvent.getDistance(), settings.getUnitSystem()) 
				);
			message.append                (NEWLINE_CHAR);	
			
		}//end if
		else{
			
			eventTimeObj.set(perigeeEvent.getTimeMillis());
			message.append                (resources.getString(R.string.act_details_moon_perigee));
			message.append                (KEY_VALUE_SEPARATOR);
			message.append                (
					FormatUtil.formatDate(context, eventTimeObj) + " @ " +
					FormatUtil.formatTime(context, eventTimeObj) + " "+
					FormatUtil.formatDistance(perigeeEvent.getDistance(), settings.getUnitSystem()) 
				);
			message.append                (NEWLINE_CHAR);	
			
			eventTimeObj.set(apogeeEvent.getTimeMillis());
			message.append                (resources.getString(R.string.act_details_moon_apogee));
			message.append                (KEY_VALUE_SEPARATOR);
			message.append                (
					FormatUtil.formatDate(context, eventTimeObj) + " @ " +
					FormatUtil.formatTime(context, eventTimeObj) + " " +
					FormatUtil.formatDistance(apogeeEvent.getDistance(), settings.getUnitSystem())
				);
			message.append                (NEWLINE_CHAR);	
		}//end else
		message.append                (NEWLINE_CHAR);
		
		//Moon phases
		int count = 0;
		// Re-applies the model's zone, which the Time object already uses, before the phase list
		// is formatted.
		eventTimeObj.switchTimezone(sunData.getTimeZone().getID());
		
		// The loop lists at most 8 phase events, in the order getEvents returns them. Full and new
		// moons are taken while count is below 8, but first and last quarters only while count is
		// below 4. If four full or new moons come first, every later quarter is skipped.
		for(CelestialEvent event : sunData.getResults().getMoonCurrentDay().getEvents()){
			
			boolean isPhaseEvent = false;
			// Starts empty. The switch below fills in the label for the four phase types, and the
			// default case leaves the loop before this value is read.
			String lblText = "";
			
			switch(event.getOwner()){
				
				case FullMoon:
					lblText = resources.getString(R.string.moon_phase_full_moon);
					isPhaseEvent = true;
					break;
				case NewMoon:
					lblText = resources.getString(R.string.moon_phase_new_moon);
					isPhaseEvent = true;
					break;
				case FirstQuarter:
					lblText = resources.getString(R.string.moon_phase_first_quarter);
					// A quarter's label is still looked up when count is 4 or more, but
					// isPhaseEvent stays false, so no row is written.
					if(count < 4){
						isPhaseEvent = true;
					}
					break;
				case LastQuarter:
					lblText = resources.getString(R.string.moon_phase_last_quarter);
					if(count < 4){
						isPhaseEvent = true;
					}
					break;
				default: 
					// Non-phase events go straight to the next iteration and do not touch count.
					continue;																//Skip events that aren't phases
			}//end switch

			if(isPhaseEvent && count < 8){

				eventTimeObj.set(event.getTimeMillis());
				
				CharSequence infoText;
				//Full and new moons closer than this distance are marked with >...<
				if((event.getOwner() == EventType.FullMoon || 
				    event.getOwner() == EventType.NewMoon) && 
				    event.getDistance() < 360000.0){
					
					// A full or new moon whose getDistance is under 360000.0 has its distance
					// wrapped in > and <. Every other row puts a plain space before the distance.
					infoText = FormatUtil.formatDate(context, eventTimeObj) + " @ " + FormatUtil.formatTime(context, eventTimeObj) + " >" +FormatUtil.formatDistance(event.getDistance(), settings.getUnitSystem()) + "<";
				}//end if
				else{
					infoText = FormatUtil.formatDate(context, eventTimeObj) + " @ " + FormatUtil.formatTime(context, eventTimeObj) + " " +FormatUtil.formatDistance(event.getDistance(), settings.getUnitSystem());
				}//end else;
				
				message.append                (lblText);
				message.append                (KEY_VALUE_SEPARATOR);
				message.append                (infoText);
				message.append                (NEWLINE_CHAR);
				
				// count rises only for rows actually printed, so skipped quarters do not use up
				// any of the eight slots.
				count++;
			}//end if (added to phases)
		}//end for
		message.append('\n');
		
		return message.toString();
	}
	
	/**
	 * A convenience method to return details for the upcoming Sun events as a formatted table.
	 */
	public static String sunTable(SunMoonDataModel sunData, boolean useTrueNorth, Context context){
		
		// Builds a tab-separated table with a header of time, azimuth, altitude and shadow ratio,
		// followed by a dashed rule.
		StringBuilder message = new StringBuilder();
		Time eventTimeObj = new Time(Time.getCurrentTimezone());			
		// As in the other sections, the Time object is moved into the model's zone so that row
		// times show the location's local time.
		eventTimeObj.switchTimezone(sunData.getTimeZone().getID());
		Resources resources = context.getResources();

		message.append("-- ");
		message.append(resources.getString(R.string.details_sun));
		message.append("  ----------\n");
		message.append(NEWLINE_CHAR); 
		message.append                (resources.getString(R.string.gen_time)); message.append(" \t");
		message.append                (resources.getString(R.string.act_details_sun_azi)); message.append(" \t");
		message.append                (resources.getString(R.string.act_details_sun_alt)); message.append(" \t");
		message.append                (resources.getString(R.string.act_details_sun_shadow_ratio));
		message.append                ("\n----- \t----- \t----- \t----\n");

		// Every event that is neither CurrentSun nor missing gets a row, in the order getEvents
		// returns them.
		for(CelestialEvent event : sunData.getResults().getSunCurrentDay().getEvents()){

			// CurrentSun is the present position rather than an event, and missing events have
			// no valid time, so neither gets a table row.
			if(event.getOwner() == EventType.CurrentSun ||	//Skip rows for the "current" sun and flagged events.
			   event.missing){

				continue;
			}

			// Morning and evening blue hour share the same begin and end labels, so only row order
			// tells them apart. Owners not listed here get a row with no label line.
			switch(event.getOwner()){
				case DawnAstronomical:
					message.append('(');
					message.append(resources.getString(R.string.act_details_twi_dawn_a_abbrev)); 
					message.append(")\n");
					break;
					
				case DawnCivil:
					message.append('(');
					message.append(resources.getString(R.string.act_details_twi_dawn_c_abbrev));
					message.append(")\n");
					break;
					
				case DawnNautical:
					message.append('(');
					message.append(resources.getString(R.string.act_details_twi_dawn_n_abbrev));
					message.append(")\n");
					break;
					
				case DuskAstronomical:
					message.append('(');
					message.append(resources.getString(R.string.act_details_twi_dusk_a_abbrev));
					message.append(")\n");
					break;
					
				case DuskCivil:
					message.append('(');
					message.append(resources.getString(R.string.act_details_twi_dusk_c_abbrev));
					message.append(")\n");
					break;
					
				case DuskNautical:
					message.append('(');
					message.append(resources.getString(R.string.act_details_twi_dusk_n_abbrev));
					message.append(")\n");
					break;
					
				case GoldenHourEveningBegin:
					message.append('(');
					message.append(resources.getString(R.string.act_details_golden_hour_begin)); 
					message.append(")\n");
					break;
					
				case GoldenHourMorningEnd:
					message.append('(');
					message.append(resources.getString(R.string.act_details_golden_hour_end));
					message.append(")\n");
					break;
					
				case Sunrise: 
					message.append('(');
					message.append(resources.getString(R.string.act_details_sun_rise));
					message.append(")\n");
					break;
					
				case Sunset: 
					message.append('(');
					message.append(resources.getString(R.string.act_details_sun_set)); 
					message.append(")\n");
					break;
					
				case BlueHourEveningEnd:
					message.append('(');
					message.append(resources.getString(R.string.act_details_blue_hour_end));
					message.append(")\n");
					break;
					
				case BlueHourEveningBegin:
					message.append('(');
					message.append(resources.getString(R.string.act_details_blue_hour_begin));
					message.append(")\n");
					break;
					
				case BlueHourMorningBegin:
					message.append('(');
					message.append(resources.getString(R.string.act_details_blue_hour_begin));
					message.append(")\n");
					break;
					
				case BlueHourMorningEnd:
					message.append('(');
					message.append(resources.getString(R.string.act_details_blue_hour_end));
					message.append(")\n");
					break;
					
				case SolarNoon:
					message.append('(');
					message.append(resources.getString(R.string.act_details_sun_noon));
					message.append(")\n");
					break;
				
			}//end switch
			
			// The shared Time is set to this event's instant right before formatting. Without this
			// the row would show the previous event's time.
			eventTimeObj.set(event.getTimeMillis());
			message.append (FormatUtil.formatTime(context, eventTimeObj) + " \t");								//Time	
			message.append ((useTrueNorth ? 
					FormatUtil.formatDegrees(event.getTrueAzimuth()) :
					FormatUtil.formatDegrees(event.getAzimuth())) 
				+ " \t");	//Azimuth	
			message.append (FormatUtil.formatDegrees(event.getDeltaAltitude()) + " \t");							//Alt	
			// The shadow ratio closes the row and ends it with a newline, matching the fourth
			// header column.
			message.append (FormatUtil.formatRatio(event.getShadowRatio()) + "\n");										//Shadow ratio
		}//end for
		message.append('\n');	

		return message.toString();
	}
	
	/**
	 * A method to return the full report body for the current data: location info, the selected detail sections and the footer.
	 * @param flags Which sections to include: [0] summary, [1] sun table, [2] moon table.
	 */
	public static String buildReport(Context context, boolean[] flags){
		
		// The report time is the model's timestamp in the model's zone id. locationSection uses it
		// for the date line and for the DST and offset lookup.
		Time timeObj = new Time(SunMoonDataModel.getInstance().getTimeZoneId());		
		timeObj.set(SunMoonDataModel.getInstance().getTimestamp());
		
		StringBuilder body = new StringBuilder();
		// Passing "" as locText means the location block prints no label line, only the
		// coordinates and the rest.
		body.append(SunMoonReport.locationSection(SunMoonDataModel.getInstance(), SunMoonDataModel.getInstance().getLocation(), //Append location info
				timeObj, "", SettingsManager.getInstance().isUseTrueNorth(), context)
				);
		
		//Append details
		if(flags[0]){ 
			// flags must have at least three entries, because indexes 0, 1 and 2 are all read. A
			// shorter array throws ArrayIndexOutOfBoundsException. The output order is always
			// location, summary, sun table, moon table, footer.
			body.append(SunMoonReport.sunDetails(SunMoonDataModel.getInstance(), SettingsManager.getInstance().isUseTrueNorth(), context));
		}//end if (details)
		
		if(flags[1]){ 
			body.append(SunMoonReport.sunTable(SunMoonDataModel.getInstance(), SettingsManager.getInstance().isUseTrueNorth(), context));
		}//end if (details)
		
		if(flags[2]){ 
			body.append(SunMoonReport.moonTable(SunMoonDataModel.getInstance(), SettingsManager.getInstance().isUseTrueNorth(), context));
		}//end if (details)
	
		
		//Append trailing stuff
		body.append(SunMoonReport.reportFooter(context));
		
		// The footer goes last and adds no trailing newline, so the report ends on its final line.
		return body.toString();
	}
	
	/**
	 * A method to return a formatted footer for an informative location message (attribution, etc.).
	 */
	public static String reportFooter(Context context){
		
		// The footer is the approximation note, a blank line, then the sent-with text with a fixed
		// suffix.
		StringBuilder builder = new StringBuilder();
		Resources resources = context.getResources();
		builder.append(resources.getString(R.string.details_approximation_note));
		builder.append(DOUBLE_NEWLINE);
		builder.append(resources.getString(R.string.details_sent_with) + " - https://www.skyreport.example");
		return builder.toString();
	}
	
	/**
	 * Returns a formatted location message for a specific location.
	 * @param locText Optional location label to show on the report; pass "" for none.
	 */
	public static String locationSection(SunMoonDataModel sunData, Location location, Time timeObj, String locText, boolean useTrueNorth, Context context){
		
		//Format time in local time zone.
		Time localTime = new Time(timeObj);
		// The copy is moved to the model's zone, so the date line shows the location's wall-clock
		// time. The caller's timeObj is left as it was.
		localTime.switchTimezone(sunData.getTimeZone().getID());
		
    	StringBuilder builder = new StringBuilder();
    	Resources resources = context.getResources();
    	
    	//Date-time
    	builder.append(resources.getString(R.string.act_details_date_time));
    	builder.append(SECTION_DIVIDER);
    	builder.append(FormatUtil.formatDateTime(context, localTime).toString());
    	builder.append(DOUBLE_NEWLINE);
    	
    	//Location
    	builder.append(resources.getString(R.string.act_details_location));
    	builder.append(SECTION_DIVIDER);
    	
    	// An empty locText adds nothing. Any other text, even blank spaces, gets its own line.
    	if(!"".equals(locText)){
    	
    		builder.append(locText);
    		builder.append(NEWLINE_CHAR);
    	}//end if
    	
    	String latLabel = resources.getString(R.string.act_details_location_lat);
    	String lonLabel = resources.getString(R.string.act_details_location_lon);
    	String altLabel = resources.getString(R.string.act_details_location_alt);
    	String magDec = resources.getString(R.string.act_details_location_magdec_noformat);
    	
    	builder.append(latLabel).append(KEY_VALUE_SEPARATOR);
    	// Each coordinate is shown twice: in precise decimal form and, in parentheses, in the
    	// degree-minute-second form from formatCoordinate, which throws for values outside ±180 or
    	// NaN.
    	builder.append(FormatUtil.formatDegreesPrecise(location.getLatitude())).append(" (");
    	builder.append(formatCoordinate(location.getLatitude(), true, resources)).append(")");
    	builder.append(NEWLINE_CHAR);

    	builder.append(lonLabel).append(KEY_VALUE_SEPARATOR);
    	builder.append(FormatUtil.formatDegreesPrecise(location.getLongitude())).append(" (");
    	builder.append(formatCoordinate(location.getLongitude(), false, resources)).append(")");
    	builder.append(NEWLINE_CHAR);
    	
    	builder.append(altLabel).append(KEY_VALUE_SEPARATOR);
    	// Altitude is shown as a signed length in the user's unit system, or "--" when the
    	// location has none.
    	builder.append(location.hasAltitude() ? 
    			FormatUtil.formatSignedLength(location.getAltitude(), settings.getUnitSystem()) : "--");
    	builder.append(NEWLINE_CHAR);
    	
    	String LBL_ACT_DETAILS_LOCATION_ACCURACY = resources.getString(R.string.act_details_location_accuracy);
    	builder.append(LBL_ACT_DETAILS_LOCATION_ACCURACY).append(KEY_VALUE_SEPARATOR);
    	// Accuracy is the raw float followed by " m", with no unit conversion, or "--" when the
    	// location has none.
    	builder.append(location.hasAccuracy() ? location.getAccuracy() + " m" : "--");
    	builder.append(NEWLINE_CHAR);
    	
    	builder.append(magDec).append(KEY_VALUE_SEPARATOR);
    	// The declination comes from the model's results, not from the Location object.
    	builder.append(FormatUtil.formatSignedDegreesTwo(sunData.getResults().getMagneticDeclination()) );  
    	builder.append(NEWLINE_CHAR);
    	
    	String LBL_ACT_DETAILS_TZ = resources.getString(R.string.time_zone);
    	TimeZone timeZone = sunData.getTimeZone();
    	// DST status and offset are both judged at the report instant timeObj.toMillis(false),
    	// which uses timeObj's own isDst field.
    	boolean isTimeZoneDst = timeZone.inDaylightTime(new Date(timeObj.toMillis(false)));
    	// getOffset returns milliseconds including any DST. Dividing by 3,600,000 gives hours, so
    	// -18,000,000 becomes -5.0 and 19,800,000 becomes 5.5. The text reads like "(offset DST)
    	// short name (zone id)".
    	String timeZoneString = "(" + 
    			FormatUtil.formatUtcOffset(timeZone.getOffset(timeObj.toMillis(false)) / 3600000f) +
    			(isTimeZoneDst ? " DST) " : ") ") + 
    			timeZone.getDisplayName(isTimeZoneDst, TimeZone.SHORT, Locale.getDefault()) + " (" + timeZone.getID() + ")"; 
    	// Any newline in the time-zone label becomes a space, so the label and its value stay on
    	// one line.
    	builder.append(LBL_ACT_DETAILS_TZ.replace('\n', ' ')).append(KEY_VALUE_SEPARATOR).append(timeZoneString);
    	
    	builder.append(NEWLINE_CHAR);
    	
    	builder.append(NEWLINE_CHAR);
    	
    	// The closing disclaimer matches the azimuth mode chosen by useTrueNorth, the same flag
    	// the other sections use to pick their azimuths.
    	if(useTrueNorth){
    		builder.append(resources.getString(R.string.azimuth_disclaimer_true));
    	}
    	else{
    		builder.append(resources.getString(R.string.azimuth_disclaimer_magnetic));
    	}
    	
    	builder.append(DOUBLE_NEWLINE);
    	
    	return builder.toString();
	}
}

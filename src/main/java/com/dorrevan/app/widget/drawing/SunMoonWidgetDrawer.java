/*
 * Fills Android widget RemoteViews with sun and moon times read from a SunMoonDataModel, which
 * holds event lists for the current day and the next day. updateMoonRiseSet and updateSunRiseSet
 * decide, from the current Time, whether each rise and set comes from today or tomorrow, then hand
 * both Times to updateRiseSet, which places icons and text in two slots. updateGoldenBlueHour
 * chooses a golden and a blue period the same way and writes them into two rows of the secondary
 * views. A "+" after a time marks a day-of-month different from now, as judged by isSameDay.
 * findNextEvent and getEventLabel separately pick and name the nearest upcoming event that an
 * EventFilter allows.
 */
package com.dorrevan.app.widget.drawing;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.astronomy.AstronomyUtil;

import java.util.HashSet;
import java.util.Set;

public class SunMoonWidgetDrawer {
	/**
	 * Set of event types that findNextEvent accepts; the constructor keeps the given set itself,
	 * so later changes to that set change the filter.
	 */
	public static class EventFilter {
		private Set<CelestialEvent.EventType> eventTypes;
		
		public EventFilter(Set<CelestialEvent.EventType> eventTypes) {
			this.eventTypes = eventTypes;
		}
		
		public Set<CelestialEvent.EventType> getEventTypes() {
			return eventTypes;
		}
		
		/**
		 * Holds the fourteen sun types of createSunFilter plus Moonrise and Moonset; SolarNoon and
		 * the CurrentSun and CurrentMoon types are not added, so findNextEvent never returns them
		 * with either factory filter.
		 */
		public static EventFilter createSunMoonFilter() {
			Set<CelestialEvent.EventType> eventTypes = new HashSet<CelestialEvent.EventType>();
			eventTypes.add(CelestialEvent.EventType.Sunrise);
			eventTypes.add(CelestialEvent.EventType.Sunset);
			eventTypes.add(CelestialEvent.EventType.GoldenHourEveningBegin);
			eventTypes.add(CelestialEvent.EventType.GoldenHourMorningEnd);
			eventTypes.add(CelestialEvent.EventType.BlueHourEveningBegin);
			eventTypes.add(CelestialEvent.EventType.BlueHourEveningEnd);
			eventTypes.add(CelestialEvent.EventType.BlueHourMorningBegin);
			eventTypes.add(CelestialEvent.EventType.BlueHourMorningEnd);
			eventTypes.add(CelestialEvent.EventType.DuskCivil);
			eventTypes.add(CelestialEvent.EventType.DawnCivil);
			eventTypes.add(CelestialEvent.EventType.DuskNautical);
			eventTypes.add(CelestialEvent.EventType.DawnNautical);
			eventTypes.add(CelestialEvent.EventType.DuskAstronomical);
			eventTypes.add(CelestialEvent.EventType.DawnAstronomical);
			eventTypes.add(CelestialEvent.EventType.Moonrise);
			eventTypes.add(CelestialEvent.EventType.Moonset);
			
			return new EventFilter(eventTypes);
		}
		
		/**
		 * Same sun types as createSunMoonFilter without the moon events, so findNextEvent only
		 * ever finds a sun event with this filter.
		 */
		public static EventFilter createSunFilter() {
			Set<CelestialEvent.EventType> eventTypes = new HashSet<CelestialEvent.EventType>();
			eventTypes.add(CelestialEvent.EventType.Sunrise);
			eventTypes.add(CelestialEvent.EventType.Sunset);
			eventTypes.add(CelestialEvent.EventType.GoldenHourEveningBegin);
			eventTypes.add(CelestialEvent.EventType.GoldenHourMorningEnd);
			eventTypes.add(CelestialEvent.EventType.BlueHourEveningBegin);
			eventTypes.add(CelestialEvent.EventType.BlueHourEveningEnd);
			eventTypes.add(CelestialEvent.EventType.BlueHourMorningBegin);
			eventTypes.add(CelestialEvent.EventType.BlueHourMorningEnd);
			eventTypes.add(CelestialEvent.EventType.DuskCivil);
			eventTypes.add(CelestialEvent.EventType.DawnCivil);
			eventTypes.add(CelestialEvent.EventType.DuskNautical);
			eventTypes.add(CelestialEvent.EventType.DawnNautical);
			eventTypes.add(CelestialEvent.EventType.DuskAstronomical);
			eventTypes.add(CelestialEvent.EventType.DawnAstronomical);
			
			return new EventFilter(eventTypes);
		}
	}
	
	/**
	 * For the sun and then the moon, takes the first event in list order that is not missing,
	 * passes the filter and is at or after timeMs, looking in the next day's list only when the
	 * current day yields none. The match is the earliest in time only if each list is in time
	 * order. The earlier of the sun and moon results is returned; null comes back when neither
	 * list holds a match.
	 */
	public static CelestialEvent findNextEvent(SunMoonDataModel dataModel, long timeMs, EventFilter filter) {
		CelestialEvent nextSunEvent = null;
		CelestialEvent nextMoonEvent = null;
		Set<CelestialEvent.EventType> events = filter.getEventTypes();
		
		for (CelestialEvent event : dataModel.getResults().getSunCurrentDay().getEvents()) {
			// Missing events are skipped in every lookup in this class.
			if (event.missing) {
				continue;
			}
			
			if (events.contains(event.getOwner())) {
				if (event.getTimeMillis() >= timeMs) {
					nextSunEvent = event;
					break;
				}
			}
		}
		
		if (nextSunEvent == null) {
			for (CelestialEvent event : dataModel.getResults().getSunNextDay().getEvents()) {
				if (event.missing) {
					continue;
				}
				
				if (events.contains(event.getOwner())) {
					if (event.getTimeMillis() >= timeMs) {
						nextSunEvent = event;
						break;
					}
				}
			}
		}
		
		for (CelestialEvent event : dataModel.getResults().getMoonCurrentDay().getEvents()) {
			if (event.missing) {
				continue;
			}
			
			if (events.contains(event.getOwner())) {
				if (event.getTimeMillis() >= timeMs) {
					nextMoonEvent = event;
					break;
				}
			}
		}
		
		if (nextMoonEvent == null) {
			for (CelestialEvent event : dataModel.getResults().getMoonNextDay().getEvents()) {
				if (event.missing) {
					continue;
				}
				
				if (events.contains(event.getOwner())) {
					if (event.getTimeMillis() >= timeMs) {
						nextMoonEvent = event;
						break;
					}
				}
			}
		}
		
		// With no sun match this returns the moon match, which may itself be null.
		if (nextSunEvent == null) {
			return nextMoonEvent;
		}
		
		if (nextMoonEvent == null) {
			return nextSunEvent;
		}
		
		// Strict comparison, so a tie goes to the sun: sun and moon both at 18:00 gives false here
		// and the sun event is returned.
		if (nextSunEvent.getTimeMillis() > nextMoonEvent.getTimeMillis()) {
			return nextMoonEvent;
		}
		
		return nextSunEvent;
	}
	
	/**
	 * Maps the event type to a localized label; any type without a case here, such as CurrentSun,
	 * yields the empty string. Morning and evening blue hour share one begin label and one end
	 * label, so the text alone does not tell them apart.
	 */
	public static String getEventLabel(Context context, CelestialEvent e) {
		String returnVal = "";
		
		switch (e.getOwner()) {
			case Sunrise:		    returnVal = context.getString(R.string.act_details_sun_rise);		  			break;
			case Sunset:		    returnVal = context.getString(R.string.act_details_sun_set);		  			break;
			case SolarNoon:		    returnVal = context.getString(R.string.act_details_sun_noon);		  			break;
			case DawnCivil:		    returnVal = context.getString(R.string.act_details_twi_dawn_c_abbrev);		  	break;
			case DawnNautical:	    returnVal = context.getString(R.string.act_details_twi_dawn_n_abbrev);		  	break;
			case DawnAstronomical:  returnVal = context.getString(R.string.act_details_twi_dawn_a_abbrev);		  	break;
			case DuskCivil:		    returnVal = context.getString(R.string.act_details_twi_dusk_c_abbrev);		  	break;
			case DuskNautical:	    returnVal = context.getString(R.string.act_details_twi_dusk_n_abbrev);		  	break;
			case DuskAstronomical:  returnVal = context.getString(R.string.act_details_twi_dusk_a_abbrev);		  	break;
			case GoldenHourMorningEnd:
				returnVal = context.getString(R.string.act_details_golden_hour_end);
				break;
			case GoldenHourEveningBegin:
				returnVal = context.getString(R.string.act_details_golden_hour_begin);
				break;
			case BlueHourMorningBegin:
			case BlueHourEveningBegin:
				returnVal = context.getString(R.string.act_details_blue_hour_begin);
				break;
			case BlueHourMorningEnd:
			case BlueHourEveningEnd:
				returnVal = context.getString(R.string.act_details_blue_hour_end);
				break;
			case Moonrise:
				returnVal = context.getString(R.string.act_details_moon_rise);
				break;
			case Moonset:
				returnVal = context.getString(R.string.act_details_moon_set);
				break;
			default:
		}
		
		return returnVal;
	}

	/**
	 * Writes a rise and a set into two fixed slots whose view ids are the sun ones when isSun is
	 * true and the moon ones otherwise. Normally the rise slot shows the rise, but when both times
	 * exist and the set is earlier the slots swap contents so the first slot always holds the
	 * earlier event. A null time with a non-null state shows a state text, while a null time with
	 * a null state leaves that slot's text untouched. Every write is repeated on secondaryViews
	 * when it is not null.
	 */
	public static void updateRiseSet(Context context, RemoteViews remoteViews, RemoteViews secondaryViews, Time now, Time rise, Time set, AstronomyUtil.RiseSetState state, boolean isSun, boolean isSimpleTheme) {
		boolean sameDay = false;
		// Moon icons and ids are the defaults; the isSun block below replaces all six.
		int setIcon = isSimpleTheme ? R.drawable.ic_moonset_arrow_down_24 : R.drawable.ic_moonset_arrow_circle_right_24;
		int riseIcon = isSimpleTheme ? R.drawable.ic_moonrise_arrow_up_24 : R.drawable.ic_moonrise_arrow_circle_right_24;
		int riseImgId = R.id.img_moonrise_arrow;
		int riseTimeId = R.id.text_moonrise;
		int setImgId = R.id.img_moonset_arrow;
		int setTimeId = R.id.text_moonset;

		if (isSun) {
			setIcon = isSimpleTheme ? R.drawable.ic_sunset_arrow_down_24 : R.drawable.ic_sunset_arrow_circle_right_24;
			riseIcon = isSimpleTheme ? R.drawable.ic_sunrise_arrow_up_24 : R.drawable.ic_sunrise_arrow_circle_right_24;
			riseImgId = R.id.img_sunrise_arrow;
			riseTimeId = R.id.text_sunrise;
			setImgId = R.id.img_sunset_arrow;
			setTimeId = R.id.text_sunset;
		}

		// the set comes before the rise: show the set in the first slot
		if (rise != null && set != null && rise.toMillis(false) > set.toMillis(false)) {
			// Example: set 19:40 today, rise 07:10 tomorrow; the rise millis are larger, so the
			// first slot shows "19:40" with the set icon and the second shows "07:10+" with the
			// rise icon. Here riseTimeTxt holds the set's text.
			sameDay = isSameDay(set, now);
			String riseTimeTxt = FormatUtil.formatTime(context, set) + (sameDay ? "" : "+");

			remoteViews.setImageViewResource(riseImgId, setIcon);
			if (!isSimpleTheme) {
				// Rotation follows the icon, not the slot: set icons get 45 degrees and rise icons
				// -45 degrees in both branches; simple-theme arrows are drawn pointing down or up
				// and are not rotated.
				remoteViews.setFloat(riseImgId, "setRotation", 45f);
			}
			remoteViews.setTextViewText(riseTimeId, riseTimeTxt);
			if (secondaryViews != null) {
				secondaryViews.setImageViewResource(riseImgId, setIcon);
				if (!isSimpleTheme) {
					secondaryViews.setFloat(riseImgId, "setRotation", 45f);
				}
				secondaryViews.setTextViewText(riseTimeId, riseTimeTxt);
			}

			sameDay = isSameDay(rise, now);
			String setTimeTxt = "" + FormatUtil.formatTime(context, rise) + (sameDay ? "" : "+");

			remoteViews.setImageViewResource(setImgId, riseIcon);
			if (!isSimpleTheme) {
				remoteViews.setFloat(setImgId, "setRotation", -45f);
			}
			remoteViews.setTextViewText(setTimeId, setTimeTxt);
			if (secondaryViews != null) {
				secondaryViews.setImageViewResource(setImgId, riseIcon);
				if (!isSimpleTheme) {
					secondaryViews.setFloat(setImgId, "setRotation", -45f);
				}
				secondaryViews.setTextViewText(setTimeId, setTimeTxt);
			}
		} else {
			// Reached when the rise is not after the set or either time is null; the icons stay in
			// their own slots.
			remoteViews.setImageViewResource(riseImgId, riseIcon);
			if (!isSimpleTheme) {
				remoteViews.setFloat(riseImgId, "setRotation", -45f);
			}
			if (secondaryViews != null) {
				secondaryViews.setImageViewResource(riseImgId, riseIcon);
				if (!isSimpleTheme) {
					secondaryViews.setFloat(riseImgId, "setRotation", -45f);
				}
			}

			if (rise != null) {
				sameDay = isSameDay(rise, now);

				String setTimeTxt = "" + FormatUtil.formatTime(context, rise) + (sameDay ? "" : "+");
				remoteViews.setTextViewText(riseTimeId, setTimeTxt);
				if (secondaryViews != null) {
					secondaryViews.setTextViewText(riseTimeId, setTimeTxt);
				}
			} else if (state != null) {
				String riseTimeTxt = "";

				switch (state) {
					case StateAlwaysAbove:
						riseTimeTxt = context.getString(R.string.overlay_value_above);
						remoteViews.setTextViewText(riseTimeId, riseTimeTxt);
						if (secondaryViews != null) {
							secondaryViews.setTextViewText(riseTimeId, riseTimeTxt);
						}
						break;
					case StateAlwaysBelow:
						riseTimeTxt = context.getString(R.string.overlay_value_below);
						remoteViews.setTextViewText(riseTimeId, riseTimeTxt);
						if (secondaryViews != null) {
							secondaryViews.setTextViewText(riseTimeId, riseTimeTxt);
						}
						break;
					case StateNoSet:
						riseTimeTxt = context.getString(R.string.overlay_value_none);
						remoteViews.setTextViewText(riseTimeId, riseTimeTxt);
						if (secondaryViews != null) {
							secondaryViews.setTextViewText(riseTimeId, riseTimeTxt);
						}
						break;
				}
			}

			remoteViews.setImageViewResource(setImgId, setIcon);
			if (!isSimpleTheme) {
				remoteViews.setFloat(setImgId, "setRotation", 45f);
			}
			if (secondaryViews != null) {
				secondaryViews.setImageViewResource(setImgId, setIcon);
				if (!isSimpleTheme) {
					secondaryViews.setFloat(setImgId, "setRotation", 45f);
				}
			}

			// Mirrors the rise slot: the set time with "+" when its day-of-month differs from now,
			// else a state text.
			if (set != null) {
				sameDay = isSameDay(set, now);
				String riseTimeTxt = FormatUtil.formatTime(context, set) + (sameDay ? "" : "+");

				remoteViews.setTextViewText(setTimeId, riseTimeTxt);
				if (secondaryViews != null) {
					secondaryViews.setTextViewText(setTimeId, riseTimeTxt);
				}
			} else if (state != null) {
				String riseTimeTxt = "";

				switch (state) {
					case StateAlwaysAbove:
						riseTimeTxt = context.getString(R.string.overlay_value_above);
						remoteViews.setTextViewText(setTimeId, riseTimeTxt);
						if (secondaryViews != null) {
							secondaryViews.setTextViewText(setTimeId, riseTimeTxt);
						}
						break;
					case StateAlwaysBelow:
						riseTimeTxt = context.getString(R.string.overlay_value_below);
						remoteViews.setTextViewText(setTimeId, riseTimeTxt);
						if (secondaryViews != null) {
							secondaryViews.setTextViewText(setTimeId, riseTimeTxt);
						}
						break;
					case StateNoSet:
						riseTimeTxt = context.getString(R.string.overlay_value_none);
						remoteViews.setTextViewText(setTimeId, riseTimeTxt);
						if (secondaryViews != null) {
							secondaryViews.setTextViewText(setTimeId, riseTimeTxt);
						}
						break;
				}
			}
		}
	}

	/**
	 * Picks the moon's next rise and set, leading with whichever event comes next: the set while
	 * the moon is up, the rise while it is down. The leading event is today's if present and not
	 * yet passed, otherwise tomorrow's, and nextEventOffset records how far away it is. The other
	 * event is today's unless the leading one is under four hours away, in which case tomorrow's
	 * is used so the pair stays in sequence. The chosen Times and state go to updateRiseSet with
	 * isSun false.
	 */
	public static void updateMoonRiseSet(Context context, String timezone, Time now, SunMoonDataModel dataModel, RemoteViews remoteViews, RemoteViews secondaryViews, boolean isSimpleTheme) {
		long currentTimeMillis = now.toMillis(false);
		// Eight hours remains the offset when no leading event is found; that is above the
		// four-hour threshold, so the other event then stays on today's value whenever today has
		// one.
		long nextEventOffset = 8 * DateUtils.HOUR_IN_MILLIS;
		// Example: a set three hours away gives an offset of 10,800,000 ms, below 14,400,000 ms,
		// so the rise is taken from the next day.
		final long childThreshold = 4 * DateUtils.HOUR_IN_MILLIS;
		Time nextRise = null;
		Time nextSet = null;
		AstronomyUtil.RiseSetState state = null;

		CelestialEvent currentMoon = dataModel.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.CurrentMoon);

		double moonElevation = currentMoon.getIllumination();
		// An illumination at or above 0.125 counts as the moon being up.
		boolean moonUp = moonElevation >= 0.125;

		// Starts as today's state and is replaced by the next day's state only when the leading
		// event is taken from the next day.
		state = dataModel.getResults().getMoonCurrentDay().getMoonRiseSetState();
		if (moonUp) {
			// find moon set...
			CelestialEvent set = dataModel.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.Moonset);
			boolean useChild = true;

			if (set != null && !set.missing) {
				// A set that has already passed gives a negative offset, leaving useChild true so
				// the next day's set is tried.
				nextEventOffset = set.getTimeMillis() - currentTimeMillis;

				if (nextEventOffset >= 0) {
					nextSet = new Time(timezone);
					nextSet.set(set.getTimeMillis());
					state = dataModel.getResults().getMoonCurrentDay().getMoonRiseSetState();
					useChild = false;
				}
			}

			if (useChild) {
				set = dataModel.getResults().getMoonNextDay().getEventByType(CelestialEvent.EventType.Moonset);

				if (set != null && !set.missing) {
					// No sign check here; the next day's event is taken as is.
					nextEventOffset = set.getTimeMillis() - currentTimeMillis;
					nextSet = new Time(timezone);
					nextSet.set(set.getTimeMillis());
					state = dataModel.getResults().getMoonNextDay().getMoonRiseSetState();
				}
			}

			// find moon rise; the next day's is used when the set is close
			CelestialEvent rise = dataModel.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.Moonrise);

			useChild = true;

			if (rise != null && !rise.missing) {
				nextRise = new Time(timezone);
				nextRise.set(rise.getTimeMillis());

				// If the next day lookup below finds nothing, nextRise keeps today's rise even
				// when this sets useChild.
				useChild = nextEventOffset < childThreshold;
			}

			if (useChild) {
				rise = dataModel.getResults().getMoonNextDay().getEventByType(CelestialEvent.EventType.Moonrise);

				if (rise != null && !rise.missing) {
					nextRise = new Time(timezone);
					nextRise.set(rise.getTimeMillis());
				}
			}
		} else {
			// find moon rise
			CelestialEvent rise = dataModel.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.Moonrise);
			boolean useChild = true;

			if (rise != null && !rise.missing) {
				// Same lookup as the moon-up branch with the roles swapped: the rise leads and its
				// offset decides where the set comes from.
				nextEventOffset = rise.getTimeMillis() - currentTimeMillis;

				if (nextEventOffset >= 0) {
					nextRise = new Time(timezone);
					nextRise.set(rise.getTimeMillis());
					useChild = false;
				}
			}

			if (useChild) {
				rise = dataModel.getResults().getMoonNextDay().getEventByType(CelestialEvent.EventType.Moonrise);

				if (rise != null && !rise.missing) {
					nextEventOffset = rise.getTimeMillis() - currentTimeMillis;
					nextRise = new Time(timezone);
					nextRise.set(rise.getTimeMillis());
					// State comes from the next day when the leading rise does, matching the
					// moon-up branch.
					state = dataModel.getResults().getMoonNextDay().getMoonRiseSetState();
				}
			}

			// find moon set; the next day's is used when the rise is close
			CelestialEvent set = dataModel.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.Moonset);

			useChild = true;

			if (set != null && !set.missing) {
				nextSet = new Time(timezone);
				nextSet.set(set.getTimeMillis());

				// Example: a rise 90 minutes away is under four hours, so the set is taken from
				// the next day when that day has one.
				useChild = nextEventOffset < childThreshold;
			}

			if (useChild) {
				set = dataModel.getResults().getMoonNextDay().getEventByType(CelestialEvent.EventType.Moonset);

				if (set != null && !set.missing) {
					nextSet = new Time(timezone);
					nextSet.set(set.getTimeMillis());
				}
			}
		}

		// isSun false selects the moon icons and view ids in updateRiseSet.
		SunMoonWidgetDrawer.updateRiseSet(context, remoteViews, secondaryViews, now, nextRise, nextSet, state, false, isSimpleTheme);
	}

	/**
	 * Uses today's sunrise and sunset, replacing only the rise with the next day's sunrise once
	 * today's rise has passed and today's set is either past or less than two hours away. The set
	 * always stays today's. The replaced rise is later than the set, so updateRiseSet then swaps
	 * the slots and shows the set first.
	 */
	public static void updateSunRiseSet(Context context, String timezone, Time now, SunMoonDataModel dataModel, RemoteViews remoteViews, RemoteViews secondaryViews, boolean isSimpleTheme) {
		long currentTimeMillis = now.toMillis(false);
		// The illumination value is read but never used.
		dataModel.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.CurrentSun).getIllumination();
		AstronomyUtil.RiseSetState state = dataModel.getResults().getSunCurrentDay().getSunRiseSetState();

		CelestialEvent rise = dataModel.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.Sunrise);
		CelestialEvent set = dataModel.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.Sunset);
		Time nextSet = null;
		Time nextRise = null;

		if (rise != null && !rise.missing) {
			nextRise = new Time(timezone);
			nextRise.set(rise.getTimeMillis());
		}

		if (set != null && !set.missing) {
			nextSet = new Time(timezone);
			nextSet.set(set.getTimeMillis());

			// The rise is only moved forward when today has both a rise and a set; with either one
			// missing both stay today's.
			if (nextRise != null) {
				boolean pastRiseAndSet = currentTimeMillis > nextSet.toMillis(false) && currentTimeMillis > nextRise.toMillis(false);
				// Example: rise 06:00, set 20:00, now 18:30; now is past the rise and the set is
				// 90 minutes away, under two hours, so setIsClose is true and tomorrow's sunrise
				// is shown.
				boolean setIsClose = currentTimeMillis > nextRise.toMillis(false) && nextSet.toMillis(false) - currentTimeMillis < 2 * DateUtils.HOUR_IN_MILLIS;

				// show the next day's sunrise once today's has passed and the set is close or over
				if (pastRiseAndSet || setIsClose) {
					rise = dataModel.getResults().getSunNextDay().getEventByType(CelestialEvent.EventType.Sunrise);

					if (rise != null && !rise.missing) {
						// Reuses the existing Time, so it keeps the timezone it was built with; if
						// tomorrow's sunrise is missing, today's stays in place.
						nextRise.set(rise.getTimeMillis());
						// The state is read again from the current day, not the next day, so it is
						// unchanged by this switch.
						state = dataModel.getResults().getSunCurrentDay().getSunRiseSetState();
					}
				}
			}
		}

		SunMoonWidgetDrawer.updateRiseSet(context, remoteViews, secondaryViews, now, nextRise, nextSet, state, true, isSimpleTheme);
	}

	/**
	 * Chooses one golden period and one blue period, each as a start and end Time, then writes
	 * them into the two rows of secondaryViews with the earlier start first. For each period
	 * today's morning pair is used until its end passes or if it is missing, then today's evening
	 * pair, then the next day's morning pair once the evening one has ended or is missing. The
	 * sunrise and goldRise variables are reused as the start and end events of every pair in turn.
	 * Only secondaryViews is written.
	 */
	public static void updateGoldenBlueHour(Context context, String timezone, Time now, SunMoonDataModel dataModel, RemoteViews remoteViews, RemoteViews secondaryViews) {
		long unixTime = now.toMillis(false);
		dataModel.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.CurrentSun).getIllumination();
		dataModel.getResults().getSunCurrentDay().getSunRiseSetState();

		// Starts true so that a missing morning pair moves the search straight on to the evening
		// pair.
		boolean usedAltGolden = true;
		CelestialEvent sunrise = dataModel.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.Sunrise);
		CelestialEvent goldRise = dataModel.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.GoldenHourMorningEnd);
		Time goldStart = null;
		Time goldEnd = null;

		if (sunrise != null && !sunrise.missing && goldRise != null && !goldRise.missing) {
			goldStart = new Time(timezone);
			goldStart.set(sunrise.getTimeMillis());
			goldEnd = new Time(timezone);
			goldEnd.set(goldRise.getTimeMillis());
			// Example: morning golden hour ends 07:30 and now is 09:00, so this becomes true and
			// the evening pair is tried.
			usedAltGolden = unixTime > goldRise.getTimeMillis();
		}

		boolean hasSetGold = false;

		if (usedAltGolden) {
			// find the next one...
			sunrise = dataModel.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.GoldenHourEveningBegin);
			// For the evening golden hour the start is GoldenHourEveningBegin and the end is
			// Sunset.
			goldRise = dataModel.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.Sunset);

			if (sunrise != null && !sunrise.missing && goldRise != null && !goldRise.missing) {
				hasSetGold = true;
				goldStart = new Time(timezone);
				goldStart.set(sunrise.getTimeMillis());
				goldEnd = new Time(timezone);
				goldEnd.set(goldRise.getTimeMillis());
			}

			// Operand order matters: when hasSetGold is false goldRise may be null, and the
			// short-circuit keeps it from being read.
			if (!hasSetGold || unixTime > goldRise.getTimeMillis()) {
				sunrise = dataModel.getResults().getSunNextDay().getEventByType(CelestialEvent.EventType.Sunrise);
				goldRise = dataModel.getResults().getSunNextDay().getEventByType(CelestialEvent.EventType.GoldenHourMorningEnd);

				// If the next day's pair is missing, goldStart and goldEnd keep whatever the
				// earlier steps set, which may be an ended pair or null.
				if (sunrise != null && !sunrise.missing && goldRise != null && !goldRise.missing) {
					goldStart = new Time(timezone);
					goldStart.set(sunrise.getTimeMillis());
					goldEnd = new Time(timezone);
					goldEnd.set(goldRise.getTimeMillis());
				}
			}
		}

		sunrise = dataModel.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.BlueHourMorningBegin);
		goldRise = dataModel.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.BlueHourMorningEnd);
		// The same flag is reset and reused for the blue period with identical rules.
		usedAltGolden = true;
		Time blueStart = null;
		Time blueEnd = null;

		if (sunrise != null && !sunrise.missing && goldRise != null && !goldRise.missing) {
			blueStart = new Time(timezone);
			blueStart.set(sunrise.getTimeMillis());
			blueEnd = new Time(timezone);
			blueEnd.set(goldRise.getTimeMillis());
			usedAltGolden = unixTime > goldRise.getTimeMillis();
		}

		boolean hasSetBlue = false;

		if (usedAltGolden) {
			// find the next one...
			sunrise = dataModel.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.BlueHourEveningBegin);
			goldRise = dataModel.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.BlueHourEveningEnd);

			if (sunrise != null && !sunrise.missing && goldRise != null && !goldRise.missing) {
				hasSetBlue = true;
				blueStart = new Time(timezone);
				blueStart.set(sunrise.getTimeMillis());
				blueEnd = new Time(timezone);
				blueEnd.set(goldRise.getTimeMillis());
			}

			if (!hasSetBlue || unixTime > goldRise.getTimeMillis()) {
				sunrise = dataModel.getResults().getSunNextDay().getEventByType(CelestialEvent.EventType.BlueHourMorningBegin);
				goldRise = dataModel.getResults().getSunNextDay().getEventByType(CelestialEvent.EventType.BlueHourMorningEnd);

				if (sunrise != null && !sunrise.missing && goldRise != null && !goldRise.missing) {
					blueStart = new Time(timezone);
					blueStart.set(sunrise.getTimeMillis());
					blueEnd = new Time(timezone);
					blueEnd.set(goldRise.getTimeMillis());
				}
			}
		}

		boolean day1 = false;
		String goldTime = "";
		String blueTime = "";
		String nextDayMessage = "";

		// the earlier period goes into the first row
		if (goldStart == null || blueStart == null || goldStart.toMillis(false) <= blueStart.toMillis(false)) {
			// In this branch the two rows swap colors: the blue_hour row gets the gold circle and
			// the golden times, and the golden_hour row gets the blue circle and the blue times. A
			// null period shows the details_none text.
			secondaryViews.setImageViewResource(R.id.img_blue_circle, R.drawable.shape_circle_solid_widget_gold);

			if (goldStart != null) {
				day1 = isSameDay(goldStart, now);

				nextDayMessage = day1 ? "" : "+";
				// Produces text such as "17:42 - 18:30+", where only the start's day-of-month
				// decides the "+".
				blueTime = FormatUtil.formatTime(context, goldStart) + " - " + FormatUtil.formatTime(context, goldEnd) + nextDayMessage;
				secondaryViews.setTextViewText(R.id.text_blue_hour, blueTime);
			} else {
				secondaryViews.setTextViewText(R.id.text_blue_hour, context.getString(R.string.details_none));
			}

			secondaryViews.setImageViewResource(R.id.img_golden_circle, R.drawable.shape_circle_solid_widget_blue);

			if (blueStart != null) {
				day1 = isSameDay(blueStart, now);

				nextDayMessage = day1 ? "" : "+";
				goldTime = FormatUtil.formatTime(context, blueStart) + " - " + FormatUtil.formatTime(context, blueEnd) + nextDayMessage;
				secondaryViews.setTextViewText(R.id.text_golden_hour, goldTime);
			} else {
				secondaryViews.setTextViewText(R.id.text_golden_hour, context.getString(R.string.details_none));
			}
		} else {
			// Here both periods exist and blue starts first, so each row shows its own period with
			// its own color.
			day1 = isSameDay(blueStart, now);
			nextDayMessage = day1 ? "" : "+";
			blueTime = FormatUtil.formatTime(context, blueStart) + " - " + FormatUtil.formatTime(context, blueEnd) + nextDayMessage;
			secondaryViews.setTextViewText(R.id.text_blue_hour, blueTime);
			secondaryViews.setImageViewResource(R.id.img_blue_circle, R.drawable.shape_circle_solid_widget_blue);

			day1 = isSameDay(goldStart, now);
			nextDayMessage = day1 ? "" : "+";
			goldTime = FormatUtil.formatTime(context, goldStart) + " - " + FormatUtil.formatTime(context, goldEnd) + nextDayMessage;
			secondaryViews.setTextViewText(R.id.text_golden_hour, goldTime);
			secondaryViews.setImageViewResource(R.id.img_golden_circle, R.drawable.shape_circle_solid_widget_gold);
		}
	}

	/**
	 * Compares only the day-of-month from Time.format("%d"), so the 5th of two different months
	 * counts as the same day. A null argument returns false, which callers turn into a "+" suffix.
	 */
	public static boolean isSameDay(Time first, Time second) {
		if (first == null || second == null) {
			return false;
		}

		return first.format("%d").equals(second.format("%d"));
	}
}

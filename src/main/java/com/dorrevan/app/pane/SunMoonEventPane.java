/*
 * Shows the next upcoming sun event and the next moon event, each with a label, its clock time and
 * a live countdown. When the model changes, the listener marks both caches dirty, copies the model
 * timestamp into time2 and redraws. Between changes a Handler ticker resets time2 to the device
 * clock and redraws from the cached events. nextSunEvent and nextMoonEvent pick the earliest event
 * after time2 from the current and next day, and describeEvent and countdownText turn it into
 * text; the ticker runs between onResume and onPause.
 */
package com.dorrevan.app.pane;

import static com.pririlix.sunsurveyorcore.model.CelestialEvent.EventType.*;

import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.CelestialEvent.EventType;
import com.pririlix.sunsurveyorcore.model.DayData;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel.DataModelListener;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;

public class SunMoonEventPane extends BasePaneFragment {

	/**
	 * Ticker delay in milliseconds; the countdown shows whole seconds, so this redraws several
	 * times per displayed second.
	 */
	private static final int UPDATE_INTERVAL_MS = 100;
	
	/**
	 * DawnCivil and DuskCivil are listed here but skipped by nextSunEvent, so they never become
	 * the shown sun event.
	 */
	private static final CelestialEvent.EventType[] SUN_EVENTS = {Sunrise, Sunset, SolarNoon, BlueHourEveningBegin, 
		BlueHourEveningEnd, BlueHourMorningBegin, BlueHourMorningEnd, GoldenHourEveningBegin, GoldenHourMorningEnd, 
		DawnAstronomical, DawnCivil, DawnNautical, DuskAstronomical, DuskCivil, DuskNautical};

	private static final CelestialEvent.EventType[] MOON_EVENTS = {Moonrise, Moonset};
	
	private Handler handler = new Handler();
	
	/**
	 * The pane's notion of now: set from the model timestamp on each data change and from the
	 * device clock on each tick; both the event search and the countdown read it.
	 */
	private Time time2 = new Time();
	
	/**
	 * Reposts itself after each run, so once onResume starts it the loop continues until onPause
	 * removes the pending callback.
	 */
	private Runnable ticker = new Runnable() {

		@Override
		public void run() {
			time2.setToNow();
			updateViews(getModel());
			handler.postDelayed(ticker, UPDATE_INTERVAL_MS);
		}
	};
	
	/**
	 * Determines whether sun events need to be recalculated due to a new dataset
	 * from the model.
	 */
	private boolean sunDirty = true;
	
	/**
	 * Determines whether moon events need to be recalculated due to a new dataset
	 * from the model.  
	 */
	private boolean moonDirty = true;
	
	/**
	 * The memory cache for sun event.
	 */
	private CelestialEvent cachedSunEvent;
	
	/**
	 * The memory cache for moon event.
	 */
	private CelestialEvent cachedMoonEvent;
	
	@Override
	protected View createPaneView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
		return inflater.inflate(R.layout.pane_event, parent, false);
	}
	
	/**
	 * Pads each number with zeros to numPadding characters, counting its digits plus one for a
	 * minus sign. E.g. (5, 7, 2) gives "05:07"; minutes of -7 give "-7" because the sign fills the
	 * width; hours of zero or less write "00:".
	 */
	public static void appendHoursMinutes(int hours, int minutes, int numPadding, StringBuilder buffer) {
        // Hours
        if (hours > 0) {
            boolean neg = false;
            if (hours < 0) {
                hours = -hours;
                neg = true;
            }
            int h = hours;
            int l = (neg ? 1 : 0);
            if (h == 0) {
                l += 1;
            } else {
                while (h != 0) {
                    l++;
                    h /= 10;
                }
            }
            if (neg) {
                buffer.append('-');
            }
            for (int i = numPadding; i > l; i--) {
                buffer.append('0');
            }
            buffer.append(hours);
            buffer.append(":");
        } else {
            buffer.append("00:");
        }
        // Minutes
        boolean neg = false;
        if (minutes < 0) {
            minutes = -minutes;
            neg = true;
        }
        int h = minutes;
        int l = (neg ? 1 : 0);
        if (h == 0) {
            l += 1;
        } else {
            while (h != 0) {
                l++;
                h /= 10;
            }
        }
        if (neg) {
            buffer.append('-');
        }
        for (int i = numPadding; i > l; i--) {
            buffer.append('0');
        }
        buffer.append(minutes);
    }
	
	/**
	 * Hours and minutes are padded as in appendHoursMinutes, and seconds get one leading zero when
	 * 9 or less. E.g. (1, 2, 3, 2) gives "01:02:03"; hours of zero or less write only a colon, so
	 * (0, 12, 5, 2) gives ":12:05".
	 */
	public static void appendHoursMinutesSeconds(int hours, int minutes, int seconds, int numPadding, StringBuilder buffer) {
        // Hours
        if (hours > 0) {
            boolean neg = false;
            if (hours < 0) {
                hours = -hours;
                neg = true;
            }
            int h = hours;
            int l = (neg ? 1 : 0);
            if (h == 0) {
                l += 1;
            } else {
                while (h != 0) {
                    l++;
                    h /= 10;
                }
            }
            if (neg) {
                buffer.append('-');
            }
            for (int i = numPadding; i > l; i--) {
                buffer.append('0');
            }
            buffer.append(hours);
            buffer.append(":");
        } else {
            buffer.append(":");
        }
        // Minutes
        boolean neg = false;
        if (minutes < 0) {
            minutes = -minutes;
            neg = true;
        }
        int h = minutes;
        int l = (neg ? 1 : 0);
        if (h == 0) {
            l += 1;
        } else {
            while (h != 0) {
                l++;
                h /= 10;
            }
        }
        if (neg) {
            buffer.append('-');
        }
        for (int i = numPadding; i > l; i--) {
            buffer.append('0');
        }
        buffer.append(minutes);
        buffer.append(":");
        // Seconds
        buffer.append((seconds > 9 ? "" : "0") + seconds);
    }
	
	/**
	 * Returns an empty string for null; otherwise a label chosen by the event's owner type, then "
	 * @ " and the time formatted through the shared time field. Types without a case get no label
	 * but still get the time.
	 */
	private String describeEvent(CelestialEvent event) {
		StringBuilder result = new StringBuilder();
		
		if (event != null) {
			switch (event.getOwner()) {
			case Sunrise:
				result.append(getResources().getString(R.string.act_details_sun_rise));
				break;
			case Sunset:
				result.append(getResources().getString(R.string.act_details_sun_set));
				break;
			case SolarNoon:
				result.append(getResources().getString(R.string.act_details_sun_noon));
				break;
			case BlueHourEveningBegin:
			case BlueHourMorningBegin:
				result.append(getResources().getString(R.string.act_details_blue_hour_begin));
				break;
			case BlueHourEveningEnd:
			case BlueHourMorningEnd:
				result.append(getResources().getString(R.string.act_details_blue_hour_end));
				break;
			case GoldenHourEveningBegin:
				result.append(getResources().getString(R.string.act_details_golden_hour_begin));
				break;
			case GoldenHourMorningEnd:
				result.append(getResources().getString(R.string.act_details_golden_hour_end));
				break;
			case DawnAstronomical:
				result.append(getResources().getString(R.string.act_details_twi_dawn_a_abbrev));
				break;
			case DawnCivil:
				result.append(getResources().getString(R.string.act_details_twi_dawn_c_abbrev));
				break;
			case DawnNautical:
				result.append(getResources().getString(R.string.act_details_twi_dawn_n_abbrev));
				break;
			case DuskAstronomical:
				result.append(getResources().getString(R.string.act_details_twi_dusk_a_abbrev));
				break;
			case DuskCivil:
				result.append(getResources().getString(R.string.act_details_twi_dusk_c_abbrev));
				break;
			case DuskNautical:
				result.append(getResources().getString(R.string.act_details_twi_dusk_n_abbrev));
				break;
			case Moonrise:
				result.append(getResources().getString(R.string.act_details_moon_rise));
				break;
			case Moonset:
				result.append(getResources().getString(R.string.act_details_moon_set));
				break;
			default:
				break;
			}
			
			time.set(event.getTimeMillis());
			result.append(" @ ").append(FormatUtil.formatTime(getActivity(), time));
		}
		
		return result.toString();
	}
	
	private String countdownText(CelestialEvent event) {
		StringBuilder result = new StringBuilder();
		
		if (event != null) {
			// The difference is a long, so dividing by 60000 drops the partial minute; e.g. 150000
			// ms left gives 2 minutes, passed on as 0 hours and 2 minutes.
			int diffMins = (int) Math.floor((event.getTimeMillis() - time2.toMillis(false)) / 60000);
			// Seconds are truncated the same way, so 59.6 s remaining gives 59 and stays
			// consistent with the minute count.
			int diffSecs = (int) ((event.getTimeMillis() - time2.toMillis(false)) / 1000 % 60);
			appendHoursMinutesSeconds(diffMins / 60, diffMins % 60, diffSecs, 2, result);
		}
		
		return result.toString();
	}
	
	/**
	 * Scans the current and next sun day for the earliest event strictly later than time2, and
	 * caches it until a data change sets sunDirty. When nothing is upcoming the cache stays null,
	 * so the scan repeats on each call. E.g. at 23:00 with no event left today, the next day's
	 * first non-civil event is chosen.
	 */
	public CelestialEvent nextSunEvent(SunMoonDataModel model) {
		if (sunDirty || cachedSunEvent == null) {
			long nowTime = time2.toMillis(false);
			CelestialEvent result = null;
			
			DayData data = model.getResults();
			DaySchedule daySchedule = data.getSunCurrentDay();
			
			for (EventType evType : SUN_EVENTS) {
				/* Civil dawn and dusk are skipped. */
				if (evType == DawnCivil || evType == DuskCivil) {
					continue;
				}
				
				CelestialEvent ev = daySchedule.getEventByType(evType);
				// Strictly greater: an event at exactly time2 counts as past.
				if (ev != null && 
						ev.getTimeMillis() > nowTime && 
						(result == null || ev.getTimeMillis() < result.getTimeMillis())) {
					result = ev;
				}
			}
			// Events of the next day only win when nothing earlier comes from today, since the
			// smallest time over both days is kept.
			daySchedule = data.getSunNextDay();
			for (EventType evType : SUN_EVENTS) {
				/* Civil dawn and dusk are skipped. */
				if (evType == DawnCivil || evType == DuskCivil) {
					continue;
				}
				CelestialEvent ev = daySchedule.getEventByType(evType);
				if (ev != null && 
						ev.getTimeMillis() > nowTime && 
						(result == null || ev.getTimeMillis() < result.getTimeMillis())) {
					result = ev;
				}
			}
			
			cachedSunEvent = result;
			sunDirty = false;
		}
		
		return cachedSunEvent;
	}
	
	/**
	 * Same search as nextSunEvent over Moonrise and Moonset with no types skipped; the result is
	 * null when neither day has a later event.
	 */
	public CelestialEvent nextMoonEvent(SunMoonDataModel model) {
		if (moonDirty || cachedMoonEvent == null) {
			long nowTime = time2.toMillis(false);
			CelestialEvent result = null;
			
			DayData data = model.getResults();
			DaySchedule daySchedule = data.getMoonCurrentDay();
			
			for (EventType evType : MOON_EVENTS) {
				CelestialEvent ev = daySchedule.getEventByType(evType);
				if (ev != null && 
						ev.getTimeMillis() > nowTime && 
						(result == null || ev.getTimeMillis() < result.getTimeMillis())) {
					result = ev;
				}
			}
			
			daySchedule = data.getMoonNextDay();
			for (EventType evType : MOON_EVENTS) {
				CelestialEvent ev = daySchedule.getEventByType(evType);
				if (ev != null && 
						ev.getTimeMillis() > nowTime && 
						(result == null || ev.getTimeMillis() < result.getTimeMillis())) {
					result = ev;
				}
			}
			
			cachedMoonEvent = result;
			moonDirty = false;
		}
		
		return cachedMoonEvent;
	}
	
	/**
	 * Views are looked up on every call, including each tick, and getView() is dereferenced, so
	 * the pane's view must exist when this runs.
	 */
	public void updateViews(SunMoonDataModel model) {
		TextView sunEv = (TextView) getView().findViewById(R.id.pane_event_sun_event);
		TextView sunTime = (TextView) getView().findViewById(R.id.pane_event_sun_event_time);
		
		TextView moonEv = (TextView) getView().findViewById(R.id.pane_event_moon_event);
		TextView moonTime = (TextView) getView().findViewById(R.id.pane_event_moon_event_time);
		
		/* Update sun event. */
		CelestialEvent event = nextSunEvent(model);
		sunEv.setText(describeEvent(event));
		sunTime.setText(countdownText(event));
		
		/* Update moon event. */
		event = nextMoonEvent(model);
		moonEv.setText(describeEvent(event));
		moonTime.setText(countdownText(event));
	}
	
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		
		// The listener makes both searches rerun against the model's timestamp, so changed results
		// replace the cached events instead of being hidden by them.
		setModelListener(new DataModelListener() {

			@Override
			public void onDataChanged(SunMoonDataModel model) {
				/* Flag as dirty on any data change. */
				sunDirty = true;
				moonDirty = true;
				
				/* Copy the new time. */
				time2.set(model.getTimestamp());
				
				updateViews(model);
			}
		});
	}
	
	@Override
	public void onPause() {
		// Removing the pending ticker stops the self-reposting loop, so a paused fragment is no
		// longer redrawn.
		handler.removeCallbacks(ticker);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The data path runs first so both caches are marked dirty and the views filled before the
		// first tick, 100 ms later.
		onDataChanged(getModel());
		handler.postDelayed(ticker, UPDATE_INTERVAL_MS);
	}
}

/*
 * Shows the sun's current position and the day's sun events for the shared SunMoonDataModel as
 * formatted text. onCreateView inflates the layout and builds a DataModelListener that holds on to
 * every text view. On each model change that listener refills all of the views from the model's
 * current-day, solstice and equinox schedules. One Time object is reused throughout, so each block
 * sets it to its own instant just before formatting. The listener is attached in onResume and
 * detached in onPause, which means it can only fire while the fragment is resumed and after
 * onCreateView has built it.
 */
package com.dorrevan.app.module.ephemeris;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.Locale;

import app.prefs.SettingsManager;
import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;

/**
 * Also registers itself as a shared-preference listener while resumed, although its callback does
 * nothing; the true-north setting is read again on every data change instead.
 */
public class SunEphemerisFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Scratch Time that every formatting step overwrites with set(millis). Its timezone follows
	 * the model's, so each formatted clock time is local to the model's zone rather than the
	 * device's.
	 */
	private Time ephemerisTime = new Time();

	/**
	 * Built in onCreateView and added to or removed from the shared model in onResume and onPause;
	 * it stays null until the view has been created.
	 */
	private SunMoonDataModel.DataModelListener sunModelListener;

	//	Creates a new instance of the fragment
	public static SunEphemerisFragment newInstance() {
		return new SunEphemerisFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_ephemeris_sun, container, false);

		// Every view reference is final so the anonymous listener below can capture it, which ties
		// the listener to this particular inflated view.
		final TextView dateTextView = (TextView) view.findViewById(R.id.ephemeris_sun_date);
		final TextView timeTextView = (TextView) view.findViewById(R.id.ephemeris_sun_time);
		final TextView sunAziValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_azi);
		final TextView sunAltValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_alt);
		final TextView sunShadowRatioValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_shadow_ratio);
		final TextView dayLightValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_day_length);
		final TextView noonValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_noon);
		final TextView riseValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_rise);
		final TextView setValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_set);
		final TextView goldenHourMorningValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_golden_hour_morning);
		final TextView goldenHourEveningValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_golden_hour_evening);
		final TextView blueHourMorningValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_blue_hour_morning);
		final TextView blueHourEveningValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_blue_hour_evening);
		final TextView twilightDawnCValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_twi_dawn_c);
		final TextView twilightDawnNValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_twi_dawn_n);
		final TextView twilightDawnAValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_twi_dawn_a);
		final TextView twilightDuskCValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_twi_dusk_c);
		final TextView twilightDuskNValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_twi_dusk_n);
		final TextView twilightDuskAValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_twi_dusk_a);
		final ImageView sunImageView = (ImageView) view.findViewById(R.id.ephemeris_sun_sun_img);

		final TextView juneSolsticeValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_june_solstice);
		final TextView juneSolsticeValueValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_june_solstice_value);

		final TextView decemberSolsticeValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_december_solstice);
		final TextView decemberSolsticeValueValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_december_solstice_value);

		final TextView marchEquinoxValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_march_equinox);
		final TextView marchEquinoxValueValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_march_equinox_value);

		final TextView septemberEquinoxValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_september_equinox);
		final TextView septemberEquinoxValueValTextView =  (TextView) view.findViewById(R.id.ephemeris_sun_september_equinox_value);

		// One callback rebuilds the whole screen on every model change, so no field is updated on
		// its own and each pass starts from the model's latest results.
		sunModelListener = new SunMoonDataModel.DataModelListener() {
			@Override
			public void onDataChanged(SunMoonDataModel sunMoonDataModel) {

				// The timezone is switched only when it differs from the model's, and this must
				// happen before any set(millis) call so the broken-down fields come out in the
				// model's zone.
				if ( !ephemerisTime.timezone.equals(sunMoonDataModel.getTimeZoneId()) ) {
					ephemerisTime.switchTimezone(sunMoonDataModel.getTimeZoneId());
				}
				// Read once per update so the azimuths for current, rise, set and noon all use the
				// same north reference.
				boolean isUseTrueNorth = SettingsManager.getInstance().isUseTrueNorth();

				// Use the current date and time
				CelestialEvent currentSun = sunMoonDataModel.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.CurrentSun);

				// Update the current date/time
				ephemerisTime.set(sunMoonDataModel.getTimestamp());
				// The formatted date is upper-cased with the device's default locale.
				dateTextView.setText(FormatUtil.formatDate(getActivity(),ephemerisTime).toString().toUpperCase(Locale.getDefault()));
				timeTextView.setText(FormatUtil.formatTime(getActivity(),ephemerisTime));

				// Update the Sun details
				sunAziValTextView.setText(FormatUtil.formatDegrees(isUseTrueNorth ? currentSun.getTrueAzimuth() : currentSun.getAzimuth()));
				// Altitude uses the signed formatter so a sun below the horizon shows a negative
				// value.
				sunAltValTextView.setText(FormatUtil.formatSignedDegrees(currentSun.getDeltaAltitude()));
				sunShadowRatioValTextView.setText(FormatUtil.formatRatio(currentSun.getShadowRatio()));

				// The same current-day schedule that supplied currentSun above; the rise, set,
				// golden, blue, twilight and noon events are all read from it.
				DaySchedule sunSchedule = sunMoonDataModel.getResults().getSunCurrentDay();
				CelestialEvent sunriseEvent = sunSchedule.getEventByType(CelestialEvent.EventType.Sunrise);
				CelestialEvent sunsetEvent = sunSchedule.getEventByType(CelestialEvent.EventType.Sunset);
				CelestialEvent sunrise = sunSchedule.getEventByType(CelestialEvent.EventType.Sunrise);
				CelestialEvent sunset = sunSchedule.getEventByType(CelestialEvent.EventType.Sunset);

				// Dim the sun image while the current altitude of the sun is below the sunrise altitude,
				// or below the standard horizon when the sun does not rise
				double altitudeThreshold = (!sunrise.missing) ? sunriseEvent.getDeltaAltitude() : -0.8333333333f;
					// Check current sun is below the sunrise altitude, or the sun does not rise
					if (currentSun.getDeltaAltitude() < altitudeThreshold ) {
						// ARGB tint with alpha 0xAA (170 of 255) over black, which darkens the
						// image. For example, a sunrise delta altitude of -0.83 and a current
						// value of -5.0 give -5.0 < -0.83, so the image is dimmed.
						sunImageView.setColorFilter(0xAA000000);
					} else {
						// Passing null clears the tint, so the image returns to full brightness
						// once the sun reaches the threshold.
						sunImageView.setColorFilter(null);
					}

				// Set the rise info ( or a warning if it doesn't rise )
				if(!sunrise.missing) {
					// The scratch Time moves to the sunrise instant; the previous value, the model
					// timestamp, is no longer needed.
					ephemerisTime.set(sunrise.getTimeMillis());
					riseValTextView.setText(FormatUtil.formatTime(getActivity(),ephemerisTime) +
							((isUseTrueNorth) ? " (@ " + FormatUtil.formatDegrees(sunrise.getTrueAzimuth()) + ")" : " (@ " + FormatUtil.formatDegrees(sunrise.getAzimuth()) + ")"));
				} else {
					// When sunrise is missing, the day's rise/set state chooses the message. Any
					// other state leaves the view showing whatever the previous update put there.
					switch( sunSchedule.getSunRiseSetState()) {
					case StateAlwaysAbove:
						riseValTextView.setText(R.string.sun_state_always_above);
						break;
					case StateAlwaysBelow:
						riseValTextView.setText(R.string.sun_state_always_below);
						break;
					case StateNoRise:
						riseValTextView.setText(R.string.sun_state_no_rise);
						break;
					default:
						break;
					}
				}

				// Set the set info ( or a succint warning )
				if( !sunset.missing ) {
					// Same pattern as sunrise, using the sunset instant and azimuth.
					ephemerisTime.set(sunset.getTimeMillis());
					setValTextView.setText(FormatUtil.formatTime(getActivity(),ephemerisTime) +
							((isUseTrueNorth) ? " (@ " + FormatUtil.formatDegrees(sunset.getTrueAzimuth()) + ")" : " (@ " + FormatUtil.formatDegrees(sunset.getAzimuth()) + ")"));
				} else {
					// StateNoSet appears here in place of StateNoRise, since a day with no rise
					// can still have a set time.
					switch( sunSchedule.getSunRiseSetState()) {
					case StateAlwaysAbove:
						setValTextView.setText(R.string.sun_state_always_above);
						break;
					case StateAlwaysBelow:
						setValTextView.setText(R.string.sun_state_always_below);
						break;
					case StateNoSet:
						setValTextView.setText(R.string.sun_state_no_set);
						break;
					default:
						break;
					}
				}

				// Set the day light info.  If either of rise or set cannot be found, then measure
				// from or to the start of a day instead.
				if( sunrise.missing || sunset.missing ) {
					// Only one end of the day is known here, so local midnight is used for the
					// missing end. The state is passed on as well, so the formatter can also cover
					// always-above and always-below days.
					switch( sunSchedule.getSunRiseSetState()) {
					case StateNoRise:
						// Starts from the sunset instant so that truncating it below gives
						// midnight at the start of the sunset's own local day.
						ephemerisTime.set(sunset.getTimeMillis());
						// Time.set(second, minute, hour, monthDay, month, year) zeroes the clock
						// fields while keeping the date. For example, a sunset at 18:30 gives
						// 00:00 the same day, so the span is 18 h 30 min.
						ephemerisTime.set(0, 0, 0, ephemerisTime.monthDay, ephemerisTime.month, ephemerisTime.year);
						// toMillis(true) tells Time to work out daylight saving itself for the
						// rebuilt midnight instead of trusting the isDst field.
						dayLightValTextView.setText(FormatUtil.formatDaylightDuration(ephemerisTime.toMillis(true), sunset.getTimeMillis(), sunSchedule.getSunRiseSetState()));
						break;
					case StateNoSet:
						// The calculation is forward, so take the sunrise, and add one day to
						// it.  Then take down to lowest day.
						ephemerisTime.set(sunrise.getTimeMillis() + 86400000L);
						// For example, a sunrise at 05:10 on day D plus 24 h is 05:10 on D+1,
						// which truncates to 00:00 on D+1, giving a span of 18 h 50 min.
						ephemerisTime.set(0, 0, 0, ephemerisTime.monthDay, ephemerisTime.month, ephemerisTime.year);
						dayLightValTextView.setText(FormatUtil.formatDaylightDuration(sunrise.getTimeMillis(), ephemerisTime.toMillis(true), sunSchedule.getSunRiseSetState()));
						break;
					default:
						// With no usable instants, zero for both ends is passed and the state
						// alone decides what the formatter shows.
						dayLightValTextView.setText(FormatUtil.formatDaylightDuration(0L, 0L, sunSchedule.getSunRiseSetState()));
						break;
					}
				} else {
					// Both rise and set are OK.
					dayLightValTextView.setText(FormatUtil.formatDaylightDuration(sunrise.getTimeMillis(), sunset.getTimeMillis(), sunSchedule.getSunRiseSetState()));
				}

				// Event : ::::::::::::::GOLDEN HOUR EVENTS:::::::::::::::

				CelestialEvent ghME = sunSchedule.getEventByType(CelestialEvent.EventType.GoldenHourMorningEnd);
				// Morning golden hour runs from sunrise to its end event, so both must be present;
				// otherwise the view shows details_none.
				if(!ghME.missing && !sunriseEvent.missing) {
					ephemerisTime.set(sunriseEvent.getTimeMillis());
					CharSequence startTime = FormatUtil.formatTime(getActivity(),ephemerisTime);
					ephemerisTime.set(ghME.getTimeMillis());
					CharSequence endTime = FormatUtil.formatTime(getActivity(),ephemerisTime);
					// The division is floating-point, so Math.round rounds to the nearest minute.
					// For example, 4,259,000 ms gives 71 minutes, shown as 1 h 11 min through /60
					// and %60.
					int durationMinutes = Math.round((ghME.getTimeMillis() - sunriseEvent.getTimeMillis())/60000f);
					// The text is built as "start - end  (duration)" and the duration is appended
					// by FormatUtil.appendHoursMinutes.
					StringBuilder sb = new StringBuilder();
					sb.append( startTime + " - " + endTime + "  (");
					FormatUtil.appendHoursMinutes(durationMinutes/60, durationMinutes%60, 2, sb);
					sb.append(")");
					goldenHourMorningValTextView.setText(sb.toString());
				} else {
					goldenHourMorningValTextView.setText(R.string.details_none);
				}

				CelestialEvent ghEB = sunSchedule.getEventByType(CelestialEvent.EventType.GoldenHourEveningBegin);
				// Evening golden hour runs from its begin event to sunset, the mirror image of the
				// morning case.
				if(!ghEB.missing && !sunsetEvent.missing) {
					ephemerisTime.set(ghEB.getTimeMillis());
					CharSequence startTime = FormatUtil.formatTime(getActivity(),ephemerisTime);
					ephemerisTime.set(sunsetEvent.getTimeMillis());
					CharSequence endTime = FormatUtil.formatTime(getActivity(),ephemerisTime);
					// Same nearest-minute rounding as the morning span, here measured up to
					// sunset.
					int durationMinutes = Math.round((sunsetEvent.getTimeMillis() - ghEB.getTimeMillis())/60000f);
					StringBuilder sb = new StringBuilder();
					sb.append( startTime + " - " + endTime + "  (");
					FormatUtil.appendHoursMinutes(durationMinutes/60, durationMinutes%60, 2, sb);
					sb.append(")");
					goldenHourEveningValTextView.setText(sb.toString());
				} else {
					goldenHourEveningValTextView.setText(R.string.details_none);
				}

				// Event : ::::::::::::::BLUE HOUR EVENTS:::::::::::::::

				CelestialEvent bhMB = sunSchedule.getEventByType(CelestialEvent.EventType.BlueHourMorningBegin);
				CelestialEvent bhME = sunSchedule.getEventByType(CelestialEvent.EventType.BlueHourMorningEnd);
				// Blue hour is measured between its own begin and end events, with no rise or set
				// involved; both must be present.
				if(!bhMB.missing && !bhME.missing) {
					ephemerisTime.set(bhMB.getTimeMillis());
					CharSequence startTime = FormatUtil.formatTime(getActivity(),ephemerisTime);
					ephemerisTime.set(bhME.getTimeMillis());
					CharSequence endTime = FormatUtil.formatTime(getActivity(),ephemerisTime);
					int durationMinutes = Math.round((bhME.getTimeMillis() - bhMB.getTimeMillis())/60000f);
					StringBuilder sb = new StringBuilder();
					sb.append( startTime + " - " + endTime + "  (");
					FormatUtil.appendHoursMinutes(durationMinutes/60, durationMinutes%60, 2, sb);
					sb.append(")");
					blueHourMorningValTextView.setText(sb.toString());
				} else {
					blueHourMorningValTextView.setText(R.string.details_none);
				}

				CelestialEvent bhEB = sunSchedule.getEventByType(CelestialEvent.EventType.BlueHourEveningBegin);
				CelestialEvent bhEE = sunSchedule.getEventByType(CelestialEvent.EventType.BlueHourEveningEnd);
				// Evening blue hour follows the same rule, using its begin and end events.
				if(!bhEB.missing && !bhEE.missing) {
					ephemerisTime.set(bhEB.getTimeMillis());
					CharSequence startTime = FormatUtil.formatTime(getActivity(),ephemerisTime);
					ephemerisTime.set(bhEE.getTimeMillis());
					CharSequence endTime = FormatUtil.formatTime(getActivity(),ephemerisTime);
					int durationMinutes = Math.round((bhEE.getTimeMillis() - bhEB.getTimeMillis())/60000f);
					StringBuilder sb = new StringBuilder();
					sb.append( startTime + " - " + endTime + "  (");
					FormatUtil.appendHoursMinutes(durationMinutes/60, durationMinutes%60, 2, sb);
					sb.append(")");
					blueHourEveningValTextView.setText(sb.toString());
				} else {
					blueHourEveningValTextView.setText(R.string.details_none);
				}

				// ::::::::::::::TWILIGHT EVENTS:::::::::::::::
				CelestialEvent twdc = sunSchedule.getEventByType(CelestialEvent.EventType.DawnCivil);
				// Each twilight row shows only a clock time, with details_none when the event is
				// missing. The six blocks are independent, so any one can be missing without
				// affecting the others.
				if(!twdc.missing) {
					ephemerisTime.set(twdc.getTimeMillis());
					twilightDawnCValTextView.setText(FormatUtil.formatTime(getActivity(),ephemerisTime));
				} else {
					twilightDawnCValTextView.setText(R.string.details_none);
				}
				CelestialEvent twdn = sunSchedule.getEventByType(CelestialEvent.EventType.DawnNautical);
				if(!twdn.missing) {
					ephemerisTime.set(twdn.getTimeMillis());
					twilightDawnNValTextView.setText(FormatUtil.formatTime(getActivity(),ephemerisTime));
				} else {
					twilightDawnNValTextView.setText(R.string.details_none);
				}
				CelestialEvent twda = sunSchedule.getEventByType(CelestialEvent.EventType.DawnAstronomical);
				if(!twda.missing) {
					ephemerisTime.set(twda.getTimeMillis());
					twilightDawnAValTextView.setText(FormatUtil.formatTime(getActivity(),ephemerisTime));
				} else {
					twilightDawnAValTextView.setText(R.string.details_none);
				}
				CelestialEvent twdsc = sunSchedule.getEventByType(CelestialEvent.EventType.DuskCivil);
				if(!twdsc.missing) {
					ephemerisTime.set(twdsc.getTimeMillis());
					twilightDuskCValTextView.setText(FormatUtil.formatTime(getActivity(),ephemerisTime));
				} else {
					twilightDuskCValTextView.setText(R.string.details_none);
				}
				CelestialEvent twdsn = sunSchedule.getEventByType(CelestialEvent.EventType.DuskNautical);
				if(!twdsn.missing) {
					ephemerisTime.set(twdsn.getTimeMillis());
					twilightDuskNValTextView.setText(FormatUtil.formatTime(getActivity(),ephemerisTime));
				} else {
					twilightDuskNValTextView.setText(R.string.details_none);
				}
				CelestialEvent twdsa = sunSchedule.getEventByType(CelestialEvent.EventType.DuskAstronomical);
				if(!twdsa.missing) {
					ephemerisTime.set(twdsa.getTimeMillis());
					twilightDuskAValTextView.setText(FormatUtil.formatTime(getActivity(),ephemerisTime));
				} else {
					twilightDuskAValTextView.setText(R.string.details_none);
				}

				// ::::::::::::::NOON:::::::::::::::
				CelestialEvent solarNoon = sunSchedule.getEventByType(CelestialEvent.EventType.SolarNoon);
				// Noon adds the azimuth and altitude after the time, so it is formatted separately
				// from the plain twilight rows.
				if(!solarNoon.missing) {
					ephemerisTime.set(solarNoon.getTimeMillis());
					// Noon shows the time, then either the true azimuth or the azimuth depending on
					// the true-north setting, then the delta altitude.
					noonValTextView.setText(FormatUtil.formatTime(getActivity(),ephemerisTime) +
							((isUseTrueNorth) ? " (@ " + FormatUtil.formatDegrees(solarNoon.getTrueAzimuth()) : " (@ " + FormatUtil.formatDegrees(solarNoon.getAzimuth())) +
							", " +
							FormatUtil.formatDegrees(solarNoon.getDeltaAltitude()) +
							")");
				} else {
					// A missing solar noon is shown as details_none.
					noonValTextView.setText(R.string.details_none);
				}


				// ::::::::::::::SOLSTICE DAY LENGTHS::::::::::::::
				DaySchedule juneSchedule = sunMoonDataModel.getResults().getJuneSolsticeDay();
				// The June day's rise and set come from a separate schedule in the results, not
				// from the current-day schedule.
				CelestialEvent juneSunset = juneSchedule.getEventByType(CelestialEvent.EventType.Sunset);
				CelestialEvent juneSunrise = juneSchedule.getEventByType(CelestialEvent.EventType.Sunrise);
				// The label shows the solstice instant held by the model, while the value below
				// shows daylight on the June schedule's day.
				ephemerisTime.set(sunMoonDataModel.getJuneSolstice());
				// The month-day and the time are both formatted from the same solstice instant.
				juneSolsticeValTextView.setText(FormatUtil.formatMonthDay(getActivity(),ephemerisTime) + " " + FormatUtil.formatTime(getActivity(),ephemerisTime));
				// No missing check is made here. formatDayLength receives the rise state to
				// handle days without a rise or set.
				juneSolsticeValueValTextView.setText(FormatUtil.formatDaylightDuration(juneSunrise.getTimeMillis(), juneSunset.getTimeMillis(), juneSchedule.getSunRiseSetState()));

				// December follows the same pattern as June, using its own schedule and solstice
				// instant.
				DaySchedule decemberSchedule = sunMoonDataModel.getResults().getDecemberSolsticeDay();
				CelestialEvent decemberSunset = decemberSchedule.getEventByType(CelestialEvent.EventType.Sunset);
				CelestialEvent decemberSunrise = decemberSchedule.getEventByType(CelestialEvent.EventType.Sunrise);
				ephemerisTime.set(sunMoonDataModel.getDecemberSolstice());
				decemberSolsticeValTextView.setText(FormatUtil.formatMonthDay(getActivity(),ephemerisTime) + " " + FormatUtil.formatTime(getActivity(),ephemerisTime));
				// Rise and set are passed without a missing check, as in the June case.
				decemberSolsticeValueValTextView.setText(FormatUtil.formatDaylightDuration(decemberSunrise.getTimeMillis(), decemberSunset.getTimeMillis(), decemberSchedule.getSunRiseSetState()));

				// ::::::::::::::EQUINOXES DAY LENGTHS::::::::::::::
				DaySchedule marchSchedule = sunMoonDataModel.getResults().getMarchEquinoxDay();
				CelestialEvent marchSunset = marchSchedule.getEventByType(CelestialEvent.EventType.Sunset);
				CelestialEvent marchSunrise = marchSchedule.getEventByType(CelestialEvent.EventType.Sunrise);
				ephemerisTime.set(sunMoonDataModel.getMarchEquinox());
				marchEquinoxValTextView.setText(FormatUtil.formatMonthDay(getActivity(),ephemerisTime) + " " + FormatUtil.formatTime(getActivity(),ephemerisTime));
				// Daylight on the March equinox day, computed from that schedule's rise, set and
				// state.
				marchEquinoxValueValTextView.setText(FormatUtil.formatDaylightDuration(marchSunrise.getTimeMillis(), marchSunset.getTimeMillis(), marchSchedule.getSunRiseSetState()));

				DaySchedule septemberSchedule = sunMoonDataModel.getResults().getSeptemberEquinoxDay();
				CelestialEvent septemberSunset = septemberSchedule.getEventByType(CelestialEvent.EventType.Sunset);
				CelestialEvent septemberSunrise = septemberSchedule.getEventByType(CelestialEvent.EventType.Sunrise);
				ephemerisTime.set(sunMoonDataModel.getSeptemberEquinox());
				septemberEquinoxValTextView.setText(FormatUtil.formatMonthDay(getActivity(),ephemerisTime) + " " + FormatUtil.formatTime(getActivity(),ephemerisTime));
				// After this last step the scratch Time holds the September equinox instant. The
				// next update resets it from the model timestamp before formatting anything.
				septemberEquinoxValueValTextView.setText(FormatUtil.formatDaylightDuration(septemberSunrise.getTimeMillis(), septemberSunset.getTimeMillis(), septemberSchedule.getSunRiseSetState()));
			}
		};

		// The listener is only built here; nothing receives model updates until onResume adds it.
		return view;
	}

	@Override
	public void onPause() {

		// Detached before super.onPause so no further model callback writes into the views while
		// the fragment is paused.
		SunMoonDataModel.getSharedInstance().removeListener(sunModelListener);
		// Paired with the registration in onResume, so registrations don't build up over repeated
		// pause and resume cycles.
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registration mirrors onPause in reverse order, preferences first and then the model
		// listener.
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.registerOnSharedPreferenceChangeListener(this);
		// sunModelListener must already exist here, which relies on onCreateView having run before
		// onResume.
		SunMoonDataModel.getSharedInstance().addListener(sunModelListener);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only delegates to the superclass; nothing from this fragment, including ephemerisTime,
		// is stored in the bundle.
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Empty callback: a preference change produces no immediate redraw, and new settings take
	 * effect on the next model change.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

	}
}

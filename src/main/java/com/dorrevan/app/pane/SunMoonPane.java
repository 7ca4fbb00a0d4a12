/*
 * Builds a pane that shows the current sun and moon position, the shadow ratio, the moon
 * illumination and the day's rise and set times, and lets the user switch the sun, sun rise/set,
 * moon and moon rise/set displays on and off. createPaneView inflates the layout and wires six
 * panel click handlers that animate their indicator strips and write boolean flags to the default
 * shared preferences. It also registers a data model listener that rewrites the text views each
 * time onDataChanged is called. The sunrise and sunset panels share one flag, and so do moonrise
 * and moonset. updateIndicatorColors sets the six strips directly from SettingsManager's display
 * flags and runs on resume and on each preference change.
 */
package com.dorrevan.app.pane;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorcore.utility.ViewAnimations;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.experience.PreferenceManagerProxy;
import com.dorrevan.view.MoonPhaseView;

import app.prefs.SettingsManager;

/**
 * Pane fragment whose content is built entirely in createPaneView. The listeners created there
 * capture local views and colors, so they stay bound to the view hierarchy returned by that call.
 */
public class SunMoonPane extends BasePaneFragment {
	/**
	 * Singleton settings that every click handler and updateIndicatorColors read to decide which
	 * display flags are on. The handlers never set flags on this object; they write them through
	 * the default shared preferences.
	 */
	private final SettingsManager displayState = SettingsManager.getInstance();

	/**
	 * Inflates pane_sun_moon, attaches the toggle handlers and the data listener, and returns the
	 * inflated root. No text is filled in here; that happens only when the model listener is
	 * called.
	 */
	@Override
	protected View createPaneView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Java requires these final locals to be definitely assigned before the anonymous listener
		// below captures them, so all sixteen are assigned before setModelListener is called.
		final TextView sunAzimuth;
		final TextView sunAltitude;
		final TextView sunShadow;
		final TextView sunriseAzimuth;
		final TextView sunriseTime;
		final TextView sunsetAzimuth;
		final TextView sunsetTime;
		final TextView moonAzimuth;
		final TextView moonAltitude;
		final TextView moonIllumination;
		final TextView moonriseAzimuth;
		final TextView moonriseTime;
		final TextView moonriseIllumination;
		final TextView moonsetAzimuth;
		final TextView moonsetTime;
		final TextView moonsetIllumination;

		//region - Pane toggling definitions

		final int sunColor = ContextCompat.getColor(getContext(), R.color.sun_current);
		final int sunriseColor = ContextCompat.getColor(getContext(), R.color.sun_rise);
		final int sunsetColor = ContextCompat.getColor(getContext(), R.color.sun_set);
		// Each indicator has its own active color, and all of them share inactiveColor as their
		// off color. The handlers animate between that pair, and updateIndicatorColors resolves
		// the same seven colors again and picks one of each pair.
		final int inactiveColor = ContextCompat.getColor(getContext(), R.color.view_pane_indicator_background);

		final int moonColor = ContextCompat.getColor(getContext(), R.color.moon_current);
		final int moonriseColor = ContextCompat.getColor(getContext(), R.color.moon_rise);
		final int moonsetColor = ContextCompat.getColor(getContext(), R.color.moon_set);

		//endregion

		final View result = inflater.inflate(R.layout.pane_sun_moon, container, false);

		//region - Pane toggling implementation

		final View sunPanel = result.findViewById(R.id.pane_sm_sun_panel);
		final View sunIndicator = result.findViewById(R.id.pane_sm_sun_indicator);
		final View sunsetPanel = result.findViewById(R.id.pane_sm_sunset_panel);
		final View sunsetIndicator = result.findViewById(R.id.pane_sm_sunset_indicator);
		final View sunrisePanel = result.findViewById(R.id.pane_sm_sunrise_panel);
		final View sunriseIndicator = result.findViewById(R.id.pane_sm_sunrise_indicator);
		final View moonPanel = result.findViewById(R.id.pane_sm_moon_panel);
		final View moonIndicator = result.findViewById(R.id.pane_sm_moon_indicator);
		final View moonrisePanel = result.findViewById(R.id.pane_sm_moonrise_panel);
		final View moonriseIndicator = result.findViewById(R.id.pane_sm_moonrise_indicator);
		final View moonsetPanel = result.findViewById(R.id.pane_sm_moonset_panel);
		final View moonsetIndicator = result.findViewById(R.id.pane_sm_moonset_indicator);
		final MoonPhaseView moonPhaseView = (MoonPhaseView) result.findViewById(R.id.pane_sm_moon_img);
		final ImageView sunImage = (ImageView) result.findViewById(R.id.pane_sm_sun_img);

		// Works over two flags, sun and sunrise. If at least one is on, a click flips only the sun
		// flag and animates only the sun strip. If both are off, it turns both on and animates all
		// three sun-side strips. Example: sun on and sunrise off, so a click turns sun off and
		// leaves both off; the next click takes the both-off branch and turns both on.
		sunPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (displayState.isDisplaySun() || displayState.isDisplaySunrise()) {
					// The outer test passed, so when sun is off here, sunrise must be on.
					if (!displayState.isDisplaySun()) {
						ViewAnimations.animateBackgroundColor(sunIndicator, inactiveColor, sunColor, 200);
						// The animation starts before the synchronous commit. Only display_sun_v2
						// changes, and the sunrise flag keeps its value.
						PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
								.edit()
								.putBoolean("display_sun_v2", true)
								.commit();
					} else {
						ViewAnimations.animateBackgroundColor(sunIndicator, sunColor, inactiveColor, 200);
						PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
								.edit()
								.putBoolean("display_sun_v2", false)
								.commit();
					}
				} else {
					// From the all-off state, the whole sun group comes back at once rather than
					// just the clicked item.
					ViewAnimations.animateBackgroundColor(sunIndicator, inactiveColor, sunColor, 200);
					ViewAnimations.animateBackgroundColor(sunsetIndicator, inactiveColor, sunsetColor, 200);
					ViewAnimations.animateBackgroundColor(sunriseIndicator, inactiveColor, sunriseColor, 200);
					// Both keys go into one editor, so they are committed in a single write.
					PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
							.edit()
							.putBoolean("display_sun_v2", true)
							.putBoolean("display_sunrise_v2", true)
							.commit();
				}
			}
		});


		// Mirrors the sun handler but flips display_sunrise_v2. Because sunrise and sunset share
		// that flag, it animates the sunrise and sunset strips together and leaves the sun strip
		// alone.
		sunrisePanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The test checks either sun flag, not sunrise alone, so with sun on and sunrise
				// off this branch turns sunrise on instead of restoring the whole group.
				if (displayState.isDisplaySun() || displayState.isDisplaySunrise()) {
					if (!displayState.isDisplaySunrise()) {
						ViewAnimations.animateBackgroundColor(sunsetIndicator, inactiveColor, sunsetColor, 200);
						ViewAnimations.animateBackgroundColor(sunriseIndicator, inactiveColor, sunriseColor, 200);
						PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
								.edit()
								.putBoolean("display_sunrise_v2", true)
								.commit();
					} else {
						// Turning the shared flag off dims both the sunrise and sunset strips.
						ViewAnimations.animateBackgroundColor(sunsetIndicator, sunsetColor, inactiveColor, 200);
						ViewAnimations.animateBackgroundColor(sunriseIndicator, sunriseColor, inactiveColor, 200);
						PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
								.edit()
								.putBoolean("display_sunrise_v2", false)
								.commit();
					}
				} else {
					// Same as the sun handler's all-off branch: both flags go on and all three
					// strips are animated.
					ViewAnimations.animateBackgroundColor(sunIndicator, inactiveColor, sunColor, 200);
					ViewAnimations.animateBackgroundColor(sunsetIndicator, inactiveColor, sunsetColor, 200);
					ViewAnimations.animateBackgroundColor(sunriseIndicator, inactiveColor, sunriseColor, 200);
					PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
							.edit()
							.putBoolean("display_sun_v2", true)
							.putBoolean("display_sunrise_v2", true)
							.commit();
				}
			}
		});


		// Matches the sunrise handler step for step because sunset has no flag of its own, so a
		// click on either panel has the same effect.
		sunsetPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (displayState.isDisplaySun() || displayState.isDisplaySunrise()) {
					if (!displayState.isDisplaySunrise()) {
						ViewAnimations.animateBackgroundColor(sunsetIndicator, inactiveColor, sunsetColor, 200);
						ViewAnimations.animateBackgroundColor(sunriseIndicator, inactiveColor, sunriseColor, 200);
						PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
								.edit()
								.putBoolean("display_sunrise_v2", true)
								.commit();
					} else {
						ViewAnimations.animateBackgroundColor(sunsetIndicator, sunsetColor, inactiveColor, 200);
						ViewAnimations.animateBackgroundColor(sunriseIndicator, sunriseColor, inactiveColor, 200);
						PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
								.edit()
								.putBoolean("display_sunrise_v2", false)
								.commit();
					}
				} else {
					ViewAnimations.animateBackgroundColor(sunIndicator, inactiveColor, sunColor, 200);
					ViewAnimations.animateBackgroundColor(sunsetIndicator, inactiveColor, sunsetColor, 200);
					ViewAnimations.animateBackgroundColor(sunriseIndicator, inactiveColor, sunriseColor, 200);
					PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
							.edit()
							.putBoolean("display_sun_v2", true)
							.putBoolean("display_sunrise_v2", true)
							.commit();
				}
			}
		});


		// Moon counterpart of the sun handler, over the moon and moonrise flags. Every branch here
		// also writes pref_any_non_sun_pane_toggle as true.
		moonPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (displayState.isDisplayMoon() || displayState.isDisplayMoonrise()) {
					if (!displayState.isDisplayMoon()) {
						ViewAnimations.animateBackgroundColor(moonIndicator, inactiveColor, moonColor, 200);
						PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
								.edit()
								.putBoolean("display_moon_v2", true)
								.putBoolean("pref_any_non_sun_pane_toggle", true)
								.commit();
					} else {
						// pref_any_non_sun_pane_toggle is set to true even while the moon is being
						// hidden, so its value does not follow the moon's visibility.
						ViewAnimations.animateBackgroundColor(moonIndicator, moonColor, inactiveColor, 200);
						PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
								.edit()
								.putBoolean("display_moon_v2", false)
								.putBoolean("pref_any_non_sun_pane_toggle", true)
								.commit();
					}
				} else {
					// Both moon flags off: turn both on and animate the moon, moonrise and moonset
					// strips from inactive to active.
					ViewAnimations.animateBackgroundColor(moonIndicator, inactiveColor, moonColor, 200);
					ViewAnimations.animateBackgroundColor(moonriseIndicator, inactiveColor, moonriseColor, 200);
					ViewAnimations.animateBackgroundColor(moonsetIndicator, inactiveColor, moonsetColor, 200);
					PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
							.edit()
							.putBoolean("display_moon_v2", true)
							.putBoolean("display_moonrise_v2", true)
							.putBoolean("pref_any_non_sun_pane_toggle", true)
							.commit();
				}
			}
		});


		// Flips display_moonrise_v2, which drives both the moonrise and moonset strips. Its two
		// flip branches write only that flag; pref_any_non_sun_pane_toggle is written here only in
		// the all-off branch.
		moonrisePanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (displayState.isDisplayMoon() || displayState.isDisplayMoonrise()) {
					// The outer test passed, so with moonrise off here the moon flag is on; only
					// the rise/set pair is switched on.
					if (!displayState.isDisplayMoonrise()) {
						ViewAnimations.animateBackgroundColor(moonriseIndicator, inactiveColor, moonriseColor, 200);
						ViewAnimations.animateBackgroundColor(moonsetIndicator, inactiveColor, moonsetColor, 200);
						PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
								.edit()
								.putBoolean("display_moonrise_v2", true)
								.commit();
					} else {
						ViewAnimations.animateBackgroundColor(moonriseIndicator, moonriseColor, inactiveColor, 200);
						ViewAnimations.animateBackgroundColor(moonsetIndicator, moonsetColor, inactiveColor, 200);
					PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
								.edit()
								.putBoolean("display_moonrise_v2", false)
								.commit();
					}
				} else {
					// All-off branch, identical to the moon panel's: both flags and
					// pref_any_non_sun_pane_toggle are set true.
					ViewAnimations.animateBackgroundColor(moonIndicator, inactiveColor, moonColor, 200);
					ViewAnimations.animateBackgroundColor(moonriseIndicator, inactiveColor, moonriseColor, 200);
					ViewAnimations.animateBackgroundColor(moonsetIndicator, inactiveColor, moonsetColor, 200);
					PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
							.edit()
							.putBoolean("display_moon_v2", true)
							.putBoolean("display_moonrise_v2", true)
							.putBoolean("pref_any_non_sun_pane_toggle", true)
							.commit();
				}
			}
		});


		// Same steps as the moonrise handler, because moonset shares display_moonrise_v2.
		moonsetPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (displayState.isDisplayMoon() || displayState.isDisplayMoonrise()) {
					if (!displayState.isDisplayMoonrise()) {
						ViewAnimations.animateBackgroundColor(moonriseIndicator, inactiveColor, moonriseColor, 200);
						ViewAnimations.animateBackgroundColor(moonsetIndicator, inactiveColor, moonsetColor, 200);
						PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
								.edit()
								.putBoolean("display_moonrise_v2", true)
								.commit();
					} else {
						ViewAnimations.animateBackgroundColor(moonriseIndicator, moonriseColor, inactiveColor, 200);
						ViewAnimations.animateBackgroundColor(moonsetIndicator, moonsetColor, inactiveColor, 200);
						PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
								.edit()
								.putBoolean("display_moonrise_v2", false)
								.commit();
					}
				} else {
					ViewAnimations.animateBackgroundColor(moonIndicator, inactiveColor, moonColor, 200);
					ViewAnimations.animateBackgroundColor(moonriseIndicator, inactiveColor, moonriseColor, 200);
					ViewAnimations.animateBackgroundColor(moonsetIndicator, inactiveColor, moonsetColor, 200);
					PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
							.edit()
							.putBoolean("display_moon_v2", true)
							.putBoolean("display_moonrise_v2", true)
							.putBoolean("pref_any_non_sun_pane_toggle", true)
							.commit();
				}
			}
		});

		//endregion

		sunAzimuth = (TextView) result.findViewById(R.id.sm_pane_sun_azimuth);
		sunAltitude = (TextView) result.findViewById(R.id.sm_pane_sun_altitude);
		sunShadow = (TextView) result.findViewById(R.id.sm_pane_sun_shadow);
		sunriseAzimuth = (TextView) result.findViewById(R.id.sm_pane_sunrise_azimuth);
		sunriseTime = (TextView) result.findViewById(R.id.sm_pane_sunrise_time);
		sunsetAzimuth = (TextView) result.findViewById(R.id.sm_pane_sunset_azimuth);
		sunsetTime = (TextView) result.findViewById(R.id.sm_pane_sunset_time);
		moonAzimuth = (TextView) result.findViewById(R.id.sm_pane_moon_azimuth);
		moonAltitude = (TextView) result.findViewById(R.id.sm_pane_moon_altitude);
		moonIllumination = (TextView) result.findViewById(R.id.sm_pane_moon_illumination);
		moonriseAzimuth = (TextView) result.findViewById(R.id.sm_pane_moonrise_azimuth);
		moonriseTime = (TextView) result.findViewById(R.id.sm_pane_moonrise_time);
		moonriseIllumination = (TextView) result.findViewById(R.id.sm_pane_moonrise_illumination);
		moonsetAzimuth = (TextView) result.findViewById(R.id.sm_pane_moonset_azimuth);
		moonsetTime = (TextView) result.findViewById(R.id.sm_pane_moonset_time);
		moonsetIllumination = (TextView) result.findViewById(R.id.sm_pane_moonset_illumination);

		// Registers the listener through the base class. Each onDataChanged call rewrites every
		// text view from the model's current-day sun and moon schedules, so nothing from an
		// earlier update is kept.
		this.setModelListener(new SunMoonDataModel.DataModelListener() {
			private Bitmap bitmap;
			private final Rect bounds = new Rect(0, 0, 0, 0);
			private final Rect clipRect = new Rect(-1, -1, -1, -1);
			private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

			// Suppresses lint's NewApi check for this method.
			@SuppressLint("NewApi")
			@Override
			public void onDataChanged(SunMoonDataModel dataModel) {
				// Each switch below assigns every one of these locals in every case, including
				// default, which is what lets the setText calls after the switches compile.
				CharSequence sunriseAz, sunsetAz;
				CharSequence sunriseTimeText, sunsetTimeText;
				CharSequence moonriseAz, moonsetAz;
				CharSequence moonriseIllum, moonsetIllum;
				CharSequence moonriseTimeText, moonsetTimeText;

				// The azimuth shown is the event's true azimuth when true north is selected and its
				// azimuth otherwise; the same selection is repeated for every azimuth
				// below.
				final CelestialEvent currentSun = dataModel.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.CurrentSun);
				sunAzimuth.setText(FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? currentSun.getTrueAzimuth() : currentSun.getAzimuth()));
				// Delta altitude feeds the altitude text here and the icon dimming and moon phase
				// checks further down.
				sunAltitude.setText(FormatUtil.formatSignedDegrees(currentSun.getDeltaAltitude()));
				sunShadow.setText(FormatUtil.formatRatioCompact(currentSun.getShadowRatio()));

				// The sunrise event is read here only to set the dimming threshold, separately
				// from the rise/set switch below.
				final DaySchedule sunSchedule = dataModel.getResults().getSunCurrentDay();
				final CelestialEvent sunriseEvent = sunSchedule.getEventByType(CelestialEvent.EventType.Sunrise);
				// A missing sunrise event uses the fixed threshold -0.8333333134651184 in
				// place of its own delta altitude; that threshold then decides whether the sun
				// icon is dimmed.
				double sunriseAltitude = sunriseEvent.missing ? -0.8333333134651184 : sunriseEvent.getDeltaAltitude();
				// dim the sun icon while the sun is below the sunrise altitude
				if (sunImage != null) {
					// Example: sunrise delta altitude -0.8 and current -3 gives -3 < -0.8, so the
					// icon gets the 0xAA000000 filter. A current value of 2 clears the filter by
					// passing null.
					if (currentSun.getDeltaAltitude() < sunriseAltitude) {
						sunImage.setColorFilter(0xAA000000);
					} else {
						sunImage.setColorFilter(null);
					}
				}

				// Moon values come from the moon schedule's CurrentMoon event, and the azimuth
				// follows the same true-north setting as the sun.
				final CelestialEvent currentMoon = dataModel.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.CurrentMoon);
				moonAzimuth.setText(FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? currentMoon.getTrueAzimuth() : currentMoon.getAzimuth()));
				moonAltitude.setText(FormatUtil.formatSignedDegrees(currentMoon.getDeltaAltitude()));
				// The text is the formatted percentage with a sign suffix: "-" when the state is
				// Waning and "+" for any other state.
				moonIllumination.setText(new StringBuilder(FormatUtil.formatPercent(currentMoon.getIllumination())).append(currentMoon.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+"));

				// sunImage and moonPhaseView are null-checked because findViewById returns null
				// when the layout has no view with that id.
				if (moonPhaseView != null) {
					// The third argument is true only for Waxing. The fourth is true when delta
					// altitude is under 0.125; for example 0.1 passes true and 0.2 passes false.
					moonPhaseView.setMoonPhase(
									currentMoon.getIllumination(),
									currentMoon.getBrightLimbAngle(),
									currentMoon.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing,
									currentMoon.getDeltaAltitude() < 0.125f);
				}

				// The sun rise/set state decides which texts exist. Always above or below puts
				// that label in both time fields and blanks both azimuths. Normal formats both
				// events. No-rise or no-set shows the none label for the absent event and formats
				// only the other one.
				switch (dataModel.getResults().getSunCurrentDay().getSunRiseSetState()) {
					case StateAlwaysAbove:
						sunriseAz = sunsetAz = "";
						sunriseTimeText = sunsetTimeText = getString(R.string.overlay_value_above);
						break;
					case StateAlwaysBelow:
						sunriseAz = sunsetAz = "";
						sunriseTimeText = sunsetTimeText = getString(R.string.overlay_value_below);
						break;
					case StateNormal:
						final CelestialEvent sunrise = dataModel.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.Sunrise);
						// time is a reused holder that is set to each event's millis just before
						// formatting. Each event's text must be produced before time is set for
						// the next event.
						time.set(sunrise.getTimeMillis());
						sunriseTimeText = FormatUtil.formatTime(getActivity(), time);
						sunriseAz = FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? sunrise.getTrueAzimuth() : sunrise.getAzimuth());

						final CelestialEvent sunset = dataModel.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.Sunset);
						time.set(sunset.getTimeMillis());
						sunsetTimeText = FormatUtil.formatTime(getActivity(), time);
						sunsetAz = FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? sunset.getTrueAzimuth() : sunset.getAzimuth());
						break;
					// No sunrise: the sunrise azimuth stays empty, and only the Sunset event is
					// read and formatted.
					case StateNoRise:
						sunriseTimeText = getString(R.string.overlay_value_none);

						sunriseAz = "";
						final CelestialEvent sunset2 = dataModel.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.Sunset);
						time.set(sunset2.getTimeMillis());
						sunsetTimeText = FormatUtil.formatTime(getActivity(), time);
						sunsetAz = FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? sunset2.getTrueAzimuth() : sunset2.getAzimuth());
						break;
					// No sunset: the reverse of the no-rise case, reading only the Sunrise event.
					case StateNoSet:
						sunsetTimeText = getString(R.string.overlay_value_none);

						sunsetAz = "";
						final CelestialEvent sunrise2 = dataModel.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.Sunrise);
						time.set(sunrise2.getTimeMillis());
						sunriseTimeText = FormatUtil.formatTime(getActivity(), time);
						sunriseAz = FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? sunrise2.getTrueAzimuth() : sunrise2.getAzimuth());
						break;
					// Any other state blanks the azimuths and passes null time texts to setText.
					default:
						sunriseAz = "";
						sunsetAz = "";
						sunriseTimeText = null;
						sunsetTimeText = null;
				}

				// All four fields are written after the switch on every update, so values from an
				// earlier state are replaced.
				sunriseAzimuth.setText(sunriseAz);
				sunriseTime.setText(sunriseTimeText);
				sunsetAzimuth.setText(sunsetAz);
				sunsetTime.setText(sunsetTimeText);

				// The moon block follows the same pattern as the sun block but adds illumination
				// strings, blanked wherever no rise or set time exists. It switches on the moon
				// schedule's moon rise/set state.
				switch (dataModel.getResults().getMoonCurrentDay().getMoonRiseSetState()) {
					case StateAlwaysAbove:
						moonriseAz = moonsetAz = "";
						moonriseIllum = moonsetIllum = "";
						moonriseTimeText = moonsetTimeText = getString(R.string.overlay_value_above);
						break;
					case StateAlwaysBelow:
						moonriseAz = moonsetAz = "";
						moonriseIllum = moonsetIllum = "";
						moonriseTimeText = moonsetTimeText = getString(R.string.overlay_value_below);
						break;
					// Each formatted moon event also gets an illumination string built the same
					// way as the current moon's, so a waning moonrise reads as its percentage
					// followed by "-".
					case StateNormal:
						final CelestialEvent moonrise = dataModel.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.Moonrise);
						time.set(moonrise.getTimeMillis());
						moonriseTimeText = FormatUtil.formatTime(getActivity(), time);
						moonriseAz = FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? moonrise.getTrueAzimuth() : moonrise.getAzimuth());
						moonriseIllum = new StringBuilder(FormatUtil.formatPercent(moonrise.getIllumination())).append(moonrise.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+");

						final CelestialEvent moonset = dataModel.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.Moonset);
						time.set(moonset.getTimeMillis());
						moonsetTimeText = FormatUtil.formatTime(getActivity(), time);
						moonsetAz = FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? moonset.getTrueAzimuth() : moonset.getAzimuth());
						moonsetIllum = new StringBuilder(FormatUtil.formatPercent(moonset.getIllumination())).append(moonset.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+");
						break;
					// No moonrise: the rise fields get the none label and empty strings, and the
					// set fields come from the Moonset event.
					case StateNoRise:
						moonriseTimeText = getString(R.string.overlay_value_none);

						moonriseAz = moonriseIllum = "";
						final CelestialEvent moonset2 = dataModel.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.Moonset);
						time.set(moonset2.getTimeMillis());
						moonsetTimeText = FormatUtil.formatTime(getActivity(), time);
						moonsetAz = FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? moonset2.getTrueAzimuth() : moonset2.getAzimuth());
						moonsetIllum = new StringBuilder(FormatUtil.formatPercent(moonset2.getIllumination())).append(moonset2.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+");
						break;
					// No moonset: the reverse of the no-rise case, reading only the Moonrise
					// event.
					case StateNoSet:
						moonsetTimeText = getString(R.string.overlay_value_none);

						moonsetAz = moonsetIllum = "";
						final CelestialEvent moonrise2 = dataModel.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.Moonrise);
						time.set(moonrise2.getTimeMillis());
						moonriseTimeText = FormatUtil.formatTime(getActivity(), time);
						moonriseAz = FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? moonrise2.getTrueAzimuth() : moonrise2.getAzimuth());
						moonriseIllum = new StringBuilder(FormatUtil.formatPercent(moonrise2.getIllumination())).append(moonrise2.getWaxWaneState() == MoonUtil.WaxWaneState.Waning ? "-" : "+");

						break;
					// Any other state blanks azimuths and illuminations and passes null time
					// texts.
					default:
						moonriseAz = moonsetAz = "";
						moonriseIllum = moonsetIllum = "";
						moonriseTimeText = moonsetTimeText = null;
				}

				// All six moon fields are rewritten on each update, whatever state was chosen.
				moonriseAzimuth.setText(moonriseAz);
				moonriseTime.setText(moonriseTimeText);
				moonriseIllumination.setText(moonriseIllum);
				moonsetAzimuth.setText(moonsetAz);
				moonsetTime.setText(moonsetTimeText);
				moonsetIllumination.setText(moonsetIllum);
			}
		});

		// Indicator colors are not set here; updateIndicatorColors sets them from onResume and on
		// preference changes.
		return result;
	}

	//region - Helpers

	private void updateIndicatorColors(View view) {
		// Sets each strip to its active or inactive color from displayState at once, with no
		// animation. The sunset strip follows the sunrise flag and the moonset strip follows the
		// moonrise flag, matching the shared flags the click handlers write.
		final int inactiveColor = ContextCompat.getColor(getContext(), R.color.view_pane_indicator_background);
		final int sunColor = ContextCompat.getColor(getContext(), R.color.sun_current);
		final int sunriseColor = ContextCompat.getColor(getContext(), R.color.sun_rise);
		final int sunsetColor = ContextCompat.getColor(getContext(), R.color.sun_set);
		final int moonColor = ContextCompat.getColor(getContext(), R.color.moon_current);
		final int moonriseColor = ContextCompat.getColor(getContext(), R.color.moon_rise);
		final int moonsetColor = ContextCompat.getColor(getContext(), R.color.moon_set);

		// The indicators are looked up in the given view on each call instead of being kept as
		// fields, so the method works on whatever view getView returns.
		final View sunIndicator = view.findViewById(R.id.pane_sm_sun_indicator);
		final View sunriseIndicator = view.findViewById(R.id.pane_sm_sunrise_indicator);
		final View sunsetIndicator = view.findViewById(R.id.pane_sm_sunset_indicator);
		final View moonIndicator = view.findViewById(R.id.pane_sm_moon_indicator);
		final View moonriseIndicator = view.findViewById(R.id.pane_sm_moonrise_indicator);
		final View moonsetIndicator = view.findViewById(R.id.pane_sm_moonset_indicator);

		sunIndicator.setBackgroundColor(displayState.isDisplaySun() ? sunColor : inactiveColor);
		sunriseIndicator.setBackgroundColor(displayState.isDisplaySunrise() ? sunriseColor : inactiveColor);
		// Sunset reads isDisplaySunrise because it has no flag of its own.
		sunsetIndicator.setBackgroundColor(displayState.isDisplaySunrise() ? sunsetColor : inactiveColor);
		moonIndicator.setBackgroundColor(displayState.isDisplayMoon() ? moonColor : inactiveColor);
		// Moonset likewise reads isDisplayMoonrise.
		moonriseIndicator.setBackgroundColor(displayState.isDisplayMoonrise() ? moonriseColor : inactiveColor);
		moonsetIndicator.setBackgroundColor(displayState.isDisplayMoonrise() ? moonsetColor : inactiveColor);
	}

	//endregion


	@Override
	public void onResume() {
		// super.onResume runs first, and then the strips are repainted so that they match flags
		// that may have changed while the pane was not resumed.
		super.onResume();
		updateIndicatorColors(this.getView());
	}

	/**
	 * Repaints on any key, not only the display flags; the key argument is not examined.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateIndicatorColors(this.getView());
	}
}

/*
 * Shows the dates and daylight lengths of the June and December solstices and the March and
 * September equinoxes. Two tappable panels toggle display preferences for the solstice and the
 * equinox. Each tap animates the panel's indicator colour and writes a boolean preference. A
 * shared-preference listener recolours both indicators from SettingsManager whenever any
 * preference changes. That listener is registered in onResume and removed in onPause. onResume
 * also recolours the indicators, so they match settings changed while paused. Date and length text
 * is refreshed by the model listener installed through the base class.
 */
package com.dorrevan.app.pane;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.CelestialEvent.EventType;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel.DataModelListener;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorcore.utility.ViewAnimations;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.experience.PreferenceManagerProxy;

import app.prefs.SettingsManager;

public class SolsticeEquinoxPaneFragment extends BasePaneFragment {
	
	/**
	 * Read for the current toggle states in the click handlers and in updateIndicators.
	 */
	private final SettingsManager settings;
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly, and
	 * because the same instance must be passed to unregister.
	 */
	private OnSharedPreferenceChangeListener preferenceListener;

	public SolsticeEquinoxPaneFragment() {
		super();
		
		this.settings = SettingsManager.getInstance();
	}

	/**
	 * Sets each indicator straight to its active colour or the default colour from the current
	 * settings, with no animation. It is called on resume and on every preference change.
	 */
	private void updateIndicators(View root) {
		final int defaultIndicatorColor = ContextCompat.getColor(getContext(), R.color.view_pane_indicator_background);
		final int activeJuneIndicatorColor = ContextCompat.getColor(getContext(), R.color.june_solstice);
		final int activeSeptemberIndicatorColor = ContextCompat.getColor(getContext(), R.color.september_equinox);
		
		View solsticeIndicator = root.findViewById(R.id.pane_se_solstice_indicator);
		View equinoxIndicator = root.findViewById(R.id.pane_se_equinox_indicator);

		solsticeIndicator.setBackgroundColor(
				settings.isDisplaySolsticeJune() ? activeJuneIndicatorColor : defaultIndicatorColor);

		equinoxIndicator.setBackgroundColor(
				settings.isDisplayEquinoxMarch() ? activeSeptemberIndicatorColor : defaultIndicatorColor);
	}

	@Override
	protected View createPaneView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Resolved once per view creation and captured by the click handlers below.
		final int defaultIndicatorColor = ContextCompat.getColor(getContext(), R.color.view_pane_indicator_background);
		final int activeJuneIndicatorColor = ContextCompat.getColor(getContext(), R.color.june_solstice);
		final int activeSeptemberIndicatorColor = ContextCompat.getColor(getContext(), R.color.september_equinox);
		
		final View paneView = inflater.inflate(R.layout.pane_solstice_equinox, container, false);
		
		final View solsticePanel = paneView.findViewById(R.id.pane_se_solstice_panel);
		final View solsticeIndicator = paneView.findViewById(R.id.pane_se_solstice_indicator);
		final View equinoxPanel = paneView.findViewById(R.id.pane_se_equinox_panel);
		final View equinoxIndicator = paneView.findViewById(R.id.pane_se_equinox_indicator);
		
		solsticePanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current setting decides the direction. When the setting is off, the
				// indicator animates from the default to the active colour and the preference is
				// written true. When it is on, the reverse happens.
				if (!settings.isDisplaySolsticeJune()) {
					ViewAnimations.animateBackgroundColor(solsticeIndicator, defaultIndicatorColor, activeJuneIndicatorColor, ANIMATION_DURATION_MS);
					
					// Each tap also sets the non-sun pane toggle flag. commit writes synchronously
					// rather than in the background.
					PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
						.edit()
						.putBoolean("pref_any_non_sun_pane_toggle", true)
						.putBoolean("display_solstice_june_v2", true)
						.commit();
				} else {
					ViewAnimations.animateBackgroundColor(solsticeIndicator, activeJuneIndicatorColor, defaultIndicatorColor, ANIMATION_DURATION_MS);

					PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
						.edit()
						.putBoolean("pref_any_non_sun_pane_toggle", true)
						.putBoolean("display_solstice_june_v2", false)
						.commit();
				}
			}
		});
		
		equinoxPanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same toggle pattern as the solstice panel, driven by the equinox setting and
				// key.
				if (!settings.isDisplayEquinoxMarch()) {
					ViewAnimations.animateBackgroundColor(equinoxIndicator, defaultIndicatorColor, activeSeptemberIndicatorColor, ANIMATION_DURATION_MS);

					PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
						.edit()
						.putBoolean("pref_any_non_sun_pane_toggle", true)
						.putBoolean("display_equinox_march_v2", true)
						.commit();
				} else {
					ViewAnimations.animateBackgroundColor(equinoxIndicator, activeSeptemberIndicatorColor, defaultIndicatorColor, ANIMATION_DURATION_MS);

					PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
						.edit()
						.putBoolean("pref_any_non_sun_pane_toggle", true)
						.putBoolean("display_equinox_march_v2", false)
						.commit();
				}
			}
		});
		
		final TextView juneDate = (TextView) paneView.findViewById(R.id.pane_solstice_june_date);
		final TextView juneLength = (TextView) paneView.findViewById(R.id.pane_solstice_june_length);
		final TextView decemberDate = (TextView) paneView.findViewById(R.id.pane_solstice_december_date);
		final TextView decemberLength = (TextView) paneView.findViewById(R.id.pane_solstice_december_length);
		final TextView marchDate = (TextView) paneView.findViewById(R.id.pane_solstice_march_date);
		final TextView marchLength = (TextView) paneView.findViewById(R.id.pane_solstice_march_length);
		final TextView septemberDate = (TextView) paneView.findViewById(R.id.pane_solstice_september_date);
		final TextView septemberLength = (TextView) paneView.findViewById(R.id.pane_solstice_september_length);
		
		// Each of the four blocks reuses the base class's shared Time, which is already in the
		// model's zone. It sets the Time to the event instant before formatting the date. The
		// daylight length comes from that day's sunrise and sunset millis together with its
		// rise/set state.
		setModelListener(new DataModelListener(){
			@Override
			public void onDataChanged(SunMoonDataModel model) {
				DaySchedule junDay = model.getResults().getJuneSolsticeDay();
				CelestialEvent sday = junDay.getEventByType(EventType.Sunrise);
				CelestialEvent eday = junDay.getEventByType(EventType.Sunset);
				time.set(model.getJuneSolstice());
				juneDate.setText(FormatUtil.formatDate(getActivity(), time));
				juneLength.setText(FormatUtil.formatDaylightDuration(sday.getTimeMillis(), eday.getTimeMillis(), junDay.getSunRiseSetState()));
				
				DaySchedule decDay = model.getResults().getDecemberSolsticeDay();
				sday = decDay.getEventByType(EventType.Sunrise);
				eday = decDay.getEventByType(EventType.Sunset);
				time.set(model.getDecemberSolstice());
				decemberDate.setText(FormatUtil.formatDate(getActivity(), time));
				decemberLength.setText(FormatUtil.formatDaylightDuration(sday.getTimeMillis(), eday.getTimeMillis(), decDay.getSunRiseSetState()));
				
				DaySchedule marDay = model.getResults().getMarchEquinoxDay();
				sday = marDay.getEventByType(EventType.Sunrise);
				eday = marDay.getEventByType(EventType.Sunset);
				time.set(model.getMarchEquinox());
				marchDate.setText(FormatUtil.formatDate(getActivity(), time));
				marchLength.setText(FormatUtil.formatDaylightDuration(sday.getTimeMillis(), eday.getTimeMillis(), marDay.getSunRiseSetState()));
				
				DaySchedule sepDay = model.getResults().getSeptemberEquinoxDay();
				sday = sepDay.getEventByType(EventType.Sunrise);
				eday = sepDay.getEventByType(EventType.Sunset);
				time.set(model.getSeptemberEquinox());
				septemberDate.setText(FormatUtil.formatDate(getActivity(), time));
				septemberLength.setText(FormatUtil.formatDaylightDuration(sday.getTimeMillis(), eday.getTimeMillis(), sepDay.getSunRiseSetState()));
			}
		});
		
		// Reacts to any key, not only the two toggles, by recolouring from the current settings.
		preferenceListener = new OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				updateIndicators(paneView);
			}
		};
		
		return paneView;
	}
	
	@Override
	public void onPause() {
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
		
		super.onPause();
	}

	@Override
	public void onResume() {
		
		// Registered before super.onResume, mirroring the unregistration before super.onPause.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);

		super.onResume();

		// getView is non-null here because this subclass's createPaneView returns the inflated
		// pane.
		updateIndicators(getView());
	}
}

/*
 * Shows the length of the shadow cast by an object of a chosen height at the current sun position,
 * in metric or imperial units. The height is kept in meters. It is written to the default shared
 * preferences on edit and on pause, and reloaded on resume. The shadow ratio comes from the
 * current-sun event on each model change and is cached, so height edits and resumes can recompute
 * the length without waiting for the model. Height edits come back as event-bus events from a
 * dialog opened by the pane's edit button.
 */
package com.dorrevan.app.pane;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel.DataModelListener;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.dialog.DialogHelper;
import com.dorrevan.app.services.EventBus;
import com.dorrevan.experience.PreferenceManagerProxy;

import app.prefs.AppPreferenceKeys;
import app.prefs.SettingsManager;

public class ShadowPaneFragment extends BasePaneFragment 
implements EventBus.EventObserver {
	
	/**
	 * Height in meters; this initial value is replaced from preferences in onResume.
	 */
	private float objectHeight = 10.0f;
	/**
	 * Last ratio reported by the model; it stays 0 until the first data change, so any length
	 * shown before then is zero.
	 */
	private float shadowRatio = 0f;

	/**
	 * Format the length of a shadow
	 */
	private static String formatShadowLength(double meters) {
		// The input is always meters. For imperial it is scaled by feet per meter, so 15 m becomes
		// about 49.2 ft.
		if (SettingsManager.getInstance().getUnitSystem() == AppPreferenceKeys.UnitSystem.METRIC) {
			return FormatUtil.formatMetricDistance(meters);
		} else {
			// meters to feet
			return FormatUtil.formatImperialDistance(meters * 3.28084f);
		}
	}

	@Override
	protected View createPaneView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View paneView = inflater.inflate(R.layout.pane_shadow, container, false);

		ImageButton editButton = (ImageButton) paneView.findViewById(R.id.pane_shadow_edit_button);
		final TextView shadowLength = (TextView) paneView.findViewById(R.id.pane_shadow_shadow_length);

		editButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_highlight));
		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the height dialog with the current height; the chosen value arrives later
				// through onEvent.
				DialogHelper.showObjectHeightEntry(getActivity(), ShadowPaneFragment.this.objectHeight);
			}
		});
		
		// Registered through the base class, so it runs only while the fragment is resumed.
		this.setModelListener(new DataModelListener() {
			@Override
			public void onDataChanged(SunMoonDataModel model) {
				CelestialEvent sunCurrent = model.getResults().getSunCurrentDay().getEventByType(CelestialEvent.EventType.CurrentSun);
				// The sun event's shadow ratio is used as the shadow-to-height ratio; e.g.
				// ratio 1.5 and height 10 m give 15 m.
				shadowRatio = sunCurrent.getShadowRatio();

				shadowLength.setText(formatShadowLength(shadowRatio * objectHeight) + " (" + FormatUtil.formatRatio(shadowRatio) + ")");
			}
		});
		
		return paneView;
	}

	@Override
	public void onEvent(EventBus.EventType eventType, Object eventData) {
		// Needs the view to exist; the observer is only registered between onResume and onPause.
		TextView objectHeightView = (TextView) getView().findViewById(R.id.pane_shadow_object_height);
		TextView shadowLength = (TextView) getView().findViewById(R.id.pane_shadow_shadow_length);
		
		switch (eventType) {
			case OBJECT_HEIGHT_EDIT:
				// For this event type the payload is cast to ObjectHeightValue, and its height is
				// stored as meters like the rest of the class.
				DialogHelper.ObjectHeightValue value = (DialogHelper.ObjectHeightValue) eventData;
				
				this.objectHeight = value.getHeight();

				if (SettingsManager.getInstance().getUnitSystem() == AppPreferenceKeys.UnitSystem.IMPERIAL) {
					objectHeightView.setText(FormatUtil.formatFeetShort(this.objectHeight * 3.28084f));
				} else {
					objectHeightView.setText(FormatUtil.formatMetersShort(this.objectHeight));
				}
				
				shadowLength.setText(formatShadowLength(shadowRatio * this.objectHeight) + " (" + FormatUtil.formatRatio(shadowRatio) + ")");

				// The height is persisted at once here as well as in onPause.
				PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
					.edit()
					.putFloat("shadow_object_height_meters_key", this.objectHeight)
					.commit();
				break;
			default:
				
		}
	}
	
	@Override
	public void onPause() {
		EventBus.getInstance().removeObserver(this);
		
		PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
			.edit()
			.putFloat("shadow_object_height_meters_key", this.objectHeight)
			.commit();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		EventBus.getInstance().addObserver(this);
		
		TextView objectHeightView = (TextView) getView().findViewById(R.id.pane_shadow_object_height);
		TextView shadowLength = (TextView) getView().findViewById(R.id.pane_shadow_shadow_length);
		
		SharedPreferences prefs = PreferenceManagerProxy
				.getDefaultSharedPreferences(getActivity());

		// On first run the key is seeded with ten units of the current system, expressed in
		// meters: 10 m for metric, or 10 ft × 0.3048 = 3.048 m for imperial.
		if (!prefs.contains("shadow_object_height_meters_key")) {
			prefs
				.edit()
				.putFloat(
						"shadow_object_height_meters_key",
						(SettingsManager.getInstance().getUnitSystem() == AppPreferenceKeys.UnitSystem.METRIC) ? 10f : 3.048f)
				.commit();
		}
				
		this.objectHeight = prefs.getFloat("shadow_object_height_meters_key", 10.0f);
		
		if (SettingsManager.getInstance().getUnitSystem() == AppPreferenceKeys.UnitSystem.IMPERIAL) {
			objectHeightView.setText(FormatUtil.formatFeetShort(this.objectHeight * 3.28084f));
		} else {
			objectHeightView.setText(FormatUtil.formatMetersShort(this.objectHeight));
		}
		
		// Uses the cached ratio, which may date from before the pause until the model reports
		// again.
		shadowLength.setText(formatShadowLength(shadowRatio * this.objectHeight) + " (" + FormatUtil.formatRatio(shadowRatio) + ")");
	}
}

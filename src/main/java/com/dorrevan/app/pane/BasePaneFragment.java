/*
 * Provides the shared plumbing for panes that show data from the shared sun and moon model.
 * Subclasses build their view in createPaneView and install a listener with setModelListener.
 * While resumed, the pane is registered with the model and the settings manager. Each model change
 * first moves the shared Time into the model's time zone and then forwards to that listener.
 */
package com.dorrevan.app.pane;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel.DataModelListener;

import app.prefs.SettingsManager;

public class BasePaneFragment extends Fragment implements DataModelListener, OnSharedPreferenceChangeListener {
	public static final int ANIMATION_DURATION_MS = 200;
	public static final int FADE_DURATION_MS = 125;
	
	public static final int SHADE_LIGHT = 0x44000000;
	public static final int SHADE_MEDIUM = 0xaa000000;
	public static final int SHADE_DARK = 0xcc000000;
	
	/**
	 * Taken from the model's shared instance at construction, so every pane observes the same
	 * model.
	 */
	private final SunMoonDataModel model;
	private DataModelListener modelListener = null;
	
	/**
	 * Starts in the device's current zone and is switched to the model's zone on data changes.
	 */
	protected Time time;
	
	public BasePaneFragment() {
		this.model = SunMoonDataModel.getSharedInstance();
		this.time = new Time(Time.getCurrentTimezone());
	}
	
	/**
	 * Returns no view by default; onCreateView returns whatever a subclass builds here.
	 */
	protected View createPaneView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}
	
	protected SunMoonDataModel getModel() {
		return this.model;
	}
	
	protected void setModelListener(DataModelListener listener) {
		this.modelListener = listener;
	}
	
	@Override
	public void onDataChanged(SunMoonDataModel model) {
		// The switch runs before forwarding, so the subclass listener formats instants in the
		// model's zone.
		if (!this.time.timezone.equals(model.getTimeZoneId())) {
			this.time.switchTimezone(model.getTimeZoneId());
		}
		
		if (modelListener != null) {
			modelListener.onDataChanged(model);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return createPaneView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {
		
	}

	@Override
	public void onPause() {
		SettingsManager.getInstance().removeChangeListener(this);
		
		// Listeners are removed before super.onPause and added after super.onResume, so a paused
		// pane receives no callbacks.
		this.model.removeListener(this);
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		SettingsManager.getInstance().addChangeListener(this);
		
		this.model.addListener(this);
	}
}

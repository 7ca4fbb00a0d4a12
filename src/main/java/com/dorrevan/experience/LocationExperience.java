/*
 * Holds one experience as read from JSON: an ID, a time value, a slider mode, two RichLocation
 * views, a PreferenceSet and info-panel settings. LocationExperienceManager fills these objects
 * through Gson, which sets the private fields by name, so each field name is also the JSON key it
 * is read from, and a key absent from the JSON leaves 0, false or null.
 */
package com.dorrevan.experience;

public class LocationExperience {

	/**
	 * Not used by equals; the class keeps Object identity, so the manager's indexOf lookups find
	 * an experience only by reference, never by a matching ID.
	 */
	private int experienceID;
	private long timeIntervalSince1970;
	private String timeMachineSliderMode;
	private RichLocation mapLocation;
	private RichLocation panoramaLocation;
	private PreferenceSet preferences;
	private boolean isAllInfoPanelsEnabled;
	private String selectedInfoPanel;

	public int getExperienceID() {
		return experienceID;
	}

	public RichLocation getMapLocation() {
		return mapLocation;
	}

	public RichLocation getPanoramaLocation() {
		return panoramaLocation;
	}

	public PreferenceSet getPreferences() {
		return preferences;
	}

	public String getSelectedInfoPanel() {
		return selectedInfoPanel;
	}

	public long getTimeIntervalSince1970() {
		return timeIntervalSince1970;
	}

	public String getTimeMachineSliderMode() {
		return timeMachineSliderMode;
	}

	public boolean isAllInfoPanelsEnabled() {
		return isAllInfoPanelsEnabled;
	}

	public void setAllInfoPanelsEnabled(boolean isAllInfoPanelsEnabled) {
		this.isAllInfoPanelsEnabled = isAllInfoPanelsEnabled;
	}

	public void setExperienceID(int experienceID) {
		this.experienceID = experienceID;
	}

	public void setMapLocation(RichLocation mapLocation) {
		this.mapLocation = mapLocation;
	}

	public void setPanoramaLocation(RichLocation panoramaLocation) {
		this.panoramaLocation = panoramaLocation;
	}

	public void setPreferences(PreferenceSet preferences) {
		this.preferences = preferences;
	}

	public void setSelectedInfoPanel(String selectedInfoPanel) {
		this.selectedInfoPanel = selectedInfoPanel;
	}

	public void setTimeIntervalSince1970(long timeIntervalSince1970) {
		this.timeIntervalSince1970 = timeIntervalSince1970;
	}

	public void setTimeMachineSliderMode(String timeMachineSliderMode) {
		this.timeMachineSliderMode = timeMachineSliderMode;
	}

	/**
	 * Quotes only selectedInfoPanel; nested objects print through their own toString, and null
	 * fields print as null.
	 */
	@Override
	public String toString() {
		return "LocationExperience{" +
						"experienceID=" + experienceID +
						", timeIntervalSince1970=" + timeIntervalSince1970 +
						", timeMachineSliderMode=" + timeMachineSliderMode +
						", mapLocation=" + mapLocation +
						", panoramaLocation=" + panoramaLocation +
						", preferences=" + preferences +
						", isAllInfoPanelsEnabled=" + isAllInfoPanelsEnabled +
						", selectedInfoPanel='" + selectedInfoPanel + '\'' +
						'}';
	}
}

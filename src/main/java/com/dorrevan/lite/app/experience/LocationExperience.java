/*
 * Holds one demo location experience as plain state: an ID, a map and a panorama RichLocation, a
 * PreferenceSet, info-panel choices, a time value and a slider mode. LocationExperienceManager
 * gets instances by having Gson parse a LocationExperienceCollection from JSON. Each field is
 * filled from the JSON key of the same name and keeps its Java default (0, false or null) when
 * that key is absent. The setters let other code change an instance after parsing.
 */
package com.dorrevan.lite.app.experience;

public class LocationExperience {
    /**
     * equals is not overridden, so LocationExperienceManager's indexOf lookups find an experience
     * by object identity, not by this ID.
     */
    private int experienceID;
    private RichLocation mapLocation;
    private RichLocation panoramaLocation;
    private PreferenceSet preferences;
    /**
     * Gson reads this from the key "isAllInfoPanelsEnabled", the field name with its "is" prefix,
     * while the getter and setter names drop that prefix.
     */
    private boolean isAllInfoPanelsEnabled;
    private String selectedInfoPanel;
    /**
     * Stays 0 when the JSON has no such key; no unit conversion happens in this class.
     */
    private long timeIntervalSince1970;
    private String timeMachineSliderMode;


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

    public String getTimeMachineSliderMode() { return timeMachineSliderMode; }

    public boolean isAllInfoPanelsEnabled() {
        return isAllInfoPanelsEnabled;
    }

    public void setAllInfoPanelsEnabled(boolean allInfoPanelsEnabled) {
        isAllInfoPanelsEnabled = allInfoPanelsEnabled;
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

    public void setTimeMachineSliderMode(String timeMachineSliderMode) { this.timeMachineSliderMode = timeMachineSliderMode; }

    @Override
    public String toString() {
        // Nested objects print through their own toString, so the output embeds the full
        // RichLocation and PreferenceSet text; of the strings, only selectedInfoPanel is wrapped
        // in quotes.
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

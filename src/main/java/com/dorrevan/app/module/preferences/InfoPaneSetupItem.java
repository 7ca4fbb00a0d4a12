/*
 * Models one info pane as a key string and an active flag, and converts it to and from a JSON
 * object with fields "isActive" and "key". The activity and the helper store lists of these as
 * JSON arrays in preferences.
 */
package com.dorrevan.app.module.preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoPaneSetupItem {
    // Key Values Used for the Panes
    public static final String PANE_SUN = "pane_sun";
    public static final String PANE_MOON = "pane_moon";
    public static final String PANE_TWILIGHT = "pane_twilight";
    public static final String PANE_SUN_MOON = "pane_sun_moon";
    public static final String PANE_GOLDEN_BLUE_HOURS = "pane_golden_blue_hours";
    public static final String PANE_MOON_PHASES = "pane_moon_phases";
    public static final String PANE_SOLSTICES_EQUINOXES = "pane_solstices_equinoxes";
    public static final String PANE_SHADOW_LENGTH = "pane_shadow_length";
    public static final String PANE_POSITION_SEARCH = "pane_position_search";
    public static final String PANE_MILKY_WAY_POSITION = "pane_milky_way_position";
    public static final String PANE_PHOTO_TIMES = "pane_photo_times";

    // JSON Fields
    private final static String JSON_ACTIVE = "isActive";
    /**
     * These field names form the stored JSON format. Renaming them would make previously saved
     * lists fail to parse in fromJson.
     */
    private final static String JSON_KEY = "key";

    private String key;
    private boolean active;

    private InfoPaneSetupItem() {

    }

    public InfoPaneSetupItem(String key, boolean active) {
        super();

        setKey(key);
        setActive(active);
    }

    /**
     * getString and getBoolean throw JSONException when either field is missing or has the wrong
     * type, which sends the helper to its fallback.
     */
    public static InfoPaneSetupItem fromJson(JSONObject json) throws JSONException {
        return new InfoPaneSetupItem(json.getString(JSON_KEY), json.getBoolean(JSON_ACTIVE));
    }

    public static InfoPaneSetupItem fromJsonString(String json) throws JSONException {
        // Parses a single JSON object string. Input that is not valid JSON throws JSONException.
        return fromJson(new JSONObject(json));
    }

    public String getKey() {
        return key;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Called from the activity's click listener to mirror the row's check mark.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * On a fresh object, accumulate stores a plain value for each field. Both fields are always
     * written, so the output reads back through fromJson.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.accumulate(JSON_ACTIVE, this.active);
        json.accumulate(JSON_KEY, this.key);

        return json;
    }

    @Override
    public String toString() {
        // The array adapter shows this text before getView replaces it with a label. It also
        // appears in log output.
        return "InfoPanelSetupItem [key=" + key + ", active=" + active + "]";
    }
}

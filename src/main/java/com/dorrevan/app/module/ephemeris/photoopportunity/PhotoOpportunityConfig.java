/*
 * Keeps per-type search limits for photo opportunities as JSON strings in the default
 * SharedPreferences, one entry per type under OPPORTUNITY_PREF_PREFIX_KEY plus the type name.
 * getConfigMap reads an entry for every OpportunityType and falls back to the built-in JSON from
 * getDefaultConfigJson. Gson fills the public fields by matching JSON keys to field names.
 * saveOpportunityConfig serializes one config and writes it synchronously, so the next
 * getConfigMap call sees it.
 */
package com.dorrevan.app.module.ephemeris.photoopportunity;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import logging.Logger;

public class PhotoOpportunityConfig {
    /**
     * Joined with the constant's name, giving keys such as "opportunityconfig_TOTAL_DARKNESS";
     * after a constant is renamed, its stored entry is no longer read.
     */
    public static final String OPPORTUNITY_PREF_PREFIX_KEY = "opportunityconfig_";

    /****************************************************************************
     *                            static methods
     ***************************************************************************/

    /*
    ** Fetches the configs for all opportunity types. If no preference exists for a type
    *  then a string with default values is used to create the config for that type.
    */
    public static Map<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig> getConfigMap(Context context) {
        // Holds one config per enum constant and is looked up by type.
        Map<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig> configMap = new HashMap<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();

        for (PhotoOpportunity.OpportunityType type : PhotoOpportunity.OpportunityType.values()) {
            // A stored string that is not valid JSON makes Gson throw here; keys missing from the
            // JSON leave their fields at 0 or null.
            PhotoOpportunityConfig config = gson.fromJson(
                    // use the default json for the opportunity type if nothing exists in preferences
                    prefs.getString(OPPORTUNITY_PREF_PREFIX_KEY+type.name(), getDefaultConfigJson(type)),
                    PhotoOpportunityConfig.class);

            // Keyed by the loop's type, whatever opportunityType value the JSON itself holds.
            configMap.put(type, config);
        }

        return configMap;
    }



    /**
     * Every key in these strings matches a field below, so Gson fills all nine. Altitude bounds
     * are 3–12 for the moon types, 5–90 for the Milky Way and 3–10 for darkness. Illumination
     * bounds are 96–100 for full moons, 4–25 for crescents and the Milky Way, and 5–15 for
     * darkness. Darkness uses 30 minutes on every side; the others use 20 before and 60 after
     * sunrise, and 60 before and 20 after sunset.
     */
    public static String getDefaultConfigJson(PhotoOpportunity.OpportunityType type) {
        // Starts as the full-moon-at-sunrise default; the full-moon-at-sunrise case below keeps it.
        String jsonString = "{\"altitudeMax\":12,\"altitudeMin\":3,\"illuminationMax\":100,\"illuminationMin\":96,\"opportunityType\":\"FULL_MOON_AT_SUNRISE\",\"sunriseAfterMinutes\":60,\"sunriseBeforeMinutes\":20,\"sunsetAfterMinutes\":20,\"sunsetBeforeMinutes\":60}";
        switch (type) {
            // Any type without its own case gets the darkness default; each of the six constants
            // has its own case.
            default:
            case TOTAL_DARKNESS:
                jsonString = "{\"altitudeMax\":10,\"altitudeMin\":3,\"illuminationMax\":15,\"illuminationMin\":5,\"opportunityType\":\"TOTAL_DARKNESS\",\"sunriseAfterMinutes\":30,\"sunriseBeforeMinutes\":30,\"sunsetAfterMinutes\":30,\"sunsetBeforeMinutes\":30}";
                break;

            case CRESCENT_MOON_AT_SUNRISE:
                // Both crescent types share the same limits; each type field names its own type.
                jsonString = "{\"altitudeMax\":12,\"altitudeMin\":3,\"illuminationMax\":25,\"illuminationMin\":4,\"opportunityType\":\"CRESCENT_MOON_AT_SUNRISE\",\"sunriseAfterMinutes\":60,\"sunriseBeforeMinutes\":20,\"sunsetAfterMinutes\":20,\"sunsetBeforeMinutes\":60}";
                break;

            case CRESCENT_MOON_AT_SUNSET:
                jsonString = "{\"altitudeMax\":12,\"altitudeMin\":3,\"illuminationMax\":25,\"illuminationMin\":4,\"opportunityType\":\"CRESCENT_MOON_AT_SUNSET\",\"sunriseAfterMinutes\":60,\"sunriseBeforeMinutes\":20,\"sunsetAfterMinutes\":20,\"sunsetBeforeMinutes\":60}";
                break;

            case FULL_MOON_AT_SUNRISE:
                // Keeps the string assigned above.
                break;

            case FULL_MOON_AT_SUNSET:
                jsonString = "{\"altitudeMax\":12,\"altitudeMin\":3,\"illuminationMax\":100,\"illuminationMin\":96,\"opportunityType\":\"FULL_MOON_AT_SUNSET\",\"sunriseAfterMinutes\":60,\"sunriseBeforeMinutes\":20,\"sunsetAfterMinutes\":20,\"sunsetBeforeMinutes\":60}";
                break;

            case MILKY_WAY_CENTER_VISIBILITY:
                jsonString = "{\"altitudeMax\":90,\"altitudeMin\":5,\"illuminationMax\":25,\"illuminationMin\":4,\"opportunityType\":\"MILKY_WAY_CENTER_VISIBILITY\",\"sunriseAfterMinutes\":60,\"sunriseBeforeMinutes\":20,\"sunsetAfterMinutes\":20,\"sunsetBeforeMinutes\":60}";
                break;
        }
        return jsonString;
    }

    /**
     * The key comes from the config's own type. Concatenation uses the enum's toString, which here
     * equals name(), so it matches the key getConfigMap reads. A null type gives the suffix
     * "null".
     */
    public static boolean saveOpportunityConfig(Context context, PhotoOpportunityConfig config) {
        String json_string = new Gson().toJson(config);
        // Logs the full JSON before writing.
        Logger.log("PhotoOpportunityConfig.saveOpportunityConfig(): " + json_string);

        // commit writes on the calling thread and returns whether the write succeeded.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(OPPORTUNITY_PREF_PREFIX_KEY + config.getOpportunityType(), json_string)
                .commit();
    }

    /**
     * Public so Gson can set them by reflection; the names must match the JSON keys in
     * getDefaultConfigJson and in stored entries.
     */
    public int altitudeMax;
    public int altitudeMin;
    public int illuminationMax;
    public int illuminationMin;
    public PhotoOpportunity.OpportunityType opportunityType;
    public int sunriseAfterMinutes;
    public int sunriseBeforeMinutes;
    public int sunsetAfterMinutes;
    public int sunsetBeforeMinutes;




    /****************************************************************************
     *                              methods
     ***************************************************************************/

    public int getAltitudeMax() { return altitudeMax; }
    public int getAltitudeMin() { return altitudeMin; }
    public int getIlluminationMax() { return illuminationMax; }
    public int getIlluminationMin() { return illuminationMin; }
    public PhotoOpportunity.OpportunityType getOpportunityType() {
        return opportunityType;
    }
    public int getSunriseAfterMinutes() {
        return sunriseAfterMinutes;
    }
    public int getSunriseBeforeMinutes() {
        return sunriseBeforeMinutes;
    }
    public int getSunsetAfterMinutes() {
        return sunsetAfterMinutes;
    }
    public int getSunsetBeforeMinutes() {
        return sunsetBeforeMinutes;
    }

    public void setAltitudeMax(int altitudeMax) {
        this.altitudeMax = altitudeMax;
    }

    public void setAltitudeMin(int altitudeMin) {
        this.altitudeMin = altitudeMin;
    }

    public void setIlluminationMax(int illuminationMax) {
        this.illuminationMax = illuminationMax;
    }

    public void setIlluminationMin(int illuminationMin) {
        this.illuminationMin = illuminationMin;
    }

    public void setOpportunityType(PhotoOpportunity.OpportunityType opportunityType) {
        this.opportunityType = opportunityType;
    }

    public void setSunriseAfterMinutes(int sunriseAfterMinutes) {
        this.sunriseAfterMinutes = sunriseAfterMinutes;
    }

    public void setSunriseBeforeMinutes(int sunriseBeforeMinutes) {
        this.sunriseBeforeMinutes = sunriseBeforeMinutes;
    }

    public void setSunsetAfterMinutes(int sunsetAfterMinutes) {
        this.sunsetAfterMinutes = sunsetAfterMinutes;
    }

    public void setSunsetBeforeMinutes(int sunsetBeforeMinutes) {
        this.sunsetBeforeMinutes = sunsetBeforeMinutes;
    }
}

/*
 * Holds the user's filter settings for one opportunity type and stores them in the default shared
 * preferences as Gson JSON, under a key made of a fixed prefix plus the type name. getConfigMap
 * reads one config per enum value and falls back to built-in JSON when nothing is stored.
 * saveOpportunityConfig writes one config back under the key taken from its own opportunityType.
 */
package com.dorrevan.lite.app.module.ephemeris.photoopportunity;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.dorrevan.lite.app.experience.PreferenceManagerProxy;

import java.util.HashMap;
import java.util.Map;

import logging.Logger;

public class PhotoOpportunityConfig {

    /**
     * Combined with the enum name, this gives keys such as opportunityconfig_TOTAL_DARKNESS.
     * Reading and saving must build identical keys.
     */
    public static final String OPPORTUNITY_PREF_PREFIX_KEY = "opportunityconfig_";

    /**
     * These fields are public and plainly named because Gson fills and emits them by field name.
     * Renaming one breaks reading of JSON already stored or hard-coded below.
     */
    public PhotoOpportunity.OpportunityType opportunityType;
    public int altitudeMax;
    public int altitudeMin;

    public int sunsetAfterMinutes;
    public int sunsetBeforeMinutes;

    public int sunriseAfterMinutes;
    public int sunriseBeforeMinutes;

    public int illuminationMax;
    public int illuminationMin;

    public static Map<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig> getConfigMap(Context context) {
        final Map<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig> opportunityConfigMap = new HashMap<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig>();

        SharedPreferences settings = PreferenceManagerProxy.getDefaultSharedPreferences(context);

        Gson gson = new Gson();

        for (PhotoOpportunity.OpportunityType opportunityType : PhotoOpportunity.OpportunityType.values()) {
            // The default JSON is used only when the key is absent. A stored value, once present,
            // always wins.
            String opportunityJson = settings.getString(OPPORTUNITY_PREF_PREFIX_KEY + opportunityType.name(), getDefaultConfigJson(opportunityType));
            // Gson sets only the fields present in the JSON, so a missing field keeps its Java
            // default of 0 or null. The enum field is matched by constant name.
            PhotoOpportunityConfig opportunityConfig = gson.fromJson(opportunityJson, PhotoOpportunityConfig.class);

            opportunityConfigMap.put(opportunityType, opportunityConfig);
        }

        return opportunityConfigMap;
    }

    /**
     * Both sunset variants return the same JSON as their sunrise counterparts, including an
     * opportunityType of the sunrise constant. The default branch supplies the total-darkness
     * settings for any type not listed.
     */
    public static String getDefaultConfigJson(PhotoOpportunity.OpportunityType opportunityType) {
        switch (opportunityType) {
            case MILKY_WAY_CENTER_VISIBILITY:
                return "{\"altitudeMax\":90,\"altitudeMin\":5,\"illuminationMax\":25,\"illuminationMin\":4,\"opportunityType\":\"MILKY_WAY_CENTER_VISIBILITY\",\"sunriseAfterMinutes\":60,\"sunriseBeforeMinutes\":20,\"sunsetAfterMinutes\":20,\"sunsetBeforeMinutes\":60}";

            case FULL_MOON_AT_SUNRISE:
            case FULL_MOON_AT_SUNSET:
                return "{\"altitudeMax\":12,\"altitudeMin\":3,\"illuminationMax\":100,\"illuminationMin\":96,\"opportunityType\":\"FULL_MOON_AT_SUNRISE\",\"sunriseAfterMinutes\":60,\"sunriseBeforeMinutes\":20,\"sunsetAfterMinutes\":20,\"sunsetBeforeMinutes\":60}";

            case CRESCENT_MOON_AT_SUNRISE:
            case CRESCENT_MOON_AT_SUNSET:
                return "{\"altitudeMax\":12,\"altitudeMin\":3,\"illuminationMax\":25,\"illuminationMin\":4,\"opportunityType\":\"CRESCENT_MOON_AT_SUNRISE\",\"sunriseAfterMinutes\":60,\"sunriseBeforeMinutes\":20,\"sunsetAfterMinutes\":20,\"sunsetBeforeMinutes\":60}";

            case TOTAL_DARKNESS:
            default:
                return "{\"altitudeMax\":10,\"altitudeMin\":3,\"illuminationMax\":15,\"illuminationMin\":5,\"opportunityType\":\"TOTAL_DARKNESS\",\"sunriseAfterMinutes\":30,\"sunriseBeforeMinutes\":30,\"sunsetAfterMinutes\":30,\"sunsetBeforeMinutes\":30}";
        }
    }

    public static boolean saveOpportunityConfig(Context context, PhotoOpportunityConfig photoOpportunityConfig) {
        Gson gson = new Gson();
        String json = gson.toJson(photoOpportunityConfig);

        Logger.debug("PhotoOpportunityConfig.saveOpportunityConfig(): " + json);

        SharedPreferences settings = PreferenceManagerProxy.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        // String concatenation uses the enum's toString. OpportunityType does not override it, so
        // this equals name() and matches the key read in getConfigMap. The key comes from the
        // object's own field, not from the map key it was loaded under.
        editor.putString(OPPORTUNITY_PREF_PREFIX_KEY + photoOpportunityConfig.getOpportunityType(), json);

        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    public int getAltitudeMax() {
        return altitudeMax;
    }

    public int getAltitudeMin() {
        return altitudeMin;
    }

    public int getIlluminationMax() {
        return illuminationMax;
    }

    public int getIlluminationMin() {
        return illuminationMin;
    }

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

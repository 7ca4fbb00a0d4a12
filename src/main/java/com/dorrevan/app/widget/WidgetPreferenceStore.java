/*
 * Stores per-widget settings in one private SharedPreferences file: background color, title,
 * location type, serialized location and timezone. Each key joins a shared prefix, a per-setting
 * prefix and the widget id. Each setter writes with apply, and each getter returns a fallback when
 * its key is absent. clearWidgetPreferences removes all five keys for one widget. Locations are
 * written as JSON by ActivityLocationSettings.locationToJson and read back with jsonToLocation, so
 * setLocation and getLocation must stay symmetric.
 */
package com.dorrevan.app.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorlite.R;

public class WidgetPreferenceStore {
    /**
     * Stored by its name() string; getLocationType reads any missing or unrecognized string as
     * GPS, so renaming a constant changes how widgets already stored are read.
     */
    public static enum LocationType {
        GPS,
        FIXED
    }

    /**
     * Every method opens this file with mode 0 (Context.MODE_PRIVATE), and the keys of all widgets
     * share it.
     */
    public static final String PREFERENCES_FILE = "com.dorrevan.app.WidgetPreferences";

    /**
     * Each key is APPWIDGET_KEY_PREFIX + one setting prefix + the widget id, e.g. widget 7's title
     * is stored under "appwidget_title_7"; changing any prefix leaves values already stored
     * unreachable.
     */
    public static final String APPWIDGET_KEY_PREFIX = "appwidget_";
    public static final String TITLE_KEY_PREFIX = "title_";
    public static final String BGCOLOR_KEY_PREFIX = "bgcolor_";
    public static final String LOCATION_TYPE_KEY_PREFIX = "locationtype_";
    public static final String LOCATION_KEY_PREFIX = "location_";
    public static final String LOCATION_TIMEZONE_KEY_PREFIX = "locationtimezone_";

    /**
     * Sentinel returned by getLocationTimezone when no timezone has been stored for the widget.
     */
    public static final String INVALID_TIMEZONE = "INVALID";

    /**
     * Each removal is its own edit and apply, so the five removals are not one atomic change.
     */
    public static void clearWidgetPreferences(Context c, int appWidgetId) {
        WidgetPreferenceStore.removeBackgroundColor(c, appWidgetId);
        WidgetPreferenceStore.removeTitle(c, appWidgetId);
        WidgetPreferenceStore.removeLocationType(c, appWidgetId);
        WidgetPreferenceStore.removeLocation(c, appWidgetId);
        WidgetPreferenceStore.removeLocationTimezone(c, appWidgetId);
    }

    public static void removeBackgroundColor(Context c, int appWidgetId) {
        SharedPreferences settings = c.getSharedPreferences(PREFERENCES_FILE, 0);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read that follows already sees the removal.
        settings.edit().remove(APPWIDGET_KEY_PREFIX + BGCOLOR_KEY_PREFIX + appWidgetId).apply();
    }

    public static void removeLocation(Context c, int appWidgetId) {
        SharedPreferences settings = c.getSharedPreferences(PREFERENCES_FILE, 0);
        settings.edit().remove(APPWIDGET_KEY_PREFIX + LOCATION_KEY_PREFIX + appWidgetId).apply();
    }

    public static void removeLocationType(Context c, int appWidgetId) {
        SharedPreferences settings = c.getSharedPreferences(PREFERENCES_FILE, 0);
        settings.edit().remove(APPWIDGET_KEY_PREFIX + LOCATION_TYPE_KEY_PREFIX + appWidgetId).apply();
    }

    public static void removeLocationTimezone(Context c, int appWidgetId) {
        SharedPreferences settings = c.getSharedPreferences(PREFERENCES_FILE, 0);
        settings.edit().remove(APPWIDGET_KEY_PREFIX + LOCATION_TIMEZONE_KEY_PREFIX + appWidgetId).apply();
    }

    public static void removeTitle(Context c, int appWidgetId) {
        SharedPreferences settings = c.getSharedPreferences(PREFERENCES_FILE, 0);
        settings.edit().remove(APPWIDGET_KEY_PREFIX + TITLE_KEY_PREFIX + appWidgetId).apply();
    }



    /**
     * Returns true when no background color has been stored for the widget.
     */
    public static boolean hasBackgroundColor(Context c, int appWidgetId) {
        SharedPreferences settings = c.getSharedPreferences(PREFERENCES_FILE, 0);
        return !settings.contains(APPWIDGET_KEY_PREFIX + BGCOLOR_KEY_PREFIX + appWidgetId);
    }

    public static int getBackgroundColor(Context c, int appWidgetId) {
        SharedPreferences settings = c.getSharedPreferences(PREFERENCES_FILE, 0);
        int defaultColor;
        // The default differs by platform level: from Android S on it comes from the
        // widget_default_background color resource, and before that a fixed ARGB constant is used.
        // It is only returned when no color is stored and is never written back.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            defaultColor = c.getColor(R.color.widget_default_background);
        } else {
            defaultColor = 0xAA000000;
        }

        return settings.getInt(APPWIDGET_KEY_PREFIX + BGCOLOR_KEY_PREFIX + appWidgetId, defaultColor);
    }

    /**
     * Returns location saved in preferences for a given appWidgetId.
     *
     * @return A Location object if one was successfully retrieved, or null if one
     *      wasn't found.
     */
    public static Location getLocation(Context c, int appWidgetId) {
        SharedPreferences settings = c.getSharedPreferences(PREFERENCES_FILE, 0);
        // A missing key and a location cleared by setLocation(null) both read as "", which makes
        // this method return null.
        String locationString = settings.getString(APPWIDGET_KEY_PREFIX + LOCATION_KEY_PREFIX + appWidgetId, "");
        if (locationString == null || "".equals(locationString)) {
            return null;
        }

        return ActivityLocationSettings.jsonToLocation(locationString);
    }

    public static LocationType getLocationType(Context c, int appWidgetId) {
        SharedPreferences settings = c.getSharedPreferences(PREFERENCES_FILE, 0);
        // A missing key defaults to "GPS", and the default branch also maps any unrecognized
        // stored string to GPS.
        String s = settings.getString(APPWIDGET_KEY_PREFIX + LOCATION_TYPE_KEY_PREFIX + appWidgetId, LocationType.GPS.name());
        switch (s) {
            case "GPS": return LocationType.GPS;
            case "FIXED": return LocationType.FIXED;
            default: return LocationType.GPS;
        }

    }

    public static String getLocationTimezone(Context c, int appWidgetId) {
        SharedPreferences settings = c.getSharedPreferences(PREFERENCES_FILE, 0);
        // The stored string is returned as given to setLocationTimezone, with no validation here;
        // callers compare the result against INVALID_TIMEZONE to detect an unset value.
        return settings.getString(APPWIDGET_KEY_PREFIX + LOCATION_TIMEZONE_KEY_PREFIX + appWidgetId, INVALID_TIMEZONE);
    }

    public static String getTitle(Context c, int appWidgetId) {
        SharedPreferences settings = c.getSharedPreferences(PREFERENCES_FILE, 0);
        // Never returns null: an absent title becomes the empty string.
        String s = settings.getString(APPWIDGET_KEY_PREFIX + TITLE_KEY_PREFIX + appWidgetId, null);
        if (s != null) {
            return s;
        } else {
            return "";
        }
    }

    public static void setBackgroundColor(Context c, int appWidgetId, int color) {
        SharedPreferences settings = c.getSharedPreferences(PREFERENCES_FILE, 0);
        settings.edit().putInt(APPWIDGET_KEY_PREFIX + BGCOLOR_KEY_PREFIX + appWidgetId, color).apply();
    }

    public static void setLocation(Context c, int appWidgetId, Location l) {
        SharedPreferences settings = c.getSharedPreferences(PREFERENCES_FILE, 0);
        SharedPreferences.Editor editor = settings.edit();
        if (l == null) {
            // In SharedPreferences, putting a null string removes the key, so a later getLocation
            // returns null for this widget.
            editor.putString(APPWIDGET_KEY_PREFIX + LOCATION_KEY_PREFIX + appWidgetId, null).apply();
        } else {
            // The JSON text written here is what getLocation parses back.
            editor.putString(APPWIDGET_KEY_PREFIX + LOCATION_KEY_PREFIX + appWidgetId, ActivityLocationSettings.locationToJson(l).toString()).apply();
        }
    }

    public static void setLocationType(Context c, int appWidgetId, LocationType type) {
        SharedPreferences settings = c.getSharedPreferences(PREFERENCES_FILE, 0);
        // name() is called on type, so a null type throws NullPointerException before anything is
        // written.
        settings.edit().putString(APPWIDGET_KEY_PREFIX + LOCATION_TYPE_KEY_PREFIX + appWidgetId, type.name()).apply();
    }

    public static void setLocationTimezone(Context c, int appWidgetId, String timezone) {
        SharedPreferences settings = c.getSharedPreferences(PREFERENCES_FILE, 0);
        settings.edit().putString(APPWIDGET_KEY_PREFIX + LOCATION_TIMEZONE_KEY_PREFIX + appWidgetId, timezone).apply();
    }

    public static void setTitle(Context c, int appWidgetId, String title) {
        SharedPreferences settings = c.getSharedPreferences(PREFERENCES_FILE, 0);
        settings.edit().putString(APPWIDGET_KEY_PREFIX + TITLE_KEY_PREFIX + appWidgetId, title).apply();
    }
}

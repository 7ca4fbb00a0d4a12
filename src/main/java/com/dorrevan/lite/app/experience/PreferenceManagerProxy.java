/*
 * Chooses which SharedPreferences file callers read: the app's standard default file or a private
 * demo file named after the package. A static flag selects between them for the whole process.
 * Listener cleanup covers both files because a listener may be registered on either.
 */
package com.dorrevan.lite.app.experience;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import annotation.NotNull;

/**
 * Switches between the standard default SharedPreferences and a separate demo SharedPreferences file.
 */

public class PreferenceManagerProxy {

    /**
     * Static and not persisted, so it starts false in every new process. Until
     * setIsStandardPreferences(true) is called, getDefaultSharedPreferences returns the demo file.
     */
    private static boolean sIsStandardPreferences;

    public static SharedPreferences getDefaultSharedPreferences (Context context) {
        SharedPreferences preferences;
        if (sIsStandardPreferences) {
            preferences = getStandardSharedPreferences(context);
        } else {
            preferences = getDemoSharedPreferences(context);
        }
        return preferences;
    }

    @NotNull
    private static String getDemoPreferencesName(Context context) {
        // For package "a.b" this gives "a.b_preferences_demo", a name kept apart from the androidx
        // default file "a.b_preferences".
        return context.getPackageName() + "_preferences_demo";
    }

    public static SharedPreferences getDemoSharedPreferences(Context context) {
        // MODE_PRIVATE makes the file readable only by this app.
        return context.getSharedPreferences(getDemoPreferencesName(context), Context.MODE_PRIVATE);
    }

    public static SharedPreferences getStandardSharedPreferences (Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isStandardPreferences() {
        return sIsStandardPreferences;
    }

    public static void setIsStandardPreferences(boolean isStandardPreferences) {
        PreferenceManagerProxy.sIsStandardPreferences = isStandardPreferences;
    }

    /**
     * Removes the listener from both the standard and the demo preferences.
     */
    public static void unregisterListenerFromAllPreferences(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        //standard preferences
        SharedPreferences preferences = getStandardSharedPreferences(context);
        // Both files are unregistered unconditionally, so the caller need not know which one the
        // listener was added to.
        preferences.unregisterOnSharedPreferenceChangeListener(listener);

        //demo preferences
        preferences = getDemoSharedPreferences(context);
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}

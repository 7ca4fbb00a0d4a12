package com.dorrevan.experience;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

/**
 * With this proxy we control whether the standard preferences or demo mode preferences are currently in effect.
 * We use this proxy to handle switching between modes rather than maintain 2 separate code paths.
 */
public class PreferenceManagerProxy {

	/**
	 * Defaults to false, so the demo preferences are in effect until standard mode is set.
	 */
	private static boolean sIsStandardPreferences;

	public static SharedPreferences getDefaultSharedPreferences(Context context) {

		// The choice is read on each call, so callers holding an older SharedPreferences keep the
		// file chosen then.
		if (sIsStandardPreferences) {
			return PreferenceManager.getDefaultSharedPreferences(context);
		} else {
			return context.getSharedPreferences(getDemoPreferencesName(context), Context.MODE_PRIVATE);
		}
	}

	@NonNull
	private static String getDemoPreferencesName(Context context) {
		// Derived from the package name, e.g. package "a.b" gives the file "a.b_preferences_demo",
		// kept apart from the standard file.
		return context.getPackageName() + "_" + "preferences" + "_" + "demo";
	}

	public static SharedPreferences getDemoSharedPreferences(Context context) {
		return context.getSharedPreferences(getDemoPreferencesName(context), Context.MODE_PRIVATE);
	}

	public static SharedPreferences getStandardSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean isStandardPreferences() {
		return sIsStandardPreferences;
	}

	/**
	 * Not synchronized; the static flag is read without locking in getDefaultSharedPreferences.
	 */
	public static void setIsStandardPreferences(boolean isStandardPreferences) {
		sIsStandardPreferences = isStandardPreferences;
	}

	/**
	 * Unregisters the listener from both the standard and the demo shared preferences, so it is
	 * removed regardless of which mode was in effect when it was registered.
	 */
	public static void unregisterListenerFromAllPreferences(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {

		// Unregistering a listener that was never registered on a file does nothing, so calling on
		// both is harmless.
		PreferenceManagerProxy.getStandardSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
		PreferenceManagerProxy.getDemoSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
	}
}

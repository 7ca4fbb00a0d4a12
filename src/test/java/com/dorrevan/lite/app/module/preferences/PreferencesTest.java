/*
 * Robolectric tests that open the Preferences activity with a chosen intent action, take the
 * preference fragment placed in the placeholder, and check that edits made on its widgets reach
 * SettingsManager through the default SharedPreferences. setUp loads the stored values into the
 * SettingsManager singleton and registers it as a change listener before each test, and tearDown
 * removes it again, so a click or setValue reaches it only while it is registered. The cache test
 * reaches static maps in three services by reflection, fills them, and checks that starting the
 * clear-caches action empties them and blanks the primary address.
 */
package com.dorrevan.lite.app.module.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.dorrevan.lite.app.ApplicationState;
import com.pririlix.sunsurveyorcore.services.AddressLookupService;
import com.pririlix.sunsurveyorcore.services.ElevationService;
import com.pririlix.sunsurveyorcore.services.TimezoneService;
import com.pririlix.sunsurveyorlite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import app.prefs.AppPreferenceKeys;
import app.prefs.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // as the main screen does at start
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Loads the current stored values into the singleton first, so its getters match the store
        // before any change event arrives.
        SettingsManager.getInstance().reloadPreferences(prefs);
        // Without this registration the asserts after performClick and setValue would still see
        // the old values, since SettingsManager only learns of writes through this listener.
        prefs.registerOnSharedPreferenceChangeListener(SettingsManager.getInstance());
    }

    @After
    public void tearDown() {
        // The singleton outlives each test, so the listener is removed here to keep registrations
        // from piling up on the shared store across tests.
        prefs.unregisterOnSharedPreferenceChangeListener(SettingsManager.getInstance());
    }

    /**
     * Builds and fully sets up the activity for the given action and returns the fragment in
     * R.id.fragment_placeholder. The first test passes a null action and gets the screen holding
     * the true-north and unit keys. The cast fails if another fragment type sits there.
     */
    private PreferenceFragmentCompat start(String action) {
        Intent intent = new Intent(context, Preferences.class).setAction(action);
        Preferences activity = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    @Test
    public void aSettingChangeIsReadBackBySettingsManager() {
        PreferenceFragmentCompat screen = start(null);
        // Starting values: true north on and metric units.
        assertTrue(SettingsManager.getInstance().isUseTrueNorth());
        assertEquals(AppPreferenceKeys.UnitSystem.METRIC, SettingsManager.getInstance().getUnitSystem());

        CheckBoxPreference trueNorth = screen.findPreference("gen_use_true_north");
        assertTrue(trueNorth.isChecked());
        // The click toggles and stores the checkbox, and the registered listener passes the new
        // value to SettingsManager.
        trueNorth.performClick();
        assertFalse(SettingsManager.getInstance().isUseTrueNorth());

        ListPreference units = screen.findPreference("unit_type");
        // Writes "imperial" to the store, and the summary then shows the matching entry label,
        // "Imperial".
        units.setValue("imperial");
        assertEquals(AppPreferenceKeys.UnitSystem.IMPERIAL, SettingsManager.getInstance().getUnitSystem());
        assertEquals("Imperial", units.getSummary().toString());
    }

    @Test
    public void screensHoldTheKeysSettingsManagerReads() {
        // Each action opens a different screen, and finding a key on it shows that screen holds a
        // setting SettingsManager reads.
        assertNotNull(start("com.dorrevan.lite.prefs.PREFS_ADVANCED").findPreference("camera_show_grid"));
        PreferenceFragmentCompat experimental = start("com.dorrevan.lite.prefs.PREFS_EXPERIMENTAL");
        CheckBoxPreference fusedLocation = experimental.findPreference("gen_location_use_google_fused_location_api");
        assertTrue(fusedLocation.isChecked());
        fusedLocation.performClick();
        assertFalse(SettingsManager.getInstance().isGenLocationUseFusedLocationApi());
    }

    /**
     * Reads a static field, as f.get(null) passes no instance. A non-static field would throw
     * here. The unchecked cast lets the test treat any cache as a string-keyed map.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, ?> cache(Class<?> service, String field) throws Exception {
        Field f = service.getDeclaredField(field);
        f.setAccessible(true);
        return (Map<String, ?>) f.get(null);
    }

    @Test
    public void clearCachesEmptiesAddressTimeZoneAndElevationCaches() throws Exception {
        ((Map<String, Object>) (Map) cache(AddressLookupService.class, "addressCache")).put("k", null);
        ((Map<String, Object>) (Map) cache(TimezoneService.class, "cache")).put("k", "UTC");
        ((Map<String, Object>) (Map) cache(ElevationService.class, "cache")).put("k", 10.0);
        // A non-empty address, so that resetting it to "" is visible after the clear.
        ApplicationState.getInstance().setAddressPrimary("Somewhere");

        // Starting the activity with this action does the clearing during setup, so no click is
        // needed before the asserts.
        start("com.dorrevan.lite.prefs.PREFS_CLEAR_CACHES");

        assertTrue(cache(AddressLookupService.class, "addressCache").isEmpty());
        assertTrue(cache(TimezoneService.class, "cache").isEmpty());
        assertTrue(cache(ElevationService.class, "cache").isEmpty());
        assertEquals("", ApplicationState.getInstance().getAddressPrimary());
    }
}

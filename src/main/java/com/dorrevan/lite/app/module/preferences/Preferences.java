/*
 * Settings activity that shows one of three preference fragments, chosen by the launching intent's
 * action. No action shows the main settings; ACTION_ADVANCED and ACTION_EXPERIMENTAL show those
 * screens with matching titles; ACTION_CLEAR_CACHES first clears format patterns, the address,
 * time zone and elevation caches and the stored location text, then shows the experimental screen.
 * Each fragment inflates its own XML, sets a darker background, hands the bottom window inset to
 * its list, and while resumed listens for preference changes so each ListPreference shows its
 * selected entry as summary. The activity gives the top inset to the toolbar after enabling
 * edge-to-edge drawing.
 */
package com.dorrevan.lite.app.module.preferences;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.pririlix.sunsurveyorcore.services.AddressLookupService;
import com.pririlix.sunsurveyorcore.services.ElevationService;
import com.pririlix.sunsurveyorcore.services.TimezoneService;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.util.WindowInsetsHelper;
import com.dorrevan.lite.app.ApplicationState;

@SuppressLint("NewApi")
public class Preferences extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enabled before setContentView so the window is drawn edge-to-edge from the start.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences_v11);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists here because the toolbar was just installed; the Up arrow is
        // handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String action = getIntent().getAction();
        // An action matching none of the three constants leaves the placeholder empty below the
        // toolbar, since the switch has no default.
        if (action != null) {
            switch (action) {
                case ACTION_ADVANCED:

                    getSupportActionBar().setTitle(R.string.preference_title_screen_advanced_settings);

                    // replace keeps a single fragment in the placeholder.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_placeholder, new AdvancedPreferencesFragment())
                            .commit();
                    break;
                case ACTION_EXPERIMENTAL:
                    getSupportActionBar().setTitle(R.string.preference_category_experimental);

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_placeholder, new ExperimentalPreferencesFragment())
                            .commit();
                    break;
                case ACTION_CLEAR_CACHES:
                    // Clearing runs on every onCreate with this action, including when the
                    // activity is recreated.
                    FormatUtil.resetPatterns();
                    AddressLookupService.clearCache();
                    TimezoneService.clearCache();
                    ElevationService.clearCache();
                    ApplicationState.getInstance().clearLocationText();
                    // The confirmation reuses the preference title string as its message.
                    Snackbar.make(findViewById(android.R.id.content), R.string.preference_title_clear_caches, Snackbar.LENGTH_LONG).show();

                    // Show the experimental preferences after clearing the caches
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_placeholder, new ExperimentalPreferencesFragment())
                            .commit();
                    break;
            }
        } else {
            // Display the fragment as the main content.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_placeholder, new SettingsFragment())
                    .commit();
        }

        WindowInsetsHelper.applyDefaultBarColors(this);
        // Only the toolbar takes the top inset here; each fragment handles the bottom inset for
        // its own list.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, insets) -> {
            WindowInsetsHelper.applyTopInsetToToolbar(toolbar, insets);
            return insets;
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up closes this activity; every item, matched or not, is reported as handled by returning
        // true.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Main settings screen from R.xml.preferences; the two fragments below repeat its view, inset
     * and summary logic with another XML resource.
     */
    public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // Background goes on the fragment's root view so it shows behind the whole list.
            view.setBackgroundColor(getResources().getColor(R.color.theme_list_item_background_darker));

            // The bottom inset goes to the preference list when it exists, else to the root view;
            // returning the insets lets them continue to the children.
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                final RecyclerView recyclerView = getListView();
                if (recyclerView != null) {
                    WindowInsetsHelper.applyBottomInsetToGroup(recyclerView, insets);
                } else {
                    WindowInsetsHelper.applyBottomInsetToView(v, insets);
                }
                return insets;
            });

            return view;
        }

        @Override
        public void onResume() {
            // Listening only between onResume and onPause means summaries update only while this
            // screen is in front; the loop below catches up on changes made while paused.
            super.onResume();

            // Set up a listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            // Go through all preference groups
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                // Walks only two levels, top-level preferences and direct children of top-level
                // groups; deeper nested groups are not visited.
                Preference pref = getPreferenceScreen().getPreference(i);

                // If this is a group
                if (pref instanceof PreferenceGroup) {
                    PreferenceGroup pGroup = (PreferenceGroup) pref;

                    // Go through all preferences inside the group
                    for (int j = 0; j < pGroup.getPreferenceCount(); j++) {
                        Preference pref2 = pGroup.getPreference(j);
                        // Non-list preferences are passed too and are ignored by
                        // updatePreferenceSummary.
                        updatePreferenceSummary(pref2, pref2.getKey());
                    }
                } else {
                    updatePreferenceSummary(pref, pref.getKey());
                }
            }
        }

        @Override
        public void onPause() {
            // Unregister the listener while paused
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // findPreference returns null for keys not on this screen, which
            // updatePreferenceSummary ignores.
            Preference pref = findPreference(key);
            updatePreferenceSummary(pref, key);
        }

        private void updatePreferenceSummary(Preference preference, String key) {

            if (preference == null) return;

            // The summary becomes the label of the stored value, e.g. a list storing "1" shows
            // that entry's text; getEntry gives null when the value matches no entry, clearing the
            // summary.
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                listPreference.setSummary(listPreference.getEntry());
            }
        }
    }

    /**
     * Advanced settings from R.xml.preferences_advanced, shown for ACTION_ADVANCED; same behaviour
     * as SettingsFragment.
     */
    public static class AdvancedPreferencesFragment extends androidx.preference.PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            setPreferencesFromResource(R.xml.preferences_advanced, rootKey);

        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            view.setBackgroundColor(getResources().getColor(R.color.theme_list_item_background_darker));

            ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                final RecyclerView recyclerView = getListView();
                if (recyclerView != null) {
                    WindowInsetsHelper.applyBottomInsetToGroup(recyclerView, insets);
                } else {
                    WindowInsetsHelper.applyBottomInsetToView(v, insets);
                }
                return insets;
            });

            return view;
        }

        @Override
        public void onResume() {
            // Registered here and removed in onPause, so changes are tracked only while visible.
            super.onResume();

            // Set up a listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            // Go through all preference groups
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                // Same two-level walk as in SettingsFragment; grandchildren of groups keep their
                // XML summaries.
                Preference pref = getPreferenceScreen().getPreference(i);

                // If this is a group
                if (pref instanceof PreferenceGroup) {
                    PreferenceGroup pGroup = (PreferenceGroup) pref;

                    // Go through all preferences inside the group
                    for (int j = 0; j < pGroup.getPreferenceCount(); j++) {
                        Preference pref2 = pGroup.getPreference(j);
                        updatePreferenceSummary(pref2, pref2.getKey());
                    }
                } else {
                    updatePreferenceSummary(pref, pref.getKey());
                }
            }
        }

        @Override
        public void onPause() {
            // Unregister the listener while paused
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Keys from other screens give a null preference and change nothing here.
            Preference pref = findPreference(key);
            updatePreferenceSummary(pref, key);
        }

        private void updatePreferenceSummary(Preference preference, String key) {

            if (preference == null) return;

            // Only ListPreference summaries are rewritten; other types keep their XML summaries.
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                listPreference.setSummary(listPreference.getEntry());
            }
        }
    }

    /**
     * Experimental settings from R.xml.preferences_experimental, shown for ACTION_EXPERIMENTAL and
     * after ACTION_CLEAR_CACHES.
     */
    public static class ExperimentalPreferencesFragment extends androidx.preference.PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            setPreferencesFromResource(R.xml.preferences_experimental, rootKey);
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            view.setBackgroundColor(getResources().getColor(R.color.theme_list_item_background_darker));

            ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                final RecyclerView recyclerView = getListView();
                if (recyclerView != null) {
                    WindowInsetsHelper.applyBottomInsetToGroup(recyclerView, insets);
                } else {
                    WindowInsetsHelper.applyBottomInsetToView(v, insets);
                }
                return insets;
            });

            return view;
        }

        @Override
        public void onResume() {
            // Registration mirrors the other fragments and is undone in onPause.
            super.onResume();

            // Set up a listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            // Go through all preference groups
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                // Same two-level walk as the other fragments.
                Preference pref = getPreferenceScreen().getPreference(i);

                // If this is a group
                if (pref instanceof PreferenceGroup) {
                    PreferenceGroup pGroup = (PreferenceGroup) pref;

                    // Go through all preferences inside the group
                    for (int j = 0; j < pGroup.getPreferenceCount(); j++) {
                        Preference pref2 = pGroup.getPreference(j);
                        updatePreferenceSummary(pref2, pref2.getKey());
                    }
                } else {
                    updatePreferenceSummary(pref, pref.getKey());
                }
            }
        }

        @Override
        public void onPause() {
            // Unregister the listener while paused
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Null for keys outside this screen, handled by the null check below.
            Preference pref = findPreference(key);
            updatePreferenceSummary(pref, key);
        }

        private void updatePreferenceSummary(Preference preference, String key) {

            if (preference == null) return;

            // Summary follows the chosen entry of each list preference.
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                listPreference.setSummary(listPreference.getEntry());
            }
        }
    }

    /**
     * Intent actions matched by exact string in onCreate's switch; a launching intent must use
     * these values to reach the advanced, experimental or cache-clearing paths.
     */
    private static final String ACTION_ADVANCED =
            "com.dorrevan.lite.prefs.PREFS_ADVANCED";
    private static final String ACTION_EXPERIMENTAL =
            "com.dorrevan.lite.prefs.PREFS_EXPERIMENTAL";
    private static final String ACTION_CLEAR_CACHES =
            "com.dorrevan.lite.prefs.PREFS_CLEAR_CACHES";
}

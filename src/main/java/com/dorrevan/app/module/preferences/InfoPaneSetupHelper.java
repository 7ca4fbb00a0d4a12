/*
 * Keeps one process-wide, cached copy of the ordered pane list. The first getItems call builds the
 * list. If no value is stored yet, it writes a default JSON chosen by screen size, then parses the
 * stored JSON. It appends any key from PANE_KEYS that is absent, as active, and writes the result
 * back. If the stored JSON fails to parse, it falls back to DEFAULT_ITEMS_JSON. Later calls return
 * the cached list until setItems replaces it, which also marks the list as customized.
 */
package com.dorrevan.app.module.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class InfoPaneSetupHelper {
    /**
     * Every pane key the list must contain. Missing ones are appended in this array's order.
     */
    public static final String[] PANE_KEYS = new String[] {
      InfoPaneSetupItem.PANE_SUN,
      InfoPaneSetupItem.PANE_MOON,
      InfoPaneSetupItem.PANE_TWILIGHT,
      InfoPaneSetupItem.PANE_SUN_MOON,
      InfoPaneSetupItem.PANE_GOLDEN_BLUE_HOURS,
      InfoPaneSetupItem.PANE_MOON_PHASES,
      InfoPaneSetupItem.PANE_SOLSTICES_EQUINOXES,
      InfoPaneSetupItem.PANE_SHADOW_LENGTH,
      InfoPaneSetupItem.PANE_MILKY_WAY_POSITION,
      InfoPaneSetupItem.PANE_PHOTO_TIMES,
      InfoPaneSetupItem.PANE_POSITION_SEARCH
    };
    /**
     * Created eagerly with the class, so every caller in the process shares the same cached list
     * and flag.
     */
    private static final InfoPaneSetupHelper INSTANCE = new InfoPaneSetupHelper();

    /**
     * Stays null until the first getItems call. From then on, the same object is returned until
     * setItems swaps it.
     */
    private List<InfoPaneSetupItem> items;
    /**
     * Only setItems sets this to true, and nothing resets it.
     */
    private boolean customized = false;

    private InfoPaneSetupHelper() {
    }

    public static InfoPaneSetupHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Writes the given list to the same preference key the activity uses. getItems calls it only
     * after appending missing keys.
     */
    private void persistItems(Context context, List<InfoPaneSetupItem> items) {
        try {
            JSONArray itemArray = new JSONArray();
            List<InfoPaneSetupItem> persistedItems = new ArrayList<>();
            for (InfoPaneSetupItem item : items) {
                itemArray.put(item.toJson());
            }

            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("info_panel_setup_key", itemArray.toString()).commit();

            Logger.log("InfoPaneSetupHelper.persistItems(): item list:\n" + itemArray.toString(4));
        } catch (JSONException e) {
            Logger.log("InfoPaneSetupHelper.persistItems(): error persisting: " + e);
        }
    }

    public List<InfoPaneSetupItem> getItems(Context context) {

        // The list is built only once per process. Changes made to preferences elsewhere are not
        // re-read after this point.
        if (items == null) {
            items = new ArrayList<>();

            // Store a default configuration, chosen by screen size, if none exists yet
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (!sharedPref.contains("info_panel_setup_key")) {
                Configuration config = context.getResources().getConfiguration();
                int screenLayout = config.screenLayout;
                // The mask keeps only the size bits of screenLayout and drops the other flags
                // packed into it.
                int screenSizeIgnoringOrientation = screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK;
                if (screenSizeIgnoringOrientation == Configuration.SCREENLAYOUT_SIZE_LARGE
                        || screenSizeIgnoringOrientation == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    sharedPref.edit().putString("info_panel_setup_key", InfoPaneSetup.DEFAULT_ITEMS_JSON).commit();
                } else {
                    sharedPref.edit().putString("info_panel_setup_key", InfoPaneSetup.DEFAULT_ITEMS_JSON_ALT).commit();
                }
            }

            // The key is always present at this point, because the block above writes it when it
            // is absent.
            String jsonStr = sharedPref.getString("info_panel_setup_key",
                    InfoPaneSetup.DEFAULT_ITEMS_JSON);

            // Read from preferences
            try {
                JSONArray itemArray = new JSONArray(jsonStr);
                // Items keep their stored order. Stored keys that are not in PANE_KEYS, and
                // duplicates, are kept as they are.
                for (int i = 0; i < itemArray.length(); i++) {
                    InfoPaneSetupItem item = InfoPaneSetupItem.fromJson(itemArray.getJSONObject(i));
                    items.add(item);
                }

                // Check to make sure that all of the keys exist in the list. Adding new keys
                // as needed to ensure they appear.
                boolean needsPersist = false;
                String[] paneKeys = PANE_KEYS;
                for (String key : paneKeys) {
                    boolean found = false;
                    for (InfoPaneSetupItem item : items) {
                        // Linear scan per key. For example, a stored list without
                        // "pane_photo_times" gets that key appended at the end with active=true.
                        if (key.equals(item.getKey())) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        items.add(new InfoPaneSetupItem(key, true));
                        needsPersist = true;
                    }
                }

                // The list is written back only when something was appended, so an unchanged list
                // costs no write.
                if (needsPersist) {
                    persistItems(context, items);
                }
            } catch (JSONException e) {
                Logger.log("InfoPanelSetupHelper.getItems(): error retrieving " + e);

                // Try again
                try {
                    // Clearing discards items parsed before the failure. The defaults are loaded
                    // into memory only and not written to preferences, so the next process parses
                    // the stored value again.
                    items.clear();
                    JSONArray itemArray2 = new JSONArray(InfoPaneSetup.DEFAULT_ITEMS_JSON);
                    for (int i = 0; i < itemArray2.length(); i++) {
                        InfoPaneSetupItem item = InfoPaneSetupItem.fromJson(
                                itemArray2.getJSONObject(i));
                        items.add(item);
                    }
                } catch (JSONException e2) {
                    // If the default also fails to parse, the list stays empty but non-null, and
                    // it is cached as empty.
                    Logger.log("InfoPanelSetupHelper.getItems(): error retrieving, second attempt " + e2);
                }
            }
        }

        return items;
    }

    public boolean isCustomized() {
        return customized;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show
     * through getItems.
     */
    public void setItems(List<InfoPaneSetupItem> items) {
        this.items = items;
        customized = true;
    }
}

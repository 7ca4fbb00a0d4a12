/*
 * Holds a screen where the user reorders the info panes by dragging and switches each one on or
 * off with a check mark. onCreate builds an adapter over the `items` list. Each onResume refills
 * that list from the InfoPaneSetupHelper singleton and copies every item's active flag into the
 * list view's check states. Clicks write the check state back into the item, and drops move the
 * item inside the adapter. Each onPause writes the adapter's current order as JSON under
 * "info_panel_setup_key" and hands the same order to the helper, so later readers see it without
 * rereading preferences.
 */
package com.dorrevan.app.module.preferences;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.preference.PreferenceManager;

import com.mobeta.android.dslv.DragSortListView;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.util.WindowInsetsHelper;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class InfoPaneSetup extends AppCompatActivity {
    /**
     * Every lookup, move and save goes through this adapter, so its position order is the pane
     * order that persistItems stores.
     */
    private ArrayAdapter<InfoPaneSetupItem> adapter;

    /**
     * The adapter's backing list. loadItems refills this same object in place, so the adapter
     * created in onCreate keeps pointing at live data.
     */
    private List<InfoPaneSetupItem> items = new ArrayList<>();
    private DragSortListView listView;

    // Default pane order and visibility as JSON
    public static final String DEFAULT_ITEMS_JSON = "[{\"isActive\":true,\"key\":\"pane_sun\"},{\"isActive\":true,\"key\":\"pane_moon\"},{\"isActive\":false,\"key\":\"pane_sun_moon\"},{\"isActive\":true,\"key\":\"pane_twilight\"},{\"isActive\":true,\"key\":\"pane_solstices_equinoxes\"},{\"isActive\":true,\"key\":\"pane_golden_blue_hours\"},{\"isActive\":true,\"key\":\"pane_photo_times\"},{\"isActive\":true,\"key\":\"pane_milky_way_position\"},{\"isActive\":true,\"key\":\"pane_shadow_length\"},{\"isActive\":true,\"key\":\"pane_moon_phases\"},{\"isActive\":true,\"key\":\"pane_position_search\"}]";
    /**
     * InfoPaneSetupHelper.getItems stores this as the first-run default when the screen size is
     * neither large nor xlarge.
     */
    public static final String DEFAULT_ITEMS_JSON_ALT = "[{\"isActive\":true,\"key\":\"pane_sun\"},{\"isActive\":true,\"key\":\"pane_moon\"},{\"isActive\":false,\"key\":\"pane_sun_moon\"},{\"isActive\":true,\"key\":\"pane_twilight\"},{\"isActive\":true,\"key\":\"pane_solstices_equinoxes\"},{\"isActive\":true,\"key\":\"pane_golden_blue_hours\"},{\"isActive\":true,\"key\":\"pane_photo_times\"},{\"isActive\":true,\"key\":\"pane_milky_way_position\"},{\"isActive\":true,\"key\":\"pane_shadow_length\"},{\"isActive\":true,\"key\":\"pane_moon_phases\"},{\"isActive\":true,\"key\":\"pane_position_search\"}]";

    /**
     * Walks adapter positions 0 to count-1, so the saved JSON follows the current drag order.
     * commit writes synchronously before returning. If toJson throws inside the loop, neither the
     * preference nor the helper is updated. The helper gets a fresh list holding the same item
     * objects.
     */
    private void persistItems() {
        try {
            JSONArray itemArray = new JSONArray();
            List<InfoPaneSetupItem> persistedItems = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); i++) {
                InfoPaneSetupItem item = adapter.getItem(i);
                itemArray.put(item.toJson());
                persistedItems.add(item);
            }

            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("info_panel_setup_key", itemArray.toString()).commit();
            InfoPaneSetupHelper.getInstance().setItems(persistedItems);

            Logger.log("InfoPaneSetup.persistItems(): item list:\n" + itemArray.toString(4));
        } catch (JSONException e) {
            Logger.log("InfoPaneSetup.persistItems(): error persisting: " + e);
        }
    }

    /**
     * Clearing and refilling keeps the list instance the adapter holds. After its first load the
     * helper returns its cached list, so this reflects the last setItems call rather than a fresh
     * read of preferences.
     */
    private void loadItems() {
        items.clear();
        items.addAll(InfoPaneSetupHelper.getInstance().getItems(this));
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_panel_setup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow's press arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The list is still empty here; rows appear only once onResume calls loadItems.
        adapter = new InfoPaneSetupAdapter(this, R.layout.list_item_info_pane_setup,
                R.id.info_panel_setup_text, items);

        listView = findViewById(R.id.info_panel_list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int whichItem, long id) {
                // By the time this listener runs, the list view has already toggled the clicked
                // position, so this array holds the new check state.
                SparseBooleanArray checkedItems = listView.getCheckedItemPositions();

                InfoPaneSetupItem model = adapter.getItem(whichItem);
                // Only the in-memory model changes here; nothing is saved until onPause.
                model.setActive(checkedItems.get(whichItem));
            }

        });

        DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Remove then insert at `to`. For example, with [A,B,C,D,E], from=1 and to=3:
                // removing B gives [A,C,D,E], and inserting at 3 gives [A,C,D,B,E]. A drop back
                // onto its own row is skipped.
                if (from != to) {
                    InfoPaneSetupItem item = adapter.getItem(from);
                    adapter.remove(item);
                    adapter.insert(item, to);
                    // Moves the check marks together with the row; without this the marks would
                    // stay on the old positions and mislabel the moved items.
                    listView.moveCheckState(from, to);
                }
            }
        };
        listView.setDropListener(onDrop);

        // Edge-to-edge: apply window insets to prevent UI from being obscured by system bars
        WindowInsetsHelper.applyDefaultBarColors(this);
        // Runs on every inset dispatch: the toolbar takes the top inset and the list takes the
        // bottom inset.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            WindowInsetsHelper.applyTopInsetToToolbar(toolbar, insets);
            WindowInsetsHelper.applyBottomInsetToGroup(listView, insets);
            return insets;
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Returns true for every menu item, not only for home.
        return true;
    }

    @Override
    protected void onPause() {
        // Saves before the superclass pause, on every pause, including leaving through the up
        // arrow or back.
        persistItems();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume, so the screen shows the helper's current list.
        loadItems();

        // Set all the initially checked items
        for (int i=0; i < adapter.getCount(); i++) {
            // Check states live in the list view, not in the items, so each row's mark must be set
            // from its item's active flag after loading.
            listView.setItemChecked(i, adapter.getItem(i).isActive());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    class InfoPaneSetupAdapter extends ArrayAdapter<InfoPaneSetupItem> {
        public InfoPaneSetupAdapter(Context context, int layoutResId,
                                    int textViewResId, List<InfoPaneSetupItem> list) {
            super(context, layoutResId, textViewResId, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass fills the text view with the item's toString(). The key chain below
            // replaces that text with a localized label; a key with no branch keeps the toString()
            // text.
            View v = super.getView(position, convertView, parent);
            // The cast expects the row layout's text view to be a CheckedTextView; any other view
            // type throws ClassCastException.
            TextView textView = (CheckedTextView) v.findViewById(R.id.info_panel_setup_text);

            InfoPaneSetupItem item = getItem(position);
            if (InfoPaneSetupItem.PANE_SUN.equals(item.getKey())) {
                textView.setText(R.string.pane_sun);
            } else if (InfoPaneSetupItem.PANE_MOON.equals(item.getKey())) {
                textView.setText(R.string.pane_moon);
            } else if (InfoPaneSetupItem.PANE_TWILIGHT.equals(item.getKey())) {
                textView.setText(R.string.pane_twilight);
            } else if (InfoPaneSetupItem.PANE_SUN_MOON.equals(item.getKey())) {
                textView.setText(R.string.pane_sun_moon);
            } else if (InfoPaneSetupItem.PANE_GOLDEN_BLUE_HOURS.equals(item.getKey())) {
                textView.setText(R.string.pane_golden_blue_hours);
            } else if (InfoPaneSetupItem.PANE_MOON_PHASES.equals(item.getKey())) {
                textView.setText(R.string.pane_moon_phases);
            } else if (InfoPaneSetupItem.PANE_SOLSTICES_EQUINOXES.equals(item.getKey())) {
                textView.setText(R.string.pane_solstices_equinoxes);
            } else if (InfoPaneSetupItem.PANE_SHADOW_LENGTH.equals(item.getKey())) {
                textView.setText(R.string.pane_shadow_length);
            } else if (InfoPaneSetupItem.PANE_MILKY_WAY_POSITION.equals(item.getKey())) {
                textView.setText(R.string.milky_way);
            } else if (InfoPaneSetupItem.PANE_POSITION_SEARCH.equals(item.getKey())) {
                textView.setText(R.string.pane_position_search_all);
            } else if (InfoPaneSetupItem.PANE_PHOTO_TIMES.equals(item.getKey())) {
                textView.setText(R.string.photo_opportunities);
            }

            return v;
        }
    }
}

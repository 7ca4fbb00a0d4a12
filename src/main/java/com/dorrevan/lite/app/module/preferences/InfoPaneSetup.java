/*
 * Lets the user choose which info panes are shown and in what order. On every resume, items are
 * reloaded from InfoPaneStore into the adapter's backing list, and each row's check mark is set
 * from the item's active flag. A row tap copies the list's checked state into the item, and a drag
 * moves the item in the adapter together with its check state. On every pause, the adapter's
 * current order is written both as a JSON string in default shared preferences and through
 * InfoPaneStore.save.
 */
package com.dorrevan.lite.app.module.preferences;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.mobeta.android.dslv.DragSortListView;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.lite.app.AnalyticsTracker;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class InfoPaneSetup extends AppCompatActivity {
    // @formatter:off
    public static final String DEFAULT_PANE_CONFIG_COPY = "[{\"isActive\":true,\"key\":\"pane_sun\"},{\"isActive\":true,\"key\":\"pane_golden_blue_hours\"},{\"isActive\":true,\"key\":\"pane_twilight\"},{\"isActive\":true,\"key\":\"pane_shadow_length\"},{\"isActive\":true,\"key\":\"pane_solstices_equinoxes\"},{\"isActive\":true,\"key\":\"pane_moon\"},{\"isActive\":true,\"key\":\"pane_moon_phases\"},{\"isActive\":true,\"key\":\"pane_milky_way_position\"},{\"isActive\":true,\"key\":\"pane_photo_times\"},{\"isActive\":false,\"key\":\"pane_sun_moon\"},{\"isActive\":false,\"key\":\"pane_position_search\"}]";

    /**
     * The JSON is an ordered array of eleven {isActive, key} entries. Nine are active, and the
     * last two, pane_sun_moon and pane_position_search, start inactive. The keys are the same ones
     * InfoPaneAdapter maps to labels.
     */
    public static final String DEFAULT_PANE_CONFIG = DEFAULT_PANE_CONFIG_COPY;

    // @formatter:on

    private DragSortListView listView;
    /**
     * This list is the array adapter's backing store, so adapter remove and insert change it
     * directly. loadItems edits it outside the adapter, which is why it must notify afterwards.
     */
    private List<InfoPaneItem> items = new ArrayList<>();
    private ArrayAdapter<InfoPaneItem> adapter;

    /**
     * Walks the adapter in its current, possibly reordered, order, so the saved array matches what
     * the user sees. Any JSONException thrown inside the try is logged, and the steps after it are
     * skipped. The indented toString(4) is for the log only.
     */
    private void persistItems() {
        try {
            final JSONArray arr = new JSONArray();
            final List<InfoPaneItem> configItems = new ArrayList<>();

            for (int i = 0; i < adapter.getCount(); ++i) {
                final InfoPaneItem item = adapter.getItem(i);
                arr.put(item.toJson());
                configItems.add(item);
            }

            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putString("info_panel_setup_key", arr.toString())
                    .commit();

            InfoPaneStore.getInstance().save(configItems);

            Logger.log("InfoPaneSetup.persistItems(): item list:\n" + arr.toString(4));
        } catch (final JSONException je) {
            Logger.log("InfoPaneSetup.persistItems(): error persisting: " + je);
        }
    }

    /**
     * Contents are replaced in place rather than by assigning a new list, because the adapter
     * holds a reference to this exact list.
     */
    private void loadItems() {
        items.clear();
        items.addAll(InfoPaneStore.getInstance().load(this));
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_panel_setup);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        adapter = new InfoPaneAdapter(
                this,
                R.layout.list_item_info_pane_setup,
                R.id.info_panel_setup_text,
                items);

        listView = (DragSortListView) findViewById(R.id.info_panel_list);
        listView.setAdapter(adapter);
        // Reads the checked state the list holds for the tapped position and copies it into the
        // item. The change stays in memory until onPause persists it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final SparseBooleanArray checked = listView.getCheckedItemPositions();
                InfoPaneItem item = adapter.getItem(position);
                item.setActive(checked.get(position));
            }
        });

        // Dropping a row where it started changes nothing. Removing first and then inserting at to
        // lands the item at its final index: with A,B,C,D and a drag from 0 to 2, removal leaves
        // B,C,D and the insert gives B,C,A,D. moveCheckState is needed because check marks are
        // stored by position, not by item.
        listView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(final int from, final int to) {
                if (from != to) {
                    final InfoPaneItem item = adapter.getItem(from);
                    adapter.remove(item);
                    adapter.insert(item, to);
                    listView.moveCheckState(from, to);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // Finishing triggers onPause, which saves the edits.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    // Save changes
    @Override
    protected void onPause() {
        // Saving before super.onPause means the current order and flags are stored every time the
        // screen leaves the foreground, not just when it is closed.
        persistItems();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.logEvent("Activity_Info_Panel_Setup");
        AnalyticsTracker.dispatch();

        // The check marks must be set after loading, because the list tracks them by position and
        // does not read them from the items.
        loadItems();

        for (int i = 0; i < adapter.getCount(); ++i) {
            final InfoPaneItem item = adapter.getItem(i);

            listView.setItemChecked(i, item.isActive());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * super.getView first fills the text view with the item's toString. The key is then matched to
     * a label resource and the text replaced; for example, pane_milky_way_position shows
     * R.string.milky_way. A key matching none of the branches keeps the toString text.
     */
    class InfoPaneAdapter extends ArrayAdapter<InfoPaneItem> {
        public InfoPaneAdapter(
                final Context context,
                final int resource,
                final int textViewResourceId,
                final List<InfoPaneItem> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View item = super.getView(position, convertView, parent);
            // The row layout must contain a CheckedTextView with this id; its check mark reflects
            // the list's checked state for the row.
            final CheckedTextView text = (CheckedTextView) item.findViewById(R.id.info_panel_setup_text);
            final InfoPaneItem infoPaneItem = getItem(position);
            final int resource;

            if ("pane_sun".equals(infoPaneItem.getKey())) {
                resource = R.string.pane_sun;
            } else if ("pane_moon".equals(infoPaneItem.getKey())) {
                resource = R.string.pane_moon;
            } else if ("pane_twilight".equals(infoPaneItem.getKey())) {
                resource = R.string.pane_twilight;
            } else if ("pane_sun_moon".equals(infoPaneItem.getKey())) {
                resource = R.string.pane_sun_moon;
            } else if ("pane_golden_blue_hours".equals(infoPaneItem.getKey())) {
                resource = R.string.pane_golden_blue_hours;
            } else if ("pane_moon_phases".equals(infoPaneItem.getKey())) {
                resource = R.string.pane_moon_phases;
            } else if ("pane_solstices_equinoxes".equals(infoPaneItem.getKey())) {
                resource = R.string.pane_solstices_equinoxes;
            } else if ("pane_shadow_length".equals(infoPaneItem.getKey())) {
                resource = R.string.pane_shadow_length;
            } else if ("pane_milky_way_position".equals(infoPaneItem.getKey())) {
                resource = R.string.milky_way;
            } else if ("pane_position_search".equals(infoPaneItem.getKey())) {
                resource = R.string.pane_position_search_all;
            } else if ("pane_photo_times".equals(infoPaneItem.getKey())) {
                resource = R.string.photo_opportunities;
            } else {
                return item;
            }

            text.setText(resource);

            return item;
        }
    }
}

/*
 * Exercises the info-pane setup list and InfoPaneSetupHelper, a process-wide helper that keeps the
 * pane order and on/off states in the default preferences under info_panel_setup_key. The first
 * test edits the list through the InfoPaneSetup activity. It then checks that a newly reloaded
 * InfoPanePagerAdapter and a fresh read of the stored list both follow the edit. The other two
 * tests seed that preference directly and check how the helper completes a partial list or falls
 * back on an unreadable one. The helper caches its items, so @Before clears the cache for every
 * test.
 */
package com.dorrevan.app.module.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckedTextView;

import androidx.preference.PreferenceManager;

import com.dorrevan.app.pane.InfoPanePagerAdapter;
import com.dorrevan.app.pane.SunPane;
import com.dorrevan.app.pane.TwilightPane;
import com.mobeta.android.dslv.DragSortListView;
import com.pririlix.sunsurveyorlite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoPaneSetupTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetCachedList() {
        // the helper is process-wide; make it read the (fresh) preferences again
        InfoPaneSetupHelper.getInstance().setItems(null);
    }

    /** Keys of the active panes, in the order the pager shows them. */
    private List<String> activeKeys() {
        // Inactive items are skipped, so this list is shorter than getItems whenever a pane is
        // switched off.
        List<String> keys = new ArrayList<>();
        for (InfoPaneSetupItem item : InfoPaneSetupHelper.getInstance().getItems(context)) {
            if (item.isActive()) {
                keys.add(item.getKey());
            }
        }
        return keys;
    }

    @Test
    public void reorderAndDisableChangeThePagerOrder() throws Exception {
        ActivityController<InfoPaneSetup> controller = Robolectric.buildActivity(InfoPaneSetup.class,
                new Intent(context, InfoPaneSetup.class)).setup();
        InfoPaneSetup activity = controller.get();
        DragSortListView list = activity.findViewById(R.id.info_panel_list);

        // With nothing stored, the helper's default list has eleven rows, one per pane.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals(List.of("pane_sun", "pane_moon", "pane_twilight"), activeKeys().subList(0, 3));
        // rows show the pane names and their check state
        CheckedTextView first = list.getChildAt(0).findViewById(R.id.info_panel_setup_text);
        assertEquals(activity.getString(R.string.pane_sun), first.getText().toString());
        assertTrue(first.isChecked());

        // drag the sun pane below the twilight pane (positions 0 -> 3), then switch the moon off
        Field dropField = DragSortListView.class.getDeclaredField("mDropListener");
        // The drop listener is a private field of DragSortListView. Reflection lets the test call
        // it directly and simulate a finished drag without touch events.
        dropField.setAccessible(true);
        ((DragSortListView.DropListener) dropField.get(list)).drop(0, 3);
        // After the drop, the moon row sits at position 0; the next assertion confirms this before
        // the row is tapped.
        int moon = 0;
        assertEquals("pane_moon", ((InfoPaneSetupItem) list.getItemAtPosition(moon)).getKey());
        // A row click toggles that item's active state, here turning the moon from on to off.
        list.performItemClick(list.getChildAt(moon), moon, moon);

        // The pager is rebuilt only after pause(), which is the point where the edited list is
        // expected to have been stored.
        controller.pause();

        // the pager builds its pages in the new order; the switched-off moon has no page (its key falls to the trailing one)
        InfoPanePagerAdapter pager = new InfoPanePagerAdapter(activity.getSupportFragmentManager());
        pager.reload(activity);
        assertTrue(pager.getItem(0) instanceof TwilightPane);
        assertTrue(pager.getItem(1) instanceof SunPane);
        assertEquals(pager.getCount() - 1, pager.indexOfPane("pane_moon"));
        assertEquals(List.of("pane_twilight", "pane_sun", "pane_solstices_equinoxes"), activeKeys().subList(0, 3));
        assertTrue(InfoPaneSetupHelper.getInstance().isCustomized());

        // the stored order survives a restart of the process-wide list
        InfoPaneSetupHelper.getInstance().setItems(null);
        assertEquals(List.of("pane_twilight", "pane_sun", "pane_solstices_equinoxes"), activeKeys().subList(0, 3));
    }

    @Test
    public void storedListMissingPanesGetsThemAppendedAndShown() {
        // The stored list names two of the eleven panes, with the sun switched off, and each entry
        // has both fields.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("info_panel_setup_key",
                "[{\"isActive\":true,\"key\":\"pane_moon\"},{\"isActive\":false,\"key\":\"pane_sun\"}]").commit();

        List<String> keys = activeKeys();

        // The stored order wins for the panes it names, and the missing panes are appended as
        // active. The moon plus the nine appended panes makes 10, with the sun left off.
        assertEquals("pane_moon", keys.get(0));
        assertEquals(10, keys.size());
        assertTrue(!keys.contains("pane_sun"));
        // and the completed list is written back
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("info_panel_setup_key", "");
        // pane_position_search is absent from the seeded string, so finding it shows that the
        // merged list was saved.
        assertTrue(stored.contains("pane_position_search"));
    }

    @Test
    public void unreadableStoredListFallsBackToTheDefault() {
        // This entry lacks isActive, and the helper treats the whole stored list as unreadable.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("info_panel_setup_key",
                "[{\"key\":\"pane_moon\"}]").commit();

        List<InfoPaneSetupItem> items = InfoPaneSetupHelper.getInstance().getItems(context);

        // The result is the default list of eleven panes with the sun first, not the stored list
        // that starts with the moon.
        assertEquals(11, items.size());
        assertEquals("pane_sun", items.get(0).getKey());
    }
}

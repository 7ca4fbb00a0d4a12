/*
 * Drives the help activity under Robolectric; each test builds it through start() and then checks
 * the tab pager, the videos list or an options-menu action. opensEachTab selects every tab in turn
 * and checks that each page has a view and that text pages carry a known phrase.
 * videoRowOpensItsAddress and privacyMenuOpensThePolicy read the intent the activity started back
 * from its shadow. resetTutorialsClearsTheFourFlags seeds the default preferences before the
 * activity starts, then checks that only the tutorial flags were cleared.
 */
package com.dorrevan.app.module.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pririlix.sunsurveyorlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Preference keys the reset-tutorial menu item must clear; each is set to true first so that a
     * cleared value reads back as false.
     */
    private static final String[] TUTORIAL_KEYS = {"seen_tutorial_calibration_key",
            "seen_tutorial_info_panel_key", "seen_tutorial_map_key", "seen_tutorial_time_machine_key"};

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so the
     * pager, the tabs and the menu exist before any lookup.
     */
    private Help start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Help.class);
        ActivityController<Help> controller = Robolectric.buildActivity(Help.class, intent).setup();
        return controller.get();
    }

    @Test
    public void opensEachTab() {
        Help help = start();
        ViewPager pager = help.findViewById(R.id.viewpager);
        TabLayout tabs = help.findViewById(R.id.tabs);
        Help.TabPagerAdapter adapter = (Help.TabPagerAdapter) pager.getAdapter();

        assertEquals(6, tabs.getTabCount());
        // an English device starts on the videos tab
        assertEquals(1, pager.getCurrentItem());
        assertEquals("ABOUT", tabs.getTabAt(0).getText().toString());

        // One entry per tab index, either a phrase the page's help_text must contain or null for a
        // page without that text view (the videos list at 1 and page 4). The array must cover
        // adapter.getCount(), or the loop indexes past its end.
        String[] expected = {"positions of the sun", null, "time slider", "directions of sunrise", null, "Apache"};
        for (int i = 0; i < adapter.getCount(); i++) {
            tabs.getTabAt(i).select();
            // Selecting a tab only starts the change; idling the main looper runs the pending work
            // so that the current item and the page view are settled before the asserts.
            ShadowLooper.idleMainLooper();
            assertEquals(i, pager.getCurrentItem());
            Fragment page = adapter.getItem(i);
            assertNotNull("page " + i, page.getView());
            if (expected[i] != null) {
                TextView text = page.getView().findViewById(R.id.help_text);
                assertTrue("page " + i, text.getText().toString().contains(expected[i]));
            }
        }
        // Page 4 has no help_text, so it is checked by its own R.id.view instead.
        assertNotNull(adapter.getItem(4).getView().findViewById(R.id.view));
    }

    @Test
    public void videoRowOpensItsAddress() {
        Help help = start();
        ViewPager pager = help.findViewById(R.id.viewpager);
        // The videos page is tab 1, and its view already exists because the activity opens on that
        // tab (see opensEachTab).
        ListView list = ((Help.TabPagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.videos_list);

        // position 0 is the disclaimer: a tap there opens nothing
        list.performItemClick(null, 0, 0);
        assertEquals(null, shadowOf(help).getNextStartedActivity());

        // Arguments are view, position and id, with a null view. Row 3 maps to one fixed video
        // address, so this pins the order of rows to addresses.
        list.performItemClick(null, 3, 3);
        Intent started = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=28VpNkRF-7Y"), started.getData());
    }

    @Test
    public void resetTutorialsClearsTheFourFlags() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : TUTORIAL_KEYS) {
            editor.putBoolean(key, true);
        }
        // A flag outside TUTORIAL_KEYS is set to true to show that the reset leaves other keys
        // alone. commit() writes all the puts synchronously before start().
        editor.putBoolean("navigation_drawer_learned", true).commit();

        Help help = start();
        // clickMenuItem reports whether the activity handled the item, so true means the reset
        // item was consumed.
        assertTrue(shadowOf(help).clickMenuItem(R.id.menu_reset_tutorial));

        for (String key : TUTORIAL_KEYS) {
            // The default is true, so a key that was removed and a key set to false both pass.
            assertFalse(key, prefs.getBoolean(key, true));
        }
        // other flags stay
        assertTrue(prefs.getBoolean("navigation_drawer_learned", false));
    }

    @Test
    public void privacyMenuOpensThePolicy() {
        Help help = start();
        // The expected address comes from the string resource, so the test follows whatever URL
        // the app configures.
        shadowOf(help).clickMenuItem(R.id.menu_privacy);
        Intent started = shadowOf(help).getNextStartedActivity();
        assertEquals(Uri.parse(help.getString(R.string.privacy_policy_url)), started.getData());
    }
}

/*
 * Runs a real sun search, opens the results screen on those results, picks the second row, and
 * passes the returned intent to a search pane hosted in a plain activity. The pane's published
 * times are captured through a time-tick observer. The test then checks that each forward and back
 * click publishes the matching result's time. The observer is removed in a finally block so that a
 * failed assertion does not leave it registered on the notifier instance after this test.
 */
package com.dorrevan.app.pane.positionsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dorrevan.app.dialog.DialogHelperTest;
import com.dorrevan.app.pane.InfoPanesTest;
import com.dorrevan.app.services.TimeTickNotifier;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The results screen hands the picked result back, and the pane shows it and sets the time. */
@RunWith(RobolectricTestRunner.class)
public class PositionSearchHandoffTest {

    @Test
    public void pickedResultSetsTheTimeAndBackForwardStepThroughResults() throws Exception {
        InfoPanesTest.standardSettings();
        InfoPanesTest.londonModel();
        // The search leaves its results on the manager singleton. The results screen is later
        // started with the display-last-results flag so that it shows these same results.
        List<PositionSearchResult> results = PositionSearchTest.search(PositionSearchTest.sunriseEastConfig());
        // More than two results are needed because the steps below visit indices 0, 1 and 2.
        assertTrue(results.size() > 2);

        Intent start = new Intent()
                .putExtra(PositionSearchTabsActivity.EXTRA_SEARCH_TYPE, 0)
                .putExtra(PositionSearchTabsActivity.EXTRA_STARTING_TAB, 1)
                .putExtra(PositionSearchTabsActivity.EXTRA_DISPLAY_LAST_RESULTS, true);
        // The intent gets an explicit component through setClassName so that Robolectric can build
        // the activity with these extras.
        ActivityController<PositionSearchTabsActivity> tabs = Robolectric.buildActivity(PositionSearchTabsActivity.class,
                start.setClassName("com.pririlix.sunsurveyorlite", PositionSearchTabsActivity.class.getName())).setup();
        // Idle the paused main looper so posted work runs before the list is read, including any
        // adapter fill.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ListView list = tabs.get().findViewById(R.id.position_search_results_list);
        // Under Robolectric the ListView has no child rows until populateItems builds them from
        // the adapter, and performItemClick needs those rows.
        Shadows.shadowOf(list).populateItems();
        // Position 1 is zero-based, so this is results.get(1), which the pane later labels "2.".
        Shadows.shadowOf(list).performItemClick(1);

        ShadowActivity shadowTabs = Shadows.shadowOf(tabs.get());
        // Picking a row finishes the results screen with RESULT_OK. The intent it sets as its
        // result is what the pane receives below.
        assertTrue(tabs.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowTabs.getResultCode());

        final List<Long> ticks = new ArrayList<>();
        // Each time the pane publishes is appended to ticks in order. The indices below therefore
        // count publishes, not results.
        TimeTickNotifier.TimeTickObserver observer = DialogHelperTest.recordTicks(ticks);
        try {
            ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
            PositionSearchPaneFragment pane = new PositionSearchPaneFragment();
            // commitNow attaches the pane at once, so its view exists before the result is
            // delivered to it.
            host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, pane).commitNow();
            // The result is delivered between pause and resume, the order Android uses when a
            // caller comes back from a started screen.
            host.pause();
            pane.onActivityResult(PositionSearchPaneFragment.REQUEST_CODE_SEARCH, Activity.RESULT_OK, shadowTabs.getResultIntent());
            host.resume();

            // Tick 0 is the handoff itself and carries the picked result's time.
            assertEquals(results.get(1).getTimeMillis(), (long) ticks.get(0));
            assertEquals(View.VISIBLE, pane.getView().findViewById(R.id.pane_position_search_result_group).getVisibility());
            assertEquals("2.", ((TextView) pane.getView().findViewById(R.id.pane_position_search_result_number)).getText().toString());

            // Tick 1 comes from forward and shows result 2. The two back clicks then make tick 2
            // (result 1) and tick 3 (result 0).
            pane.getView().findViewById(R.id.pane_position_search_forward_button).performClick();
            assertEquals(results.get(2).getTimeMillis(), (long) ticks.get(1));
            pane.getView().findViewById(R.id.pane_position_search_back_button).performClick();
            pane.getView().findViewById(R.id.pane_position_search_back_button).performClick();
            assertEquals(results.get(0).getTimeMillis(), (long) ticks.get(3));
            // At result 0 the back button is disabled, since there is no earlier result.
            assertTrue(!pane.getView().findViewById(R.id.pane_position_search_back_button).isEnabled());

            // The expected label is built in the London zone: the upper-cased date, a space, then
            // the time.
            Time time = new Time(InfoPanesTest.LONDON.getID());
            time.set(results.get(0).getTimeMillis());
            assertEquals(FormatUtil.formatDate(host.get(), time).toString().toUpperCase(Locale.getDefault()) + " " + FormatUtil.formatTime(host.get(), time),
                    ((TextView) pane.getView().findViewById(R.id.pane_position_search_result_date)).getText().toString());
            // The host is torn down inside the try, so the observer is still removed if this
            // teardown throws.
            host.pause().stop().destroy();
        } finally {
            TimeTickNotifier.getInstance().removeObserver(observer);
        }
    }
}

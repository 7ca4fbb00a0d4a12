/*
 * Robolectric tests for the location-source dialog. Each test shows the dialog in a bare activity
 * through showSourceDialog and clicks one of its buttons. It then checks one of two outcomes: the
 * dialog closes and an upgrade message dialog appears, or the event bus receives exactly one
 * refresh request. The bus is a singleton, so the test's observer is removed in finally and no
 * listener carries into later tests.
 */
package com.dorrevan.lite.app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrevan.app.services.EventBus;
import com.pririlix.sunsurveyorlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationSourceDialogFragmentTest {

    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private Dialog showSourceDialog() {
        LocationSourceDialogFragment.newInstance().show(activity.getSupportFragmentManager(), "source");
        // Runs the show transaction at once, so the dialog exists before getLatestDialog reads it.
        activity.getSupportFragmentManager().executePendingTransactions();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void lockedButtonsOpenTheUpgradeDialog() {
        int[] locked = {R.id.location_source_search_button, R.id.location_source_load_button,
                R.id.location_source_save_button, R.id.location_source_enter_button};
        // Each button gets a freshly shown dialog, because a click is expected to dismiss the
        // previous one.
        for (int id : locked) {
            Dialog source = showSourceDialog();
            source.findViewById(id).performClick();
            // Runs posted main-looper work, so the dismissal and the follow-up dialog are in place
            // before the asserts.
            ShadowLooper.idleMainLooper();

            assertFalse(source.isShowing());
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(activity.getString(R.string.lite_uprade_for_feature), message.getText().toString());
        }
    }

    @Test
    public void currentLocationAsksForAFix() {
        List<EventBus.EventType> events = new ArrayList<>();
        EventBus.EventObserver observer = (type, data) -> events.add(type);
        EventBus.getInstance().addObserver(observer);
        try {
            showSourceDialog().findViewById(R.id.location_source_current_button).performClick();

            // Only a list holding exactly one REFRESH_LOCATION passes; any extra event or another
            // type fails.
            assertEquals(List.of(EventBus.EventType.REFRESH_LOCATION), events);
        } finally {
            EventBus.getInstance().removeObserver(observer);
        }
    }
}

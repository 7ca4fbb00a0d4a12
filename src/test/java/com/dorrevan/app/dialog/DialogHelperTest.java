/*
 * Robolectric tests of two dialogs. The first test registers a tick observer on the shared time
 * notifier, sets a date and time in the date-time dialog and confirms it. It then checks that
 * exactly one tick with that moment was published. The second test sets a shared location and
 * confirms the save dialog with an empty name; the dialog must stay open with its error shown and
 * no location stored.
 */
package com.dorrevan.app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.location.Location;
import android.text.format.Time;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorrevan.app.services.TimeTickNotifier;
import com.dorrevan.app.view.DateTimePicker;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.services.LocationPersistenceService;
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
public class DialogHelperTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own started
     * activity.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /** Registers and returns an observer that adds each published time to ticks. */
    public static TimeTickNotifier.TimeTickObserver recordTicks(List<Long> ticks) {
        // Only onTick records anything; onTime is left empty.
        TimeTickNotifier.TimeTickObserver observer = new TimeTickNotifier.TimeTickObserver() {
            @Override
            public void onTick(long time) {
                ticks.add(time);
            }

            @Override
            public void onTime(Time time) {
            }
        };
        // The notifier is a shared singleton, so the caller must remove this observer or it keeps
        // recording during later tests.
        TimeTickNotifier.getInstance().addObserver(observer);
        return observer;
    }

    @Test
    public void dateTimeDialogPublishesTheChosenTime() {
        List<Long> ticks = new ArrayList<>();
        TimeTickNotifier.TimeTickObserver observer = recordTicks(ticks);
        try {
            Time selected = new Time("UTC");
            // Time.set takes second, minute, hour, day of month, zero-based month and year, so
            // this is 12:00 on 1 January 2024 UTC.
            selected.set(0, 0, 12, 1, 0, 2024);
            DialogHelper.showDateTimePicker(activity, selected, true);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

            DateTimePicker picker = dialog.findViewById(R.id.DateTimePicker);
            // Month 5 is checked below against Time's zero-based month 5, June, so the picker is
            // expected to use the same month numbering.
            picker.setDate(2024, 5, 21);
            picker.setTime(14, 30);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs whatever was posted to the main looper, so a tick published after the click
            // arrives before the assertion.
            ShadowLooper.idleMainLooper();

            Time expected = new Time("UTC");
            expected.set(0, 30, 14, 21, 5, 2024);
            // Exactly one tick is expected: 14:30:00 on 21 June 2024 UTC, in milliseconds.
            assertEquals(List.of(expected.toMillis(false)), ticks);
        } finally {
            // Runs even when an assertion fails, so the singleton never keeps this test's
            // observer.
            TimeTickNotifier.getInstance().removeObserver(observer);
        }
    }

    @Test
    public void saveLocationRefusesAnEmptyName() throws Exception {
        Location location = new Location("test");
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        // The shared model keeps this location after the test ends.
        SunMoonDataModel.getSharedInstance().setLocation(location);
        // Saved before the click, so the final assertion shows that nothing was added.
        int before = LocationPersistenceService.getLocations(activity).size();

        DialogHelper.showLocationSave(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.location_save_name_entry)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The dialog must stay open so the user can correct the name.
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.location_save_error).getVisibility());
        assertEquals(before, LocationPersistenceService.getLocations(activity).size());
    }
}

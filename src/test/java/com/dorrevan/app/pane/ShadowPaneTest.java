/*
 * Tests the shadow pane's object-height dialog in metric units. enter opens the dialog with the
 * edit button, types a value and presses OK. An empty value should keep the dialog open with an
 * error shown, while 20 metres should close it and update the height and the shadow length. The
 * test reuses InfoPanesTest's shared model, settings and show helper, and winds down its own
 * controllers.
 */
package com.dorrevan.app.pane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The shadow pane's object-height dialog (metric units). */
@RunWith(RobolectricTestRunner.class)
public class ShadowPaneTest {

    private final List<ActivityController<FragmentActivity>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        // unit_type is written after standardSettings registers SettingsManager, so the listener
        // picks up the metric units.
        InfoPanesTest.standardSettings().edit().putString("unit_type", "metric").commit();
    }

    @After
    public void tearDown() {
        for (ActivityController<FragmentActivity> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    private static AlertDialog enter(ShadowPaneFragment pane, String value) {
        pane.getView().findViewById(R.id.pane_shadow_edit_button).performClick();
        // getLatestDialog returns the dialog shown most recently, here the one the edit button
        // just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_object_height_entry_value)).setText(value);
        // The positive button's handler decides whether the dialog closes; callers read isShowing
        // afterwards to see the outcome.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void objectHeightDialogRefusesAnEmptyValueAndScalesTheShadow() {
        InfoPanesTest.londonModel();
        ShadowPaneFragment pane = InfoPanesTest.show(controllers, new ShadowPaneFragment());
        // London, 21 June 2024 12:00 BST (an hour before solar noon): the sun stands about 59.5 degrees high
        double altitude = Math.toRadians(59.5);

        AlertDialog dialog = enter(pane, "");
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.object_height_entry_error).getVisibility());

        // enter presses the edit button again, so the dialog checked here is whichever one that
        // press showed.
        dialog = enter(pane, "20");
        assertTrue(!dialog.isShowing());
        assertEquals(FormatUtil.formatMetersShort(20f), InfoPanesTest.text(pane, R.id.pane_shadow_object_height));
        String shadow = ((TextView) pane.getView().findViewById(R.id.pane_shadow_shadow_length)).getText().toString();
        assertTrue(shadow, shadow.startsWith(FormatUtil.formatMetricDistance(20 / Math.tan(altitude))));
    }
}

/*
 * Tests the widget configuration screen. setUp points the zone service at a stub server, clears
 * the zone cache, sets up test WorkManager, creates a widget and starts the screen for its id.
 * pickSavedLocation delivers a Paris location as the location list's result. zoneOfParis waits for
 * the looked-up zone to appear in the zone row. The tests then save a full configuration, see a
 * cached zone shown at once, or see the screen refuse to finish when the lookup fails. Results are
 * read back from WidgetPreferenceStore by widget id.
 */
package com.dorrevan.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pririlix.sunsurveyorcore.services.StoredLocation;
import com.pririlix.sunsurveyorcore.services.TimezoneService;
import com.pririlix.sunsurveyorlite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.AppPreferenceKeys;
import app.prefs.SettingsManager;
import stubs.web.TimezoneStubServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureActivityTest {

    private Context ctx;
    private int widgetId;
    /**
     * The controller drives the lifecycle used in pickSavedLocation. The activity is what the
     * tests click on.
     */
    private ActivityController<WidgetConfigureActivity> controller;
    private WidgetConfigureActivity activity;

    private TimezoneStubServer timezoneServer;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        timezoneServer = new TimezoneStubServer();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(AppPreferenceKeys.KEY_TIMEZONE_SERVICE_URL, timezoneServer.getBaseUrl()).commit();
        SettingsManager.getInstance().reloadPreferences(PreferenceManager.getDefaultSharedPreferences(ctx));
        // Without clearing it, a Paris zone cached by an earlier test would make the lookup wait
        // meaningless.
        TimezoneService.clearCache();
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        widgetId = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(SunWidget.class, R.layout.widget_sun_2x3_layout);
        Intent start = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(ctx, WidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup() takes the screen through create, start and resume with the widget id in its
        // intent.
        controller = Robolectric.buildActivity(WidgetConfigureActivity.class, start).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        timezoneServer.stop();
    }

    /**
     * The user picks a saved location from the location list, a screen of its own: this one pauses
     * and stops, and gets the list's result when it comes back, as Android drives it.
     */
    private void pickSavedLocation() throws Exception {
        controller.pause().stop().restart();
        Location paris = new Location("");
        paris.setLatitude(48.8566);
        paris.setLongitude(2.3522);
        // The location list returns its pick as StoredLocation JSON under the "LocationTime"
        // extra.
        Intent data = new Intent().putExtra("LocationTime", new StoredLocation(paris, "Paris", "").toJson().toString());
        activity.onActivityResult(WidgetConfigureActivity.REQUEST_LOCATION_LIST, Activity.RESULT_OK, data);
        controller.resume();
    }

    /** The time zone row once the lookup for Paris has answered (or after five seconds). */
    private String zoneOfParis() throws Exception {
        TextView zone = activity.findViewById(R.id.location_time_zone);
        // Polls up to 200 times 25 ms, idling the main looper so the lookup's callback can update
        // the row. Whatever text is there at the end is returned.
        for (int i = 0; i < 200 && !zone.getText().toString().startsWith("Europe/Paris"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return zone.getText().toString();
    }

    @Test
    public void savesTitleColourLocationAndTimeZone() throws Exception {
        pickSavedLocation();
        // the looked-up zone arrives before the user picks another
        String zone = zoneOfParis();
        assertTrue(zone, zone.startsWith("Europe/Paris"));
        // the time zone the user picks from the list (its last entry)
        activity.findViewById(R.id.location_time_zone).performClick();
        // The zone row opens a list dialog. Clicking its last row is assumed to pick the last
        // entry of the values array read below.
        AlertDialog zones = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] values = ctx.getResources().getStringArray(R.array.timezone_values_manual_only);
        shadowOf(zones.getListView()).performItemClick(values.length - 1);
        ((EditText) activity.findViewById(R.id.widget_title_edit)).setText("Holiday");

        activity.findViewById(R.id.background_color_view).performClick();
        AlertDialog colours = (AlertDialog) ShadowDialog.getLatestDialog();
        // The colour dialog's picker is found by walking the dialog window's view tree.
        com.rarepebble.colorpicker.ColorPickerView picker = findPicker(colours.getWindow().getDecorView());
        // An opaque colour, set directly on the picker and then confirmed with the positive
        // button.
        picker.setColor(0xFF336699);
        colours.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idle so any work posted by the dialog's button runs before saving.
        shadowOf(Looper.getMainLooper()).idle();

        // The add button saves everything under widgetId and finishes with RESULT_OK.
        activity.findViewById(R.id.add_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Holiday", WidgetPreferenceStore.getTitle(ctx, widgetId));
        assertEquals(0xFF336699, WidgetPreferenceStore.getBackgroundColor(ctx, widgetId));
        // FIXED because a saved location was picked rather than the device position.
        assertEquals(WidgetPreferenceStore.LocationType.FIXED, WidgetPreferenceStore.getLocationType(ctx, widgetId));
        assertEquals(48.8566, WidgetPreferenceStore.getLocation(ctx, widgetId).getLatitude(), 1e-6);
        // The stored zone is the one picked by hand, not the looked-up Paris zone.
        assertEquals(values[values.length - 1], WidgetPreferenceStore.getLocationTimezone(ctx, widgetId));
    }

    @Test
    public void zoneKnownAlreadyIsShownAtOnce() throws Exception {
        pickSavedLocation();
        // The first pick waits for the lookup, which leaves Paris's zone in the cache.
        zoneOfParis();
        // picked again, its zone comes from the cache while the list's result is handled
        pickSavedLocation();
        // This is read immediately with no polling, so the text must have been set from the cache
        // while the result was handled.
        String zone = ((TextView) activity.findViewById(R.id.location_time_zone)).getText().toString();
        assertTrue(zone, zone.startsWith("Europe/Paris"));
    }

    @Test
    public void refusesToFinishWithoutATimeZone() throws Exception {
        timezoneServer.setFailing(true);
        pickSavedLocation();
        // the time zone lookup for the new location fails
        activity.onError(TimezoneService.LookupError.NO_RESULT);

        // With no zone known, the add button shows a dialog instead of saving and finishing.
        activity.findViewById(R.id.add_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // GPS is the type a widget has before configuration stores one, so this shows that nothing
        // was saved.
        assertEquals(WidgetPreferenceStore.LocationType.GPS, WidgetPreferenceStore.getLocationType(ctx, widgetId));
    }

    /**
     * Depth-first search of the view tree. It returns the first ColorPickerView found, or null if
     * there is none.
     */
    private static com.rarepebble.colorpicker.ColorPickerView findPicker(android.view.View v) {
        if (v instanceof com.rarepebble.colorpicker.ColorPickerView) return (com.rarepebble.colorpicker.ColorPickerView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                com.rarepebble.colorpicker.ColorPickerView p = findPicker(((android.view.ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }
}

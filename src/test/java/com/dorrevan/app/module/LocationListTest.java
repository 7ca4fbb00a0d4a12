/*
 * Tests of the LocationList activity, which lists the places held by LocationPersistenceService.
 * They seed the store through the service, build the activity and then work its ListView: counting
 * rows, deleting a row through its button and confirmation dialog, and tapping a row so it is
 * returned as a JSON string extra. Further cases check the empty-state views and that a store
 * which failed to load is left byte for byte unchanged when an add is then tried.
 */
package com.dorrevan.app.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pririlix.sunsurveyorcore.services.LocationPersistenceService;
import com.pririlix.sunsurveyorcore.services.LocationStorageException;
import com.pririlix.sunsurveyorcore.services.StoredLocation;
import com.pririlix.sunsurveyorlite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LocationListTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Package-visible so other tests in this package can seed places too; it saves through the
     * same add call the app uses.
     */
    static void store(Context context, String name, double lat, double lon) throws Exception {
        Location loc = new Location("test");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        LocationPersistenceService.add(context, new StoredLocation(loc, name, ""));
    }

    @Before
    public void setUp() throws Exception {
        // the service keeps its list across tests; read this test's empty file
        LocationPersistenceService.getLocations(context);
        LocationPersistenceService.loadLocations(context);
    }

    @Test
    public void showsTwoPlacesDeletesOneAndReturnsThePickedOne() throws Exception {
        store(context, "Bravo", 40.0, -75.0);
        // Stored Bravo then Alpha, yet the first row is expected to be Alpha.
        store(context, "Alpha", 51.5, -0.1);

        LocationList activity = Robolectric.buildActivity(LocationList.class,
                new Intent(context, LocationList.class)).setup().get();
        ListView list = activity.findViewById(R.id.locations_list_view);
        // Runs pending main-thread work before the rows are read from the list.
        ShadowLooper.idleMainLooper();

        assertEquals(2, list.getAdapter().getCount());
        // getChildAt reads the row views the list has created, so row 0 is the first row shown.
        TextView firstName = list.getChildAt(0).findViewById(R.id.location_list_name);
        assertEquals("Alpha", firstName.getText().toString());

        // delete "Alpha" with its row button and confirm
        list.getChildAt(0).findViewById(R.id.location_list_delete_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the posted work from the confirmation run before the counts are checked.
        ShadowLooper.idleMainLooper();

        assertEquals(1, list.getAdapter().getCount());
        // The delete reaches the stored list as well as the adapter.
        assertEquals(1, LocationPersistenceService.getLocations(context).size());

        // a tap on the remaining row hands it back
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The picked place comes back as JSON under the "LocationTime" extra and is parsed again
        // with fromJsonString.
        StoredLocation picked = StoredLocation.fromJsonString(
                shadowOf(activity).getResultIntent().getStringExtra("LocationTime"));
        assertEquals("Bravo", picked.name);
        assertEquals(40.0, picked.latitude, 1e-9);
    }

    @Test
    public void emptyStoreShowsTheEmptyText() {
        LocationList activity = Robolectric.buildActivity(LocationList.class,
                new Intent(context, LocationList.class)).setup().get();

        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.locations_none_text).getVisibility());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.locations_list_view).getVisibility());
    }

    @Test
    public void addingAfterAFailedLoadKeepsTheStoredFile() throws Exception {
        store(context, "Alpha", 51.5, -0.1);
        File file = new File(context.getFilesDir(), "dorrevan_locations.json");
        String stored = new String(Files.readAllBytes(file.toPath()));
        // Drops the last character of the saved JSON and appends an object that has only a name:
        // "[{...Alpha...}]" becomes "[{...Alpha...},{"name":"Broken"}]".
        String withBadEntry = stored.substring(0, stored.length() - 1) + ",{\"name\":\"Broken\"}]";
        Files.write(file.toPath(), withBadEntry.getBytes());
        // Loading the altered file must throw LocationStorageException.
        try {
            LocationPersistenceService.loadLocations(context);
            fail();
        } catch (LocationStorageException expected) {
        }

        // An add after the failed load must throw too.
        try {
            store(context, "Bravo", 40.0, -75.0);
            fail();
        } catch (LocationStorageException expected) {
        }
        // The file still holds exactly the altered text, so the failed add wrote nothing.
        assertEquals(withBadEntry, new String(Files.readAllBytes(file.toPath())));
    }
}

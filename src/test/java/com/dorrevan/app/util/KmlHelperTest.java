/*
 * Exports two stored locations to KML, then imports the shared file back. exportLocations starts a
 * chooser whose inner share intent carries the file's Uri. The test reopens that file from the
 * cache directory and hands it to importFromIntent, then confirms the import dialog. It expects
 * the import to add to the same list object that getLocations returned, so it finds the new
 * entries by subtracting a copy taken before the import.
 */
package com.dorrevan.app.util;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pririlix.sunsurveyorcore.services.LocationPersistenceService;
import com.pririlix.sunsurveyorcore.services.StoredLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KmlHelperTest {

    /**
     * Builds a stored location with empty notes, so that only the name, coordinates and altitude
     * matter.
     */
    private static StoredLocation stored(String name, double latitude, double longitude, double altitude) {
        StoredLocation location = new StoredLocation();
        location.name = name;
        location.notes = "";
        location.latitude = latitude;
        location.longitude = longitude;
        location.altitude = altitude;
        return location;
    }

    @Test
    public void exportedLocationsReadBackWithSameNamesAndCoordinates() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The second entry has a negative latitude, so the check also covers the sign surviving
        // the round trip.
        List<StoredLocation> exported = Arrays.asList(stored("Harbour", 43.2965, 5.3698, 12.0),
                stored("Summit", -33.9628, 18.4098, 1085.0));
        List<StoredLocation> saved = LocationPersistenceService.getLocations(activity);
        // A copy taken before the import. The imported entries are whatever saved gains beyond it.
        List<StoredLocation> before = new ArrayList<>(saved);

        KmlHelper.exportLocations(activity, exported);
        // The next started activity is the chooser. The actual share intent is nested in it as
        // EXTRA_INTENT, and its stream extra is the shared file.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Read the shared file back by its path: Robolectric cannot open provider file descriptors.
        Uri kml = Uri.fromFile(new File(activity.getCacheDir(), shared.getLastPathSegment()));

        KmlHelper.importFromIntent(activity, new Intent(Intent.ACTION_VIEW, kml), null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle the main looper so any work the import posted to it runs before the list is read.
        ShadowLooper.idleMainLooper();

        List<StoredLocation> imported = new ArrayList<>(saved);
        // removeAll goes by StoredLocation.equals. Only entries not equal to one already saved
        // remain.
        imported.removeAll(before);
        assertEquals(2, imported.size());
        for (StoredLocation original : exported) {
            // Entries are matched by name. get() throws if an exported name did not come back.
            StoredLocation match = imported.stream().filter(l -> l.name.equals(original.name)).findFirst().get();
            assertEquals(original.latitude, match.latitude, 1e-9);
            assertEquals(original.longitude, match.longitude, 1e-9);
            assertEquals(original.altitude, match.altitude, 1e-9);
        }
    }
}

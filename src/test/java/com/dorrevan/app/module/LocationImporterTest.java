/*
 * Tests of the LocationImporter activity opened the way a file viewer would open it: an
 * ACTION_VIEW intent with a file Uri and the KML type, for a document written into the cache
 * directory. After each launch the main looper is idled so the dialogs the importer posts are
 * shown. Each test presses the positive button of the latest AlertDialog and then reads
 * LocationPersistenceService to see what was saved. The cases are a normal import, a file with no
 * placemarks, a pause and resume, a second intent arriving while the importer runs, and a root
 * element that declares the gx prefix itself.
 */
package com.dorrevan.app.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.pririlix.sunsurveyorcore.services.LocationPersistenceService;
import com.pririlix.sunsurveyorcore.services.StoredLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationImporterTest {

    /**
     * Sent with the file Uri as the intent's data type.
     */
    private static final String KML_TYPE = "application/vnd.google-earth.kml+xml";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The second call rereads storage, so a list kept in the service from an earlier test
        // gives way to this test's empty store.
        LocationPersistenceService.getLocations(context);
        LocationPersistenceService.loadLocations(context);
    }

    private LocationImporter open(String kml) throws Exception {
        return openController(kml).get();
    }

    private ActivityController<LocationImporter> openController(String kml) throws Exception {
        // setup() runs create, start and resume; idling afterwards runs work the importer posted,
        // so its first dialog exists before the test looks for it.
        ActivityController<LocationImporter> controller = Robolectric.buildActivity(LocationImporter.class, viewIntent("places.kml", kml)).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private Intent viewIntent(String fileName, String kml) throws Exception {
        File file = new File(context.getCacheDir(), fileName);
        Files.write(file.toPath(), kml.getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), KML_TYPE);
        // Naming the class makes the intent explicit, as Robolectric.buildActivity needs.
        return intent.setClass(context, LocationImporter.class);
    }

    /**
     * Wraps the placemarks in a KML 2.2 root and a Document element.
     */
    private static String document(String placemarks) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>" + placemarks + "</Document></kml>";
    }

    /**
     * Idling after the click runs whatever the button's handler posted, such as the next dialog or
     * the save.
     */
    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * KML coordinates are longitude, latitude, altitude; for ("Lake", "-106,39.5") the text is
     * "-106,39.5,0", which the test expects back as longitude -106 and latitude 39.5.
     */
    private static String placemark(String name, String lonLat) {
        return "<Placemark><name>" + name + "</name><Point><coordinates>" + lonLat
                + ",0</coordinates></Point></Placemark>";
    }

    @Test
    public void placemarksOfAViewedKmlAreAddedToSavedLocations() throws Exception {
        LocationImporter importer = open("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + placemark("Ridge", "-105.5,40.25") + placemark("Lake", "-106,39.5")
                + "</Document></kml>");

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        List<StoredLocation> stored = LocationPersistenceService.getLocations(context);
        // Both placemarks are stored, and "Lake", the second one in the file, is expected at index
        // 0.
        assertEquals(2, stored.size());
        assertEquals("Lake", stored.get(0).name);
        assertEquals(39.5, stored.get(0).latitude, 1e-9);
        assertEquals(-106.0, stored.get(0).longitude, 1e-9);

        // the success notice closes the importer
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Dismissing the success notice finishes the activity.
        assertTrue(importer.isFinishing());
    }

    @Test
    public void aFileWithoutPlacemarksEndsTheImporterAddingNothing() throws Exception {
        LocationImporter importer = open("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Empty</name></Document></kml>");

        // With no placemarks the only dialog is a notice, not a confirmation.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Nothing is saved, and pressing the notice's button closes the importer.
        assertEquals(0, LocationPersistenceService.getLocations(context).size());
        assertTrue(importer.isFinishing());
    }

    @Test
    public void aFileIsImportedOnceThoughTheImporterIsPausedAndResumed() throws Exception {
        ActivityController<LocationImporter> controller = openController(document(placemark("Ridge", "-105.5,40.25")));
        controller.pause().resume();
        ShadowLooper.idleMainLooper();

        // One dialog after the pause and resume means resuming did not start the import a second
        // time.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        confirmLatestDialog();
        assertEquals(1, LocationPersistenceService.getLocations(context).size());
    }

    @Test
    public void aSecondFileOpenedWhileTheImporterRunsIsTheOneImported() throws Exception {
        ActivityController<LocationImporter> controller = openController(document(placemark("Ridge", "-105.5,40.25")));
        // A different file name keeps both documents on disk at once.
        Intent second = viewIntent("second.kml", document(placemark("Lake", "-106,39.5")));
        // the system pauses the running importer, hands it the new intent and resumes it
        controller.pause().newIntent(second).resume();
        ShadowLooper.idleMainLooper();

        confirmLatestDialog();
        List<StoredLocation> stored = LocationPersistenceService.getLocations(context);
        // Only the second file's placemark is saved, and the first file's is not.
        assertEquals(1, stored.size());
        assertEquals("Lake", stored.get(0).name);
    }

    @Test
    public void aFileThatDeclaresTheGxNamespaceItselfIsImported() throws Exception {
        // This root declares the gx prefix in addition to the default KML namespace.
        open("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\" "
                + "xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document>" + placemark("Ridge", "-105.5,40.25")
                + "</Document></kml>");

        confirmLatestDialog();
        // The import still succeeds with the extra namespace declared.
        assertEquals("Ridge", LocationPersistenceService.getLocations(context).get(0).name);
    }
}

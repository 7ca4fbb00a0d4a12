package com.dorrevan.app.util;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.ekito.simpleKML.Serializer;
import com.ekito.simpleKML.model.Coordinate;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Folder;
import com.ekito.simpleKML.model.Geometry;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.Placemark;
import com.ekito.simpleKML.model.Point;
import com.pririlix.sunsurveyorcore.services.LocationPersistenceService;
import com.pririlix.sunsurveyorcore.services.LocationStorageException;
import com.pririlix.sunsurveyorcore.services.StoredLocation;
import com.pririlix.sunsurveyorcore.utility.AppFiles;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.dialog.DialogHelper;
import dialog.AlertDialogBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Builds, shares and imports KML or KMZ location files; errors are printed and shown as a dialog
 * rather than thrown to callers.
 */
public class KmlHelper {

    /**
     * These MIME constants are not referenced in the code below; import relies on the resolved
     * extension instead.
     */
    public static final String MIME_KMZ = "application/vnd.google-earth.kmz";
    public static final String MIME_KML = "application/vnd.google-earth.kml+xml";

    /**
     * Builds a KML document with a single placemark for the given location,
     * including its altitude.
     *
     * @param loc location of interest
     * @return Kml object
     */
    public static Kml buildKmlForLocation(Context context, Location loc) {
        Kml kml = new Kml();
        Document doc = new Document();
        List<Feature> features = new ArrayList<>();

        // =======================================================
        // 1. Create a Geometry (Point in this example)
        // =======================================================
        List<Geometry> geometries = new ArrayList<>();
        Point point = new Point();
        // KML coordinates are ordered longitude, latitude, altitude, the reverse of the usual
        // latitude first.
        point.setCoordinates(new Coordinate(loc.getLongitude(), loc.getLatitude(), loc.getAltitude()));
        geometries.add(point);

        // =======================================================
        // 2. Create a Placemark
        // =======================================================
        Placemark pm = new Placemark();
        // The placemark is named by its formatted coordinates, e.g. "(lat, lon)", because a raw
        // Location has no name.
        String loc_name = "(" + FormatUtil.formatDegreesPrecise(loc.getLatitude()) + ", " +
                FormatUtil.formatDegreesPrecise(loc.getLongitude()) + ")";
        pm.setName(loc_name);
        // The description is always empty for a raw location.
        String comment = "";
        pm.setDescription(comment);
        pm.setGeometryList(geometries);
        features.add(pm);

        // =======================================================
        // 3. Create the Document
        // =======================================================
        doc.setName(context.getResources().getString(R.string.sun_surveyor_exported_locations));
        doc.setFeatureList(features);

        // =======================================================
        // 4. Create the KML
        // =======================================================
        kml.setFeature(doc);

        return kml;
    }

    /**
     * Asks for confirmation, then shares all stored locations as KML
     *
     * @param context a Context pointer
     */
    public static void exportAllLocations(final Context context) {

        try {
            // Storage failures end here with only a stack trace; no dialog is shown to the user.
            final List<StoredLocation> locations = LocationPersistenceService.getLocations(context);
            showExportDialog(context, locations);

        } catch (LocationStorageException e) {
            // error getting locations from persistence
            e.printStackTrace();
        }
    }

    /**
     * Share a single stored location as KML
     *
     * @param context a Context pointer
     * @param index index of location to export
     */
    public static void exportLocation(Context context, int index) {

        // An index outside the list makes get throw, which the catch below swallows.
        try {
            //Get the list of locations
            List<StoredLocation> locations = LocationPersistenceService.getLocations(context);
            
            // extract the selected location
            StoredLocation storedLoc = locations.get(index);

            //Create new Kml Object
            Kml kml = new Kml();
            Document doc = new Document();
            List<Feature> features = new ArrayList<>();

            //Set Point
            List<Geometry> geometries = new ArrayList<>();
            Point point = new Point();
            // Same longitude, latitude, altitude order as required by KML.
            point.setCoordinates(new Coordinate(storedLoc.longitude, storedLoc.latitude, storedLoc.altitude));
            geometries.add(point);

            Placemark pm = new Placemark();
            pm.setName(storedLoc.name);
            pm.setDescription(storedLoc.notes);
            pm.setGeometryList(geometries);
            features.add(pm);

            doc.setName(context.getResources().getString(R.string.sun_surveyor_exported_locations));
            doc.setFeatureList(features);
            kml.setFeature(doc);

            // share the kml
            sendKmlByEmail(context, kml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Share a list of locations as KML
     *
     * @param context   a Context pointer
     * @param locations list of locations to export
     */
    public static void exportLocations(Context context, List<StoredLocation> locations) {

        // An empty list still produces and shares a document with no placemarks; the dialog path
        // avoids that by checking size first.
        try {
            // Create empty kml object
            Kml kml = new Kml();
            Document doc = new Document();
            List<Feature> features = new ArrayList<>();

            //Loop through locations
            for (StoredLocation storedLoc : locations) {
                Placemark pm = new Placemark();

                //Set Point
                List<Geometry> geometries = new ArrayList<>();
                Coordinate coord = new Coordinate(storedLoc.longitude, storedLoc.latitude, storedLoc.altitude);
                Point point = new Point();
                point.setCoordinates(coord);
                geometries.add(point);

                pm.setName(storedLoc.name);
                pm.setDescription(storedLoc.notes);
                pm.setGeometryList(geometries);
                features.add(pm);
            }

            //Save everything to doc
            doc.setName(context.getResources().getString(R.string.sun_surveyor_exported_locations));
            doc.setFeatureList(features);
            kml.setFeature(doc);

            // finally, share the kml with the intent resolver
            sendKmlByEmail(context, kml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show dialog to confirm that locations should be exported
     *
     * @param context the context for rendering dialog
     * @param locations the locations to confirm for export
     */
    public static void showExportDialog(final Context context,
                                        final List<StoredLocation> locations) {

        // Null or empty lists show no dialog at all, so the user gets no feedback.
        if(locations != null && locations.size() > 0) {
            final Dialog prompt = new AlertDialogBuilder(context)
                    .setTitle(R.string.dialog_export_kml_title)
                    .setMessage(String.format(context.getResources().getString(R.string.dialog_export_kml_confirm), locations.size()))
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.dialog_button_export_kml, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();

                            // do the export
                            KmlHelper.exportLocations(context, locations);
                        }
                    })
                    .create();
            prompt.setCanceledOnTouchOutside(false);
            prompt.show();
        }
    }

    /**
     * Get the list of place marks contained in the KML file.
     *
     * @param kml the KML to pull locations from (can have folders etc)
     * @return list of placemarks
     */
    private static List<Placemark> extractPlacemarks(Kml kml) {

        List<Placemark> placemarks = new ArrayList<>();
        Feature feature = kml.getFeature();

        if (feature != null) {
            collectPlacemarks(feature, placemarks);
        }

        // The count includes one entry per point geometry, so a placemark may appear more than
        // once.
        logging.Logger.log("KMLHelper.getPlaceMarks(): " + placemarks.size());
        return placemarks;
    }

    /**
     * Imports a KML or KMZ file received in an intent.
     *
     * @param context the Context
     * @param intent  the incoming intent with file data
     * @param onImportFinishedCallback run when the import finishes or fails
     */
    public static void importFromIntent(Context context, Intent intent, final Runnable onImportFinishedCallback) {
        try {
            Uri uri;
            // When the intent carries no data URI, the URI is taken from the "extra_data" extra;
            // missing extras throw and lead to the error dialog.
            if (intent.getData() == null) {
                uri = (Uri) intent.getExtras().get("extra_data");
            } else {
                uri = intent.getData();
            }

            ContentResolver cr = context.getContentResolver();
            String mimeType = cr.getType(uri);
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            // KMZ is detected only from the MIME type; a KMZ reported with another type is read as
            // plain text and fails parsing.
            if (ext != null && ext.toLowerCase().contains("kmz")) {
                importKmzFromIntent(context, intent, onImportFinishedCallback);
                return;
            }

            InputStream is = cr.openInputStream(uri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder text = new StringBuilder();
            String line;
            // Line endings are normalised to '\n' while reading.
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
            is.close();
            reader.close();

            String kmlString = text.toString();
            // Every "<kml" occurrence gets the gx namespace declared so that files using gx
            // elements parse, unless the file already declares it.
            if (!kmlString.contains("xmlns:gx=")) {
                kmlString = kmlString.replace("<kml", "<kml xmlns:gx=\"http://www.google.com/kml/ext/2.2\"");
            }

            Kml kml = new Serializer().read(kmlString);

            showImportDialog(context, kml, onImportFinishedCallback);
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelper.showImportKmlError(context, onImportFinishedCallback);
        }
    }

    /**
     * Imports a KMZ file (zipped KML) from an intent.
     * The first entry ending in .kml is read.
     *
     * @param context the Context
     * @param intent  the incoming intent with KMZ file data
     * @param onImportFinishedCallback run when the import finishes or fails
     */
    public static void importKmzFromIntent(Context context, Intent intent, final Runnable onImportFinishedCallback) {
        try {
            Uri uri;
            if (intent.getData() == null) {
                uri = (Uri) intent.getExtras().get("extra_data");
            } else {
                uri = intent.getData();
            }

            InputStream is = context.getContentResolver().openInputStream(uri);
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry zipEntry;
            String kmlString = "";

            // Only the first entry with a .kml, .KML or .Kml suffix is read; other case mixes are
            // skipped.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String fileName = zipEntry.getName();

                if (fileName.endsWith(".kml")
                        || fileName.endsWith(".KML")
                        || fileName.endsWith(".Kml")) {

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    int byteValue;
                    // The read returns -1 at the end of the current entry, not the whole archive.
                    while ((byteValue = zipInputStream.read()) != -1) {
                        baos.write((byte) byteValue);
                    }

                    zipInputStream.close();
                    baos.close();

                    // KMZ contents are decoded as UTF-8, while the plain KML path uses the
                    // platform default charset.
                    kmlString = new String(baos.toByteArray(), "UTF-8");
                    if (!kmlString.contains("xmlns:gx=")) {
                        kmlString = kmlString.replace("<kml", "<kml xmlns:gx=\"http://www.google.com/kml/ext/2.2\"");
                    }
                    break;
                }
            }

            zipInputStream.close();

            // If no KML entry was found, nothing is shown and the callback is never run.
            if (kmlString != null && !"".equals(kmlString)) {
                Kml kml = new Serializer().read(kmlString);
                showImportDialog(context, kml, onImportFinishedCallback);
            }

        } catch (Exception e) {
            logging.Logger.log("KmlHelper.handleImportKMZIntent(): error: " + e.getMessage());
            e.printStackTrace();
            DialogHelper.showImportKmlError(context, onImportFinishedCallback);
        }
    }

    /**
     * Shows a confirmation dialog before importing placemarks.
     *
     * @param context the Context
     * @param kml     the KML whose point placemarks are imported
     * @param onImportFinishedCallback run when the import finishes or is cancelled
     */
    private static void showImportDialog(final Context context, final Kml kml, final Runnable onImportFinishedCallback) {

        final List<Placemark> placemarks = extractPlacemarks(kml);

        // For an empty file the OK button only reports that the import is finished.
        if(placemarks == null || placemarks.size() == 0) {
            final Dialog prompt = new AlertDialogBuilder(context)
                    .setTitle(R.string.dialog_import_kml_title)
                    .setMessage(R.string.error_location_open)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            if (onImportFinishedCallback != null) {
                                onImportFinishedCallback.run();
                            }
                        }
                    })
                    .create();
            prompt.setCanceledOnTouchOutside(false);
            prompt.show();
        } else {
            final Dialog prompt = new AlertDialogBuilder(context)
                    .setTitle(R.string.dialog_import_kml_title)
                    .setMessage(String.format(context.getResources().getString(R.string.dialog_import_kml_confirm), placemarks.size()))
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            if (onImportFinishedCallback != null) {
                                onImportFinishedCallback.run();
                            }
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            saveImportedPlacemarks(context, placemarks, onImportFinishedCallback);
                        }
                    })
                    .create();
            prompt.setCanceledOnTouchOutside(false);
            prompt.show();

        }
    }

    /**
     * Saves imported placemarks to local storage.
     *
     * @param context    the Context
     * @param placemarks list of placemarks to save
     * @param onImportFinishedCallback run when the import finishes or fails
     */
    private static void saveImportedPlacemarks(Context context, List<Placemark> placemarks, Runnable onImportFinishedCallback) {
        try {
            // Placemarks listed more than once by extractPlacemarks are saved once per listing for
            // each of their points, so a multi-point placemark can be stored repeatedly.
            for (Placemark pm : placemarks) {
                List<Geometry> geometries = pm.getGeometryList();
                if (geometries != null) {
                    for (Geometry geometry : geometries) {
                        if (geometry instanceof Point) {
                            Point point = (Point) geometry;
                            StoredLocation storedLoc = new StoredLocation();

                            // Get name (use coordinates if no name)
                            String name = pm.getName();
                            // With no name, the stored name becomes "latitude, longitude" of the
                            // point.
                            if (name == null) {
                                name = point.getCoordinates().getLatitude() + ", "
                                        + point.getCoordinates().getLongitude();
                            }
                            storedLoc.name = name;

                            // Get description
                            String description = pm.getDescription();
                            if (description == null) {
                                description = "";
                            }
                            storedLoc.notes = description;

                            // Get coordinates
                            storedLoc.latitude = point.getCoordinates().getLatitude();
                            storedLoc.longitude = point.getCoordinates().getLongitude();
                            // A missing altitude is stored as 0.0.
                            storedLoc.altitude = point.getCoordinates().getAltitude() == null ? 0.0
                                    : point.getCoordinates().getAltitude().doubleValue();

                            // Save to storage
                            LocationPersistenceService.add(context, storedLoc);
                        }
                    }
                }
            }

            // Show success message
            DialogHelper.showImportKmlSuccess(context, placemarks.size(), onImportFinishedCallback);

        } catch (Exception e) {
            e.printStackTrace();
            DialogHelper.showImportKmlError(context, onImportFinishedCallback);
        }
    }

    /**
     * Recursively collects placemarks from a feature (handles Document, Folder, etc).
     *
     * @param feature   the feature to process
     * @param placemarks the list to append placemarks to
     */
    private static void collectPlacemarks(Feature feature, List<Placemark> placemarks) {
        // Feature types other than Placemark, Document and Folder are ignored, as are their
        // children.
        if (feature instanceof Placemark) {
            addPlacemarkIfPoint((Placemark) feature, placemarks);
        } else if (feature instanceof Document) {
            Document document = (Document) feature;
            // A null child list from the parser would throw here.
            for (Feature child : document.getFeatureList()) {
                collectPlacemarks(child, placemarks);
            }
        } else if (feature instanceof Folder) {
            Folder folder = (Folder) feature;
            for (Feature child : folder.getFeatureList()) {
                collectPlacemarks(child, placemarks);
            }
        }
    }

    /**
     * Adds the placemark to the list once for each point geometry it contains.
     *
     * @param placeMark the placemark to inspect
     * @param placemarks the list to append to
     */
    private static void addPlacemarkIfPoint(Placemark placeMark, List<Placemark> placemarks) {
        List<Geometry> geometryList = placeMark.getGeometryList();
        if (geometryList != null) {
            for (Geometry geometry : geometryList) {
                if (geometry instanceof Point) {
                    // A placemark with N point geometries is added N times.
                    placemarks.add(placeMark);
                }
            }
        }
    }

    private static void sendKmlByEmail(Context context, Kml kml) throws Exception {
        Serializer serializer = new Serializer();

        File kmlFile;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                context.getResources().getString(R.string.export_kml_email_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                context.getResources().getString(R.string.details_sent_with) + " - https://www.app-site.example");

        //Get temporary kml file
        File cacheOutputFile = AppFiles.getCacheFile(context, AppFiles.createTimestampedName(".kml"));
        // The file is written to the cache directory under a timestamped name, so each export
        // creates a new file.
        kmlFile = serializer.write(kml, cacheOutputFile);

        // The authority must match the FileProvider declared for this package or getUriForFile
        // throws.
        String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
        logging.Logger.log("KMLHelper.sendKMLWithIntent: authority: " + authority);

        Uri shareUri = FileProvider.getUriForFile(
                context,
                authority,
                kmlFile);

        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        // The read grant lets the chosen app open the cached file through the content URI.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("text/xml");

        context.startActivity(Intent.createChooser(shareIntent,
                context.getResources().getString(R.string.dialog_export_kml_title)));
    }


}

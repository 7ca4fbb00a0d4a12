package com.pririlix.sunsurveyorcore.services;

import android.content.Context;
import android.os.Environment;
import android.util.SparseBooleanArray;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import com.pririlix.sunsurveyorcore.utility.AppFiles;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import logging.Logger;
import app.prefs.SettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static, synchronized store of saved locations, kept as a JSON array in an internal file. The
 * in-memory list is loaded lazily on first access and kept sorted by name.
 */
public class LocationPersistenceService {

    //saved file name
    private static final String LOCATIONS_FILE_NAME = "dorrevan_locations.json";

    //legacy location for saved locations in external storage
    public static final String LEGACY_DIR = "/Android/data/com.pririlix.dorrevan/files";
    private static final String LEGACY_FILE_NAME = "storedlocations.json";

    // Global list of stored locations
    private static List<StoredLocation> storedLocations;

    //Used to store list items
    private static List<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();

    private static SettingsManager units = SettingsManager.getInstance(); //NO_UCD

    private static StoredLocationNameComparator NAME_COMPARATOR = new StoredLocationNameComparator();

    /**
     * Persists the whole list after every change. If saving fails, the location stays in memory
     * and the exception propagates.
     */
    public synchronized static void add(Context context, StoredLocation loc) throws LocationStorageException {
        getLocations(context).add(loc);

        //sort
        Collections.sort(storedLocations, NAME_COMPARATOR);

        // Need to save changes here
        saveLocations(context);
    }

    /**
     * Rebuilds and returns the same shared list each call, so callers holding an earlier result
     * see it change.
     */
    public synchronized static List<HashMap<String, String>> getListItems(Context ctx) throws LocationStorageException {

        listItems.clear();

        if (storedLocations == null)
            getLocations(ctx);

        //sort
        Collections.sort(storedLocations,NAME_COMPARATOR);

        // Create list items from locations
        for (int i=0;i<storedLocations.size();i++) {
            StoredLocation curLoc = storedLocations.get(i);

            HashMap<String, String> map = new HashMap<String, String>();

            map.put("name", curLoc.name);
            map.put("notes", curLoc.notes);			
            // Each row's "coords" value is latitude, longitude and the altitude formatted in the
            // current unit system.
            map.put("coords", FormatUtil.formatDegreesPrecise(curLoc.latitude) + " " + FormatUtil.formatDegreesPrecise(curLoc.longitude) + " (" + FormatUtil.formatSignedLength(curLoc.altitude, units.getUnitSystem()) + ")");

            listItems.add(map);
        }
        return listItems;
    }

    // Get list of locations; load locations from file if needed.
    public synchronized static List<StoredLocation> getLocations(Context context) throws LocationStorageException {

        // Loads once. A failed load leaves storedLocations null, so the next call loads again.
        if (storedLocations == null) {
            storedLocations = new Vector<StoredLocation>();
            loadLocations(context);
            Collections.sort(storedLocations,NAME_COMPARATOR);
        }

        return storedLocations;
    }


    /*
	 * Handles migration of locations from v1 to v2:
	 * - If the v2 file in the internal dir already exists, no migration is needed; return.
	 * - Reads locations from external dir, if the file exists.
	 * - If it does not exist, no migration is needed; return.
	 * - Saves the locations to the internal dir.
	 */
    public synchronized static void performMigrationToV2(Context ctx) {

        try {
            Logger.log("LocationPersistenceServiceV2.performMigrationToV2: attempting migration.");

            File newFile = AppFiles.getInternalFile(ctx, LOCATIONS_FILE_NAME);
            if (newFile.exists()) {
                Logger.log("LocationPersistenceServiceV2.performMigrationToV2: v2 file exists; no migration needed.");
                return;
            }

            File externalPath = Environment.getExternalStorageDirectory();
            File oldFile = new File(externalPath.getAbsolutePath().toString() + LEGACY_DIR, LEGACY_FILE_NAME);

            // Checked after the v2 file test so that an existing v2 file needs no external
            // storage. The exception thrown here is caught and logged below.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                Logger.log("LocationPersistenceServiceV2.performMigrationToV2: media not mounted.");
                throw new LocationStorageException("Media not mounted.");
            }

            // Read the data currently in storedlocations file in external dir as a string.
            JSONArray array;
            if (oldFile.exists() && oldFile.length() > 0) {
                byte[] data = new byte[(int) oldFile.length()];
                FileInputStream fis = new FileInputStream(oldFile);
                DataInputStream dis = new DataInputStream(fis);
                dis.readFully(data);
                dis.close();

                String content = new String(data);
                array = new JSONArray(content);

                Logger.log("LocationPersistenceServiceV2.performMigrationToV2(): read entries: " + array.length());

            } else {
                Logger.log("LocationPersistenceServiceV2.performMigrationToV2(): v1 file doesn't exist.");
                return;
            }

            FileOutputStream out = new FileOutputStream(newFile);
            // Copies the array as read, with no per-entry validation. Bad entries would surface
            // later in loadLocations.
            out.write(array.toString().getBytes());            
            out.close();

            Logger.log("LocationPersistenceServiceV2.performMigrationToV2(): wrote entries to v2 file.");

        } catch (Exception ex) {
            Logger.log("LocationPersistenceServiceV2.performMigrationToV2(): exception: " + ex);
        }
    }

    // This is called at the end of add, remove and removeSelected.
    public synchronized static boolean saveLocations(Context ctx) throws LocationStorageException {
        // Save the entire list of locations

        if (storedLocations.size()>0) {
            try {
                // Open the file
                File f = AppFiles.getInternalFile(ctx, LOCATIONS_FILE_NAME);
                // Create JSON Array
                JSONArray array = new JSONArray();
                // Add all locations to JSON array
                for (StoredLocation l : storedLocations) {
                    array.put(l.toJson());
                }

                // Create string to write
                FileOutputStream out = new FileOutputStream(f);
                out.write(array.toString().getBytes());
                out.close();

            } catch (Exception ex) {
                throw new LocationStorageException(ex.getMessage());
            }
        } else {
            // Write an empty JSON array

            try {
                // Open the file
                File f = AppFiles.getInternalFile(ctx, LOCATIONS_FILE_NAME);
                // Create JSON Array
                JSONArray array = new JSONArray();
                // Create string to write
                FileOutputStream out = new FileOutputStream(f);
                out.write(array.toString().getBytes());
                out.close();
            } catch (Exception ex) {
                throw new LocationStorageException(ex.getMessage());
            }

        }

        return true;
    }

    // This method loads locations from file, and parses into location array
    public synchronized static void loadLocations(Context ctx) throws LocationStorageException {

        // Clear global variable
        if (storedLocations == null)
            storedLocations = new Vector<StoredLocation>();
        storedLocations.clear();

        // Find the file locations file
        File f = AppFiles.getInternalFile(ctx, LOCATIONS_FILE_NAME);

        // Create file if doesn't exist
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (Exception ex) {
                throw new LocationStorageException(ex.getMessage());
            }
        }

        // Check for empty file
        if (f.length() == 0) return;

        try {
            byte[] data = new byte[(int) f.length()];

            FileInputStream fis = new FileInputStream(f);			

            DataInputStream dis = new DataInputStream(fis);
            dis.readFully(data);
            dis.close();

            String content = new String(data);

            // Create JSON array
            JSONArray array = new JSONArray(content);

            // Loop through each element of array,
            for (int i=0;i<array.length();i++) {
                JSONObject o = (JSONObject)array.get(i);
                storedLocations.add(StoredLocation.fromJson(o));
            }

        } catch (Exception ex) {
            // A partial list is dropped, so no later save overwrites the file with it.
            storedLocations = null;
            throw new LocationStorageException(ex.getMessage());
        }
    }

    /**
     * The position indexes the sorted list, the same order that getListItems shows.
     */
    public synchronized static void remove(Context context, int position) throws LocationStorageException {
        getLocations(context).remove(position);

        //need to save changes...
        saveLocations(context);
    }

    /**
     * Collects the selected entries first and removes them afterwards, because removing by index
     * inside the loop would shift later positions.
     */
    public synchronized static void removeSelected(Context context, SparseBooleanArray selected) throws LocationStorageException {
        getLocations(context);
        List<StoredLocation> toRemove = new ArrayList<StoredLocation>();
        for (int loc = 0; loc < storedLocations.size(); loc++) {
            if (selected.get(loc)) {
                toRemove.add(storedLocations.get(loc));
            }
        }

        for (StoredLocation location : toRemove) {
            storedLocations.remove(location);
        }

        //need to save changes...
        saveLocations(context);
    }

}

/*
 * Holds a saved place: coordinates, altitude, name, notes, and an optional time in UTC
 * milliseconds guarded by storedTimeFlag. It converts to and from JSONObject using the KEY_
 * constants, so toJson output feeds straight back into fromJson. JSON errors, missing fields
 * included, are rethrown as LocationStorageException with the parser's message.
 */
package com.pririlix.sunsurveyorcore.services;

import android.location.Location;
import android.text.format.Time;

import org.json.JSONException;
import org.json.JSONObject;

// Class representing a stored location
// Can convert a location object to a stored location object (using constructor)
// Can also convert to and from JSONObject.
public class StoredLocation {

    public static final String KEY_LATITUDE = "Latitude";
    public static final String KEY_LONGITUDE = "Longitude";
    public static final String KEY_ALTITUDE = "Altitude";
    public static final String KEY_ACCURACY = "Accuracy";
    public static final String KEY_PROVIDER = "Provider";

    public static final String KEY_NAME = "Name";
    public static final String KEY_NOTES = "Notes";
    public static final String KEY_TIME_UTC = "TimeLongUTC";
    public static final String KEY_STORED_TIME_FLAG = "StoredTimeFlag";

    public double latitude;
    public double longitude;
    public double altitude;
    public String name;
    public String notes;
    public boolean storedTimeFlag = false;
    public long timeMillisUtc;

    // Creates a stored location from a location, optionally storing the given time
    public StoredLocation(Location loc, Time time, String pName, String pNotes, boolean pStoredTimeFlag) {
        this.latitude = loc.getLatitude();
        this.longitude = loc.getLongitude();
        this.altitude = loc.getAltitude();

        this.name = pName;
        this.notes = pNotes;

        // time is read only when the flag is set, so it may be null otherwise. Without the flag,
        // timeMillisUtc is 0.
        if (pStoredTimeFlag) {
            this.storedTimeFlag = true;
            this.timeMillisUtc = time.toMillis(false); //returns UTC time in millis
        } else {
            this.storedTimeFlag = false;
            this.timeMillisUtc = 0;
        }
    }

    public StoredLocation() {
        //empty constructor
    }

    /**
     * Leaves storedTimeFlag false and timeMillisUtc 0 through the field defaults, so toJson still
     * writes both keys.
     */
    public StoredLocation(Location loc, String pName, String pNotes) {
        this.latitude = loc.getLatitude();
        this.longitude = loc.getLongitude();
        this.altitude = loc.getAltitude();

        this.name = pName;
        this.notes = pNotes;
    }

    /**
     * All seven fields are required. A single missing key fails the whole object, leaving no
     * partly filled StoredLocation.
     */
    public static StoredLocation fromJson(JSONObject obj) throws LocationStorageException {

        StoredLocation loc = new StoredLocation();

        try {

            // fetch and populate known fields
            loc.latitude = obj.getDouble(KEY_LATITUDE);
            loc.longitude = obj.getDouble(KEY_LONGITUDE);
            loc.altitude = obj.getDouble(KEY_ALTITUDE);
            loc.notes = obj.getString(KEY_NOTES);
            loc.name = obj.getString(KEY_NAME);
            loc.storedTimeFlag = obj.getBoolean(KEY_STORED_TIME_FLAG);
            loc.timeMillisUtc = obj.getLong(KEY_TIME_UTC);

        } catch (JSONException e) {
            e.printStackTrace();
            throw new LocationStorageException(e.getMessage());
        }

        return loc;
    }

    /**
     * A malformed string and a missing field both end as LocationStorageException.
     */
    public static StoredLocation fromJsonString(String str) throws LocationStorageException {

        JSONObject obj;

        try {
            obj = new JSONObject(str);

        } catch (JSONException e1) {

            throw new LocationStorageException(e1.getMessage());
        }

        return fromJson(obj);
    }


    public JSONObject toJson() throws LocationStorageException {

        JSONObject obj = new JSONObject();

        try {
            // Each key is added once to a fresh object, so accumulate stores single values here,
            // not arrays.
            obj.accumulate(KEY_LATITUDE, latitude);
            obj.accumulate(KEY_LONGITUDE, longitude);
            obj.accumulate(KEY_ALTITUDE, altitude);
            obj.accumulate(KEY_NAME, name);
            obj.accumulate(KEY_NOTES, notes);
            obj.accumulate(KEY_TIME_UTC, timeMillisUtc);
            obj.accumulate(KEY_STORED_TIME_FLAG, storedTimeFlag);

        } catch (JSONException e) {
            e.printStackTrace();
            throw new LocationStorageException(e.getMessage());
        }

        return obj;
    }
}

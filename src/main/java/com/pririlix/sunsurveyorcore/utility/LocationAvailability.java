/*
 * Reads device settings to report airplane mode and whether location services are on, and writes a
 * Location into an image file's EXIF GPS tags. The settings checks query the content resolver on
 * each call. The EXIF writer rewrites the tags in the file in place.
 */
package com.pririlix.sunsurveyorcore.utility;

import android.content.Context;
import android.location.Location;
import android.media.ExifInterface;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;

public class LocationAvailability {
    @android.annotation.SuppressLint( { "InlinedApi" } )
    public static boolean isAirplaneModeOn(Context context) {
        // Any non-zero stored value counts as on; the default 0 applies when the setting is
        // absent.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    // Check to see if location services are enabled
    @android.annotation.SuppressLint( { "InlinedApi" } )
    public static boolean isLocationModeOn(Context context) {
        // Starts at LOCATION_MODE_OFF so that a missing setting reads as disabled.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(
                    context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    public static boolean isLocationEnabled(Context context) {
        return isLocationModeOn(context);
    }

    public static void writeGpsExif(File imagePath, Location location) throws IOException {
        // A null location leaves the file untouched.
        if (location != null) {
            ExifInterface exif = new ExifInterface(imagePath.getAbsolutePath());

            // The sign is dropped here and carried by the N/S and E/W refs below. Example:
            // latitude 37.7749 gives 37 degrees and 46 minutes (0.7749 × 60 = 46.494), leaving
            // about 0.008233 degrees, which times 3600000 is about 29640 thousandths of a second,
            // written as "37/1,46/1,29640…/1000".
            double lat = Math.abs(location.getLatitude());
            double lon = Math.abs(location.getLongitude());

            int latDeg = (int) Math.floor(lat);
            int latMin = (int) Math.floor((lat - latDeg) * 60);
            double latSec = (lat - (latDeg + latMin / 60.0)) * 3600000;

            int lonDeg = (int) Math.floor(lon);
            int lonMin = (int) Math.floor((lon - lonDeg) * 60);
            double lonSec = (lon - (lonDeg + lonMin / 60.0)) * 3600000;

            String latString = latDeg + "/1," + latMin + "/1," + latSec + "/1000";
            String lonString = lonDeg + "/1," + lonMin + "/1," + lonSec + "/1000";

            // An exact zero is written as S or W because the tests are strictly greater than zero.
            String latNsString = location.getLatitude() > 0 ? "N" : "S";
            String lonEwString = location.getLongitude() > 0 ? "E" : "W";

            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latString);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latNsString);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lonString);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lonEwString);

            if (location.hasAltitude()) {
                // Altitude is stored in thousandths of a metre, with ref "0" above sea level and
                // "1" at or below it.
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE,
                        Math.round(Math.abs(location.getAltitude()) * 1000) + "/1000");
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF,
                        location.getAltitude() > 0 ? "0" : "1");
            }

            // Nothing reaches the file until this call.
            exif.saveAttributes();
        }
    }
}

/*
 * Static helpers for an Android app: screen-size checks from the configuration's layout bits,
 * reading text from assets and raw resources, a connectivity check, conversion between a Location
 * and a JSON object, and opening the app's system settings page. The methods are independent and
 * keep no state. Read failures come back as empty strings, and JSON failures come back as null
 * instead of exceptions.
 */
package com.pririlix.sunsurveyorcore.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLocationSettings {
    public static boolean useHardwareAcceleration() {
        // Always returns true, whatever the device.
        return true;
    }

    public static boolean isLargeScreen(int screenLayout) {
        // Only the size bits of the layout value are compared, so other flags packed into it, such
        // as long-screen or layout direction, do not change the result; SIZE_SMALL and SIZE_NORMAL
        // give false.
        int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    public static boolean isTablet(Context context, int screenLayout) {
        // Both conditions must hold: a size class of LARGE or above from the context's own
        // configuration, and a smallest width of at least 600dp, so a large-class screen only
        // 540dp wide is not counted.
        boolean largeScreen = (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean sw600dp = context.getResources().getConfiguration()
                .smallestScreenWidthDp >= 600;
        return largeScreen && sw600dp;
    }

    public static CharSequence readAssetText(Context context, String filename) {
        BufferedReader in = null;
        try {
            StringBuilder fileContentBuilder = new StringBuilder();
            in = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(filename)));

            String str;
            // readLine strips each line ending and a '\n' is appended after every line, so CRLF
            // text comes back with LF endings and any non-empty result ends with a newline.
            while ((str = in.readLine()) != null) {
                fileContentBuilder.append(str);
                fileContentBuilder.append('\n');
            }
            // The builder itself is returned as the CharSequence; the finally block still closes
            // the reader before the caller gets it.
            return fileContentBuilder;
        } catch (IOException e) {
            // A missing asset or a read error yields an empty string instead of an exception.
            return "";
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch(IOException e) {
                    // Ignore
                }
            }
        }
    }

    public static String readRawResource(Context context, int id) {
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(id);
            // The buffer is sized from available() and decoded with the platform default charset;
            // any exception, including an unknown resource id, returns "".
            byte[] shaderData = new byte[is.available()];
            is.read(shaderData);
            return new String(shaderData);
        } catch(Exception e) {
            return "";
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch(IOException e) {
                    // Ignore
                }
            }
        }
    }

    public static boolean isNetworkConnected(Activity activity) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)activity.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo =
                connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection; a network that is still connecting also
        // counts as connected.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    public static Location jsonToLocation(String json) {
        try {
            // Expects the five keys written by locationToJson; a missing or non-numeric key throws
            // JSONException, which is printed and turned into a null return. Accuracy is narrowed
            // to float.
            JSONObject jsonObject = new JSONObject(json);
            Location location = new Location(jsonObject.getString("Provider"));
            location.setLatitude(jsonObject.getDouble("Latitude"));
            location.setLongitude(jsonObject.getDouble("Longitude"));
            location.setAltitude(jsonObject.getDouble("Altitude"));
            location.setAccuracy((float)jsonObject.getDouble("Accuracy"));
            return location;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject locationToJson(Location location) {
        try {
            JSONObject jsonObject = new JSONObject();
            // accumulate on a fresh object stores single values, giving the same keys that
            // jsonToLocation reads back.
            jsonObject.accumulate("Latitude", location.getLatitude());
            jsonObject.accumulate("Longitude", location.getLongitude());
            jsonObject.accumulate("Altitude", location.getAltitude());
            jsonObject.accumulate("Accuracy", location.getAccuracy());
            jsonObject.accumulate("Provider", location.getProvider());
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void openAppSettings(Context context) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" scheme with this app's own package name makes the details screen show this
        // app.
        i.setData(
                Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(i);
    }
}

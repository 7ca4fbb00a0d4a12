package app.timezone;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class TimeZoneLookup {
    /**
     * Pi divided by 180, converting degrees to radians.
     */
    private static final double DEG_TO_RAD = 0.017453292519943295;
    /**
     * Mean Earth radius, so distances come out in kilometres.
     */
    private static final double EARTH_RADIUS_KM = 6371.0;

    /** The name of the file parsed for geo coordinates and timezone information */
    private static final String ZONE_TAB_FILE = "zone.tab";

    /** Loaded zones keyed by time zone id */
    private static Map<String, ZoneInfo> zonesById = new HashMap<>();

    /** A flat list of all loaded zones, in file order */
    private static List<ZoneInfo> zones = new ArrayList<>();

    private static boolean loaded = false;

    /**
     * Computes the Haversine distance in kilometers between two two-dimensional geo coordinates.
     */
    public static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        lat1 = DEG_TO_RAD * (lat1);
        lat2 = DEG_TO_RAD * (lat2);
        double dLat = lat2 - lat1;
        double dLon = DEG_TO_RAD * lng2 - DEG_TO_RAD * lng1;

        double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) +
                Math.cos(lat1) * Math.cos(lat2) * (Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0));
        // atan2 form of the central angle; it stays numerically stable for both tiny and
        // near-antipodal separations.
        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
        return EARTH_RADIUS_KM * c;
    }

    /**
     * Finds the geographically nearest time zone to the provided coordinates, returning the
     * ZoneInfo associated with it. Zone coordinates must be defined in the format
     * ±DDMM (i.e. +0428), or ±DDDMM (i.e. +04228) or in the case of latitude
     * ±DDMMSS (+042812) or longitude ±DDDMMSS (+0042812).
     */
    public static ZoneInfo findNearestZone(
            Context context,
            double latitude,
            double longitude) {

        // Loads lazily on first use; the flag is set with no synchronization, so concurrent first
        // calls may each load.
        if (!TimeZoneLookup.loaded) {
            loadZones(context.getAssets());
            TimeZoneLookup.loaded = true;
        }

        // Starts above any real distance so the first zone always wins; with no zones loaded the
        // result is null.
        double minDistance = Double.MAX_VALUE;
        ZoneInfo closest = null;
        for (ZoneInfo zi : TimeZoneLookup.zones) {
            double distance =
                    haversineKm(latitude, longitude, zi.getLatitude(), zi.getLongitude());
            // Strict comparison keeps the earliest zone in file order when distances tie.
            if (distance < minDistance) {
                closest = zi;
                minDistance = distance;
            }
        }

        return closest;
    }

    public static ZoneInfo findZoneById(Context context, String timeZoneId) {
        if (!TimeZoneLookup.loaded) {
            loadZones(context.getAssets());
            TimeZoneLookup.loaded = true;
        }
        // Returns null for ids that were not loaded, including ids the runtime does not support.
        return TimeZoneLookup.zonesById.get(timeZoneId);
    }

    /**
     * Load zone information from zone.tab
     */
    private static void loadZones(AssetManager assets) {
        // Clearing first means a reload replaces rather than appends.
        TimeZoneLookup.zones.clear();
        TimeZoneLookup.zonesById.clear();
        try {
            InputStream inputStream = assets.open(ZONE_TAB_FILE);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString;
            Set<String> supportedTimeZones = new HashSet<>();
            for (String id : TimeZone.getAvailableIDs()) {
                supportedTimeZones.add(id);
            }

            while ((receiveString = bufferedReader.readLine()) != null) {
                // Empty lines fall through to the tokenizer and make nextToken throw
                // NoSuchElementException, which is not caught here.
                if (receiveString.length() > 0 && receiveString.charAt(0) == '#') {
                    // Comment, skip
                } else {
                    // Only tab and line breaks separate fields, so spaces inside a field stay part
                    // of it.
                    StringTokenizer tkn = new StringTokenizer(receiveString, "\n\t\r");
                    // 1. country code, 2. coordinates, 3. tz database id
                    ZoneInfo zone = new ZoneInfo();
                    // The country code field is read past and never stored.
                    tkn.nextToken();
                    String coordinates = tkn.nextToken();
                    zone.parseCoordinates(coordinates);
                    String timeZoneId = tkn.nextToken();
                    // Zones the runtime TimeZone does not know are dropped, so display name and
                    // offset are always filled for stored zones.
                    if (supportedTimeZones.contains(timeZoneId)) {
                        TimeZone tz = TimeZone.getTimeZone(timeZoneId);
                        zone.setTimeZoneId(timeZoneId);
                        zone.setDisplayName(tz.getDisplayName());
                        zone.setRawOffset(tz.getRawOffset());
                        TimeZoneLookup.zones.add(zone);
                        TimeZoneLookup.zonesById.put(zone.getTimeZoneId(), zone);
                    }
                }
            }

            supportedTimeZones.clear();
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();

        } catch (IOException e) {
            // On a read failure whatever was loaded so far remains, and loaded is still set by the
            // caller, so no retry happens.
            e.printStackTrace();
        }
    }
}

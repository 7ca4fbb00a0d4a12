/*
 * Resolves the time zone id for a latitude/longitude and reports it through a Callback, either at
 * once from a static cache or later from a background web lookup. getTimezone tries, in order, the
 * cache cell for the point, the last positive result, any cached positive result within
 * MAX_DISTANCE_DEGREES, and only then startLookup. startLookup cancels any running LookupTask,
 * arms an 8 second timeout on the handler and runs a new task. The task sleeps briefly, queries
 * the active provider and caches the answer, and onPostExecute maps it to onResult or onError. The
 * cache and last-result fields are static, so every instance shares them.
 */
package com.pririlix.sunsurveyorcore.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.Time;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.SettingsManager;
import geo.GeoUtil;
import logging.Logger;

/**
 * Service for looking up the time zone for an arbitrary point.
 * Queries a web service in the background, with caching and a timeout.
 * Results are delivered to the Callback.
 */
public class TimezoneService {
    /**
     * Failure reasons passed to Callback.onError; NO_RESULT can come from a negative cache entry
     * as well as from a fresh lookup.
     */
    public enum LookupError {
        SERVICE_DISABLED,   //service is disabled
        UNKNOWN_ERROR,      //no result from the lookup (e.g. http error)
        NO_RESULT,          //location has no time zone
        TIMEOUT,
    }

    /**
     * Receives the outcome of getTimezone: cached answers arrive synchronously inside getTimezone,
     * while lookup answers and timeouts arrive later through the handler.
     */
    public interface Callback {
        void onResult(String zoneId);
        void onError(LookupError error);
    }

    public TimezoneService(Callback callback, String geoNamesUserName) {
        this(null, callback, geoNamesUserName);
    }

    /**
     * @param geoNamesUserName The user name passed to the geonames web service
     */
    public TimezoneService(String geoNamesUserName) {
        // Without a callback, results are only cached and logged until setCallback is called.
        this(null, null, geoNamesUserName);
    }

    /**
     *
     * @param context unused
     * @param callback Handler for callbacks
     * @param geoNamesUserName The user name passed to the geonames web service
     */
    public TimezoneService(Context context, Callback callback, String geoNamesUserName) {
        this.callback = callback;
        this.username = geoNamesUserName;
    }

    /**
     * Selects which web service LookupTask queries; getTimezone may switch from GOOGLE back to
     * GEONAMES.
     */
    private enum Provider {
        GOOGLE,
        GEONAMES,
    }

    private Callback callback;
    /**
     * The most recent lookup; replaced on each startLookup and read by timeoutTask and stop3.
     */
    private LookupTask task;

    private String username;
    /**
     * While this is true the GOOGLE branch of getTimezone falls back to GEONAMES; queryGoogle sets
     * it on OVER_QUERY_LIMIT.
     */
    private boolean googleDisabled = true;
    private Provider provider = Provider.GEONAMES;

    //timeout
    private Handler handler = new Handler();
    /**
     * Time allowed from startLookup to onPostExecute before the lookup is abandoned.
     */
    private static final long TIMEOUT_MS = 8000;
    /**
     * Watchdog posted by startLookup: if the task is still running when it fires, it cancels the
     * task with interrupt and reports TIMEOUT. A cancelled AsyncTask gets onCancelled instead of
     * onPostExecute, so the caller does not get both TIMEOUT and a result. The handler is created
     * without a Looper argument, so it is bound to the thread that constructed the service and
     * this runs there.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (task != null && !task.isCancelled()) {
                log("timeoutTask.run(): timing out timezone lookup...");
                task.cancel(true);
                if (callback != null) {
                    callback.onError(LookupError.TIMEOUT);
                }
            }
        }
    };

    static void log(String message) {
        logLine(message);
    }
    /**
     * Threshold compared against GeoUtil.distance in both near-result fallbacks; a cached answer
     * from a point closer than this is reused on a cache miss.
     */
    private static final double MAX_DISTANCE_DEGREES = 20.0;
    /**
     * Static and shared by all instances: maps a cacheKey grid cell to a zone id or to
     * NO_RESULT_SENTINEL. Entries are removed only by clearCache.
     */
    private static Map<String, String> cache = new HashMap<>();

    //last location and result
    private static double lastLat = -1.0;
    /**
     * -1.0 in lastLat and lastLon, with an empty lastValue, mark that no positive result has been
     * cached yet; findNearLastResult checks for these values.
     */
    private static double lastLon = -1.0;
    private static String lastValue = "";

    /**
     * Stores a lookup result under the point's grid cell. The inner class lock guards the static
     * fields, which the instance lock alone would not cover across instances. Negative results are
     * cached so the cell is not queried again, but they do not replace the last positive point and
     * value.
     */
    private synchronized void cacheValue(double lat, double lon, String result) {
        logLine("cacheValue(): " + result);
        synchronized (TimezoneService.class) {
            cache.put(cacheKey(lat, lon), result);

            if (!NO_RESULT_SENTINEL.equals(result)) {
                lastLon = lon;
                lastLat = lat;
                lastValue = result;
            }
        }
    }

    /**
     * Static synchronized, so it locks on the class like cacheValue and findNearLastResult, and
     * puts the last-result markers back to their unset values.
     */
    public static synchronized void clearCache() {
        cache.clear();
        lastLat = -1.0;
        lastLon = -1.0;
        lastValue = "";
    }

    /**
     * stop3 runs first, so the previous task and its pending timeout are cancelled and only the
     * newest lookup can report; the timeout is then armed and the task started.
     */
    private synchronized void startLookup(double lat, double lon) {
        stop3();

        //create & execute the task
        logLine("doLookup(): starting new task...");
        task = new LookupTask();

        //kick off the timeout
        handler.postDelayed(timeoutTask, TIMEOUT_MS);

        task.execute(lat, lon);
    }

    /**
     * Returns a cache key for the latitude and longitude
     * @param lat [-90, 90]
     * @param lon [-180, 180]
     * @return a string like: 33.5_-111.6
     */
    private String cacheKey(double lat, double lon) {
        // Snaps each coordinate to a 0.05 degree grid and formats it with one decimal. Example:
        // lat 33.52 gives round(670.4) = 670, times 0.05 = 33.5; lon -111.62 gives round(-2232.4)
        // = -2232, which is -111.6; key "33.5_-111.6". findNearAnyResult parses keys back by
        // splitting at the underscore.
        return DECIMAL_FORMAT.format(Math.round(lat / 0.05) * 0.05) + "_" + DECIMAL_FORMAT.format(Math.round(lon / 0.05) * 0.05);
    }
    /**
     * Built with new String so it is a distinct object: result == NO_RESULT_SENTINEL in
     * getTimezone and onPostExecute tells a negative answer apart from any zone id, and null stays
     * free to mean a failed lookup.
     */
    private static final String NO_RESULT_SENTINEL = new String("NO_RESULT");  //compared by reference as well as by value
    /**
     *
     * @param lat
     * @param lon
     * @return null if miss, valid Olsen time zone id if hit, NO_RESULT_SENTINEL if negative cached.
     */
    private synchronized String getCached(double lat, double lon) {
        String key = cacheKey(lat, lon);
        return cache.get(key);
    }

    private final static String GOOGLE_BROWSER_KEY = "YOUR_GOOGLE_API_KEY";

    /**
     * Runs on the LookupTask thread. Builds the request from the settings' base URL, then caches
     * and returns the zone id. It returns NO_RESULT_SENTINEL when the reply has a raw offset but
     * no id, or an id unknown to TimeZone. On an IO or JSON error, including a reply with neither
     * field, it caches nothing and returns null, which onPostExecute reports as UNKNOWN_ERROR.
     */
    private String queryGeonames(double lat, double lon) {
        OkHttpClient httpClient = new OkHttpClient();

        String osenTimeZoneId = null;
        utcTime.setToNow();
        try {
            String uri = SettingsManager.getInstance().getTimezoneServiceUrl() + "/timezoneJSON?lat=" + String.valueOf(lat) + "&lng=" + String.valueOf(lon) + "&username=" + username;
            Request request = new Request.Builder().url(uri).build();
            Response response = httpClient.newCall(request).execute();
            String s = response.body().string();
            logLine("getValueFromGeonamesService(): response: " + s.toString());

            JSONObject json = new JSONObject(s.toString());
            if (json.has("rawOffset") && !json.has("timezoneId")) {
                // no mapping to timezoneId
                logLine("getValueFromGeonamesService(): has rawOffset, but no timezoneId");
                osenTimeZoneId = NO_RESULT_SENTINEL;
            } else {
                osenTimeZoneId = json.getString("timezoneId");
                if (!isValidZoneId(osenTimeZoneId)) {
                    logLine("getValueFromGeonamesService(): invalid time zone: " + osenTimeZoneId);
                    osenTimeZoneId = NO_RESULT_SENTINEL;
                }
            }
            // Only reached when parsing succeeded, so network and parse failures are retried on
            // the next request for the cell.
            cacheValue(lat, lon, osenTimeZoneId);
        } catch (JSONException e) {
            logLine("getValueFromGeonamesService(): ClientProtocol Exception " + e);
        } catch (IOException e) {
            logLine("getValueFromGeonamesService(): IOException " + e);
        }
        return osenTimeZoneId;
    }

    /**
     * Asks the time zone service for the zone at the current UTC time, sent as seconds since the
     * epoch (toMillis / 1000). OVER_QUERY_LIMIT sets googleDisabled and returns null without
     * caching; any other non-OK status returns NO_RESULT_SENTINEL, also uncached.
     */
    private String queryGoogle(double lat, double lon) {
        OkHttpClient httpClient = new OkHttpClient();
        String osenTimeZoneId = null;
        utcTime.setToNow();
        try {
            String uri = "https://maps.googleapis.com/maps/api/timezone/json?location=" + String.valueOf(lat) + ',' + String.valueOf(lon) + "&timestamp=" + (utcTime.toMillis(true) / 1000) + "&key=" + GOOGLE_BROWSER_KEY;
            Request request = new Request.Builder().url(uri).build();
            Response response = httpClient.newCall(request).execute();
            String s = response.body().string();
            logLine("getValueFromGoogleService(): response: " + s.toString());

            JSONObject json = new JSONObject(s.toString());
            String status = json.getString("status");
            if ("OVER_QUERY_LIMIT".equals(status)) {
                googleDisabled = true;
                return null;
            }
            if (!"OK".equals(status)) {
                return NO_RESULT_SENTINEL;
            }
            osenTimeZoneId = json.getString("timeZoneId");
            if (!isValidZoneId(osenTimeZoneId)){
                logLine("getValueFromGoogleService(): invalid time zone: " + osenTimeZoneId);
                cacheValue(lat, lon, NO_RESULT_SENTINEL);
                return osenTimeZoneId;
            }
            cacheValue(lat, lon, osenTimeZoneId);
        } catch (JSONException e) {
            logLine("getValueFromGoogleService(): JSONException Exception " + e);
        } catch (IOException e) {
            logLine("getValueFromGoogleService(): IOException " + e);
        }
        return osenTimeZoneId;
    }

    /**
     * Returns true if the time zone id is one of java.util.TimeZone's available ids
     */
    private static boolean isValidZoneId(String zoneId) {
        // Linear scan of the platform's zone ids; a null id matches nothing, so it counts as
        // invalid.
        String[] s = TimeZone.getAvailableIDs();
        for (int ii = 0; ii < s.length; ii++) {
            if (s[ii].equals(zoneId)) {
                return true;
            }
        }
        return false;
    }

    private static void logLine(String message) {
        Logger.log("TimezoneService: " + message);
    }

    //if there's a cached result closer than MAX_DISTANCE_DEGREES to plottingLat/Lon, use it instead
    //this depends on the cache key format so the cached point can be parsed back from the key.
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0");
    /**
     * Scans every cached cell and skips negative entries. It parses the cell centre back from its
     * key and returns the first positive value whose GeoUtil.distance is under
     * MAX_DISTANCE_DEGREES. HashMap iteration order is unspecified, so the value is the first
     * close one found, not necessarily the nearest. A parse failure ends the scan with null.
     */
    public synchronized String findNearAnyResult(double plottingLat, double plottingLon) {
        String value = null;
        for (String key : cache.keySet()) {
            value = cache.get(key);
            // Reference comparison works here because negative entries hold the sentinel object
            // itself.
            if (key.indexOf('_') != -1 && value != NO_RESULT_SENTINEL) {
                try {
                    String latString = key.substring(0, key.indexOf('_'));
                    String lonString = key.substring(key.indexOf('_') + 1, key.length());
                    logLine("latString: " + latString + " lonString: " + lonString);
                    // Parsed with the same DECIMAL_FORMAT that built the key, so the key format
                    // and this parsing must change together.
                    double cachedLat = DECIMAL_FORMAT.parse(latString).doubleValue();
                    double cachedLon = DECIMAL_FORMAT.parse(lonString).doubleValue();
                    double distance = GeoUtil.distance(plottingLat, plottingLon, cachedLat, cachedLon);
                    if (distance < MAX_DISTANCE_DEGREES) {
                        logLine("getNearAnyResult(): found result! distance: " + distance);
                        return value;
                    } else {
                        logLine("getNearAnyResult(): too far: (" + plottingLat + ", " + plottingLon + ") vs cache(" + cachedLat + ", " + cachedLon + ") distance: " + distance);
                    }
                } catch (Exception ex) {
                    logLine("getNearAnyResult(): exception!");
                    break;
                }
            }
        }
        return null;
    }

    //search most recent lookup
    public String findNearLastResult(double plottingLat, double plottingLon) {
        synchronized (TimezoneService.class) {
            if (lastLat != -1.0 && lastLon != -1.0 && !"".equals(lastValue) && !NO_RESULT_SENTINEL.equals(lastValue)) {
                double distance = GeoUtil.distance(plottingLat, plottingLon, lastLat, lastLon);
                logLine("getNearLastResult(): checking against last resolved result... distance: " + distance);
                if (distance < MAX_DISTANCE_DEGREES) {
                    return lastValue;
                }
            }
            logLine("getNearLastResult(): no last result to compare to: " + lastLat + " " + lastLon + " last value: " + lastValue);
            return null;
        }
    }

    /**
     * Shared UTC clock; queryGoogle sets it to now to build the request timestamp.
     */
    private static final Time utcTime = new Time("UTC");

    /**
     * Task to query remote service(s) and return result from a background thread
     * Used to avoid the main thread
     */
    private class LookupTask extends AsyncTask<Double, Void, String> {

        /**
         * Pause before querying, so a newer startLookup (for example while the user pans) can
         * cancel this task first. cancel(true) interrupts the sleep, and the exception makes the
         * task return null.
         */
        private static final int DELAY_MS = 100;

        /**
         * Kept for the log messages in onPostExecute.
         */
        private double lat, lon;

        @Override
        protected String doInBackground(Double... params) {
            try {
                //start as a delayed task to allow for panning UX
                lat = params[0].doubleValue();
                lon = params[1].doubleValue();

                Thread.sleep(DELAY_MS);

                if (!isCancelled()) {
                    log("GetValueTask.doInBackground(): >>> calling web service");
                    // Any provider value other than GOOGLE falls through to GEONAMES.
                    switch (provider) {
                        case GOOGLE:
                            return queryGoogle(params[0].doubleValue(), params[1].doubleValue());
                        default:
                        case GEONAMES:
                            return queryGeonames(params[0].doubleValue(), params[1].doubleValue());
                    }
                }
            }
            catch (Exception ex) {
                // Interruption from cancel(true) and any runtime error end here; the null result
                // becomes UNKNOWN_ERROR if the task was not cancelled.
                log("GetValueTask.doInBackground(): exception: " + ex);
            }
            return null;
        }

        //sends the result to the callback
        @Override
        protected void onPostExecute(final String result) {
            // Removed first so the timeout cannot fire and report TIMEOUT after a result has been
            // delivered.
            handler.removeCallbacks(timeoutTask);   //kill the watchdog timer

            // Delivery is posted to the handler, so the callback runs in a later message on the
            // handler's thread.
            if (!isCancelled()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // null means the lookup failed (network, parse, quota or interruption) and
                        // nothing was cached.
                        if (result == null) {
                            log("GetValueTask(): Failure: unknown error for: " + lat + ", " + lon);
                            if (callback != null) {
                                callback.onError(LookupError.UNKNOWN_ERROR);
                            }
                        }
                        else if (result == NO_RESULT_SENTINEL) {
                            log("GetValueTask(): Failure: service had no result for location for: " + lat + ", " + lon);
                            if (callback != null) {
                                callback.onError(LookupError.NO_RESULT);
                            }
                        }
                        else {  //positive result
                            log("GetValueTask(): Success: result: " + result + " for: " + lat + ", " + lon);
                            if (callback != null) {
                                callback.onResult(result);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Answers from the cache synchronously when it can, otherwise starts an asynchronous lookup.
     * When the GOOGLE provider is disabled, it reports SERVICE_DISABLED and then starts a GEONAMES
     * lookup, so the caller later gets a second callback.
     */
    public void getTimezone(double lat, double lon) {
        String cachedValue = getCached(lat, lon);
        if (cachedValue != null) {
            // Identity check against the sentinel marks a negative cache entry; the cell is not
            // queried again until clearCache.
            if (cachedValue == NO_RESULT_SENTINEL) {    //negative cached
                logLine("getTimezone(): cache hit (NO_RESULT_SENTINEL): returning failure");
                if (callback != null) {
                    callback.onError(LookupError.NO_RESULT);
                }
            } else {    //positive cached
                logLine("getTimezone(): cache hit (" + cachedValue + "): returning success");
                if (callback != null) {
                    callback.onResult(cachedValue);
                }
            }
            return;
        }
        //PINCH HITTER: check against the most recently returned result, use that.
        //-this allows the user panning around in the ocean to have something register
        String pinchHitter = findNearLastResult(lat, lon);
        if (pinchHitter != null) {
            if (callback != null) {
                logLine("getTimezone(): got result near last result: " + pinchHitter);
                callback.onResult(pinchHitter);
            }
            return;
        }
        //PINCH HITTER: check against ANY result in the cache
        pinchHitter = findNearAnyResult(lat, lon);
        // Unlike the last-result check, a hit here returns only when a callback is set; with no
        // callback the method goes on to start a lookup.
        if (pinchHitter != null) {
            if (callback != null) {
                logLine("getTimezone(): got result near ANY result: " + pinchHitter);
                callback.onResult(pinchHitter);
                return;
            }
        }
        //this is a cache miss if we got here...
        switch (provider) {
            case GOOGLE: {
                if (!googleDisabled) {
                    logLine("getTimezone(): cache miss: using GOOGLE provider");
                    startLookup(lat, lon);
                } else {
                    logLine("getTimezone(): cache miss: is disabled, switching to geonames");
                    // The provider switch and the fallback lookup happen only when a callback is
                    // set; without one nothing is started and provider stays GOOGLE.
                    if (callback != null) {
                        callback.onError(LookupError.SERVICE_DISABLED);
                        provider = Provider.GEONAMES;        //also switch back to the geonames provider
                        startLookup(lat, lon);
                    }
                }
            }
            break;
            default:
            // GEONAMES and any other value start a lookup directly.
            case GEONAMES: {
                logLine("getTimezone(): cache miss: using GEONAMES provider");
                startLookup(lat, lon);
            }
            break;
        }
    }

    /**
     * Takes effect for results delivered later, including those of a lookup already running, since
     * the timeout and onPostExecute read the field when they report.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Cancels the running task, interrupting its sleep or request, and removes the pending timeout
     * so no TIMEOUT is reported for it. The task field is left set; cancelling a finished task has
     * no effect.
     */
    public void stop3() {
        if (task != null) {
            handler.removeCallbacks(timeoutTask);

            logLine("stop(): Cancelling current task");
            task.cancel(true);
        }
    }
}

package com.dorrevan.app.module.ephemeris.photoopportunity;

import android.os.AsyncTask;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.proprietary.astronomy.provider.CustomMoonProvider;
import com.dorrevan.proprietary.astronomy.provider.CustomPlanetProvider;
import com.dorrevan.proprietary.astronomy.provider.CustomSunProvider;
import com.dorrevan.proprietary.astronomy.provider.MoonProvider;
import com.dorrevan.proprietary.astronomy.provider.SunProvider;

import app.altitude.AltitudePeriod;
import app.altitude.DoubleRange;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import logging.Logger;

/**
 * SINGLETON - use getInstance()
 *
 * This class manages the photo opportunity lists.  These lists are shared, therefore their
 * generation and access is handled by this class.
 *
 * Access is done by registering a callback and bundling a request.
 *
 * Once the request has been started, the callback interface will be notified when the job is
 * started and when the results are returned.
 *
 * This class also generates the lists of the surrounding months in the background.
 */

public class PhotoOpportunityListManager {
    private static PhotoOpportunityListManager instance = new PhotoOpportunityListManager();

    private List<PhotoOpportunity> opportunities;
    private List<PhotoOpportunity> mergedOpportunities;
    private List<ResultCallback> callbacks;
    private List<ResultCallback> pendingCallbacks;

    private OpportunityTask currentTask;

    private long configVersion;         // If this changes, the current maps will be cleared
    private long lastConfigVersion;     // used to detect a change in config version
    private List<UpdateListener> updateListeners;       // Called when the list updates

    private Map<String, List<PhotoOpportunity>> monthlyCache;
    private List<String> pendingKeys;   // Contains a list of all keys that have a task registered for them
    private List<MonthlyOpportunityTask> monthTasks;    // Background month tasks, cancelled when the caches are cleared
    private String lastGlobalKey;       // Used to detect when the global state has changed for all calculations
    private String lastCalcKey;         // Used to determine if new compute should be launched

    private PhotoOpportunityListManager() {
        this.opportunities = new ArrayList<>();
        this.mergedOpportunities = new ArrayList<>();
        this.callbacks = new ArrayList<>();
        this.pendingCallbacks = new ArrayList<>();
        this.currentTask = null;
        this.configVersion = -1;
        this.lastConfigVersion = 1;
        this.updateListeners = new ArrayList<>();
        this.monthlyCache = new TreeMap<>();
        this.pendingKeys = new Vector<>();
        this.monthTasks = new ArrayList<>();
        this.lastGlobalKey = "";
        this.lastCalcKey = "";
    }

    public static PhotoOpportunityListManager getInstance() {
        return instance;
    }

    public void addUpdateListener(UpdateListener listener) {
        if(!updateListeners.contains(listener)) updateListeners.add(listener);
    }

    public void removeUpdateListener(UpdateListener listener) {
        if(updateListeners.contains(listener)) updateListeners.remove(listener);
    }

    private static final DecimalFormat coordFormat = new DecimalFormat("0.0");

    /**
     * Returns the location part of the keys used for storing/retrieving the monthly calculated cache items,
     * with the coordinates rounded to steps of 0.05
     * @param lat
     * @param lon
     */
    public static String buildLocationKey(double lat, double lon) {
        double delta = 0.05;
        DecimalFormat format = coordFormat;

        // Coordinates snap to a 0.05 degree grid, but the format keeps only one decimal place. For
        // example, 47.63 rounds to 47.65 and prints as "47.6" or "47.7" depending on
        // DecimalFormat's rounding. Nearby points can therefore share a key.
        double roundedLat = Math.round(lat/delta)*delta;
        double roundedLon = Math.round(lon/delta)*delta;

        return format.format(roundedLat) + "_" + format.format(roundedLon);
    }

    private String buildGlobalKey(OpportunityRequest request) {
        TimeZone timeZone = request.getTimeZone();
        double lat = request.getLatitude();
        double lon = request.getLongitude();

        String key = buildLocationKey(lat,lon) + "_" + timeZone.getID();

        return key;
    }

    private String buildMonthKey(OpportunityRequest request) {
        TimeZone timeZone = request.getTimeZone();
        double lat = request.getLatitude();
        double lon = request.getLongitude();
        long triggerTime = request.getTime();

        // if we have a cached list for this month, we will not attempt a calculation
        String mstr = "";
        int year = 0;
        Calendar c = Calendar.getInstance(); // get year and month
        c.setTimeZone(timeZone);
        c.setTimeInMillis(triggerTime);
        int month = c.get(Calendar.MONTH);
        // Calendar.MONTH starts at zero, so January becomes "00" and December "11". Padding to two
        // digits keeps the string order of the keys the same as the date order.
        mstr = (month < 10 ? "0" : "") + month;
        year = c.get(Calendar.YEAR);

        String locationKey = buildLocationKey(lat, lon);
        return locationKey + "_" + year + "_" + mstr + "_" + timeZone.getID();
    }

    public List<PhotoOpportunity> mergeMonthlyLists() {
        Logger.log("getMergedPhotoOpportunityList: keys to merge: " + monthlyCache.keySet().size());
        List<PhotoOpportunity> result = new ArrayList<>();
        Set<String> keys = monthlyCache.keySet();
        PhotoOpportunity last = null;
        // monthlyCache is a TreeMap, so the keys come back in string order. The year comes before
        // the zero-padded month in the key, so for one location and time zone this is date order.
        // The global-key check empties the cache whenever the location or time zone changes, so
        // all keys here share one prefix.
        for(String key: keys) {
            List<PhotoOpportunity> pieces = monthlyCache.get(key);
            // merge
            for(PhotoOpportunity op: pieces) {
                if(last == null) {
                    result.add(op);
                    last = op;
                } else {
                    // Months overlap, so the same opportunity can appear in two cached lists. Only
                    // entries that start later than the last one added, or at the same time without
                    // being added already, are kept, which removes the overlap, provided each
                    // monthly list is sorted.
                    if(op.getTimeRange().getStart() > last.getTimeRange().getStart() ||
                            (op.getTimeRange().getStart() == last.getTimeRange().getStart() && !result.contains(op))) {
                        result.add(op);
                        last = op;
                    }
                }
            }
        }
        return result;
    }

    public synchronized void requestMonthList(OpportunityRequest request,
                                              ResultCallback callback,
                                              Set<PhotoOpportunity.OpportunityType> types,
                                              Map<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig> configs) {
        boolean callbackWasAdded = false;

        // Before doing anything, check the change of config version. This indicates that the configs
        // have change and all caches are invalid.
        if(lastConfigVersion != configVersion) {
            Logger.log("PhotoOpportunityListManager.getMonthListAsync(): clearing all caches as filter or config has changed!");
            if(currentTask != null) {
                // Cancelling the task prevents its onPostExecute from running, so stale results
                // never reach the cache. Background month tasks are cancelled below for the same
                // reason.
                currentTask.cancel(true); // stop the computation thread if its running
                currentTask = null;
            }
            lastCalcKey = "";
            monthlyCache.clear();       // remove all cached lists
            mergedOpportunities.clear();
            // pendingKeys is cleared so the months that were in flight can be scheduled again
            // under the new state.
            pendingKeys.clear(); // Allows the calculation of the once pending months
            for(MonthlyOpportunityTask task: monthTasks) {
                task.cancel(true);
            }
            monthTasks.clear();
        }
        lastConfigVersion = configVersion;

        // The global key is a key that resembles the overall state of the astronomy data
        // i.e. lat, lon, timezone
        String globalKey = buildGlobalKey(request);
        // lastGlobalKey starts as "", so the first request always counts as a change of location
        // or time zone.
        if(!globalKey.equals(lastGlobalKey)) {
            Logger.log("PhotoOpportunityListManager.getMonthListAsync(): global data key changed, clearing caches!");
            if(currentTask != null) {
                currentTask.cancel(true);
                currentTask = null;
            }
            lastCalcKey = ""; // this will trigger new processing/threading, all caches are invalid at this point
            monthlyCache.clear();       // remove all cached lists
            mergedOpportunities.clear();
            pendingKeys.clear();
            for(MonthlyOpportunityTask task: monthTasks) {
                task.cancel(true);
            }
            monthTasks.clear();
        }
        lastGlobalKey = globalKey;

        // Each calculated data set is mapped to a key over a time frame
        // needed to identify a unique key for each calculation set
        String calcKey = buildMonthKey(request);
        // if we had a previous calculation key for the same month, return the same result.
        if(calcKey.equals(lastCalcKey) && monthlyCache.containsKey(calcKey) && mergedOpportunities != null) {
            Logger.log("PhotoOpportunityListManager.getMonthListAsync(): cached, previous calc key, doing nothing");
            callback.onResult(mergedOpportunities, true);
            return;
        }

        Logger.log("PhotoOpportunityListManager.getMonthListAsync(): calcKey: " + calcKey + " cached? " + monthlyCache.containsKey(calcKey));
        lastCalcKey = calcKey;
        // do we have a cached result for the requested calc key before running any tasks
        if(monthlyCache.containsKey(calcKey) && mergedOpportunities != null) {
            Logger.log("PhotoOpportunityListManager.getMonthListAsync(): have cached list, executing immediately: " + opportunities.size() + " " + lastCalcKey);
            callback.onResult(mergedOpportunities, true);
            scheduleMonthFetches(request, types, configs);
            // we have a cached result - we leave!
        } else {
            // We need to calculate, manage callbacks and tasks
            // register the callback only once
            if(!pendingCallbacks.contains(callback)) {
                pendingCallbacks.add(callback);
                callbackWasAdded = true;
            }
            // Only one foreground task is kept at a time. pendingCallbacks is shared with that
            // task and is emptied when its results are delivered.
            if(currentTask == null) {
                Logger.log("PhotoOpportunityListManager.getMonthListAsync(): creating new task");
                currentTask = (MonthlyOpportunityTask)new MonthlyOpportunityTask(request, pendingCallbacks, types, configs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                scheduleMonthFetches(request, types, configs);
            } else {
                // A task running for another month is cancelled and replaced. The pending
                // callbacks carry over to the new task, so waiters still get a result.
                if(!calcKey.equals(buildMonthKey(currentTask.getRequest()))) {
                    Logger.log("PhotoOpportunityListManager.getMonthListAsync(): cancelling task, creating new task");
                    currentTask.cancel(true);
                    currentTask = (MonthlyOpportunityTask)new MonthlyOpportunityTask(request, pendingCallbacks, types, configs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    scheduleMonthFetches(request, types, configs);
                } else {
                    // Task in progress that is on the requested key, do nothing since its already
                    // calculating!
                    Logger.log("PhotoOpportunityListManager.getMonthListAsync(): task running lets let it finish - calling preexecute");
                    // A callback that was already registered has already had onStarted for this
                    // task, so only a newly added one is told here.
                    if(callbackWasAdded) {
                        callback.onStarted();  // a newly added callback is notified of the already running task
                    }
                }
            }
        }
    }

    private void scheduleMonthFetches(OpportunityRequest inRequest, final Set<PhotoOpportunity.OpportunityType> types, final Map<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig> configs) {
        // schedule the rest of the requests
        // Generate & start requests for the surrounding months
        final TimeZone timeZone = inRequest.getTimeZone();
        double lat = inRequest.getLatitude();
        double lon = inRequest.getLongitude();
        long triggerTime = inRequest.getTime();

        Calendar c = Calendar.getInstance();
        c.setTimeZone(timeZone);
        c.setTimeInMillis(triggerTime);
        // The date is pinned to the 12th of the month so that adding or subtracting months never
        // rolls past a short month's end. For example, from the 31st of January, one month on
        // would land in March.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 12,0,0,0);

        final double lat2 = lat;
        final double lon2 = lon;
        int months = 8;
        // This covers the 8 months after the current one. The loop that follows covers the 5
        // months before it.
        for(int i = 0; i < months; i++) {
            c.add(Calendar.MONTH, 1);
            // After a few iterations, this will be the current month + n months
            int year = c.get(Calendar.YEAR);
            String mstr = "";
            int month = c.get(Calendar.MONTH);
            mstr = (month < 10 ? "0" : "") + month; // this is the number in format 06, etc
            final String key2 = buildLocationKey(lat2,lon2) + "_" + year + "_" + mstr + "_" + timeZone.getID(); // built based on the current month in iteration, not shared by each itertation
            // A month is skipped if it is cached or already pending, so repeated requests never
            // queue the same month twice.
            if(!monthlyCache.containsKey(key2) && !pendingKeys.contains(key2)) {
                Logger.log("PhotoOpportunityListManager.getMonthListAsync(): adding + task for key: " + key2);
                List<ResultCallback> cbs = new ArrayList<>();
                cbs.add(new ResultCallback() {
                    @Override
                    public void onStarted() {

                    }

                    @Override
                    public void onResult(List<PhotoOpportunity> opportunities, boolean fromCache) {
                        // on result, we clear the pending key and notify the update listeners
                        pendingKeys.remove(key2);
                        for(UpdateListener listener: updateListeners) {
                            listener.onUpdated(mergedOpportunities);
                        }
                    }
                });
                if(!pendingKeys.contains(key2)) {
                    pendingKeys.add(key2);
                }
                MonthlyOpportunityTask task = new MonthlyOpportunityTask(new OpportunityRequest(lat2, lon2, c.getTimeInMillis(), timeZone), cbs, types, configs);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                monthTasks.add(task);
            } else {
                Logger.log("PhotoOpportunityListManager.getMonthListAsync(): skipping + cached task for key: " + key2);
            }
        }
        // schedule the back track requests
        c.setTimeInMillis(triggerTime);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 12,0,0,0);
        months = 5;
        for(int i = 0; i < months; i++) {
            c.add(Calendar.MONTH, -1); // subtract one
            // After a few iterations, this will be the current month - n months
            int year = c.get(Calendar.YEAR);
            String mstr = "";
            int month = c.get(Calendar.MONTH);
            mstr = (month < 10 ? "0" : "") + month; // this is the number in format 06, etc
            final String key2 = buildLocationKey(lat2,lon2) + "_" + year + "_" + mstr + "_" + timeZone.getID(); // built based on the current month in iteration, not shared by each itertation
            if(!monthlyCache.containsKey(key2) && !pendingKeys.contains(key2)) {
                Logger.log("PhotoOpportunityListManager.getMonthListAsync(): adding - task for key: " + key2);
                List<ResultCallback> cbs = new ArrayList<>();
                cbs.add(new ResultCallback() {
                    @Override
                    public void onStarted() {

                    }

                    @Override
                    public void onResult(List<PhotoOpportunity> opportunities, boolean fromCache) {
                        // on result, we clear the pending key and notify the update listeners
                        pendingKeys.remove(key2);
                        for(UpdateListener listener: updateListeners) {
                            listener.onUpdated(mergedOpportunities);
                        }
                    }
                });
                if(!pendingKeys.contains(key2)) {
                    pendingKeys.add(key2);
                }
                MonthlyOpportunityTask task = new MonthlyOpportunityTask(new OpportunityRequest(lat2, lon2, c.getTimeInMillis(), timeZone), cbs, types, configs);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                monthTasks.add(task);
            } else {
                Logger.log("PhotoOpportunityListManager.getMonthListAsync(): skipping - cached task for key: " + key2);
            }
        }
    }
    // Callbacks

    public void removeCallback(ResultCallback callback) {
        if(callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
        pendingCallbacks.remove(callback);
    }

    // a changed version clears the caches on the next request
    public void setConfigVersion(long version) {
        configVersion = version;
    }

    public interface ResultCallback {
        public void onStarted();
        public void onResult(List<PhotoOpportunity> opportunities, boolean fromCache);
    }

    public interface UpdateListener {
        public void onUpdated(List<PhotoOpportunity> opportunities);
    }

    public static class OpportunityRequest {
        private double latitude;
        private double longitude;
        private TimeZone timeZone;
        private long time;

        public OpportunityRequest(double lat, double lon, long time, TimeZone timeZone) {
            this.latitude = lat;
            this.longitude = lon;
            this.time = time;
            this.timeZone = timeZone;
        }

        public long getTime() {
            return time;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public TimeZone getTimeZone() {
            return timeZone;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            OpportunityRequest that = (OpportunityRequest) o;

            if (Double.compare(that.latitude, latitude) != 0) return false;
            if (Double.compare(that.longitude, longitude) != 0) return false;
            if (time != that.time) return false;
            return !(timeZone != null ? !timeZone.equals(that.timeZone) : that.timeZone != null);

        }

        @Override
        public int hashCode() {
            int result;
            long temp;
            temp = Double.doubleToLongBits(latitude);
            result = (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(longitude);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            result = 31 * result + (int) (time ^ (time >>> 32));
            result = 31 * result + (timeZone != null ? timeZone.hashCode() : 0);
            return result;
        }
    }

    // AsyncTasks for list generation

    private class OpportunityTask extends AsyncTask<Void,Void,List<PhotoOpportunity>> {
        private OpportunityRequest request;
        private Set<PhotoOpportunity.OpportunityType> types;
        private Map<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig> configs;
        /**
         * Steps of 1/720 of a day equal 2 minutes. The same value is also held in the local
         * variable step.
         */
        private static final double STEP_DAYS = 1.0/720; // 2 minutes

        public OpportunityTask(OpportunityRequest request, Set<PhotoOpportunity.OpportunityType> types, Map<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig> configs) {
            this.request = request;
            this.types = types;
            this.configs = configs;
        }

        private OpportunityTask() {
            this.request = null;
        }

        public Map<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig> getConfigs() {
            return configs;
        }

        public OpportunityRequest getRequest() {
            return request;
        }

        public Set<PhotoOpportunity.OpportunityType> getTypes() {
            return types;
        }

        @Override
        protected List<PhotoOpportunity> doInBackground(Void... params) {
            Logger.log("PhotoOpportunityListManager: task: doInBackground...");
            TimeZone timeZone = request.getTimeZone();
            double lat = request.getLatitude();
            double lon = request.getLongitude();
            long triggerTime = request.getTime();
            // Setups up the calendar for this time zone & julian day
            Calendar c = Calendar.getInstance();
            c.setTimeZone(timeZone);
            c.setTimeInMillis(triggerTime);
            // This covers a whole year, 365 or 366 days depending on the request's local year,
            // starting one day before the request. One extra day is added so the end is covered
            // too.
            int days = c.getActualMaximum(Calendar.DAY_OF_YEAR);
            // millisToJulianDay is UTC based
            double start = AstronomyUtil.millisToJulianDay(request.getTime()) - 1; // julian day one day before the request time
            return computeOpportunities(start, days + 1, lat, lon, this.getTypes(), this.getConfigs());
        }

        protected List<PhotoOpportunity> computeOpportunities(double start, int days, double lat, double lon, Set<PhotoOpportunity.OpportunityType> types, Map<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig> configs) {

            // iterate over calculation core resources and populate the eventList with photo opportunites that satisfy our types
            ArrayList<PhotoOpportunity> list = new ArrayList<>();

            // Allocate various providers used for setting up calculation of photo opportunities
            MoonProvider moonProvider = new MoonProvider();
            // -18 degrees is the sun altitude used here for night. Times when the sun is below it
            // count as dark.
            CustomSunProvider night = new CustomSunProvider(-18);
            List<AltitudePeriod> temp, milkyWayRanges, crescentMoonRanges, sunlightTimes, temp2;
            List<DoubleRange> darkness, fullMoonRanges;
            PhotoOpportunityConfig config;
            double step = 1.0/720.0;

            // First, we process milky way center times if this type is requested
            if(types.contains(PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY) || types.contains(PhotoOpportunity.OpportunityType.TOTAL_DARKNESS)) {
                // pre-calculate common periods, we process this case first
                milkyWayRanges = AltitudePeriod.findPeriodsInRange(start, days, 0.01, AltitudePeriod.Side.BELOW);
                List<AltitudePeriod> moonTimes = AltitudePeriod.getAltitudePeriods2(moonProvider, start, days, lat, lon, false, AltitudePeriod.Side.BELOW); // gets all moon down periods
                // we find the time ranges when the night occurs and the moon is down
                darkness = AltitudePeriod.intersectWithRanges(AltitudePeriod.getAltitudePeriods2(night, start, days, lat, lon, false, AltitudePeriod.Side.BELOW), AltitudePeriod.unionRanges(moonTimes, milkyWayRanges));

                if(types.contains(PhotoOpportunity.OpportunityType.TOTAL_DARKNESS)) {
                    List<PhotoOpportunity> total = PhotoOpportunity.createFromDoubleRangeList(darkness, PhotoOpportunity.OpportunityType.TOTAL_DARKNESS, lat, lon, step);
                    list.addAll(total);
                }

                if(types.contains(PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY)) { // user wants to know specifically when milky way center is in the sky
                    config = configs.get(PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY);
                    List<DoubleRange> milkyWay; // final result
                    // intersect with center of milky way between altitude periods
                    if (config.getAltitudeMax() == 90) { // the maximum range
                        List<AltitudePeriod> milkyWayCenterTimes;
                        milkyWayCenterTimes = AltitudePeriod.getAltitudePeriods2(new CustomPlanetProvider(config.getAltitudeMin()), start, days, lat, lon, true, AltitudePeriod.Side.ABOVE);
                        milkyWay = AltitudePeriod.intersectWithRanges(milkyWayCenterTimes, darkness); // mwct intersect dark times
                    } else {
                        List<AltitudePeriod> milkyWayCenterTimesAbove = AltitudePeriod.getAltitudePeriods2(new CustomPlanetProvider(config.getAltitudeMin()), start, days, lat, lon, true, AltitudePeriod.Side.ABOVE); // greater than min altitude
                        List<AltitudePeriod> milkyWayCenterTimesBelow = AltitudePeriod.getAltitudePeriods2(new CustomPlanetProvider(config.getAltitudeMax()), start, days, lat, lon, true, AltitudePeriod.Side.BELOW); // less than max altitude
                        List<DoubleRange> milkyWayDoubles = DoubleRange.intersectAll(AltitudePeriod.intersectPeriods(milkyWayCenterTimesAbove, milkyWayCenterTimesBelow), darkness); // final range, dropping the list typing though, we pass DoubleRange list to PO
                        milkyWay = milkyWayDoubles;
                    }
                    List<PhotoOpportunity> total = PhotoOpportunity.createFromDoubleRangeList(milkyWay, PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY, lat, lon, step);
                    list.addAll(total);
                }
            }

            // The cancellation checks return null, and AsyncTask does not pass that to
            // onPostExecute after cancel.
            if(isCancelled()) return null;

            // Calculate and process full moon
            if(types.contains(PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNRISE) ||
               types.contains(PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNSET) ||
               types.contains(PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNRISE) ||
               types.contains(PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNSET)) {
                SunProvider sunProvider = new SunProvider();
                sunlightTimes = AltitudePeriod.getAltitudePeriods2(sunProvider, start, days, lat, lon, false, AltitudePeriod.Side.ABOVE); // get sunlight ranges

                // Setup full moon rises and sets (time ranges)
                if(types.contains(PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNRISE) || types.contains(PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNSET)) {
                    // The sunrise config is used for both the sunrise and sunset full moon types.
                    // Any config stored for FULL_MOON_AT_SUNSET is not read.
                    config = configs.get(PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNRISE);
                    List<AltitudePeriod> fullMoonIllumination = AltitudePeriod.findPeriodsInRange(start, days, config.getIlluminationMin()/100.0, AltitudePeriod.Side.ABOVE);

                    List<DoubleRange> fullMoonAltitudes = AltitudePeriod.intersectPeriods(AltitudePeriod.getAltitudePeriods2(new CustomMoonProvider(config.getAltitudeMin()), start, days, lat, lon, true, AltitudePeriod.Side.ABOVE),
                                                                        AltitudePeriod.getAltitudePeriods2(new CustomMoonProvider(config.getAltitudeMax()), start, days, lat, lon, true, AltitudePeriod.Side.BELOW));

                    // Apply the altitude range
                    fullMoonRanges = AltitudePeriod.intersectWithRanges(fullMoonIllumination, fullMoonAltitudes);

                    // expand the sunlight periods by the configured minutes around sunrise and sunset
                    List<DoubleRange> afterSunlight = AltitudePeriod.expandRanges(sunlightTimes, config.getSunriseAfterMinutes()/60.0/24.0, config.getSunriseBeforeMinutes()/60.0/24.0, true);
                    List<DoubleRange> beforeSunlight = AltitudePeriod.expandRanges(sunlightTimes, config.getSunsetAfterMinutes()/60.0/24.0, config.getSunsetBeforeMinutes()/60.0/24.0, false);

                    // Apply the sunrise/set sunlightTimes
                    List<DoubleRange> fullMoonSunrise = DoubleRange.intersectAll(afterSunlight, fullMoonRanges); // Final rises/sets
                    List<DoubleRange> fullMoonSunset = DoubleRange.intersectAll(beforeSunlight, fullMoonRanges);

                    // convert doublerange list to photo opportunities
                    if(types.contains(PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNRISE)) {
                        List<PhotoOpportunity> total = PhotoOpportunity.createFromDoubleRangeList(fullMoonSunrise, PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNRISE, lat, lon, step);
                        list.addAll(total);
                    }
                    if(types.contains(PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNSET)) {
                        List<PhotoOpportunity> total = PhotoOpportunity.createFromDoubleRangeList(fullMoonSunset, PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNSET, lat, lon, step);
                        list.addAll(total);
                    }
                }

                if(isCancelled()) return null;

                // process crescent moon
                if(types.contains(PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNRISE) || types.contains(PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNSET)) {
                    // As with the full moon, crescent at sunset reuses the sunrise config.
                    config = configs.get(PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNRISE);

                    // build crescent moon time ranges (not full moon ranges!)
                    List<DoubleRange> crescentMoonRangesFinal;


                    // refine and apply ranges for time and illumination
                    temp = AltitudePeriod.findPeriodsInRange(start, days, config.getIlluminationMax() / 100.0, AltitudePeriod.Side.BELOW); // High illum
                    temp2 = AltitudePeriod.findPeriodsInRange(start, days, config.getIlluminationMin() / 100.0, AltitudePeriod.Side.ABOVE); // LOW illum
                    List<DoubleRange> illumRanges = AltitudePeriod.intersectPeriods(temp, temp2);

                    temp2 = AltitudePeriod.getAltitudePeriods2(new CustomMoonProvider(config.getAltitudeMin()), start, days, lat, lon, true, AltitudePeriod.Side.ABOVE); // ABOVE MIN
                    crescentMoonRanges = AltitudePeriod.getAltitudePeriods2(new CustomMoonProvider(config.getAltitudeMax()), start, days, lat, lon, true, AltitudePeriod.Side.BELOW); // LESS THAN MAX

                    List<DoubleRange> altitudeRanges = AltitudePeriod.intersectPeriods(temp2, crescentMoonRanges);
                    crescentMoonRangesFinal = DoubleRange.intersectAll(illumRanges, altitudeRanges);

                    List<DoubleRange> moonlightRiseTime = AltitudePeriod.expandRanges(sunlightTimes, config.getSunriseAfterMinutes() / 60.0 / 24.0, config.getSunriseBeforeMinutes() / 60.0 / 24.0, true);
                    List<DoubleRange> moonlightSetTime = AltitudePeriod.expandRanges(sunlightTimes, config.getSunsetAfterMinutes() / 60.0 / 24.0, config.getSunsetBeforeMinutes() / 60.0 / 24.0, false);

                    List<DoubleRange> crescentALL = DoubleRange.intersectAll(moonlightRiseTime, crescentMoonRangesFinal);
                    List<DoubleRange> crescentALL2 = DoubleRange.intersectAll(moonlightSetTime, crescentMoonRangesFinal);

                    if (types.contains(PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNRISE)) {
                        List<PhotoOpportunity> total = PhotoOpportunity.createFromDoubleRangeList(crescentALL, PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNRISE, lat, lon, step);
                        list.addAll(total);
                    }
                    if (types.contains(PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNSET)) {
                        List<PhotoOpportunity> total = PhotoOpportunity.createFromDoubleRangeList(crescentALL2, PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNSET, lat, lon, step);
                        list.addAll(total);
                    }
                }
            }

            if(isCancelled()) return null;
            // The list is sorted so that each monthly list is in time order, which the start-time
            // merge depends on.
            Collections.sort(list);
            return list;
        }

        @Override
        protected void onPostExecute(List<PhotoOpportunity> results) {
            super.onPostExecute(results);
            Logger.log("PhotoOpportunityListManager: task: onPostExecute...size: " + results.size());
            // This plain task delivers to the manager's callbacks list, not to pendingCallbacks.
            opportunities = results;
            List<PhotoOpportunity> a = opportunities;
            for(ResultCallback cb: callbacks) {
                cb.onResult(a, false);
            }
            callbacks.clear();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.log("PhotoOpportunityListManager: task: onPreExecute...");
            for(ResultCallback cb: callbacks) {
                cb.onStarted();
            }
        }
    }

    private class MonthlyOpportunityTask extends OpportunityTask {

        private List<ResultCallback> callbacks;

        public MonthlyOpportunityTask(OpportunityRequest request, List<ResultCallback> callbacks, Set<PhotoOpportunity.OpportunityType> types, Map<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig> configs) {
            super(request, types, configs);
            this.callbacks = callbacks;
        }

        @Override
        protected List<PhotoOpportunity> doInBackground(Void... params) {
            Logger.log("MonthlyPhotoOpportunityListGenerationTask: task: doInBackground...");
            TimeZone timeZone = getRequest().getTimeZone();
            double lat = getRequest().getLatitude();
            double lon = getRequest().getLongitude();
            long triggerTime = getRequest().getTime();
            // Setups up the calendar for this time zone & julian day
            Calendar c = Calendar.getInstance();
            c.setTimeZone(timeZone);
            c.setTimeInMillis(triggerTime);
            // This snaps the time to local midnight on the 1st of the month. Seconds are set to
            // zero, but milliseconds keep whatever the request time carried.
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1,0,0,0); // first day of the requested month

            // The window begins 7 days before the 1st of the month and covers 44 days, so it
            // overlaps about a week into each neighbouring month. The merge then drops entries
            // whose start is not later than the last one kept.
            double start = AstronomyUtil.millisToJulianDay(c.getTimeInMillis()) - 7; // julian day 1 week before the start of the month
            double days = 44;
            return computeOpportunities(start, (int)days, lat, lon, getTypes(), getConfigs());
        }

        @Override
        protected void onPostExecute(List<PhotoOpportunity> results) {
            // The cache key is rebuilt from this task's own request, so a background month fills
            // its own slot in the cache, not the slot of the month the user asked for.
            String key = buildMonthKey(getRequest());
            Logger.log("MonthlyPhotoOpportunityListManager: task: onPostExecute...size: " + results.size() + " key: " + key);
            // Results are written to the cache even if a newer request has already replaced
            // currentTask. Because a cancelled AsyncTask never reaches onPostExecute, only tasks
            // that ran to completion get here.
            monthlyCache.put(key, results);

            // The merged list is cleared in place and refilled, never replaced, so callers that
            // hold the list passed through onResult or onUpdated see the new contents.
            mergedOpportunities.clear();
            List<PhotoOpportunity> a = mergeMonthlyLists();
            mergedOpportunities.addAll(a);

            // The list given here is pendingCallbacks for the foreground task, or a one-element
            // list for a background month. Clearing it after delivery means each callback hears
            // about a result only once.
            if(callbacks != null) {
                for(ResultCallback cb: callbacks) {
                    cb.onResult(mergedOpportunities, false);
                }
                callbacks.clear();
            }
        }

        @Override
        protected void onPreExecute() {
            Logger.log("MonthlyPhotoOpportunityListGenerationTask: task: onPreExecute...");
            // This notifies the shared pendingCallbacks, not this task's own list, so a background
            // month fetch also calls onStarted on whatever foreground callbacks are still waiting.
            for(ResultCallback cb: pendingCallbacks) {
                cb.onStarted();
            }
        }
    }
}

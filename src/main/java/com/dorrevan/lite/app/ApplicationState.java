/*
 * Holds one process-wide copy of the viewing state: observer location, time, time zone, address
 * and elevation labels, the selected info pane and the time-machine settings. `initializeState`
 * fills it at startup from the saved last location in the default shared preferences and from the
 * time-zone settings. `enterExperienceMode` first snapshots the current state as a
 * `LocationExperience` kept by `LocationExperienceManager`, then loads the chosen experience;
 * `exitExperienceMode` loads that snapshot back. Both loading paths end by pushing the time zone
 * and location into the shared `SunMoonDataModel`. Loading a non-saved experience also rewrites
 * the demo preferences and the map's shared `BearingCalculator`.
 */
package com.dorrevan.lite.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.format.Time;

import com.google.android.gms.maps.model.LatLng;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.timemachine.TimeMachine;
import com.dorrevan.experience.LocationCoordinate;
import com.dorrevan.experience.LocationExperience;
import com.dorrevan.experience.LocationExperienceManager;
import com.dorrevan.experience.PreferenceManagerProxy;
import com.dorrevan.experience.PreferenceSet;
import com.dorrevan.experience.RichLocation;
import com.dorrevan.lite.app.module.mapv2.BearingCalculator;
import com.dorrevan.lite.app.module.mapv2.MapViewFragment;
import logging.Logger;
import app.prefs.SettingsManager;
import app.prefs.SettingsManager.TimeZoneMode;

import java.util.Date;
import java.util.TimeZone;

public class ApplicationState {

    // Compile-time feature switches
    public static final boolean FLAG_1 = true;
    public static final boolean FLAG_2 = false;
    public static final boolean FLAG_3 = false;
    public static final boolean FLAG_4 = false;
    public static final boolean FLAG_5 = false;
    public static final boolean FLAG_6 = false;
    public static final boolean FLAG_7 = false;
    public static final boolean FLAG_8 = false;
    public static final boolean FLAG_9 = false;
    public static final boolean FLAG_10 = false;
    public static final boolean FLAG_11 = false;

    /**
     * Built eagerly when the class loads; the private constructor means `getInstance` hands out
     * only this object.
     */
    private static final ApplicationState INSTANCE = new ApplicationState();

    public enum MapProvider {
        GOOGLE, AMAZON, SAMSUNG
    }

    public static final MapProvider DEFAULT_MAP_PROVIDER = MapProvider.GOOGLE;

    public static final String EXTERNAL_FILES_PATH = "/Android/data/com.pririlix.sunsurveyorlite/files";

    /**
     * Stays null until `setLocation` or `initializeState` runs, so readers such as
     * `saveExperienceFromCurrentState` must handle null.
     */
    private Location location;
    private Time time;
    private TimeMachine.Span timeMachineStep = TimeMachine.Span.DAY;
    private TimeMachine.TimeKeepingMode timeMachineMode = TimeMachine.TimeKeepingMode.CLOCK;
    /**
     * Empty while the time-zone mode is `Autodetect`, because `initializeState` clears it in that
     * case.
     */
    private String timeZoneId;
    private String timezoneText = "";

    /**
     * Converted with `fromPaneKey` when a snapshot is taken, and set back through `toPaneKey` when
     * an experience is loaded.
     */
    String currentPaneKey = "pane_sun";

    private String addressPrimary = "";
    private String addressSecondary = "";

    private String elevationText = "";

    /**
     * Records which `TimeZoneMode` produced `timeZoneId`; `initializeState` compares it with the
     * current setting to decide whether to recompute the zone.
     */
    private SettingsManager.TimeZoneMode locationSource = TimeZoneMode.Autodetect;

    private boolean experienceActive = false;

    private ApplicationState() {
        timeZoneId = "";
    }

    public void setCurrentPaneKey(String paneKey) {
        currentPaneKey = paneKey;
    }

    public void setElevationText(String elevationText) {
        this.elevationText = elevationText;
    }
    
    public void setLocation(Location location) {
        this.location = location;
    }

    public void setTime(Time time) {
        this.time = time;
    }

    public void setTimeMachineMode(TimeMachine.TimeKeepingMode mode) {
        this.timeMachineMode = mode;
    }

    public void setTimeMachineStep(TimeMachine.Span step) {
        this.timeMachineStep = step;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public void setLocationSource(TimeZoneMode locationSource) {
        this.locationSource = locationSource;
    }

    public void setTimezoneText(String timezoneText) {
        this.timezoneText = timezoneText;
    }

    /**
     * Moves the manager to the next experience and loads it under the caller's context, then tells
     * observers; `experienceContext` is left unchanged, so `isExperienceActive` keeps its value.
     */
    public void showNextExperience(Context context, LocationExperienceManager.ExperienceContext currentContext) {
        initializeStateFromExperience(context, LocationExperienceManager.getInstance().nextExperience(), currentContext);
        LocationExperienceManager.getInstance().notifyExperienceObservers();
    }

    public void showPreviousExperience(Context context, LocationExperienceManager.ExperienceContext currentContext) {
        initializeStateFromExperience(context, LocationExperienceManager.getInstance().previousExperience(), currentContext);
        LocationExperienceManager.getInstance().notifyExperienceObservers();
    }

    /**
     * After this, the next `initializeState` refills `addressPrimary` with formatted coordinates,
     * because it treats an empty primary address as missing.
     */
    public void clearLocationText() {
        timezoneText = "";
        addressPrimary = "";
        addressSecondary = "";
        elevationText = "";
    }

    // Non-null while in experience mode; the current app state is saved when entering it
    private LocationExperienceManager.ExperienceContext experienceContext = null; 
    
    public void enterExperienceMode(Context context, LocationExperienceManager.ExperienceContext expContext) {
        Logger.log("ApplicationState.enterExperienceModeWithContext(): " + expContext);

        // The snapshot is taken only on the first entry, so moving between experiences while one
        // is active keeps the user's original state to return to.
        if (experienceContext == null) {
            saveExperienceFromCurrentState(context);
        }

        experienceContext = expContext;
        LocationExperience experience = LocationExperienceManager.getInstance().getCurrentExperience();
        initializeStateFromExperience(context, experience, expContext);
        LocationExperienceManager.getInstance().notifyExperienceObservers();
    }

    public void exitExperienceMode(Context context) {
        Logger.log("ApplicationState.exitExperienceMode()");

        LocationExperience savedState = LocationExperienceManager.getInstance().getSavedApplicationStateExperience();

        // With no snapshot stored, nothing is restored and `experienceContext` stays set, so the
        // app still reports experience mode.
        if (savedState != null) {
            // `SAVED_STATE` makes the loader pick CLOCK time-keeping and the Local zone source and
            // keep the literal address text.
            initializeStateFromExperience(context, savedState, LocationExperienceManager.ExperienceContext.SAVED_STATE);
            experienceContext = null;
        }
    }

    /**
     * Builds a `LocationExperience` from the live fields so `exitExperienceMode` can replay it
     * later through `initializeStateFromExperience`.
     */
    private void saveExperienceFromCurrentState(Context context) {
        Logger.log("ApplicationState.saveExperienceFromCurrentState(): " + currentPaneKey);
        LocationExperience locationExperience = new LocationExperience();

        locationExperience.setExperienceID(-1);

        locationExperience.setSelectedInfoPanel(fromPaneKey(currentPaneKey));
        locationExperience.setAllInfoPanelsEnabled(false);

        if (getTime() == null) {
            Logger.log("ApplicationState.saveExperienceFromCurrentState(): time is null!");
            Time fallbackTime = new Time();
            // toMillis returns milliseconds, and initializeStateFromExperience multiplies the
            // stored value by 1000, so the value is stored in seconds.
            locationExperience.setTimeIntervalSince1970(fallbackTime.toMillis(true) / 1000L);
        } else {
            locationExperience.setTimeIntervalSince1970(getTime().toMillis(true) / 1000L);
        }

        // Stored as a name; the loader turns it back with `spanFromName`.
        locationExperience.setTimeMachineSliderMode(TimeMachine.spanToName(getTimeMachineStep()));

        RichLocation mapLocation = new RichLocation();
        mapLocation.setAddressLocality(this.getAddressPrimary());
        // A one-element array, because the loader reads back only index 0 into `addressSecondary`.
        mapLocation.setAddressLines(new String[] {this.getAddressSecondary()});

        // A fixed fallback point keeps the snapshot loadable when no location has been set yet.
        if (getLocation() == null) {
            Logger.log("ApplicationState.saveExperienceFromCurrentState(): location is null!");
            Location fallbackLocation = new Location("");
            fallbackLocation.setLatitude(40.755947);
            fallbackLocation.setLongitude(-73.986796);
            fallbackLocation.setAltitude(16.4592);

            mapLocation.setObserverLocation(LocationCoordinate.fromLocation(fallbackLocation));
        } else {
            mapLocation.setObserverLocation(LocationCoordinate.fromLocation(this.getLocation()));
        }

        mapLocation.setTimeZoneID(this.getTimeZoneId());

        locationExperience.setMapLocation(mapLocation);

        // The display switches are read from the standard preferences, each defaulting to true
        // when the key is absent.
        SharedPreferences prefs = PreferenceManagerProxy.getStandardSharedPreferences(context);
        PreferenceSet preferenceSet = new PreferenceSet();
        preferenceSet.setShowSun(prefs.getBoolean("display_sun_v2", true));
        preferenceSet.setShowSunPath(prefs.getBoolean("display_sunrise_v2", true));
        preferenceSet.setShowSunriseAndSet(prefs.getBoolean("display_sunrise_v2", true));
        preferenceSet.setShowDuskAndDawn(prefs.getBoolean("display_dawn_v2", true));
        preferenceSet.setShowJuneAndDecemberSolstice(prefs.getBoolean("display_solstice_june_v2", true));
        preferenceSet.setShowMarchAndSeptemberEquinox(prefs.getBoolean("display_equinox_march_v2", true));

        // The moon and Milky Way switches are false in the snapshot whatever the user's
        // preferences say.
        preferenceSet.setShowMoon(false);
        preferenceSet.setShowMoonPath(false);
        preferenceSet.setShowMoonriseAndSet(false);
        preferenceSet.setShowMilkyWay(false);

        // Replaces any earlier snapshot; `exitExperienceMode` reads it back from the manager.
        LocationExperienceManager.getInstance().setSavedApplicationStateExperience(locationExperience);
    }
    
    public static ApplicationState getInstance() {
        return INSTANCE;
    }
    
    public String getAddressPrimary() {
        return addressPrimary;
    }

    public String getAddressSecondary() {
        return addressSecondary;
    }

    public String getCurrentPaneKey() {
        return currentPaneKey;
    }

    public String getElevationText() {
        return elevationText;
    }

    public Location getLocation() {
        return location;
    }

    public Time getTime() {
        return time;
    }

    public TimeMachine.TimeKeepingMode getTimeMachineMode() {
        return timeMachineMode;
    }

    public TimeMachine.Span getTimeMachineStep() {
        return timeMachineStep;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public SettingsManager.TimeZoneMode getLocationSource() {
        return locationSource;
    }

    public String getTimezoneText() {
        return timezoneText;
    }

    /**
     * The saved last location is loaded only when no location is held in memory, so later calls
     * keep the current point and only re-check the time zone.
     */
    public void initializeState(Context context) {
        Logger.log("ApplicationState.initializeState()");

        Location res = getLocation();

        if (res == null) {

            SharedPreferences prefs = PreferenceManagerProxy.getDefaultSharedPreferences(context);

            String lastLocationKey;

            // A missing key is written as an empty string with a synchronous `commit`, so later
            // launches find the key present.
            if (prefs.contains("last_location_key") == false) {
                prefs.edit().putString("last_location_key", "").commit();
                lastLocationKey = "";
            } else {
                lastLocationKey = prefs.getString("last_location_key", "");
            }

            if ("".equals(lastLocationKey) == false) {
                // `jsonToLocation` may give null, which falls through to the 0,0 default below.
                res = ActivityLocationSettings.jsonToLocation(lastLocationKey);
            }

            // When the default point is used, none of the saved labels are loaded, so the primary
            // address becomes formatted coordinates.
            if (res == null) {
                // Create a default location with Latitude = Longitude = 0
                res = new Location("");
                res.setLatitude(0.0);
                res.setLongitude(0.0);
            } else {
                setAddressPrimary(prefs.getString("last_location_address_primary", ""));
                setAddressSecondary(prefs.getString("last_location_address_secondary", ""));

                setTimezoneText(prefs.getString("last_loecation_timezone_text", ""));

                setElevationText(prefs.getString("last_location_elevation_text", ""));

                setTimeZoneId(prefs.getString("last_location_timezone_id", ""));
            }

            setLocation(res);
        }

        if ("".equals(addressPrimary)) {
            addressPrimary = formatCoordinates(context, res);
        }

        // Recompute when the zone is unset, the settings mode differs from the one that produced
        // it, or Manual mode now names another zone. Example: state derived under Local, settings
        // switched to Manual with zone Y, so the mode differs, `timeZoneId` becomes Y, the source
        // becomes Manual and the time is rebuilt in Y.
        if ("".equals(timeZoneId) ||
            SettingsManager.getInstance().getTimeZoneMode() != getLocationSource()
            || ( SettingsManager.getInstance().getTimeZoneMode() == TimeZoneMode.Manual
            && !SettingsManager.getInstance().getTimeZoneId().equals(getTimeZoneId()) )) {

            switch (SettingsManager.getInstance().getTimeZoneMode()) {

                case Autodetect:
                    timeZoneId = "";
                    timezoneText = "";
                    break;

                case Local:
                    timeZoneId = TimeZone.getDefault().getID();
                    break;

                case Manual:
                    timeZoneId = SettingsManager.getInstance().getTimeZoneId();
                    break;
            }

            setTimeZoneId(timeZoneId);
            setLocationSource(SettingsManager.getInstance().getTimeZoneMode());
            // A fresh `Time` in the new zone replaces any time held before, so a chosen time is
            // dropped whenever the zone is recomputed.
            setTime(new Time(timeZoneId));
        }

        // The location pushed is `res`, which is either the in-memory location or the one just
        // loaded.
        SunMoonDataModel.getSharedInstance().setTimeZone(TimeZone.getTimeZone(timeZoneId));
        SunMoonDataModel.getSharedInstance().setLocation(res);
    }

    /**
     * Applies an experience to the live state. `PANORAMA` reads the panorama location and any
     * other context reads the map location. `SAVED_STATE` only restores fields, while every other
     * context also writes demo preferences and sets up the shared bearing state.
     */
    @SuppressLint("ApplySharedPref")
    public void initializeStateFromExperience(Context context, LocationExperience experience, LocationExperienceManager.ExperienceContext expContext) {
        Logger.log("ApplicationState.initializeStateFromExperience(): " + expContext + " currentPaneKey: " + currentPaneKey);
        RichLocation expMapLocation;

        if (expContext == LocationExperienceManager.ExperienceContext.PANORAMA) {
            expMapLocation = experience.getPanoramaLocation();
        } else {
            expMapLocation = experience.getMapLocation();
        }

        Location location = expMapLocation.getObserverLocation().toLocation();
        // Experiences store whole seconds, so they are scaled to milliseconds; for example
        // 1,700,000,000 s becomes 1,700,000,000,000 ms.
        long timeInt = experience.getTimeIntervalSince1970() * 1000L;
        String timeZoneId = expMapLocation.getTimeZoneID();

        setLocation(location);
        setAddressSecondary(expMapLocation.getAddressLines()[0]);

        Time time = new Time(timeZoneId);
        time.set(timeInt);

        TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
        // DST is tested at the experience's own instant, so the short zone name shown matches that
        // date's season rather than today's.
        boolean inDST = timeZone.inDaylightTime(new Date(timeInt));

        setTimeZoneId(timeZoneId);
        setTimezoneText(timeZone.getDisplayName(inDST, TimeZone.SHORT, context.getResources().getConfiguration().locale));

        setTime(time);
        setTimeMachineStep(TimeMachine.spanFromName(experience.getTimeMachineSliderMode()));

        setCurrentPaneKey(this.toPaneKey(experience.getSelectedInfoPanel()));

        Logger.log("ApplicationState.initializeStateFromExperience(): " + expContext + " currentPaneKey is now: " + currentPaneKey);

        // Saved state resumes the running clock, while an experience freezes at its stored time
        // under a Manual zone source. `initializeState` recomputes the zone whenever the settings
        // mode differs from this source.
        setTimeMachineMode(expContext == LocationExperienceManager.ExperienceContext.SAVED_STATE ? TimeMachine.TimeKeepingMode.CLOCK : TimeMachine.TimeKeepingMode.ADHOC);
        setLocationSource(expContext == LocationExperienceManager.ExperienceContext.SAVED_STATE ? TimeZoneMode.Local : TimeZoneMode.Manual);

        if (expContext == LocationExperienceManager.ExperienceContext.SAVED_STATE) {
            // The snapshot stores the address text itself, while experiences store the name of a
            // string resource that is resolved below.
            setAddressPrimary(expMapLocation.getAddressLocality());
            setElevationText("");
        } else {

            // `getIdentifier` returns 0 when no string of that name exists, and `getString(0)`
            // throws, so an experience's locality must name an existing string resource.
            int resourceID = context.getResources().getIdentifier(expMapLocation.getAddressLocality(), "string", context.getPackageName() );

            setAddressPrimary(context.getResources().getString(resourceID));

            if (expMapLocation.getObserverLocation().getElevation() == 0.0) {
                setElevationText("");
            }

            // The experience's display options go into the separate demo preferences with a
            // synchronous `commit`, which is why the `ApplySharedPref` lint check is suppressed on
            // this method.
            PreferenceManagerProxy.getDemoSharedPreferences(context)
                    .edit()
                    .putBoolean("app_track_location", experience.getPreferences().isAlwaysTrackLocation())
                    .putBoolean("display_sun_v2", experience.getPreferences().isShowSun())
                    .putBoolean("display_sun_path_projection_v2", true)
                    .putBoolean("display_sunrise_v2", experience.getPreferences().isShowSunriseAndSet())
                    .putBoolean("display_moon_v2", experience.getPreferences().isShowMoon())
                    .putBoolean("display_moon_path_projection_v2", true)
                    .putBoolean("display_moonrise_v2", experience.getPreferences().isShowMoonriseAndSet())
                    .putBoolean("display_solstice_june_v2", experience.getPreferences().isShowJuneAndDecemberSolstice())
                    .putBoolean("display_equinox_march_v2", experience.getPreferences().isShowMarchAndSeptemberEquinox())
                    .putBoolean("display_milky_way", experience.getPreferences().isShowMilkyWay())
                    .putBoolean("display_dawn_v2", experience.getPreferences().isShowDuskAndDawn())
                    .putBoolean("camera_show_grid", experience.getPreferences().isShowHorizontalGrid())
                    .putBoolean("camera_celestial_compass", experience.getPreferences().isShowCelestialGrid())
                    .putBoolean("gen_elevation_lookups", true)
                    .putString("app_selected_info_pane_key", this.toPaneKey(experience.getSelectedInfoPanel()))
                    .putString("timezone_selection", timeZoneId)
                    .putString("map_type", experience.getPreferences().getMapType())
                    .commit();

            // The bearing state is shared with the map view. It is always set from the
            // experience's map location, even when a panorama location was loaded above.
            BearingCalculator bearingCalculator = MapViewFragment.getLocationState();

            if (experience.getMapLocation().getTargetLocation() == null) {
                bearingCalculator.setStartFixed(false);
                bearingCalculator.setBearingLocked(false);
                // NaN marks the distance and end value as unset when the experience has no target.
                bearingCalculator.setDx(Double.NaN);
                bearingCalculator.setEndValue(Double.NaN);

                bearingCalculator.setPointBSet(false);

            } else {
                bearingCalculator.setPointA(new LatLng(experience.getMapLocation().getObserverLocation().getLatitude(),
                        experience.getMapLocation().getObserverLocation().getLongitude()));

                bearingCalculator.setPointB(new LatLng(experience.getMapLocation().getTargetLocation().getLatitude(),
                        experience.getMapLocation().getTargetLocation().getLongitude()));

                bearingCalculator.setStartFixed(true);
                bearingCalculator.setBearingLocked(true);

                // `distanceBetween` fills index 0 with the distance in metres and index 1 with the
                // initial bearing in degrees; index 2 (final bearing) is not used.
                float[] values = {0.0f, 0.0f, 0.0f};

                Location.distanceBetween(bearingCalculator.getPointA().latitude, bearingCalculator.getPointA().longitude,
                        bearingCalculator.getPointB().latitude, bearingCalculator.getPointB().longitude, values);

                bearingCalculator.setDx(values[0]);
                bearingCalculator.setDy(values[1]);

                // The start and end values take the observer's and target's elevations.
                bearingCalculator.setStartValue(experience.getMapLocation().getObserverLocation().getElevation());
                bearingCalculator.setEndValue(experience.getMapLocation().getTargetLocation().getElevation());
            }
        }

        SunMoonDataModel.getSharedInstance().setTimeZone(TimeZone.getTimeZone(timeZoneId));
        SunMoonDataModel.getSharedInstance().setLocation(location);
    }

    public boolean isExperienceActive() {
        return experienceContext != null;
    }

    public void setAddressPrimary(String addressPrimary) {
        this.addressPrimary = addressPrimary;
    }

    public void setAddressSecondary(String addressSecondary) {
        this.addressSecondary = addressSecondary;
    }

    /**
     * Returns an empty string for a null location. Zero counts as north and east. Magnitudes are
     * formatted and hemisphere letters added, so latitude -33.9 formats 33.9 followed by the south
     * abbreviation. The latitude and longitude parts are separated by two spaces.
     */
    public static String formatCoordinates(Context context, Location location) {
        String res = "";

        if (location != null )
            res = FormatUtil.formatDegrees(Math.abs(location.getLatitude())) + context.getString(location.getLatitude() >= 0.0 ? R.string.compass_n_abbrev : R.string.compass_s_abbrev) +
                    "  " + FormatUtil.formatDegrees(Math.abs(location.getLongitude())) + context.getString(location.getLongitude() >= 0.0 ? R.string.compass_e_abbrev : R.string.compass_w_abbrev);

        return res;
    }

    /**
     * Maps an experience panel name to an app pane key: four names are renamed, six pane keys pass
     * through unchanged, and anything else becomes "pane_sun". A null argument throws, since a
     * switch on a String dereferences it.
     */
    public static String toPaneKey(String experiencePanelKey) {
        String resultPaneKey = null;

        switch (experiencePanelKey) {
            case "Sun":
                resultPaneKey = "pane_sun";
                break;
            case "Moon":
                resultPaneKey = "pane_moon";
                break;
            case "Solstices":
                resultPaneKey = "pane_solstices_equinoxes";
                break;
            case "MilkyWay":
                resultPaneKey = "pane_milky_way_position";
                break;
            case "pane_moon_phases":
                resultPaneKey = "pane_moon_phases";
                break;
            case "pane_position_search":
                resultPaneKey = "pane_position_search";
                break;
            case "pane_photo_times":
                resultPaneKey = "pane_photo_times";
                break;
            case "pane_shadow_length":
                resultPaneKey = "pane_shadow_length";
                break;
            case "pane_twilight":
                resultPaneKey = "pane_twilight";
                break;
            case "pane_golden_blue_hours":
                resultPaneKey = "pane_golden_blue_hours";
                break;
            default:
                resultPaneKey = "pane_sun";
                break;
        }

        return resultPaneKey;
    }

    /**
     * The inverse of `toPaneKey`, so each listed key survives a round trip; unknown keys become
     * "Sun".
     */
    public static String fromPaneKey(String paneKey) {
        String resExpPanelKey = null;

        switch (paneKey) {
            case "pane_sun":
                resExpPanelKey = "Sun";
                break;
            case "pane_moon":
                resExpPanelKey = "Moon";
                break;
            case "pane_solstices_equinoxes":
                resExpPanelKey = "Solstices";
                break;
            case "pane_milky_way_position":
                resExpPanelKey = "MilkyWay";
                break;
            case "pane_moon_phases":
                resExpPanelKey = "pane_moon_phases";
                break;
            case "pane_position_search":
                resExpPanelKey = "pane_position_search";
                break;
            case "pane_photo_times":
                resExpPanelKey = "pane_photo_times";
                break;
            case "pane_shadow_length":
                resExpPanelKey = "pane_shadow_length";
                break;
            case "pane_twilight":
                resExpPanelKey = "pane_twilight";
                break;
            case "pane_golden_blue_hours":
                resExpPanelKey = "pane_golden_blue_hours";
                break;
            default:
                resExpPanelKey = "Sun";
                break;
        }

        return resExpPanelKey;
    }
}

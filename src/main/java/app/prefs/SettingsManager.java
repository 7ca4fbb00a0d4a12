/*
 * Keeps an in-memory copy of the app's settings in one shared instance and refreshes it from
 * SharedPreferences. onSharedPreferenceChanged re-reads only the setting whose key changed, or all
 * of them when the key is null, which is how reloadPreferences performs a full load; stored
 * strings are turned into enum values there. Once the fields are updated, it forwards the same
 * call to each registered listener, so listeners see the new values through the getters. Setters
 * change only the in-memory copy, while getOrPutBoolean and getOrPutString work on the default
 * preferences directly and store the default when a key is missing.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import app.prefs.AppPreferenceKeys.MapType;
import app.prefs.AppPreferenceKeys.TwilightMode;
import app.prefs.AppPreferenceKeys.UnitSystem;

import static android.os.Build.BRAND;
import static android.os.Build.DEVICE;
import static app.prefs.AppPreferenceKeys.*;

/**
 * Holds the current application settings and updates them when shared preferences change.
 */
public class SettingsManager implements OnSharedPreferenceChangeListener
{
    /**
     * Filled from the compass sensor preference: "rotation_vector" gives ROTATION_VECTOR,
     * "mag_accel" gives MAGNETOMETER and "none" gives NONE. Any other stored string leaves the
     * current value in place.
     */
    public enum CompassSensor
    {
        ROTATION_VECTOR,
        MAGNETOMETER,
        NONE
    }

    /**
     * Chosen from the time zone selection preference. "local" gives Local and "autodetect" gives
     * Autodetect, while any other string gives Manual and is also stored as timeZoneId.
     */
    public enum TimeZoneMode
    {
        Autodetect, Local, Manual
    }

    /**
     * Each constant matches one lower-case stored value of the screen mode preference, such as
     * "hide_status_bar" for HIDE_STATUS_BAR. An unrecognized value keeps the current mode.
     */
    public enum ScreenMode
    {
        DEFAULT,
        HIDE_STATUS_BAR,
        IMMERSIVE,
        NO_MODIFICATION
    }

    /**
     * Created when the class loads. Because the constructor is private, getInstance hands out this
     * one object, so every caller shares the same fields and listener list.
     */
    private static final SettingsManager INSTANCE = new SettingsManager();

    /**
     * These fallbacks serve both as the initial URL fields and as the values used when the URL
     * preferences are absent at read time.
     */
    private static final String DEFAULT_TIMEZONE_SERVICE_URL = "https://timezone.example";
    private static final String DEFAULT_ELEVATION_SERVICE_URL = "https://elevation-api.example";

    public static SettingsManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * The initializers below hold only until the first reload or change callback. After that, an
     * absent preference takes the default passed to getBoolean or getString in
     * onSharedPreferenceChanged, so check those defaults, not these, to know what an unset key
     * yields.
     */
    private ScreenMode screenMode = ScreenMode.DEFAULT;
    private TimeZoneMode timeZoneMode = TimeZoneMode.Local;
    private TwilightMode twilightMode = TwilightMode.CIVIL;
    private UnitSystem unitSystem = UnitSystem.METRIC;
    private MapType mapType = MapType.NORMAL;
    private CompassSensor compassSensor = CompassSensor.ROTATION_VECTOR;

    /**
     * Replaced only when the selection is a time zone ID. Switching to Local or Autodetect keeps
     * the last manual ID here.
     */
    private String timeZoneId = "America/New_York";

    private boolean overrideNeverLockOrientation = false;

    private boolean useTrueNorth = false;
    private boolean mapShowMyLocation = true;
    private boolean mapShowSavedLocations = true;

    private boolean displaySun = true;
    private boolean displaySunrise = true;
    private boolean displayMoonrise = true;
    private boolean displayMoon = true;
    private boolean displayMilkyWay = false;
    private boolean displaySunPathProjection = true;
    private boolean displayMoonPathProjection = true;
    private boolean displayDawn = true;
    private boolean displayPathHours = true;

    private boolean cameraShowGrid = true;

    private boolean displaySolsticeJune = false;
    private boolean genLocationQuickFix = true;
    private boolean mapShowDirections = false;
    private boolean mapShowCompass = true;
    private boolean displayEquinoxMarch = false;
    private boolean cameraInterpolateTime = true;
    private boolean cameraForceTextureView = false;
    private boolean genElevationLookups = false;
    private boolean mapShowTraffic = false;
    private String timezoneServiceUrl = DEFAULT_TIMEZONE_SERVICE_URL;
    private String elevationServiceUrl = DEFAULT_ELEVATION_SERVICE_URL;
    private boolean mapShowOutlines = false;
    private boolean appTrackLocation = false;
    private boolean compassLockBearing = false;
    private boolean compassLockPitch = false;
    private boolean compassShowMini = true;
    private boolean cameraSubhorizonPaths = true;
    private boolean cameraFullScreen = true;
    private boolean cameraUseLegacySensor = false;

    private boolean cameraCelestialCompass = false;
    private boolean genLocationUseFusedLocationApi = true;

    private boolean addressLookups = true;
    private boolean compassShowBelow = false;

    private boolean genLocationUsePlacesApi = true;
    private boolean genOrientationUseFusedApi = true;
    private boolean jitterCorrection = true;
    private String mapStyle = MAP_STYLE_DEFAULT;
    /**
     * No preference key feeds this value; it changes only through setHorizonOffset.
     */
    private float horizonOffset = 0;
    /**
     * Notified in registration order by notifyListeners. addChangeListener keeps out entries equal
     * to ones already present.
     */
    private List<OnSharedPreferenceChangeListener> changeListeners = new ArrayList<>();

    private SettingsManager()
    {
    }

    public boolean isUseTrueNorth()
    {
        return useTrueNorth;
    }

    /**
     * Like the other setters, this changes only the in-memory value and writes nothing to storage.
     * The next reload, or a change of the matching key, overwrites it.
     */
    public void setUseTrueNorth(boolean useTrueNorth)
    {
        this.useTrueNorth = useTrueNorth;
    }

    public boolean isAddressLookups()
    {
        return addressLookups;
    }

    public void setAddressLookups(final boolean addressLookups)
    {
        this.addressLookups = addressLookups;
    }

    public boolean isGenElevationLookups()
    {
        return genElevationLookups;
    }

    public void setGenElevationLookups(final boolean genElevationLookups)
    {
        this.genElevationLookups = genElevationLookups;
    }

    public boolean isMapShowTraffic()
    {
        return mapShowTraffic;
    }

    public void setMapShowTraffic(final boolean mapShowTraffic)
    {
        this.mapShowTraffic = mapShowTraffic;
    }

    /**
     * Neither service URL has a setter. Both change only in onSharedPreferenceChanged, which keeps
     * the stored text as read.
     */
    public String getTimezoneServiceUrl()
    {
        return timezoneServiceUrl;
    }

    public String getElevationServiceUrl()
    {
        return elevationServiceUrl;
    }

    public String getTimeZoneId()
    {
        return timeZoneId;
    }

    /**
     * Leaves timeZoneMode as it is. The preference path sets the mode to Manual before storing an
     * ID.
     */
    public void setTimeZoneId(final String timeZoneId)
    {
        this.timeZoneId = timeZoneId;
    }

    /**
     * This setter is private, as are the camera interpolation and texture view setters, so these
     * values come only from preferences.
     */
    private void setGenOrientationUseFusedApi(final boolean genOrientationUseFusedApi)
    {
        this.genOrientationUseFusedApi = genOrientationUseFusedApi;
    }

    public boolean isGenOrientationUseFusedApi()
    {
        return genOrientationUseFusedApi;
    }

    public void setGenLocationUsePlacesApi(final boolean genLocationUsePlacesApi)
    {
        this.genLocationUsePlacesApi = genLocationUsePlacesApi;
    }

    public boolean isGenLocationUsePlacesApi()
    {
        return genLocationUsePlacesApi;
    }

    public boolean isGenLocationQuickFix()
    {
        return genLocationQuickFix;
    }

    public void setGenLocationQuickFix(final boolean genLocationQuickFix)
    {
        this.genLocationQuickFix = genLocationQuickFix;
    }

    public boolean isGenLocationUseFusedLocationApi()
    {
        return genLocationUseFusedLocationApi;
    }

    public void setGenLocationUseFusedLocationApi(final boolean genLocationUseFusedLocationApi)
    {
        this.genLocationUseFusedLocationApi = genLocationUseFusedLocationApi;
    }

    public boolean isMapShowCompass()
    {
        return mapShowCompass;
    }

    public void setMapShowCompass(final boolean mapShowCompass)
    {
        this.mapShowCompass = mapShowCompass;
    }

    public void setMapShowDirections(final boolean mapShowDirections)
    {
        this.mapShowDirections = mapShowDirections;
    }

    public boolean isMapShowDirections()
    {
        return mapShowDirections;
    }

    public boolean isAppTrackLocation()
    {
        return appTrackLocation;
    }

    public void setAppTrackLocation(final boolean appTrackLocation)
    {
        this.appTrackLocation = appTrackLocation;
    }

    public boolean isCompassLockBearing()
    {
        return compassLockBearing;
    }

    public void setCompassLockBearing(final boolean compassLockBearing)
    {
        this.compassLockBearing = compassLockBearing;
    }

    public boolean isCompassLockPitch()
    {
        return compassLockPitch;
    }

    public void setCompassLockPitch(final boolean compassLockPitch)
    {
        this.compassLockPitch = compassLockPitch;
    }

    public boolean isCompassShowMini()
    {
        return compassShowMini;
    }

    public void setCompassShowMini(final boolean compassShowMini)
    {
        this.compassShowMini = compassShowMini;
    }

    public boolean isCameraFullScreen()
    {
        return cameraFullScreen;
    }

    public void setCameraFullScreen(final boolean cameraFullScreen)
    {
        this.cameraFullScreen = cameraFullScreen;
    }

    public boolean isCameraUseLegacySensor()
    {
        return cameraUseLegacySensor;
    }

    public void setCameraUseLegacySensor(final boolean cameraUseLegacySensor)
    {
        this.cameraUseLegacySensor = cameraUseLegacySensor;
    }

    public boolean isCameraShowGrid()
    {
        return cameraShowGrid;
    }

    public void setCameraShowGrid(final boolean cameraShowGrid)
    {
        this.cameraShowGrid = cameraShowGrid;
    }

    public ScreenMode getScreenMode()
    {
        return screenMode;
    }

    public void setScreenMode(final ScreenMode screenMode)
    {
        this.screenMode = screenMode;
    }

    public boolean isCompassShowBelow()
    {
        return compassShowBelow;
    }

    public void setCompassShowBelow(final boolean compassShowBelow)
    {
        this.compassShowBelow = compassShowBelow;
    }

    public CompassSensor getCompassSensor()
    {
        return compassSensor;
    }

    public void setCompassSensor(final CompassSensor compassSensor)
    {
        this.compassSensor = compassSensor;
    }

    public boolean isCameraSubhorizonPaths()
    {
        return cameraSubhorizonPaths;
    }

    public void setCameraSubhorizonPaths(final boolean cameraSubhorizonPaths)
    {
        this.cameraSubhorizonPaths = cameraSubhorizonPaths;
    }

    public boolean isCameraInterpolateTime()
    {
        return cameraInterpolateTime;
    }

    private void setCameraInterpolateTime(final boolean cameraInterpolateTime)
    {
        this.cameraInterpolateTime = cameraInterpolateTime;
    }

    public boolean isCameraForceTextureView()
    {
        return cameraForceTextureView;
    }

    private void setCameraForceTextureView(final boolean cameraForceTextureView)
    {
        this.cameraForceTextureView = cameraForceTextureView;
    }

    public TimeZoneMode getTimeZoneMode()
    {
        return timeZoneMode;
    }

    public void setTimeZoneMode(final TimeZoneMode timeZoneMode)
    {
        this.timeZoneMode = timeZoneMode;
    }

    public TwilightMode getTwilightMode()
    {
        return twilightMode;
    }

    public void setTwilightMode(final TwilightMode twilightMode)
    {
        this.twilightMode = twilightMode;
    }

    public UnitSystem getUnitSystem()
    {
        return unitSystem;
    }

    public void setUnitSystem(final UnitSystem unitSystem)
    {
        this.unitSystem = unitSystem;
    }

    public MapType getMapType()
    {
        return mapType;
    }

    public void setMapType(final MapType mapType)
    {
        this.mapType = mapType;
    }

    public String getMapStyle()
    {
        return mapStyle;
    }

    public void setMapStyle(final String mapStyle)
    {
        this.mapStyle = mapStyle;
    }

    public boolean isCameraCelestialCompass()
    {
        return cameraCelestialCompass;
    }

    public void setCameraCelestialCompass(final boolean cameraCelestialCompass)
    {
        this.cameraCelestialCompass = cameraCelestialCompass;
    }

    public boolean isOverrideNeverLockOrientation()
    {
        return overrideNeverLockOrientation;
    }

    public void setOverrideNeverLockOrientation(final boolean overrideNeverLockOrientation)
    {
        this.overrideNeverLockOrientation = overrideNeverLockOrientation;
    }

    /**
     * Passes a null key so that every block in onSharedPreferenceChanged runs. Listeners then also
     * receive null, which they must treat as a change to any setting.
     */
    public void reloadPreferences(final SharedPreferences preferences)
    {
        this.onSharedPreferenceChanged(preferences, null);
    }

    /**
     * Each block below is independent and runs when the key is null or equals its own key. A
     * single change therefore touches at most one field, while a null key refreshes all of them.
     * Blocks for enum settings that have no else branch keep the old value when the stored string
     * is unknown.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
        if(key == null || KEY_COMPASS_SHOW_BELOW.equals(key))
        {
            setCompassShowBelow(sharedPreferences.getBoolean(KEY_COMPASS_SHOW_BELOW, false));
        }

        if(key == null || KEY_TIMEZONE_SELECTION.equals(key))
        {
            // An absent selection reads as "local", so preferences with nothing stored give Local
            // mode.
            final String timeZoneValue = sharedPreferences.getString(KEY_TIMEZONE_SELECTION, "local");

            if("local".equals(timeZoneValue))
            {
                setTimeZoneMode(TimeZoneMode.Local);
            }
            else if("autodetect".equals(timeZoneValue))
            {
                setTimeZoneMode(TimeZoneMode.Autodetect);
            }
            else
            {
                // Any value other than the two keywords is taken as a zone ID: for example,
                // "Europe/Paris" sets Manual mode and timeZoneId "Europe/Paris". The string is not
                // checked here.
                setTimeZoneMode(TimeZoneMode.Manual);
                setTimeZoneId(timeZoneValue);
            }
        }

        if(key == null || KEY_GEN_TEXTSIZE.equals(key))
        {
            // No setting is kept here for this key.
        }

        if(key == null || KEY_JITTER_CORRECTION.equals(key))
        {
            // No setting is kept here for this key.
        }

        if(key == null || KEY_COMPASS_SENSOR.equals(key))
        {
            // The default "rotation_vector" applies when nothing is stored. With no else branch,
            // an unknown value leaves compassSensor as it was.
            String rotationValue = sharedPreferences.getString(KEY_COMPASS_SENSOR, "rotation_vector");

            if("rotation_vector".equals(rotationValue))
            {
                setCompassSensor(CompassSensor.ROTATION_VECTOR);
            }
            else if("mag_accel".equals(rotationValue))
            {
                setCompassSensor(CompassSensor.MAGNETOMETER);
            }
            else if(COMPASS_SENSOR_NONE.equals(rotationValue))
            {
                setCompassSensor(CompassSensor.NONE);
            }
        }

        if(key == null || KEY_TWILIGHT_MODE.equals(key))
        {
            // The default "0" matches neither "1" nor "2", so an unset preference falls to the
            // else branch and yields ASTRONOMICAL, as does any other unexpected string.
            String twilightString = sharedPreferences.getString(KEY_TWILIGHT_MODE, "0");

            if("1".equals(twilightString))
            {
                setTwilightMode(TwilightMode.CIVIL);
            }
            else if("2".equals(twilightString))
            {
                setTwilightMode(TwilightMode.NAUTICAL);
            }
            else
            {
                setTwilightMode(TwilightMode.ASTRONOMICAL);
            }
        }

        if(key == null || KEY_UNIT_TYPE.equals(key))
        {
            // Only the exact text "metric" selects metric units. For example, "imperial", or any
            // misspelled value, selects IMPERIAL.
            String unitTypeString = sharedPreferences.getString(KEY_UNIT_TYPE, KEY_UNIT_METRIC);

            if(KEY_UNIT_METRIC.equals(unitTypeString))
            {
                setUnitSystem(UnitSystem.METRIC);
            }
            else
            {
                setUnitSystem(UnitSystem.IMPERIAL);
            }
        }

        if(key == null || KEY_SCREEN_MODE.equals(key))
        {
            // With no else branch, a stored string matching none of the four values keeps the
            // previous screen mode.
            String screenModeString = sharedPreferences.getString(KEY_SCREEN_MODE, "default");

            if("default".equals(screenModeString))
            {
                setScreenMode(ScreenMode.DEFAULT);
            }
            else if("hide_status_bar".equals(screenModeString))
            {
                setScreenMode(ScreenMode.HIDE_STATUS_BAR);
            }
            else if("immersive".equals(screenModeString))
            {
                setScreenMode(ScreenMode.IMMERSIVE);
            }
            else if("no_modification".equals(screenModeString))
            {
                setScreenMode(ScreenMode.NO_MODIFICATION);
            }
        }

        if(key == null || KEY_MAP_TYPE.equals(key))
        {
            // The array index ties each stored name to a map type: entry 1 gives SATELLITE, entry
            // 2 HYBRID and entry 3 TERRAIN. A name outside the array leaves mapType unchanged.
            String seenMapType = sharedPreferences.getString(KEY_MAP_TYPE, MAP_TYPE_NAMES[0]);

            if(MAP_TYPE_NAMES[0].equals(seenMapType))
            {
                setMapType(MapType.NORMAL);
            }
            else if(MAP_TYPE_NAMES[1].equals(seenMapType))
            {
                setMapType(MapType.SATELLITE);
            }
            else if(MAP_TYPE_NAMES[2].equals(seenMapType))
            {
                setMapType(MapType.HYBRID);
            }
            else if(MAP_TYPE_NAMES[3].equals(seenMapType))
            {
                setMapType(MapType.TERRAIN);
            }
        }

        if(key == null || KEY_GEN_USE_TRUE_NORTH.equals(key))
        {
            setUseTrueNorth(sharedPreferences.getBoolean(KEY_GEN_USE_TRUE_NORTH, true));
        }

        if(key == null || KEY_GEN_ADDRESS_LOOKUPS.equals(key))
        {
            setAddressLookups(sharedPreferences.getBoolean(KEY_GEN_ADDRESS_LOOKUPS, true));
        }

        if(key == null || KEY_MAP_SHOW_MY_LOCATION.equals(key))
        {
            setMapShowMyLocation(sharedPreferences.getBoolean(KEY_MAP_SHOW_MY_LOCATION, true));
        }

        if(key == null || KEY_MAP_SHOW_SAVED_LOCATIONS.equals(key))
        {
            setMapShowSavedLocations(sharedPreferences.getBoolean(KEY_MAP_SHOW_SAVED_LOCATIONS, true));
        }

        // The display flags below follow one pattern: read the boolean with the default given
        // here, then store it through the public setter.
        if(key == null || KEY_DISPLAY_SUN.equals(key))
        {
            setDisplaySun(sharedPreferences.getBoolean(KEY_DISPLAY_SUN, true));
        }

        if(key == null || KEY_DISPLAY_SUNRISE.equals(key))
        {
            setDisplaySunrise(sharedPreferences.getBoolean(KEY_DISPLAY_SUNRISE, true));
        }

        if(key == null || KEY_DISPLAY_MOONRISE.equals(key))
        {
            setDisplayMoonrise(sharedPreferences.getBoolean(KEY_DISPLAY_MOONRISE, false));
        }

        if(key == null || KEY_DISPLAY_MOON.equals(key))
        {
            setDisplayMoon(sharedPreferences.getBoolean(KEY_DISPLAY_MOON, false));
        }

        if(key == null || KEY_DISPLAY_MILKY_WAY.equals(key))
        {
            setDisplayMilkyWay(sharedPreferences.getBoolean(KEY_DISPLAY_MILKY_WAY, false));
        }

        if(key == null || KEY_DISPLAY_SUN_PATH_PROJECTION.equals(key))
        {
            setDisplaySunPathProjection(sharedPreferences.getBoolean(KEY_DISPLAY_SUN_PATH_PROJECTION, true));
        }

        if(key == null || KEY_DISPLAY_MOON_PATH_PROJECTION.equals(key))
        {
            setDisplayMoonPathProjection(sharedPreferences.getBoolean(KEY_DISPLAY_MOON_PATH_PROJECTION, true));
        }

        if(key == null || KEY_DISPLAY_DAWN.equals(key))
        {
            setDisplayDawn(sharedPreferences.getBoolean(KEY_DISPLAY_DAWN, false));
        }

        if(key == null || KEY_DISPLAY_PATH_HOURS.equals(key))
        {
            setDisplayPathHours(sharedPreferences.getBoolean(KEY_DISPLAY_PATH_HOURS, true));
        }

        if(key == null || KEY_CAMERA_SHOW_GRID.equals(key))
        {
            setCameraShowGrid(sharedPreferences.getBoolean(KEY_CAMERA_SHOW_GRID, true));
        }

        if(key == null || KEY_DISPLAY_SOLSTICE_JUNE.equals(key))
        {
            setDisplaySolsticeJune(sharedPreferences.getBoolean(KEY_DISPLAY_SOLSTICE_JUNE, false));
        }

        if(key == null || KEY_GEN_LOCATION_QUICK_FIX.equals(key))
        {
            setGenLocationQuickFix(sharedPreferences.getBoolean(KEY_GEN_LOCATION_QUICK_FIX, true));
        }

        if(key == null || KEY_MAP_SHOW_DIRECTIONS.equals(key))
        {
            setMapShowDirections(sharedPreferences.getBoolean(KEY_MAP_SHOW_DIRECTIONS, false));
        }

        if(key == null || KEY_MAP_SHOW_COMPASS.equals(key))
        {
            setMapShowCompass(sharedPreferences.getBoolean(KEY_MAP_SHOW_COMPASS, true));
        }

        if(key == null || KEY_DISPLAY_EQUINOX_MARCH.equals(key))
        {
            setDisplayEquinoxMarch(sharedPreferences.getBoolean(KEY_DISPLAY_EQUINOX_MARCH, false));
        }

        if(key == null || KEY_CAMERA_INTERPOLATE_TIME.equals(key))
        {
            setCameraInterpolateTime(sharedPreferences.getBoolean(KEY_CAMERA_INTERPOLATE_TIME, true));
        }

        if(key == null || KEY_CAMERA_FORCE_TEXTURE_VIEW.equals(key))
        {
            // Stays false unless the key is absent, in which case the device check below replaces
            // it.
            boolean defaultTextureView = false;

            // On first use, default to TextureView for Xiaomi/Redmi devices up to SDK 31 and store that default
            if(!sharedPreferences.contains(KEY_CAMERA_FORCE_TEXTURE_VIEW))
            {
                // BRAND is checked for null before toLowerCase. For example, BRAND "Redmi" on SDK
                // 30 gives true, the same brand on SDK 33 gives false, and any other brand gives
                // false.
                defaultTextureView = (BRAND != null) && (BRAND.toLowerCase().contains("xiaomi") || BRAND.toLowerCase().contains("redmi")) && Build.VERSION.SDK_INT <= 31;
                // Storing the result means the device check runs only while the key is absent.
                // apply updates the in-memory preferences at once, so the read below sees this
                // value even before it reaches disk.
                sharedPreferences.edit().putBoolean(KEY_CAMERA_FORCE_TEXTURE_VIEW, defaultTextureView).apply();
            }

            // The fallback equals the value just stored, so the result is the same whether or not
            // the write is visible yet.
            setCameraForceTextureView(sharedPreferences.getBoolean(KEY_CAMERA_FORCE_TEXTURE_VIEW, defaultTextureView));
        }

        if(key == null || KEY_GEN_ELEVATION_LOOKUPS.equals(key))
        {
            setGenElevationLookups(sharedPreferences.getBoolean(KEY_GEN_ELEVATION_LOOKUPS, false));
        }

        if(key == null || KEY_MAP_SHOW_TRAFFIC.equals(key))
        {
            setMapShowTraffic(sharedPreferences.getBoolean(KEY_MAP_SHOW_TRAFFIC, false));
        }

        if(key == null || KEY_TIMEZONE_SERVICE_URL.equals(key))
        {
            // Assigned directly because the URL fields have no setters. The stored text is kept as
            // is, including an empty string.
            timezoneServiceUrl = sharedPreferences.getString(KEY_TIMEZONE_SERVICE_URL, DEFAULT_TIMEZONE_SERVICE_URL);
        }

        if(key == null || KEY_ELEVATION_SERVICE_URL.equals(key))
        {
            elevationServiceUrl = sharedPreferences.getString(KEY_ELEVATION_SERVICE_URL, DEFAULT_ELEVATION_SERVICE_URL);
        }

        if(key == null || KEY_MAP_SHOW_OUTLINES.equals(key))
        {
            setMapShowOutlines(sharedPreferences.getBoolean(KEY_MAP_SHOW_OUTLINES, false));
        }

        if(key == null || KEY_APP_TRACK_LOCATION.equals(key))
        {
            setAppTrackLocation(sharedPreferences.getBoolean(KEY_APP_TRACK_LOCATION, true));
        }

        if(key == null || KEY_COMPASS_LOCK_BEARING.equals(key))
        {
            setCompassLockBearing(sharedPreferences.getBoolean(KEY_COMPASS_LOCK_BEARING, false));
        }

        if(key == null || KEY_COMPASS_LOCK_PITCH.equals(key))
        {
            setCompassLockPitch(sharedPreferences.getBoolean(KEY_COMPASS_LOCK_PITCH, false));
        }

        if(key == null || KEY_COMPASS_SHOW_MINI.equals(key))
        {
            setCompassShowMini(sharedPreferences.getBoolean(KEY_COMPASS_SHOW_MINI, false));
        }

        if(key == null || KEY_CAMERA_SUBHORIZON_PATHS.equals(key))
        {
            setCameraSubhorizonPaths(sharedPreferences.getBoolean(KEY_CAMERA_SUBHORIZON_PATHS, true));
        }

        if(key == null || KEY_CAMERA_FULL_SCREEN.equals(key))
        {
            setCameraFullScreen(sharedPreferences.getBoolean(KEY_CAMERA_FULL_SCREEN, true));
        }

        if(key == null || KEY_CAMERA_USE_LEGACY_SENSOR.equals(key))
        {
            setCameraUseLegacySensor(sharedPreferences.getBoolean(KEY_CAMERA_USE_LEGACY_SENSOR, false));
        }

        if(key == null || KEY_CAMERA_CELESTIAL_COMPASS.equals(key))
        {
            setCameraCelestialCompass(sharedPreferences.getBoolean(KEY_CAMERA_CELESTIAL_COMPASS, false));
        }

        if(key == null || KEY_OVERRIDE_NEVER_LOCK_ORIENTATION.equals(key))
        {
            setOverrideNeverLockOrientation(sharedPreferences.getBoolean(KEY_OVERRIDE_NEVER_LOCK_ORIENTATION, false));
        }

        if(key == null || KEY_GEN_LOCATION_USE_FUSED_LOCATION_API.equals(key))
        {
            setGenLocationUseFusedLocationApi(sharedPreferences.getBoolean(KEY_GEN_LOCATION_USE_FUSED_LOCATION_API, true));
        }

        if(key == null || KEY_GEN_ORIENTATION_USE_FUSED_ORIENTATION_API.equals(key))
        {
            // Default to 'false' on the listed devices when the preference has not been stored yet.
            boolean defaultUseFusedOrientationApi = true;
            // The device default is not written back, so this check repeats on each reload until a
            // value is stored for the key.
            if(!sharedPreferences.contains(KEY_GEN_ORIENTATION_USE_FUSED_ORIENTATION_API))
            {
                // BRAND is compared case-insensitively, and equalsIgnoreCase returns false for a
                // null BRAND, while DEVICE must match exactly. For example, BRAND "oneplus" with
                // DEVICE "OnePlus6T" gives false, but DEVICE "oneplus6t" keeps the default true.
                if("DOOGEE".equalsIgnoreCase(BRAND) || ("OnePlus".equalsIgnoreCase(BRAND) && "OnePlus6T".equals(DEVICE)) || (("Blackview".equalsIgnoreCase(BRAND) && "BV9900E".equals(DEVICE))) ||
                        ("Redmi".equalsIgnoreCase(BRAND) && ("selene".equals(DEVICE) || "eos".equals(DEVICE) || "sunny".equals(DEVICE))))
                {
                    defaultUseFusedOrientationApi = false;
                }
            }

            setGenOrientationUseFusedApi(sharedPreferences.getBoolean(KEY_GEN_ORIENTATION_USE_FUSED_ORIENTATION_API, defaultUseFusedOrientationApi));
        }

        if(key == null || KEY_GEN_LOCATION_USE_PLACES_API.equals(key))
        {
            setGenLocationUsePlacesApi(sharedPreferences.getBoolean(KEY_GEN_LOCATION_USE_PLACES_API, true));
        }

        // Runs after every block, so listeners read the updated getters. It also runs for keys
        // that no block handles, passing that key on unchanged.
        notifyListeners(sharedPreferences, key);
    }

    /**
     * Public, so callers can notify listeners without a preference change. A listener must not add
     * or remove listeners during this loop, since changing the list under the iterator makes
     * ArrayList throw ConcurrentModificationException.
     */
    public void notifyListeners(final SharedPreferences sp, final String key)
    {
        for(OnSharedPreferenceChangeListener change : changeListeners)
        {
            change.onSharedPreferenceChanged(sp, key);
        }
    }

    /**
     * The contains check uses equals, so registering the same listener twice still yields one call
     * per change.
     */
    public void addChangeListener(OnSharedPreferenceChangeListener listener)
    {
        if(!changeListeners.contains(listener))
        {
            changeListeners.add(listener);
        }
    }

    /**
     * Removing a listener that is not registered does nothing. remove drops only the first equal
     * entry, which is the only one addChangeListener allows.
     */
    public void removeChangeListener(OnSharedPreferenceChangeListener listener)
    {
        if(changeListeners.contains(listener))
        {
            changeListeners.remove(listener);
        }
    }

    public boolean isDisplaySun()
    {
        return displaySun;
    }

    public void setDisplaySun(boolean flag)
    {
        displaySun = flag;
    }

    public boolean isDisplayMoonrise()
    {
        return displayMoonrise;
    }

    public void setDisplayMoonrise(boolean flag)
    {
        displayMoonrise = flag;
    }

    public boolean isDisplayMoon()
    {
        return displayMoon;
    }

    public void setDisplayMoon(boolean flag)
    {
        displayMoon = flag;
    }

    /**
     * Works on the default preferences, not on this object's fields. When the key is missing, it
     * writes the default with commit, which blocks until the write finishes, and returns the
     * default without checking whether the commit succeeded; otherwise it returns the stored
     * value. For example, a first call with true stores and returns true, and a later call with
     * false still returns true.
     */
    public boolean getOrPutBoolean(Context context, String prefKey, boolean defaultValue)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if(!preferences.contains(prefKey))
        {
            preferences.edit().putBoolean(prefKey, defaultValue).commit();
            return defaultValue;
        }
        else
        {
            return preferences.getBoolean(prefKey, defaultValue);
        }
    }

    /**
     * Follows the same store-on-first-read pattern as getOrPutBoolean, for strings. A key already
     * holding a non-string value makes getString throw ClassCastException.
     */
    public String getOrPutString(Context context, String prefKey, String defaultValue)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if(!preferences.contains(prefKey))
        {
            preferences.edit().putString(prefKey, defaultValue).commit();
            return defaultValue;
        }
        else
        {
            return preferences.getString(prefKey, defaultValue);
        }
    }

    public boolean isDisplayPathHours()
    {
        return displayPathHours;
    }

    public boolean isMapShowMyLocation()
    {
        return mapShowMyLocation;
    }

    public void setMapShowMyLocation(final boolean mapShowMyLocation)
    {
        this.mapShowMyLocation = mapShowMyLocation;
    }

    public boolean isMapShowSavedLocations()
    {
        return mapShowSavedLocations;
    }

    public void setMapShowSavedLocations(final boolean mapShowSavedLocations)
    {
        this.mapShowSavedLocations = mapShowSavedLocations;
    }

    public void setDisplayPathHours(boolean displayPathHours)
    {
        this.displayPathHours = displayPathHours;
    }

    public void setDisplaySolsticeJune(boolean displaySolsticeJune)
    {
        this.displaySolsticeJune = displaySolsticeJune;
    }

    public void setDisplaySunPathProjection(boolean displaySunPathProjection)
    {
        this.displaySunPathProjection = displaySunPathProjection;
    }

    public boolean isDisplaySolsticeJune()
    {
        return displaySolsticeJune;
    }

    public void setDisplayEquinoxMarch(boolean displayEquinoxMarch)
    {
        this.displayEquinoxMarch = displayEquinoxMarch;
    }

    public boolean isDisplayEquinoxMarch()
    {
        return displayEquinoxMarch;
    }

    public boolean isMapShowOutlines()
    {
        return mapShowOutlines;
    }

    public void setMapShowOutlines(boolean mapShowOutlines)
    {
        this.mapShowOutlines = mapShowOutlines;
    }

    public boolean isDisplaySunrise()
    {
        return displaySunrise;
    }

    public void setDisplaySunrise(boolean displaySunrise)
    {
        this.displaySunrise = displaySunrise;
    }

    public void setDisplayMoonPathProjection(boolean displayMoonPathProjectionFlag)
    {
        this.displayMoonPathProjection = displayMoonPathProjectionFlag;
    }

    public boolean isDisplayDawn()
    {
        return displayDawn;
    }

    public void setDisplayDawn(boolean displayDawn)
    {
        this.displayDawn = displayDawn;
    }

    public boolean isJitterCorrection()
    {
        return jitterCorrection;
    }

    public void setJitterCorrection(final boolean jitterCorrection)
    {
        this.jitterCorrection = jitterCorrection;
    }

    public boolean isDisplayMilkyWay()
    {
        return displayMilkyWay;
    }

    public void setDisplayMilkyWay(boolean displayMilkyWay)
    {
        this.displayMilkyWay = displayMilkyWay;
    }

    public float getHorizonOffset()
    {
        return horizonOffset;
    }

    public void setHorizonOffset(float horizonOffset)
    {
        this.horizonOffset = horizonOffset;
    }

    /**
     * Returns true on every call and reads no setting.
     */
    public boolean isAlwaysTrue()
    {
        return true;
    }

    /**
     * Like isAlwaysTrue, this is a constant true that does not depend on any field.
     */
    public boolean isAlwaysEnabled()
    {
        return true;
    }
}

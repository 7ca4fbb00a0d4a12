/*
 * Collects the text keys under which settings and internal state are kept in shared preferences,
 * plus a few stored values and the enums those settings map to. SettingsManager reads many of
 * these keys in onSharedPreferenceChanged and turns their stored strings or booleans into its
 * fields and enum values. A key's text here must match text already stored on devices, since a
 * renamed key no longer finds its earlier value. Where stored strings are mapped by position, the
 * declared order of an enum or array matters.
 */
package app.prefs;

/**
 * Preference keys and related values used throughout the application.
 * <p>
 * Key prefixes follow the settings group they belong to, for example "gen" for General,
 * or "camera" for camera settings.
 */
public class AppPreferenceKeys
{
    /**
     * Unlike the KEY_ constants, this is a plain value and not a preference key.
     */
    public static final String APP_NAME = "DorreVan";


    //region Internal Preferences

    public static final String KEY_APP_LAST_MODE = "app_last_mode";
    public static final String KEY_APP_SELECTED_INFO_PANE = "app_selected_info_pane_key";
    public static final String KEY_INITIAL_SETUP_DONE = "initial_setup_done_key";
    public static final String KEY_SHADOW_OBJECT_HEIGHT_METERS = "shadow_object_height_meters_key";
    /**
     * Holds "local", "autodetect" or a time zone ID. SettingsManager treats an absent value as
     * "local" and maps any other string to manual mode with that string as the ID.
     */
    public static final String KEY_TIMEZONE_SELECTION = "timezone_selection";

    /**
     * Stored under KEY_TWILIGHT_MODE as digit strings. "1" gives CIVIL and "2" gives NAUTICAL,
     * while any other value, including the read default "0", gives ASTRONOMICAL.
     */
    public enum TwilightMode
    {
        CIVIL,
        NAUTICAL,
        ASTRONOMICAL
    }

    /**
     * Declared in the same order as MAP_TYPE_NAMES: SettingsManager compares the stored map_type
     * text with entries 0 to 3 and picks NORMAL, SATELLITE, HYBRID and TERRAIN in that order.
     */
    public enum MapType
    {
        NORMAL,
        SATELLITE,
        HYBRID,
        TERRAIN
    }

    /**
     * Stored under KEY_UNIT_TYPE as text. Only "metric" gives METRIC, and every other stored
     * string gives IMPERIAL.
     */
    public enum UnitSystem
    {
        METRIC,
        IMPERIAL
    }

    public static final String KEY_NAVIGATION_DRAWER_LEARNED = "navigation_drawer_learned";
    public static final String KEY_APP_TRACK_LOCATION = "app_track_location";
    public static final String KEY_OVERRIDE_NEVER_LOCK_ORIENTATION = "override_never_lock_orientation";
    public static final String KEY_TWILIGHT_MODE = "twilight_mode";

    public static final String KEY_LAST_LOCATION = "last_location_key";
    public static final String KEY_LAST_LOCATION_ADDRESS_PRIMARY = "last_location_address_primary";
    public static final String KEY_LAST_LOCATION_ADDRESS_SECONDARY = "last_location_address_secondary";
    public static final String KEY_LAST_LOCATION_TIMEZONE_TEXT = "last_loecation_timezone_text";
    public static final String KEY_LAST_LOCATION_TIMEZONE_ID = "last_location_timezone_id";
    public static final String KEY_LAST_LOCATION_ELEVATION_TEXT = "last_location_elevation_text";

    public static final String KEY_SEEN_TUTORIAL_INFO_PANEL = "seen_tutorial_info_panel_key";
    public static final String KEY_SEEN_TUTORIAL_MAP = "seen_tutorial_map_key";
    public static final String KEY_SEEN_TUTORIAL_TIME_MACHINE = "seen_tutorial_time_machine_key";
    public static final String KEY_SEEN_TUTORIAL_CALIBRATION = "seen_tutorial_calibration_key";
    public static final String KEY_LOCATION_MIGRATION_ATTEMPTED = "location_migration_attempted";


    //endregion


    //region General Settings

    public static final String KEY_UNIT_TYPE = "unit_type";
    /**
     * This is a stored value rather than a key. It is both the default read for KEY_UNIT_TYPE and
     * the only value that selects metric units.
     */
    public static final String KEY_UNIT_METRIC = "metric";

    /**
     * Accepted stored values are "default", "hide_status_bar", "immersive" and "no_modification".
     * Any other string leaves the current screen mode unchanged.
     */
    public static final String KEY_SCREEN_MODE = "screen_mode";
    public static final String KEY_GEN_TEXTSIZE = "gen_textsize";
    public static final String KEY_JITTER_CORRECTION = "jitter_correction";
    public static final String KEY_GEN_USE_TRUE_NORTH = "gen_use_true_north";
    public static final String KEY_GEN_ADDRESS_LOOKUPS = "gen_address_lookups";
    public static final String KEY_GEN_LOCATION_QUICK_FIX = "gen_location_quick_fix";
    public static final String KEY_GEN_ELEVATION_LOOKUPS = "gen_elevation_lookups";

    public static final String KEY_MAP_TYPE = "map_type";
    /**
     * Stored values of KEY_MAP_TYPE, matched by position, and entry 0 is also the default when
     * nothing is stored. Reordering or renaming entries changes which MapType a stored string
     * selects, and a string not in the array leaves the map type unchanged.
     */
    public static final String[] MAP_TYPE_NAMES = {"normal", "satellite", "hybrid", "terrain"};
    /**
     * The initial map style held by SettingsManager.
     */
    public static final String MAP_STYLE_DEFAULT = "Standard";
    public static final String KEY_MAP_ZOOM = "map_zoom";
    public static final String KEY_MAP_SEEN_TILT = "map_seen_tilt";
    public static final String KEY_MAP_SHOW_MY_LOCATION = "map_show_my_location";
    public static final String KEY_MAP_SHOW_SAVED_LOCATIONS = "map_show_saved_locations";
    public static final String KEY_MAP_SHOW_DIRECTIONS = "map_show_directions";
    public static final String KEY_MAP_SHOW_COMPASS = "map_show_compass";
    public static final String KEY_MAP_SHOW_TRAFFIC = "map_show_traffic";
    public static final String KEY_MAP_SHOW_OUTLINES = "map_show_outlines";
    /**
     * Read as text with no check. When it is absent, SettingsManager falls back to its own
     * built-in default URL.
     */
    public static final String KEY_TIMEZONE_SERVICE_URL = "timezone_service_url";
    public static final String KEY_ELEVATION_SERVICE_URL = "elevation_service_url";
    public static final String KEY_WIDGET_LAST_UPDATE_MILLIS = "widget_last_update_millis";

    //endregion


    //region Info Pages

    public static final String KEY_INFO_PANEL_SETUP = "info_panel_setup_key";

    public static final String KEY_DISPLAY_SUN = "display_sun_v2";
    public static final String KEY_DISPLAY_SUNRISE = "display_sunrise_v2";
    public static final String KEY_DISPLAY_MOONRISE = "display_moonrise_v2";
    public static final String KEY_DISPLAY_MOON = "display_moon_v2";
    public static final String KEY_DISPLAY_MILKY_WAY = "display_milky_way";
    public static final String KEY_DISPLAY_SUN_PATH_PROJECTION = "display_sun_path_projection_v2";
    public static final String KEY_DISPLAY_MOON_PATH_PROJECTION = "display_moon_path_projection_v2";
    public static final String KEY_DISPLAY_DAWN = "display_dawn_v2";
    public static final String KEY_DISPLAY_PATH_HOURS = "display_path_hours_v2";
    public static final String KEY_DISPLAY_SOLSTICE_JUNE = "display_solstice_june_v2";
    public static final String KEY_DISPLAY_EQUINOX_MARCH = "display_equinox_march_v2";

    public static final String KEY_WHATS_NEW_SEEN_PREFIX = "whats_new_seen_";

    public static final String KEY_PHOTO_OPPORTUNITY_FILTER = "pref_photo_opportunity_filter";
    public static final String KEY_ANY_NON_SUN_PANE_TOGGLE = "pref_any_non_sun_pane_toggle";
    public static final String KEY_VISIT_COUNT =  "pref_visit_count";
    public static final String KEY_SEEN_INFO_PANEL_REMINDER = "pref_seen_info_panel_reminder";
    public static final String KEY_LOCATION_BACKGROUND_DISCLOSURE_SEEN = "location_background_disclosure_seen";

    //endregion


    //region Compass

    public static final String KEY_COMPASS_SHOW_BELOW = "compass_show_below";
    public static final String KEY_COMPASS_LOCK_BEARING = "compass_lock_bearing";
    public static final String KEY_COMPASS_LOCK_PITCH = "compass_lock_pitch";
    public static final String KEY_COMPASS_SHOW_MINI = "compass_show_mini_v2";
    /**
     * Accepted values are "rotation_vector", "mag_accel" and COMPASS_SENSOR_NONE. An absent value
     * reads as "rotation_vector".
     */
    public static final String KEY_COMPASS_SENSOR = "compass_sensor";
    /**
     * The stored value of KEY_COMPASS_SENSOR that selects CompassSensor.NONE.
     */
    public static final String COMPASS_SENSOR_NONE = "none";

    //endregion


    //region Sun Path Camera

    public static final String KEY_CAMERA_SHOW_GRID = "camera_show_grid";
    public static final String KEY_CAMERA_INTERPOLATE_TIME = "camera_interpolate_time";
    /**
     * On first read, SettingsManager writes a device-based default for this key, so from then on
     * the stored value decides.
     */
    public static final String KEY_CAMERA_FORCE_TEXTURE_VIEW = "camera_force_texture_view";
    public static final String KEY_CAMERA_SUBHORIZON_PATHS = "camera_subhorizon_paths";
    public static final String KEY_CAMERA_FULL_SCREEN = "camera_full_screen_v2";
    public static final String KEY_CAMERA_USE_LEGACY_SENSOR = "camera_use_legacy_sensor";
    public static final String KEY_CAMERA_CELESTIAL_COMPASS = "camera_celestial_compass";

    //endregion


    //region Google Fused API

    public static final String KEY_GEN_LOCATION_USE_FUSED_LOCATION_API = "gen_location_use_google_fused_location_api";
    /**
     * Unlike the texture view key, its device-based default is not written back. It is worked out
     * again on each read until a value is stored.
     */
    public static final String KEY_GEN_ORIENTATION_USE_FUSED_ORIENTATION_API = "gen_orientation_use_google_fused_orientation_api";
    public static final String KEY_GEN_LOCATION_USE_PLACES_API = "gen_location_use_google_places_api";

    //endregion
}

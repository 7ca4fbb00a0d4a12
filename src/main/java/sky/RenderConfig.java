/*
 * Process-wide settings for sky rendering, created lazily on the first getInstance call. Setters
 * only change fields; registered Drawable2 listeners see changes only when notifyListeners passes
 * them this object. Layer visibility is kept per name, keyed by the string constants, and the view
 * angle drives a derived zoom factor.
 */
package sky;

import android.util.ArraySet;

import app.prefs.AppPreferenceKeys;

import java.util.HashMap;
import java.util.Set;

public class RenderConfig {

    private static RenderConfig instance;
    /**
     * A set, so adding the same listener twice registers it once and it is notified once.
     */
    private final Set<Drawable2> listeners = new ArraySet<>();
    public static final String CELESTIAL_SPHERE = "celestial_sphere";
    public static final String MOON_PATH = "moon_path";
    public static final String MOON_RISE_SET = "moon_rise_set";
    public static final String SUN_PATH = "sun_path";
    public static final String SUN_RISE_SET = "sun_rise_set";
    public static final String MW_BAND = "mw_band";
    public static final String HORIZONTAL_SPHERE = "horizontal_sphere";
    public static final String SUN_TWILIGHT = "sun_twilight";
    public static final String SOLSTICES = "solstices";
    public static final String EQUINOXES = "equinoxes";

    /**
     * Defaults keep compassMode and arMode opposite, matching what both setters enforce.
     */
    private boolean compassMode = true;
    private boolean arMode = false;
    private boolean hideGround = false;
    private boolean showGrid = true;
    private boolean showPathHours = true;
    private float fov;
    private float rotation;
    private final HashMap<String, Boolean> layerFlags = new HashMap<>();
    private AppPreferenceKeys.TwilightMode twilightMode = AppPreferenceKeys.TwilightMode.CIVIL;
    /**
     * zoomFactor starts at 1.0 rather than calculateZoom(56) ≈ 0.835; the two agree only after
     * setViewAngle runs.
     */
    private float viewAngle = 56.0f;
    private float zoomFactor = 1.0f;
    private boolean enabled = true;
    private boolean magneticNorth = false;

    public static RenderConfig getInstance() {
        // Created on first use and reused by every later call.
        if (instance == null) {
            instance = new RenderConfig();
        }
        return instance;
    }

    public void setHideGround(boolean hideGround) {
        this.hideGround = hideGround;
    }

    public void setFov(float fov) {
        this.fov = fov;
    }

    /**
     * Does not notify listeners; call notifyListeners afterwards for drawables to pick up the
     * change.
     */
    public void setLayerEnabled(String layerName, boolean enabled) {
        layerFlags.put(layerName, enabled);
    }

    public void setTwilightMode(AppPreferenceKeys.TwilightMode twilightMode) {
        this.twilightMode = twilightMode;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void addListener(Drawable2 listener) {
        listeners.add(listener);
    }

    public float getViewAngle() {
        return viewAngle;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public float getFov() {
        // The stored fov is reported only while hideGround is set; otherwise 0 is returned
        // whatever was set.
        return hideGround ? fov : 0f;
    }

    public float getZoomFactor() {
        return zoomFactor;
    }

    public boolean isArModeOrDisabled() {
        // True when rendering is disabled or AR mode is on.
        return !enabled || arMode;
    }

    public boolean getLayerEnabled(String layerName) {
        return getLayerEnabledOr(layerName, true);
    }

    /**
     * Only an explicitly stored flag overrides the default, so getLayerEnabled treats unknown
     * layers as visible.
     */
    public boolean getLayerEnabledOr(String layerName, boolean defaultValue) {
        if (layerFlags.containsKey(layerName)) {
            // Values come from autoboxed primitives, so the entry is never null here.
            return Boolean.TRUE.equals(layerFlags.get(layerName));
        }
        return defaultValue;
    }

    public AppPreferenceKeys.TwilightMode getTwilightMode() {
        return twilightMode;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isArMode() {
        return arMode;
    }

    public boolean isCompassMode() {
        return compassMode;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public boolean isShowPathHours() {
        return showPathHours;
    }

    public boolean isHideGround() {
        return hideGround;
    }

    public void notifyListeners() {
        // Each listener receives this same instance and reads whatever fields it needs.
        for (Drawable2 listener : listeners) {
            listener.update(this);
        }
    }

    public int listenerCount() {
        return listeners.size();
    }

    public void removeListener(Drawable2 listener) {
        // A null listener is ignored; removing one never added has no effect.
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * compassMode and arMode are always opposites; each setter updates both.
     */
    public void setArMode(boolean arMode) {
        this.arMode = arMode;
        this.compassMode = !arMode;
    }

    public void setCompassMode(boolean compassMode) {
        this.compassMode = compassMode;
        this.arMode = !compassMode;
    }

    public void setViewAngle(float viewAngle) {
        this.viewAngle = viewAngle;
        // Zoom is recomputed only here, so it stays in step with a viewAngle set through this
        // method.
        this.zoomFactor = calculateZoom(viewAngle);
    }

    // Zoom relative to a 65° reference field of view, capped at 1.4
    public static float calculateZoom(float viewAngle) {
        double angleRadians = Math.toRadians(viewAngle);

        double fovDefaultRadians = Math.toRadians(65.0);
        // Equal to tan(angle/2) / tan(32.5°): 65° gives 1.0, 56° about 0.835, and 90° would be
        // 1.57 and is capped; the cap is reached near 83.4°.
        double zoom = 1.0 / (Math.tan(fovDefaultRadians / 2.0) / Math.tan(angleRadians / 2.0));
        return (float) Math.min(1.4, zoom);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void setShowPathHours(boolean showPathHours) {
        this.showPathHours = showPathHours;
    }

    public void setMagneticNorth(boolean magneticNorth) {
        this.magneticNorth = magneticNorth;
    }

    /**
     * Defaults to 0 until set.
     */
    private float worldDeclination;

    public float getWorldDeclination() {
        return worldDeclination;
    }

    public void setWorldDeclination(float worldDeclination) {
        this.worldDeclination = worldDeclination;
    }
}

package com.dorrevan.scene.util;

import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.dorrevan.astronomy.AstronomyUtil;

import sky.RenderConfig;
import app.prefs.SettingsManager;

import java.util.Locale;

public class SceneUtils {
    public enum ViewMode {AR, Compass, None}

    /**
     * Converts the scene angle to a displayed azimuth by adding 90 and flipping its sign;
     * formatDegrees receives the raw result, which may be out of 0..360.
     */
    public static String formatAzimuth(float azimuthDegrees) {
        return FormatUtil.formatDegrees(-(azimuthDegrees+90f));
    }

    public static String formatSunLabel(float altitudeDegrees) {
        return String.format(
                Locale.getDefault(),
                "%s %s(%s)",
                FormatUtil.formatBearing(AstronomyUtil.toAzimuth(altitudeDegrees)),
                SettingsManager.getInstance().isTrueNorth()?"true":"mag",
                FormatUtil.formatLocation( SunMoonDataModel.sharedInstance().getResults().getLocation())
        );
    }

    /**
     * Copies every user preference into the shared RenderConfig; call again after any setting
     * changes, since nothing here listens for changes.
     */
    public static void applyViewSettings(ViewMode viewMode) {
        SettingsManager sm = SettingsManager.getInstance();
        RenderConfig config = RenderConfig.getInstance();
        config.setDayMode(viewMode == ViewMode.Compass);
        config.setEnabled(!sm.isOverlayHidden());
        config.setShowStars(sm.isGridShown());
        config.setShowPlanets(sm.isLabelsShown());
        config.setLayerEnabled("celestial_sphere", sm.isCelestialSphereShown());
        config.setLayerEnabled("horizontal_sphere", sm.isHorizontalSphereShown());
        config.setLayerEnabled("solstices", sm.isSolsticesShown());
        config.setLayerEnabled("equinoxes", sm.isEquinoxesShown());
        config.setLayerEnabled("sun_path", sm.isSunPathShown());
        config.setLayerEnabled("sun_rise_set", sm.isSunRiseSetShown());
        config.setLayerEnabled("sun_twilight", sm.isSunTwilightShown());
        config.setLayerEnabled("moon_path", sm.isMoonPathShown());
        config.setLayerEnabled("moon_rise_set", sm.isMoonRiseSetShown());
        config.setLayerEnabled("mw_band", sm.isMilkyWayBandShown());
        config.setHideGround(!sm.isCompassShowBelow());
        // RenderConfig takes the inverse of the true-north preference.
        config.setMagneticNorth(!sm.isTrueNorth());
    }
}

package com.dorrevan.scene.util;

import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.dorrevan.astronomy.AstronomyUtil;

import render.RenderConfig;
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
        config.setCompassMode(viewMode == ViewMode.Compass);
        config.setOverlayVisible(!sm.isOverlayHidden());
        config.setGridShown(sm.isGridShown());
        config.setLabelsShown(sm.isLabelsShown());
        config.setElementVisible("celestial_sphere", sm.isCelestialSphereShown());
        config.setElementVisible("horizontal_sphere", sm.isHorizontalSphereShown());
        config.setElementVisible("solstices", sm.isSolsticesShown());
        config.setElementVisible("equinoxes", sm.isEquinoxesShown());
        config.setElementVisible("sun_path", sm.isSunPathShown());
        config.setElementVisible("sun_rise_set", sm.isSunRiseSetShown());
        config.setElementVisible("sun_twilight", sm.isSunTwilightShown());
        config.setElementVisible("moon_path", sm.isMoonPathShown());
        config.setElementVisible("moon_rise_set", sm.isMoonRiseSetShown());
        config.setElementVisible("mw_band", sm.isMilkyWayBandShown());
        config.setNightMode(sm.isNightMode());
        // RenderConfig takes the inverse of the true-north preference.
        config.setMagneticNorth(!sm.isTrueNorth());
    }
}

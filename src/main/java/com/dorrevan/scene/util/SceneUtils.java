/*
 * Connects app settings to the scene: applyViewSettings copies preference flags from the
 * SettingsManager singleton into the RenderConfig singleton, one layer name per flag, while the
 * format methods build label text with FormatUtil.
 */
package com.dorrevan.scene.util;

import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.dorrevan.astronomy.AstronomyUtil;

import sky.RenderConfig;
import app.prefs.SettingsManager;

import java.util.Locale;

public class SceneUtils {
    public enum ViewMode {AR, Compass, None}

    public static String formatAzimuth(float azimuthDegrees) {
        // Offset by 90 and negated before formatting, e.g. azimuth 0 is passed as -90 and 30 as
        // -120.
        return FormatUtil.formatDegrees(-(azimuthDegrees+90f));
    }

    /**
     * Produces "<degrees> <true|mag>(<location>)" in the default locale, reading the north mode
     * from settings and the location from the shared SunMoonDataModel.
     */
    public static String formatSunLabel(float altitudeDegrees) {
        return String.format(
                Locale.getDefault(),
                "%s %s(%s)",
                FormatUtil.formatDegrees(AstronomyUtil.normalizeDegrees(altitudeDegrees)),
                SettingsManager.getInstance().isUseTrueNorth()?"true":"mag",
                FormatUtil.formatLocation( SunMoonDataModel.getSharedInstance().getLocation())
        );
    }

    /**
     * Writes every setting on each call, so calling again after a change brings RenderConfig in
     * line; only Compass enables compass mode.
     */
    public static void applyViewSettings(ViewMode viewMode) {
        SettingsManager sm = SettingsManager.getInstance();
        RenderConfig config = RenderConfig.getInstance();
        config.setCompassMode(viewMode == ViewMode.Compass);
        config.setEnabled(sm.isAlwaysEnabled());
        config.setShowGrid(sm.isCameraShowGrid());
        config.setShowPathHours(sm.isDisplayPathHours());
        config.setLayerEnabled("celestial_sphere", sm.isCameraCelestialCompass());
        config.setLayerEnabled("horizontal_sphere", sm.isCameraShowGrid());
        config.setLayerEnabled("solstices", sm.isDisplaySolsticeJune());
        config.setLayerEnabled("equinoxes", sm.isDisplayEquinoxMarch());
        config.setLayerEnabled("sun_path", sm.isDisplaySun());
        config.setLayerEnabled("sun_rise_set", sm.isDisplaySunrise());
        config.setLayerEnabled("sun_twilight", sm.isDisplayDawn());
        config.setLayerEnabled("moon_path", sm.isDisplayMoon());
        config.setLayerEnabled("moon_rise_set", sm.isDisplayMoonrise());
        config.setLayerEnabled("mw_band", sm.isDisplayMilkyWay());
        // Both flags are stored inverted: showing below means not hiding ground, and not using
        // true north means magnetic north.
        config.setHideGround(!sm.isCompassShowBelow());
        config.setMagneticNorth(!sm.isUseTrueNorth());
    }
}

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
                FormatUtil.formatDegrees(AstronomyUtil.normalizeDegrees(altitudeDegrees)),
                SettingsManager.getInstance().isUseTrueNorth()?"true":"mag",
                FormatUtil.formatLocation( SunMoonDataModel.getSharedInstance().getLocation())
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
        config.setGridShown(sm.isCameraShowGrid());
        config.setLabelsShown(sm.isDisplayPathHours());
        config.setElementVisible("celestial_sphere", sm.isCelestialSphereShown());
        config.setElementVisible("horizontal_sphere", sm.isHorizontalSphereShown());
        config.setElementVisible("solstices", sm.isDisplaySolsticeJune());
        config.setElementVisible("equinoxes", sm.isDisplayEquinoxMarch());
        config.setElementVisible("sun_path", sm.isDisplaySun());
        config.setElementVisible("sun_rise_set", sm.isDisplaySunrise());
        config.setElementVisible("sun_twilight", sm.isDisplayDawn());
        config.setElementVisible("moon_path", sm.isDisplayMoon());
        config.setElementVisible("moon_rise_set", sm.isDisplayMoonrise());
        config.setElementVisible("mw_band", sm.isDisplayMilkyWay());
        config.setNightMode(sm.isNightMode());
        // RenderConfig takes the inverse of the true-north preference.
        config.setMagneticNorth(!sm.isUseTrueNorth());
    }
}

/*
 * Holds the display and behavior settings carried by one location experience: a time zone ID and
 * mode, a map type, and on/off flags for sun, moon, Milky Way, dusk and dawn, solstice and equinox
 * overlays. It also holds a location-tracking flag and a panorama field of view. Gson fills it
 * from the experience JSON, each field from the key of the same name. Values are kept exactly as
 * given, with no validation or conversion.
 */
package com.dorrevan.lite.app.experience;

public class PreferenceSet {

    /**
     * Raw text; nothing in this class parses it or checks that it names a known zone.
     */
    private String timeZoneID;
    /**
     * Free-form string; the accepted modes are not defined in this class.
     */
    private String timeZoneMode;
    /**
     * Also a raw string; this class does no mapping to a map-type constant.
     */
    private String mapType;
    /**
     * Each show flag reads as false when the JSON omits its key, so an omitted flag means off.
     */
    private boolean showMoon;
    private boolean showMoonPath;
    private boolean showMoonriseAndSet;
    private boolean showJuneAndDecemberSolstice;
    private boolean showMarchAndSeptemberEquinox;
    private boolean showMilkyWay;
    private boolean showDuskAndDawn;
    private boolean showSun;
    private boolean showSunPath;
    private boolean showSunriseAndSet;
    /**
     * Same default rule: a missing key means false.
     */
    private boolean alwaysTrackLocation;
    /**
     * Defaults to 0.0f when missing from the JSON; this class enforces no unit or range.
     */
    private float panoramaFOV;

    public String getMapType() {
        return mapType;
    }

    public float getPanoramaFOV() {
        return panoramaFOV;
    }

    public String getTimeZoneID() {
        return timeZoneID;
    }

    public String getTimeZoneMode() {
        return timeZoneMode;
    }

    public boolean isAlwaysTrackLocation() {
        return alwaysTrackLocation;
    }

    public boolean isShowDuskAndDawn() {
        return showDuskAndDawn;
    }

    public boolean isShowJuneAndDecemberSolstice() {
        return showJuneAndDecemberSolstice;
    }

    public boolean isShowMarchAndSeptemberEquinox() {
        return showMarchAndSeptemberEquinox;
    }

    public boolean isShowMilkyWay() {
        return showMilkyWay;
    }

    public boolean isShowMoon() {
        return showMoon;
    }

    public boolean isShowMoonPath() {
        return showMoonPath;
    }

    public boolean isShowMoonriseAndSet() {
        return showMoonriseAndSet;
    }

    public boolean isShowSun() {
        return showSun;
    }

    public boolean isShowSunPath() {
        return showSunPath;
    }

    public boolean isShowSunriseAndSet() {
        return showSunriseAndSet;
    }

    /**
     * Like every setter here, it assigns directly with no bounds or null checks, so any string,
     * including null, and any float can be stored.
     */
    public void setAlwaysTrackLocation(boolean alwaysTrackLocation) {
        this.alwaysTrackLocation = alwaysTrackLocation;
    }

    public void setMapType(String mapType) {
        this.mapType = mapType;
    }

    public void setPanoramaFOV(float panoramaFOV) {
        this.panoramaFOV = panoramaFOV;
    }

    public void setShowDuskAndDawn(boolean showDuskAndDawn) {
        this.showDuskAndDawn = showDuskAndDawn;
    }

    public void setShowJuneAndDecemberSolstice(boolean showJuneAndDecemberSolstice) {
        this.showJuneAndDecemberSolstice = showJuneAndDecemberSolstice;
    }

    public void setShowMarchAndSeptemberEquinox(boolean showMarchAndSeptemberEquinox) {
        this.showMarchAndSeptemberEquinox = showMarchAndSeptemberEquinox;
    }

    public void setShowMilkyWay(boolean showMilkyWay) {
        this.showMilkyWay = showMilkyWay;
    }

    public void setShowMoon(boolean showMoon) {
        this.showMoon = showMoon;
    }

    public void setShowMoonPath(boolean showMoonPath) {
        this.showMoonPath = showMoonPath;
    }

    public void setShowMoonriseAndSet(boolean showMoonriseAndSet) {
        this.showMoonriseAndSet = showMoonriseAndSet;
    }

    public void setShowSun(boolean showSun) {
        this.showSun = showSun;
    }

    public void setShowSunPath(boolean showSunPath) {
        this.showSunPath = showSunPath;
    }

    public void setShowSunriseAndSet(boolean showSunriseAndSet) {
        this.showSunriseAndSet = showSunriseAndSet;
    }

    public void setTimeZoneID(String timeZoneID) {
        this.timeZoneID = timeZoneID;
    }

    public void setTimeZoneMode(String timeZoneMode) {
        this.timeZoneMode = timeZoneMode;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order; strings are wrapped in single quotes, booleans
        // and the float are not.
        return "PreferenceSet{" +
                "timeZoneID='" + timeZoneID + '\'' +
                ", timeZoneMode='" + timeZoneMode + '\'' +
                ", mapType='" + mapType + '\'' +
                ", showMoon=" + showMoon +
                ", showMoonPath=" + showMoonPath +
                ", showMoonriseAndSet=" + showMoonriseAndSet +
                ", showJuneAndDecemberSolstice=" + showJuneAndDecemberSolstice +
                ", showMarchAndSeptemberEquinox=" + showMarchAndSeptemberEquinox +
                ", showMilkyWay=" + showMilkyWay +
                ", showDuskAndDawn=" + showDuskAndDawn +
                ", showSun=" + showSun +
                ", showSunPath=" + showSunPath +
                ", showSunriseAndSet=" + showSunriseAndSet +
                ", alwaysTrackLocation=" + alwaysTrackLocation +
                ", panoramaFOV=" + panoramaFOV +
                '}';
    }
}

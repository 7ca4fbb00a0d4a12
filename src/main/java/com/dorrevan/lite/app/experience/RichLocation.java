/*
 * Describes one place an experience shows; LocationExperience uses it for both its map view and
 * its panorama view. It holds a name, description, address, time zone, an observer point, a target
 * point, and a camera pose given by target, zoom, heading and tilt. Gson fills each field from the
 * JSON key of the same name, and fields with no key stay null or 0. Getters and setters pass
 * values straight through with no copies or checks.
 */
package com.dorrevan.lite.app.experience;

import java.util.Arrays;

public class RichLocation {
    private String locationName;
    private String locationDescription;
    /**
     * The array reference is shared: getAddressLines returns this same array and setAddressLines
     * stores the caller's array, so writing into either one changes this object.
     */
    private String[] addressLines;
    private String addressLocality;
    /**
     * Independent of PreferenceSet's timeZoneID; each object keeps its own value and nothing here
     * reconciles the two.
     */
    private String timeZoneID;
    private LocationCoordinate observerLocation;
    private LocationCoordinate targetLocation;
    /**
     * A third coordinate, separate from observerLocation and targetLocation; nothing here requires
     * it to equal either of them.
     */
    private LocationCoordinate cameraTarget;
    /**
     * These camera floats default to 0.0f when missing from the JSON; no range or unit is enforced
     * here.
     */
    private float cameraZoom;
    private float cameraHeading;
    private float cameraTilt;

    public String[] getAddressLines() {
        return addressLines;
    }

    public String getAddressLocality() {
        return addressLocality;
    }

    public float getCameraHeading() {
        return cameraHeading;
    }

    public LocationCoordinate getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraTilt() {
        return cameraTilt;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    public String getLocationName() {
        return locationName;
    }

    public LocationCoordinate getObserverLocation() {
        return observerLocation;
    }

    public LocationCoordinate getTargetLocation() {
        return targetLocation;
    }

    public String getTimeZoneID() {
        return timeZoneID;
    }

    public void setAddressLines(String[] addressLines) {
        this.addressLines = addressLines;
    }

    public void setAddressLocality(String addressLocality) {
        this.addressLocality = addressLocality;
    }

    public void setCameraHeading(float cameraHeading) {
        this.cameraHeading = cameraHeading;
    }

    public void setCameraTarget(LocationCoordinate cameraTarget) {
        this.cameraTarget = cameraTarget;
    }

    public void setCameraTilt(float cameraTilt) {
        this.cameraTilt = cameraTilt;
    }

    public void setCameraZoom(float cameraZoom) {
        this.cameraZoom = cameraZoom;
    }

    public void setLocationDescription(String locationDescription) {
        this.locationDescription = locationDescription;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setObserverLocation(LocationCoordinate observerLocation) {
        this.observerLocation = observerLocation;
    }

    public void setTargetLocation(LocationCoordinate targetLocation) {
        this.targetLocation = targetLocation;
    }

    public void setTimeZoneID(String timeZoneID) {
        this.timeZoneID = timeZoneID;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the address lines element by element, or "null" for a null array,
        // rather than the array's identity hash.
        return "RichLocation{" +
                "locationName='" + locationName + '\'' +
                ", locationDescription='" + locationDescription + '\'' +
                ", addressLines=" + Arrays.toString(addressLines) +
                ", addressLocality='" + addressLocality + '\'' +
                ", timeZoneID='" + timeZoneID + '\'' +
                ", observerLocation=" + observerLocation +
                ", targetLocation=" + targetLocation +
                ", cameraTarget=" + cameraTarget +
                ", cameraZoom=" + cameraZoom +
                ", cameraHeading=" + cameraHeading +
                ", cameraTilt=" + cameraTilt +
                '}';
    }
}

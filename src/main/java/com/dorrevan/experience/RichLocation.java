/*
 * Describes one place shown in an experience: its name, description, optional address, time zone,
 * an observer point, a target point, and a camera target with zoom, heading and tilt.
 * LocationExperience holds two of these, one for the map and one for the panorama, and Gson fills
 * them from the JSON by field name.
 */
package com.dorrevan.experience;

import java.util.Arrays;

public class RichLocation {

	private String locationName;

	// Description of the location.
	private String locationDescription;

	// The address - not every location has this information.
	private String[] addressLines;

	private String addressLocality;

	/**
	 * Separate from the PreferenceSet time zone of the same experience; nothing here keeps the two
	 * in step.
	 */
	private String timeZoneID;

	// The location from which an Observer will observe the objects.
	private LocationCoordinate observerLocation;

	//The location the objects will be pointed at.
	private LocationCoordinate targetLocation;

	// Camera target attributes
	private LocationCoordinate cameraTarget;
	/**
	 * The three camera floats default to 0 when absent; no units or ranges are enforced here.
	 */
	private float cameraZoom;
	private float cameraHeading;
	private float cameraTilt;

	/**
	 * Returns the array itself, not a copy, so changes by the caller alter this location; it is
	 * null when the JSON has no address.
	 */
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
		// Arrays.toString prints the address lines element by element and prints null for a
		// missing array, where plain concatenation would show only the array's type and hash.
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

package com.dorrevan.experience;

import android.location.Location;

/**
 * A coordinate of an experience as read from the JSON resource by Gson (latitude, longitude and
 * elevation in metres).
 */
public class LocationCoordinate {

	private double latitude;
	private double longitude;
	private double elevation;

	public static LocationCoordinate fromLocation(Location location) {
		LocationCoordinate coordinate = new LocationCoordinate();
		coordinate.latitude = location.getLatitude();
		coordinate.longitude = location.getLongitude();
		coordinate.elevation = location.getAltitude();
		return coordinate;
	}

	public Location toLocation() {
		Location location = new Location("experience");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(elevation);
		return location;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getElevation() {
		return elevation;
	}
}

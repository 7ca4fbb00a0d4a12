/* Stand-in for the simpleKML library (com.ekito.simpleKML), which is not served: only the members the app calls. */
package com.ekito.simpleKML.model;

/** A KML coordinate: longitude, latitude and an optional altitude. */
public class Coordinate {

    private final Double longitude;
    private final Double latitude;
    private final Double altitude;

    public Coordinate(Double longitude, Double latitude, Double altitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getAltitude() {
        return altitude;
    }

    /** The KML text form "longitude,latitude[,altitude]". */
    @Override
    public String toString() {
        return longitude + "," + latitude + (altitude == null ? "" : "," + altitude);
    }
}

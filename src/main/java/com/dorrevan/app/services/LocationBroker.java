/*
 * Holds the most recent location, with separate slots for device-sourced and manually chosen
 * locations, and fans updates out to observers through one shared instance. Callers feed locations
 * in through updateLocation or handleNewLocation, which store the location, stamp a resolution
 * time for GPS-driven device fixes and then notify every observer with the location, source,
 * reason and optional display text. Source changes that carry no new location go out through
 * notifySourceUpdate instead. The resolution timestamp is static and can be reset with
 * clearLastDeviceResolutionTime.
 */
package com.dorrevan.app.services;

import android.location.Address;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

public class LocationBroker {

    public enum LocationSource {
        DEVICE,
        MANUAL
    }

    public enum LocationUpdateReason {
        MAP_MOVE,
        LOADED,
        ENTERED,
        GPS_AUTO,
        GPS_REFRESH,
        INITIAL,
        SEARCH_RESULT,
        SEARCH_RESULT_PLACES_API,
        STREET_VIEW_MOVE,
        INITIAL_EXPERIENCE
    }

    public interface LocationObserver {
        public void onLocationUpdate(Location location, LocationSource source, LocationUpdateReason reason, String locationDisplayText);

        //Notified of a source change without a new location
        public void onSourceUpdate(LocationSource source, LocationUpdateReason reason);
    }

    private static final LocationBroker instance = new LocationBroker();
    /**
     * -1 means no GPS-driven device fix has been recorded since start or since the last clear. Any
     * other value is a System.nanoTime reading, which is only meaningful as a difference against
     * another nanoTime reading and not as a wall-clock time.
     */
    private static long lastDeviceResolutionTime = -1;

    private Location deviceLocation;
    private Location manualLocation;
    /**
     * Tracks whichever source updated most recently, so it may equal either deviceLocation or
     * manualLocation.
     */
    private Location lastLocation;

    private Address address;

    private List<LocationObserver> observers = new ArrayList<LocationObserver>();

    private LocationBroker() {
    }


    private void notifyLocationUpdate(Location location, LocationSource source, LocationUpdateReason reason, String locationDetailText) {
        for (LocationObserver observer : new ArrayList<LocationObserver>(observers)) {
            observer.onLocationUpdate(location, source, reason, locationDetailText);
        }
    }

    public static void clearLastDeviceResolutionTime() {
        Logger.log("LocationBroker.clearLastDeviceResolutionTime()");
        lastDeviceResolutionTime = -1;
    }

    public void addObserver(LocationObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public Location getDeviceLocation() {
        return deviceLocation;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public static LocationBroker getInstance() {
        return instance;
    }

    public static long getLastDeviceResolutionTime() {
        return lastDeviceResolutionTime;
    }

    public Address getAddress() {
        return address;
    }

    public Location getManualLocation() {
        return manualLocation;
    }

    public void notifySourceUpdate(LocationSource source, LocationUpdateReason reason) {
        for (LocationObserver observer : new ArrayList<LocationObserver>(observers)) {
            observer.onSourceUpdate(source, reason);
        }
    }

    public void updateLocation(Location location, LocationSource source, LocationUpdateReason reason) {
        // Passes null display text, so observers get a null locationDisplayText for updates made
        // this way.
        handleNewLocation(location, source, reason, null);
    }

    public void handleNewLocation(Location location, LocationSource source, LocationUpdateReason reason, String locationDetailText) {

        // Set before the switch for every source, and a null location is stored as given.
        lastLocation = location;

        switch (source) {
            case MANUAL:
                manualLocation = location;
                break;
            case DEVICE:
                deviceLocation = location;
                // Only GPS_AUTO and GPS_REFRESH move the timestamp. A DEVICE update with another
                // reason, such as INITIAL, stores the location but leaves the timestamp unchanged.
                if (reason == LocationUpdateReason.GPS_AUTO || reason == LocationUpdateReason.GPS_REFRESH) {
                    Logger.log("LocationBroker.handleNewLocation(): setting lastDeviceResolutionTime");
                    lastDeviceResolutionTime = System.nanoTime();
                }
                break;
        }

        // Runs after the fields are written, so an observer that calls the getters from inside
        // onLocationUpdate sees the new values.
        notifyLocationUpdate(location, source, reason, locationDetailText);

    }

    public void removeObserver(LocationObserver observer) {
        if (observers.contains(observer)) {
            observers.remove(observer);
        }
    }

    public void setAddress(Address address) {
        // Stores the address without notifying observers.
        this.address = address;
    }

}

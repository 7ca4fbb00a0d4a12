/*
 * Declares what a celestial-body provider must supply for a Julian day and an observer location:
 * rise/set event times, apparent and horizontal positions, equatorial coordinates and the altitude
 * treated as the horizon.
 */
package com.dorrevan.proprietary.astronomy.provider;

/**
 * Interface for an object that can supply information about a celestial body
 */
public interface AstroProvider {
    public abstract double[] calcEventTimes(double julianDay, double latitudeRadiant, double longitudeDegrees);

    public abstract double[] computePosition(double julianDay, double latitudeRadiant, double longitudeDegrees);

    public abstract double getHorizonAltitude();

    public abstract double[] getEquatorialCoordinates(double julianDay);

    public abstract double[] computeHorizontalPosition(double julianDay, double latitudeRadiant,
                                                       double longitudeDegrees);

    /**
     * Same as calcEventTimes plus a boolean; in the implementations shown, this flag goes to
     * RiseSetCalculator, where calcEventTimes passes false.
     */
    public abstract double[] calcEventTimesFlag(double paramDouble1, double paramDouble2,
                                                double paramDouble3, boolean paramBoolean);
}

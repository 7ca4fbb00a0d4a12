/*
 * Serves the Sun as an AstroProvider. Positions, horizontal and equatorial coordinates and the
 * horizon altitude come from SunUtil. Both event-time methods hand this provider to
 * RiseSetCalculator, and calcEventTimes fixes the flag to false.
 */
package com.dorrevan.proprietary.astronomy.provider;

import app.astro.RiseSetCalculator;
import com.dorrevan.astronomy.SunUtil;

public class SunProvider implements AstroProvider {

    @Override
    public double[] calcEventTimes(double julianDay, double latitudeRadiant, double longitudeDegrees) {
        return RiseSetCalculator.computeRiseSetTimes(this, julianDay, latitudeRadiant, longitudeDegrees, false);
    }

    @Override
    public double[] computePosition(double julianDay, double latitudeRadiant, double longitudeDegrees) {
        return SunUtil.getSunPositionFromNorth(julianDay, latitudeRadiant, longitudeDegrees);
    }

    @Override
    public double getHorizonAltitude() {
        // Uses the SunUtil constant; CustomSunProvider overrides this with its constructor value.
        return SunUtil.SUNRISE_ALTITUDE_DEGREES;
    }

    @Override
    public double[] getEquatorialCoordinates(double julianDay) {
        return SunUtil.getEquatorialCoordinatesHours(julianDay);
    }

    @Override
    public double[] computeHorizontalPosition(double julianDay, double latitudeRadiant, double longitudeDegrees) {
        return SunUtil.getSunHorizontalCoordinates(julianDay, latitudeRadiant, longitudeDegrees);
    }

    @Override
    public double[] calcEventTimesFlag(double julianDay, double latitudeRadiant, double longitudeDegrees, boolean azimuth) {
        // Differs from calcEventTimes only in forwarding the caller's flag instead of false.
        return RiseSetCalculator.computeRiseSetTimes(this, julianDay, latitudeRadiant, longitudeDegrees, azimuth);
    }
}

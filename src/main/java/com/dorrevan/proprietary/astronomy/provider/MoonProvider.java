/*
 * Serves the Moon as an AstroProvider by forwarding each call to MoonUtil for coordinates and to
 * RiseSetCalculator for event times. Both event-time methods pass this provider itself as the
 * first argument.
 */
package com.dorrevan.proprietary.astronomy.provider;

import app.astro.RiseSetCalculator;
import com.dorrevan.astronomy.MoonUtil;

public class MoonProvider implements AstroProvider {
    @Override
    public double[] calcEventTimes(double julianDay, double latitudeRadiant, double longitudeDegrees) {
        return RiseSetCalculator.computeRiseSetTimes(this, julianDay, latitudeRadiant, longitudeDegrees, false);
    }

    @Override
    public double[] computePosition(double julianDay, double latitudeRadiant, double longitudeDegrees) {
        return MoonUtil.getApparentPositionFromNorth(julianDay, latitudeRadiant, longitudeDegrees);
    }

    @Override
    public double getHorizonAltitude() {
        // Fixed value for every call; CustomMoonProvider replaces it with its constructor
        // argument.
        return 0.125;
    }

    @Override
    public double[] getEquatorialCoordinates(double julianDay) {
        return MoonUtil.getMoonEquatorialPosition(julianDay);
    }

    @Override
    public double[] computeHorizontalPosition(double julianDay, double latitudeRadiant, double longitudeDegrees) {
        return MoonUtil.getHorizontalPositionFromNorth(julianDay, latitudeRadiant, longitudeDegrees);
    }

    @Override
    public double[] calcEventTimesFlag(double julianDay, double latitudeRadiant, double longitudeDegrees, boolean azimuth) {
        // Differs from calcEventTimes only in forwarding the caller's flag instead of false.
        return RiseSetCalculator.computeRiseSetTimes(this, julianDay, latitudeRadiant, longitudeDegrees, azimuth);
    }
}

/*
 * Serves one fixed sky point, SunEvents.GALACTIC_CENTER, as an AstroProvider. Positions convert
 * that point's constant coordinates for the given time and place, and equatorial coordinates
 * ignore the date. Event times go through RiseSetCalculator with this provider passed in, as the
 * other providers do.
 */
package com.dorrevan.proprietary.astronomy.provider;

import app.astro.RiseSetCalculator;
import app.astro.SunEvents;
import com.dorrevan.astronomy.AstronomyUtil;

public class PlanetProvider implements AstroProvider {

    @Override
    public double[] calcEventTimes(double julianDay, double latitudeRadiant, double longitudeDegrees) {
        return RiseSetCalculator.computeRiseSetTimes(this, julianDay, latitudeRadiant, longitudeDegrees, false);
    }

    @Override
    public double[] computePosition(double julianDay, double latitudeRadiant, double longitudeDegrees) {
        double[] ret = new double[2];
        double[] refPoint = SunEvents.GALACTIC_CENTER;
        // Longitude is negated here, whereas computeHorizontalPosition passes it to AstronomyUtil
        // unchanged; ret is filled by the callee rather than returned.
        SunEvents.computeApparentPosition(refPoint[0], refPoint[1], julianDay, latitudeRadiant, -longitudeDegrees, ret);
        return ret;
    }

    @Override
    public double getHorizonAltitude() {
        // Fixed value; CustomPlanetProvider overrides it with its constructor argument.
        return -0.5666666666666668;
    }

    @Override
    public double[] getEquatorialCoordinates(double julianDay) {
        // julianDay is ignored, and the same constant is returned for every date.
        return SunEvents.GALACTIC_CENTER_HOURS;
    }

    @Override
    public double[] computeHorizontalPosition(double julianDay, double latitudeRadiant, double longitudeDegrees) {
        double[] values = new double[2];
        double[] refPoint = SunEvents.GALACTIC_CENTER;
        AstronomyUtil.equatorialToHorizontal(julianDay, refPoint[0], refPoint[1], latitudeRadiant, longitudeDegrees, values);
        // Turns the azimuth by 180 degrees and wraps it: for example, 30 becomes -150 before
        // normalizeDegrees is applied.
        values[0] = AstronomyUtil.normalizeDegrees(values[0] - 180.0);
        return values;
    }

    @Override
    public double[] calcEventTimesFlag(double julianDay, double latitudeRadiant, double longitudeDegrees, boolean azimuth) {
        return RiseSetCalculator.computeRiseSetTimes(this, julianDay, latitudeRadiant, longitudeDegrees, azimuth);
    }
}

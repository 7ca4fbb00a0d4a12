package com.pririlix.sunsurveyorcore.model;

import app.astro.SunEvents;

/**
 * Right ascension and declination (J2000, degrees) of the Milky Way's band: index 0 is the
 * galactic centre, indices 1 to 71 follow the galactic equator from galactic longitude -35 to +35
 * degrees in steps of one degree.
 */
public class SunArcData {

    private static final double NORTH_POLE_RA = 192.85948;
    private static final double NORTH_POLE_DEC = 27.12825;
    private static final double CELESTIAL_POLE_LONGITUDE = 122.93192;
    private static final int HALF_SPAN = 35;

    public static final double[][] outlinePoints = new double[2 * HALF_SPAN + 2][];

    static {
        outlinePoints[0] = SunEvents.REFERENCE_POINT;
        for (int i = 1; i < outlinePoints.length; i++) {
            double l = Math.toRadians(CELESTIAL_POLE_LONGITUDE - (i - 1 - HALF_SPAN));
            double poleDec = Math.toRadians(NORTH_POLE_DEC);
            double dec = Math.asin(Math.cos(poleDec) * Math.cos(l));
            double ra = NORTH_POLE_RA + Math.toDegrees(Math.atan2(Math.sin(l), -Math.sin(poleDec) * Math.cos(l)));
            outlinePoints[i] = new double[]{(ra + 360.0) % 360.0, Math.toDegrees(dec)};
        }
    }
}

package com.pririlix.sunsurveyorcore.model;

import com.dorrevan.astronomy.AstronomyUtil;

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
        outlinePoints[0] = SunEvents.GALACTIC_CENTER;
        for (int i = 1; i < outlinePoints.length; i++) {
            double l = Math.toRadians(CELESTIAL_POLE_LONGITUDE - (i - 1 - HALF_SPAN));
            double poleDec = Math.toRadians(NORTH_POLE_DEC);
            double dec = Math.asin(Math.cos(poleDec) * Math.cos(l));
            double ra = NORTH_POLE_RA + Math.toDegrees(Math.atan2(Math.sin(l), -Math.sin(poleDec) * Math.cos(l)));
            outlinePoints[i] = new double[]{(ra + 360.0) % 360.0, Math.toDegrees(dec)};
        }
    }

    /**
     * Finds the highest point of the band for the shared model's place and time, on a step ten
     * times finer than the outline points, and hands it to its listener.
     */
    public static class BearingSearchTask implements Runnable {

        public interface BestResultListener {
            void onBestResult(float altitude, float azimuth, float trueAzimuth);
        }

        private final BestResultListener listener;

        public BearingSearchTask(BestResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            SunMoonDataModel model = SunMoonDataModel.getSharedInstance();
            if (model.getLocation() == null) {
                return;
            }
            double[] result = new double[2];
            double bestAltitude = -Double.MAX_VALUE;
            double bestAzimuth = 0;
            for (int i = 1; i < outlinePoints.length - 1; i++) {
                double[] a = outlinePoints[i];
                double[] b = outlinePoints[i + 1];
                double dRa = AstronomyUtil.normalizeDegrees(b[0] - a[0] + 180.0) - 180.0;
                for (int k = 0; k < 10; k++) {
                    SunEvents.computeApparentPosition(a[0] + dRa * k / 10.0, a[1] + (b[1] - a[1]) * k / 10.0,
                            model.getJulianDay(), model.getLocation().getLatitude(), model.getLocation().getLongitude(), result);
                    if (result[1] > bestAltitude) {
                        bestAltitude = result[1];
                        bestAzimuth = result[0];
                    }
                }
            }
            listener.onBestResult((float) bestAltitude,
                    (float) AstronomyUtil.normalizeDegrees(bestAzimuth - model.getResults().getMagneticDeclination()), (float) bestAzimuth);
        }
    }
}

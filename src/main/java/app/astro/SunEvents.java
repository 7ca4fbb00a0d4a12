/*
 * Converts equatorial coordinates in degrees to azimuth and altitude in degrees for an observer,
 * writing both into a caller-supplied two-element array instead of returning a new one.
 * computeHorizontalPosition does the spherical trigonometry itself, while computeApparentPosition
 * delegates to AstronomyUtil and then adds a refraction term to the altitude.
 */
package app.astro;

import com.dorrevan.astronomy.AstronomyUtil;

public class SunEvents {

    private static final double DEG_TO_RAD = Math.PI / 180.0d;
    private static final double RAD_TO_DEG = 180.0d / Math.PI;

    public static final double STANDARD_ALTITUDE = -0.5666666666666668d;

    public static final double[] GALACTIC_CENTER = new double[] {266.404996225917, -28.936172013030077};
    /**
     * Right ascension goes from degrees to hours, 266.405 / 360 × 24 ≈ 17.76; the declination
     * stays in degrees.
     */
    public static final double[] GALACTIC_CENTER_HOURS = new double[] {
            (GALACTIC_CENTER[0] / 360.0d) * 24.0d, GALACTIC_CENTER[1]
    };

    /**
     * @param julianDay Julian day
     * @param alpha   right ascension
     * @param delta   declination
     * @param lat     latitude
     * @param LONG    longitude
     * @param position    returns horizontal position
     */
    public static void computeHorizontalPosition(
            double julianDay, double alpha, double delta, double lat, double LONG, double[] position
    ) {
        //compute hour angle
        double hourAngle = AstronomyUtil.hourAngle(julianDay, -LONG, alpha);

        double A = Math.atan2(
                AstronomyUtil.sinDeg(hourAngle),
                AstronomyUtil.cosDeg(hourAngle) * AstronomyUtil.sinDeg(lat)
                        - Math.tan(DEG_TO_RAD * delta) * AstronomyUtil.cosDeg(lat)
        );
        // The atan2 angle is in radians, so it is converted to degrees and turned half a circle
        // before normalizing.
        A = RAD_TO_DEG * A + 180.0d;
        A = AstronomyUtil.normalizeDegrees(A);

        // Uses sin h = sinφ·sinδ + cosφ·cosδ·cos H, with every input in degrees through the sinDeg
        // and cosDeg helpers.
        double h = Math.asin(
                AstronomyUtil.sinDeg(lat)
                        * AstronomyUtil.sinDeg(delta) + (AstronomyUtil.cosDeg(lat)
                        * AstronomyUtil.cosDeg(delta) * AstronomyUtil.cosDeg(hourAngle))
        );
        h = RAD_TO_DEG * h;

        position[0] = A;
        position[1] = h;
    }

    public static void computeApparentPosition(
            double ra,
            double dec,
            double julianDay,
            double homeLat,
            double homeLong,
            double[] position
    ) {
        AstronomyUtil.equatorialToHorizontal(
                julianDay, ra, dec, homeLat, -homeLong, position
        );

        // The same half-circle offset is applied to the azimuth the helper wrote.
        position[0] = AstronomyUtil.normalizeDegrees(position[0] - 180.0d);

        double alt = position[1];
        // The correction is computed from the altitude before refraction and added to it, so
        // position[1] holds the corrected altitude.
        double deltaR = AstronomyUtil.refraction(alt);
        position[1] = alt + deltaR;
    }

}

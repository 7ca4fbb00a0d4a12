/*
 * Evaluates a spherical-harmonic magnetic field model at one place and time, and exposes the
 * field's north, east and down components along with declination, inclination and intensities
 * derived from them. The constructor does all the work. It converts the geodetic position to
 * geocentric coordinates, builds associated Legendre values and their derivatives for the
 * colatitude, advances each coefficient by its yearly rate from the fixed epoch, sums the series,
 * and rotates the result back into the geodetic frame. The coefficient tables, the epoch and the
 * Schmidt factors are shared static data; each instance keeps only the final components.
 */
package com.pririlix.sunsurveyorcore.utility;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class PositionCalculator {
    private static final float EARTH_EQUATORIAL_RADIUS = 6378.137F;
    private static final float EARTH_POLAR_RADIUS = 6356.7524F;
    private static final float EARTH_MEAN_RADIUS = 6371.2F;

    /**
     * Triangular tables indexed [n][m] with m from 0 to n. The number of rows sets the highest
     * degree summed (rows 1 to 12), and row 0 is never read by the sum. The h entries at m = 0 are
     * multiplied by sin 0, so they drop out.
     */
    private static final float[][] gCoefficients = {
            { 0F },
            { -29404.5F, -1450.7F },
            { -2500F, 2982, 1676.8F },
            { 1363.9F, -2381, 1236.2F, 525.7F },
            { 903.1F, 809.4F, 86.2F, -309.4F, 47.9F },
            { -234.4F, 363.1F, 187.8F, -140.7F, -151.2F, 13.7F },
            { 65.9F, 65.6F, 73, -121.5F, -36.2F, 13.5F, -64.7F },
            { 80.6F, -76.8F, -8.3F, 56.5F, 15.8F, 6.4F, -7.2F, 9.8F },
            { 23.6F, 9.8F, -17.5F, -0.4F, -21.1F, 15.3F, 13.7F, -16.5F, -0.3F },
            { 5, 8.2F, 2.9F, -1.4F, -1.1F, -13.3F, 1.1F, 8.9F, -9.3F, -11.9F },
            { -1.9F, -6.2F, -0.1F, 1.7F, -0.9F, 0.6F, -0.9F, 1.9F, 1.4F, -2.4F,
                    -3.9F },
            { 3, -1.4F, -2.5F, 2.4F, -0.9F, 0.3F, -0.7F, -0.1F, 1.4F, -0.6F,
                    0.2F, 3.1F },
            { -2F, -0.1F, 0.5F, 1.3F, -1.2F, 0.7F, 0.3F, 0.5F, -0.2F, -0.5F,
                    0.1F, -1.1F, -0.3F } };
    private static final float[][] hCoefficients = {
            { 0F },
            { 0F, 4652.9F },
            { 0F, -2991.6F, -734.8F },
            { 0F, -82.2F, 241.8F, -542.9F },
            { 0F, 282, -158.4F, 199.8F, -350.1F },
            { 0F, 47.7F, 208.4F, -121.3F, 32.2F, 99.1F },
            { 0F, -19.1F, 25, 52.7F, -64.4F, 9, 68.1F },
            { 0F, -51.4F, -16.8F, 2.3F, 23.5F, -2.2F, -27.2F, -1.9F },
            { 0F, 8.4F, -15.3F, 12.8F, -11.8F, 14.9F, 3.6F, -6.9F, 2.8F },
            { 0F, -23.3F, 11.1F, 9.8F, -5.1F, -6.2F, 7.8F, 0.4F, -1.5F, 9.7F },
            { 0F, 3.4F, -0.2F, 3.5F, 4.8F, -8.6F, -0.1F, -4.2F, -3.4F, -0.1F, -8.8F },
            { 0F, 0, 2.6F, -0.5F, -0.4F, 0.6F, -0.2F, -1.7F, -1.6F, -3, -2,
                    -2.6F },
            { 0F, -1.2F, 0.5F, 1.3F, -1.8F, 0.1F, 0.7F, -0.1F, 0.6F, 0.2F,
                    -0.9F, 0, 0.5F } };
    /**
     * Yearly rates of change for the matching g and h entries, scaled by yearsSinceEpoch in the
     * constructor.
     */
    private static final float[][] gDotCoefficients = {
            { 0F },
            { 6.7F, 7.7F },
            { -11.5F, -7.1F, -2.2F },
            { 2.8F, -6.2F, 3.4F, -12.2F },
            { -1.1F, -1.6F, -6, 5.4F, -5.5F },
            { -0.3F, 0.6F, -0.7F, 0.1F, 1.2F, 1 },
            { -0.6F, -0.4F, 0.5F, 1.4F, -1.4F, 0, 0.8F },
            { -0.1F, -0.3F, -0.1F, 0.7F, 0.2F, -0.5F, -0.8F, 1 },
            { -0.1F, 0.1F, -0.1F, 0.5F, -0.1F, 0.4F, 0.5F, 0, 0.4F },
            { -0.1F, -0.2F, 0, 0.4F, -0.3F, 0, 0.3F, 0, 0, -0.4F },
            { 0F, 0, 0, 0.2F, -0.1F, -0.2F, 0, -0.1F, -0.2F, -0.1F, 0 },
            { 0F, -0.1F, 0, 0, 0, -0.1F, 0, 0, -0.1F, -0.1F, -0.1F, -0.1F },
            { 0F, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -0.1F } };
    private static final float[][] hDotCoefficients = {
            { 0F },
            { 0F, -25.1F },
            { 0F, -30.2F, -23.9F },
            { 0F, 5.7F, -1, 1.1F },
            { 0F, 0.2F, 6.9F, 3.7F, -5.6F },
            { 0F, 0.1F, 2.5F, -0.9F, 3, 0.5F },
            { 0F, 0.1F, -1.8F, -1.4F, 0.9F, 0.1F, 1 },
            { 0F, 0.5F, 0.6F, -0.7F, -0.2F, -1.2F, 0.2F, 0.3F },
            { 0F, -0.3F, 0.7F, -0.2F, 0.5F, -0.3F, -0.5F, 0.4F, 0.1F },
            { 0F, -0.3F, 0.2F, -0.4F, 0.4F, 0.1F, 0, -0.2F, 0.5F, 0.2F },
            { 0F, 0, 0.1F, -0.3F, 0.1F, -0.2F, 0.1F, 0, -0.1F, 0.2F, 0 },
            { 0F, 0, 0.1F, 0, 0.2F, 0, 0, 0.1F, 0, -0.1F, 0, 0 },
            { 0F, 0, 0, -0.1F, 0.1F, 0, 0, 0, 0.1F, 0, 0, 0, -0.1F } };

    /**
     * Reference instant for the rate terms, built by GregorianCalendar in the device's default
     * time zone.
     */
    private static final long epochMillis;
    static  {
        Calendar cal = new GregorianCalendar(2020, Calendar.FEBRUARY, 1);
        epochMillis = cal.getTimeInMillis();
    }

    /**
     * Built with one row more than the tables need; only rows up to the highest degree are read.
     */
    private static final float[][] schmidtFactors = computeSchmidtFactors(gCoefficients.length);

    /**
     * Latitude and longitude are in radians, set by convertToGeocentric; radius is in kilometres.
     */
    private float geocentricLatitude;
    private float longitude;
    private float radius;
    /**
     * Field components in the geodetic frame, in the units of the coefficient tables, fixed once
     * the constructor returns.
     */
    private float north;
    private float east;
    private float down;

    public PositionCalculator(float latitude, float longitude, float altitudeMeters, long timeMillis) {
        int maxDegree = gCoefficients.length;

        // Keeps the position off the poles, where the cosine of latitude would be zero and
        // inverseCosLatitude would blow up.
        latitude = Math.min(89.99999F, Math.max(-89.99999F, latitude));
        convertToGeocentric(latitude, longitude, altitudeMeters);

        // Precompute required trigonometric/exponentiation values
        LegendreTable legendreTable = new LegendreTable(maxDegree - 1,
                (float)(Math.PI / 2 - geocentricLatitude));

        // Holds (mean radius / r)^i. Degree n reads index n + 2, so the length must be maxDegree +
        // 2 to reach index 14 for n = 12.
        float[] relativeRadiusPower = new float[maxDegree + 2];
        relativeRadiusPower[0] = 1;
        relativeRadiusPower[1] = EARTH_MEAN_RADIUS / radius;
        for (int i = 2; i < relativeRadiusPower.length; i++) {
            relativeRadiusPower[i] = relativeRadiusPower[i-1] *
                    relativeRadiusPower[1];
        }

        float[] sinMLon = new float[maxDegree];
        float[] cosMLon = new float[maxDegree];
        sinMLon[0] = 0;
        // With sin 0 and cos 1 at m = 0, the zonal terms reduce to g alone and contribute nothing
        // to the east sum.
        cosMLon[0] = 1;
        sinMLon[1] = (float)Math.sin(this.longitude);
        cosMLon[1] = (float)Math.cos(this.longitude);
        // Builds sin and cos of m·λ with the angle-addition formulas from two smaller multiples
        // already filled in; for example, m = 5 splits into 3λ + 2λ.
        for (int m = 2; m < maxDegree; m++) {
            int x = m >> 1;
            int y = m - x;
            sinMLon[m] = sinMLon[y] * cosMLon[x] + cosMLon[y] * sinMLon[x];
            cosMLon[m] = cosMLon[y] * cosMLon[x] - sinMLon[y] * sinMLon[x];
        }

        float inverseCosLatitude = 1 / (float)Math.cos(geocentricLatitude);
        // 3.1536E10 ms is a 365-day year. Times before the epoch give negative years and pull the
        // coefficients backward.
        float yearsSinceEpoch = (timeMillis - epochMillis) / 3.1536E10F;

        // Compute the sum
        float x = 0;
        float y = 0;
        float z = 0;
        for (int n = 1; n < maxDegree; n++) {
            for (int m = 0; m <= n; m++) {
                // Each coefficient is moved linearly from its epoch value to the requested time.
                float gnm = gCoefficients[n][m] +
                        yearsSinceEpoch * gDotCoefficients[n][m];
                float hnm = hCoefficients[n][m] +
                        yearsSinceEpoch * hDotCoefficients[n][m];
                float k = relativeRadiusPower[n + 2] * (gnm * cosMLon[m] +
                        hnm * sinMLon[m]);
                // x uses the theta-derivative of the Legendre value. y uses the m-weighted
                // longitude term divided by the cosine of latitude. z is the radial term weighted
                // by n + 1.
                x += k * legendreTable.legendreDerivative[n][m] *
                        schmidtFactors[n][m];
                y += m * relativeRadiusPower[n+2] *
                        (gnm * sinMLon[m] - hnm * cosMLon[m]) *
                        legendreTable.legendre[n][m] * schmidtFactors[n][m] *
                        inverseCosLatitude;
                z -= (n + 1) * relativeRadiusPower[n+2] *
                        (gnm * cosMLon[m] + hnm * sinMLon[m]) *
                        legendreTable.legendre[n][m] * schmidtFactors[n][m];
            }
        }

        // Back convert to original lat/lon
        double originalColatitudeDiff = Math.toRadians(latitude) - this.geocentricLatitude;
        // Geocentric and geodetic verticals differ by this angle, so x and z are rotated by it
        // while the east component is unchanged.
        this.north = (float)(x * Math.cos(originalColatitudeDiff) +
                z * Math.sin(originalColatitudeDiff));
        this.east = y;
        this.down = (float)(z * Math.cos(originalColatitudeDiff) - x * Math.sin(originalColatitudeDiff));
    }

    // Converts geodetic latitude/altitude to geocentric latitude and radius
    private void convertToGeocentric(float latitude, float longitude,
                                     float altitudeMeters) {
        // Altitude is converted to kilometres to match the radius constants.
        float h = altitudeMeters / 1000F;
        float a2 = EARTH_EQUATORIAL_RADIUS * EARTH_EQUATORIAL_RADIUS;
        float b2 = EARTH_POLAR_RADIUS * EARTH_POLAR_RADIUS;

        double latitudeRad = Math.toRadians(latitude);
        float cosLatitudeRad = (float)Math.cos(latitudeRad);
        float sinLatitudeRad = (float)Math.sin(latitudeRad);

        float curvatureSquared = a2 * cosLatitudeRad * cosLatitudeRad +
                b2 * sinLatitudeRad * sinLatitudeRad;
        float scaledAltitude = (float)Math.sqrt(curvatureSquared) * h;

        // Example on the equator at zero altitude: curvatureSquared is a², the latitude stays 0,
        // and the radius comes out as a, 6378.137 km.
        this.geocentricLatitude = (float)Math.atan(
                sinLatitudeRad / cosLatitudeRad * (b2 + scaledAltitude) / (scaledAltitude + a2));
        this.longitude = (float)Math.toRadians(longitude);
        this.radius = (float)Math.sqrt(h * h + h * 2F * (float)Math.sqrt(curvatureSquared) +
                (a2 * a2 * cosLatitudeRad * cosLatitudeRad +
                        b2 * b2 * sinLatitudeRad * sinLatitudeRad) / curvatureSquared);
    }

    /**
     * Builds the normalisation factors row by row. factor[n][0] is factor[n−1][0]·(2n−1)/n, and
     * each next m multiplies by sqrt((n−m+1)/(n+m)), with that value doubled inside the root when
     * m = 1. For n = 1 this gives 1, then sqrt(2/2) = 1.
     */
    private static float[][] computeSchmidtFactors(int maxDegree) {
        float[][] result = new float[maxDegree + 1][];
        result[0] = new float[1];
        result[0][0] = 1;
        for (int n = 1; n <= maxDegree; n++) {
            result[n] = new float[n + 1];
            result[n][0] = result[n - 1][0] * (2F * n - 1) / n;
            for (int m = 1; m <= n; m++) {
                float gamma = (float) Math.sqrt(
                        (n - m + 1F) * (m == 1 ? 2F : 1F) / (n + m));
                result[n][m] = result[n][m - 1] * gamma;
            }
        }
        return result;
    }

    public float getDeclination() {
        // Degrees east of north; positive when the east component is positive.
        return (float)Math.toDegrees(Math.atan2(this.east, this.north));
    }

    public float getIntensity() {
        return (float)Math.sqrt(this.north * this.north +
                this.east * this.east + this.down * this.down);
    }

    public float getHorizontalIntensity() {
        return (float)Math.hypot(this.north, this.east);
    }

    public float getInclination() {
        // Degrees below the horizontal; positive when the field points downward.
        return (float)Math.toDegrees(Math.atan2(this.down, getHorizontalIntensity()));
    }

    public float getNorth() {
        return north;
    }

    public float getEast() {
        return east;
    }

    public float getDown() {
        return down;
    }

    /**
     * Associated Legendre values P[n][m] and their derivatives with respect to theta, filled by
     * recurrence from P[0][0] = 1. The constructor passes the geocentric colatitude as theta.
     */
    private static class LegendreTable {
        public final float[][] legendre;
        public final float[][] legendreDerivative;

        public LegendreTable(int maxN, float thetaRad) {
            float cosTheta = (float) Math.cos(thetaRad);
            float sinTheta = (float) Math.sin(thetaRad);

            legendre = new float[maxN + 1][];
            legendreDerivative = new float[maxN + 1][];
            legendre[0] = new float[1];
            legendreDerivative[0] = new float[1];
            legendre[0][0] = 1;
            legendreDerivative[0][0] = 0;
            for (int n = 1; n <= maxN; n++) {
                legendre[n] = new float[n + 1];
                legendreDerivative[n] = new float[n + 1];
                for (int m = 0; m <= n; m++) {
                    // The diagonal is tested first, so m − 1 is only read when m ≥ 1.
                    if (n == m) {
                        legendre[n][m] = sinTheta * legendre[n - 1][m - 1];
                        legendreDerivative[n][m] = sinTheta *
                                legendreDerivative[n - 1][m - 1] +
                                cosTheta * legendre[n - 1][m - 1];
                    } else if (n == 1 || m == n - 1) {
                        // Row 1 and the entry just off the diagonal use the one-step recurrence,
                        // because row n − 2 has no column n − 1.
                        legendre[n][m] = cosTheta * legendre[n - 1][m];
                        legendreDerivative[n][m] = cosTheta *
                                legendreDerivative[n - 1][m] -
                                sinTheta * legendre[n - 1][m];
                    } else {
                        // Example n = 2, m = 0: k = (1 − 0) / (3 · 1) = 1/3, so P[2][0] = cos²θ −
                        // 1/3. The float cast on the numerator makes this a real division.
                        float k = (float)((n - 1) * (n - 1) - m * m) /
                                ((2 * n - 1) * (2 * n - 3));
                        legendre[n][m] = cosTheta * legendre[n - 1][m] -
                                k * legendre[n - 2][m];
                        legendreDerivative[n][m] = cosTheta *
                                legendreDerivative[n - 1][m] -
                                sinTheta * legendre[n - 1][m] -
                                k * legendreDerivative[n - 2][m];
                    }
                }
            }
        }
    }
}

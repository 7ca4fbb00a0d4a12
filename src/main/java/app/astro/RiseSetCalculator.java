package app.astro;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.proprietary.astronomy.provider.AstroProvider;

public class RiseSetCalculator {

    private static final double DEG_TO_RAD = 0.017453292519943295;
    private static final double RAD_TO_DEG = 57.29577951308232;

    /**
     * @param julianDay  The current Julian Day
     * @param latitude   The geographic latitude
     * @param longitude  The geographic longitude
     *
     * @return 3-element array containing the following rise/set data:
     * <p>
     * [0] the rise time, or -1 if there is none
     * [1] the set time, or -1 if there is none
     * [2] the rise/set code: 0 = both rise and set; 1 = set only; 2 = rise only;
     * 3 = none (always above horizon); 4 = none (always below horizon)
     */
    public static double[] computeRiseSetTimes(
            AstroProvider provider, double julianDay, double latitude, double longitude,
            boolean correctForRefraction
    ) {
        double[] results = new double[]{0, 0, 0};

        double altitude = provider.getHorizonAltitude();
        // Rise and set are zero crossings of altitude minus this sine, not of altitude itself.
        double h_sub_0 = Math.sin(altitude * DEG_TO_RAD);

        double[] equatorial = provider.getEquatorialCoordinates(julianDay);
        double h_minus = AstronomyUtil.trueAltitude(
                julianDay, equatorial[0], equatorial[1], latitude, longitude
        ) - h_sub_0;
        // Used only when no crossing is found, to tell always-above from always-below.
        boolean sunAboveHorizon = h_minus > 0.0;

        double[] quadResults = new double[5];
        boolean setFound = false;
        boolean riseFound = false;
        double riseTime = 0.0;
        double setTime = 0.0;
        double T = 1.0;

        // Step through the day in 2-hour intervals until both a rise and a set have been found
        while (T < 25.0 && (!setFound || !riseFound)) {
            double jd = julianDay + T / 24.0;
            equatorial = provider.getEquatorialCoordinates(jd);
            double h_0 = AstronomyUtil.trueAltitude(
                    jd, equatorial[0], equatorial[1], latitude, longitude
            ) - h_sub_0;

            jd = julianDay + (T + 1.0) / 24.0;
            equatorial = provider.getEquatorialCoordinates(jd);
            double h_plus = AstronomyUtil.trueAltitude(
                    jd, equatorial[0], equatorial[1], latitude, longitude
            ) - h_sub_0;

            // Approximate the parabola that passes through the altitudes at times T-1, T, and T+1
            AstronomyUtil.quadraticZeros(quadResults, h_minus, h_0, h_plus);
            // Zero offsets z1 and z2 are relative to T in hours, within -1 to +1 of it.
            double nz = quadResults[0];   // no. of zeroes
            double z1 = quadResults[1];
            double z2 = quadResults[2];
            double zmax = quadResults[4];

            // Handle case where there is only one zero
            if (nz == 1.0) {
                // A rising crossing starts below the horizon; a single zero starting above must be
                // a set.
                if (h_minus < 0.0) {
                    riseTime = T + z1;
                    riseFound = true;
                } else {
                    setTime = T + z1;
                    setFound = true;
                }
            }

            // Handle case where there are two zeroes
            if (nz == 2.0) {
                // With two zeros, a minimum below the horizon means a set then a rise, otherwise a
                // rise then a set.
                riseFound = true;
                setFound = true;
                if (zmax < 0.0) {
                    setTime = T + z1;
                    riseTime = T + z2;
                } else {
                    riseTime = T + z1;
                    setTime = T + z2;
                }
            }

            T += 2.0;
            // The T+1 sample becomes the next window's T-1, saving one provider call per pass.
            h_minus = h_plus;
        }

        // Times are hours from julianDay and are turned back into Julian days before refinement;
        // -1 marks none.
        results[0] = riseFound
                ? refineCrossing(provider, julianDay + riseTime / 24.0, latitude, longitude, true,
                        correctForRefraction)
                : -1.0;
        results[1] = setFound
                ? refineCrossing(provider, julianDay + setTime / 24.0, latitude, longitude, false,
                        correctForRefraction)
                : -1.0;

        if (riseFound && setFound) {
            results[2] = 0; // both
        } else if (riseFound) {
            results[2] = 2; // rise only
        } else if (setFound) {
            results[2] = 1; // set only
        } else if (sunAboveHorizon) {
            results[2] = 3; // none (always above)
        } else {
            results[2] = 4; // none (always below)
        }

        return results;
    }

    /**
     * Refines a rise or set time via bisection iterations.
     *
     * @param julianDay  The estimated Julian Day of the crossing
     * @param longitude  The geographic longitude
     * @param getRise    If true, refine the rise time; otherwise refine the set time
     *
     * @return The refined rise or set time.
     */
    public static double refineCrossing(
            AstroProvider provider,
            double julianDay,
            double latitude,
            double longitude,
            boolean getRise,
            boolean considerRefraction
    ) {
        final double altitude = provider.getHorizonAltitude();

        double elevation;

        double[] results;
        if (considerRefraction) {
            results = provider.computePosition(julianDay, latitude, -longitude);
        } else {
            results = provider.computeHorizontalPosition(julianDay, latitude, -longitude);
        }

        // The tolerance is 0.001 degree of altitude; an estimate already within it is returned as
        // is.
        if (Math.abs(results[1] - altitude) <= 1.0e-03) return julianDay;

        elevation = results[1];
        double bestSolutionError = Math.abs(elevation - altitude);

        double bestSolution = julianDay;
        // search within six minutes either side of the estimate
        double domainMin = julianDay - 0.004166666666666667;
        double domainMax = julianDay + 0.004166666666666667;

        double crossTime = julianDay;

        int iterCount = 0;
        // Stops after 15 halvings, about 12 min / 2^15, roughly 0.02 s, if the tolerance is never
        // reached.
        while (domainMin < domainMax && iterCount < 15) {
            // Bisection method
            boolean rising;
            // Whether the crossing lies later depends on the event: a rise not yet reached lies
            // later, a set already passed lies earlier.
            if (elevation < altitude) rising = getRise;
            else if (elevation >= altitude) rising = !getRise;
            else rising = true;
            if (rising) {
                domainMin = crossTime;
            }
            if (rising) {
                crossTime = domainMax;
            }

            double t = domainMin + (crossTime - domainMin) / 2.0d;

            if (considerRefraction) {
                results = provider.computePosition(t, latitude, -longitude);
            } else {
                results = provider.computeHorizontalPosition(t, latitude, -longitude);
            }

            elevation = results[1];
            double deltaX = Math.abs(elevation - altitude);

            // Only a better sample is kept, so the result is never worse than the starting
            // estimate.
            if (deltaX < bestSolutionError) {
                if (deltaX <= 1.0e-03) {
                    return t;
                }
                bestSolution = t;
                bestSolutionError = deltaX;
            }

            domainMax = crossTime;
            crossTime = t;

            iterCount++;
        }

        return bestSolution;
    }
}

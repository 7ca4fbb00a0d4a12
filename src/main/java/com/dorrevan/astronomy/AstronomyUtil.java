/*
 * Static helpers for positional astronomy: they convert between Unix milliseconds, Julian days and
 * Julian centuries, compute mean and apparent sidereal time, nutation and obliquity, turn right
 * ascension and declination into azimuth and altitude with parallax and refraction corrections,
 * and search for rise, transit and set times. Calls chain downward: equatorialToHorizontal goes
 * through hourAngle, localSiderealTime, apparentSiderealTime and computeNutation, while
 * riseTransitSet and computeAstroHelper build on sidereal time, interpolation and the parabola fit
 * in quadraticZeros. No mutable state is shared, since every field is static final; methods taking
 * an out array overwrite it, and their get-prefixed twins allocate a new one. Angles are in
 * degrees except where a method reads right ascension in hours, and the longitude sign differs:
 * localSiderealHours adds longitude, localSiderealTime subtracts it.
 */
package com.dorrevan.astronomy;

import app.astronomy.model.AstronomyModel;

public class AstronomyUtil {

    /**
     * Used by millisToJulianDay and julianDayToMillis to turn milliseconds into days and back.
     */
    public static final long MILLIS_PER_DAY = 86400000L;
    public static final double DEG_TO_RAD = 0.017453292519943295;
    public static final double RAD_TO_DEG = 57.29577951308232;
    public static final double DAYS_PER_YEAR = 365.25;
    /**
     * Julian day of the Unix epoch; adding it to milliseconds divided by MILLIS_PER_DAY gives a
     * Julian day, and subtracting it reverses the step.
     */
    public static final double UNIX_EPOCH_JD = 2440587.5;
    /**
     * Julian day of the J2000 epoch; julianCenturies and meanSiderealTime count time from it.
     */
    public static final double J2000_JD = 2451545.0;
    public static final double DAYS_PER_CENTURY = 36525.0;
    public static final double AU_KM = 149597870.691;
    /**
     * Equals 1 / AU_KM, so distanceKm * ABERRATION_RATE is a distance in AU_KM units;
     * geocentricLatitudeFactor relies on this.
     */
    public static final double ABERRATION_RATE = 6.68458712e-09;
    public static final double HOUR_FRACTION_OF_DAY = 0.041666664;
    public static final double ARCSECOND_FRACTION_OF_DEGREE = 0.0002777777777777778;
    public static final double MINUTE_FRACTION_OF_HOUR = 0.016666666666666666;
    public static final double KELVIN_OFFSET = 273.15;
    public static final double ONE_FIFTEENTH = 0.06666666666666667;
    public static final double ARCSECOND_TO_RADIAN = 4.8481368111e-06;
    /**
     * One minus this value is the 0.9966471868221031 factor used in rhoCosPhi and rhoSinPhi.
     */
    public static final double EARTH_FLATTENING = 0.0033528131778969143;
    /**
     * Codes 0 to 4 are written into element 2 of computeAstroHelper's result and turned into
     * RiseSetState by toRiseSetState; their numbering does not follow the enum's declaration
     * order.
     */
    public static final int CODE_ZERO = 0; // outRiseSetCode
    public static final int CODE_ONE = 1; // outRiseSetCode
    public static final int CODE_TWO = 2; // outRiseSetCode
    public static final int CODE_THREE = 3; // outRiseSetCode
    public static final int CODE_FOUR = 4; // outRiseSetCode

    private static final boolean ENABLE_FLAG = false;
    /**
     * The radicand equals 2f − f² for f = EARTH_FLATTENING, so this is the eccentricity that
     * matches that flattening.
     */
    public static final double EARTH_ECCENTRICITY = Math.sqrt(0.006694384999587949);

    /**
     * Chains localSiderealTimeFromNutation with the caller's nutation and obliquity, so no
     * nutation series is evaluated here; the result is in degrees and not wrapped, and the last
     * argument is only passed along.
     */
    public static double hourAngleFromNutation(double julianDay, double longitude, double rightAscension,
            double obliquity, double nutationInLongitude, double ignored) {
        return localSiderealTimeFromNutation(julianDay, longitude, obliquity, nutationInLongitude, ignored)
                - rightAscension;
    }

    /**
     * Three-point interpolation about the middle value, with n the offset from y2 in tabular
     * steps. For y1 = 1, y2 = 2, y3 = 4: a = 1, b = 2, c = 1; n = 0.5 gives 2 + 0.25 × 3.5 =
     * 2.875, while n = 1 returns 4 and n = −1 returns 1, so the curve passes through all three
     * points.
     */
    public static double interpolate(double y1, double y2, double y3, double n) {
        double a = y2 - y1;
        double b = y3 - y2;
        double c = b - a;
        return y2 + (n / 2.0) * (a + b + n * c);
    }

    /**
     * Same formula as interpolate with arr[0], arr[1], arr[2] as y1, y2, y3; arr needs at least
     * three elements or indexing throws ArrayIndexOutOfBoundsException.
     */
    public static double interpolateArray(double arr[], double t) {
        double a = arr[1] - arr[0];
        double b = arr[2] - arr[1];
        double c = b - a;
        return arr[1] + (t / 2.0) * (a + b + t * c);
    }

    public static double julianCenturies(double jde) {
        // Julian centuries since J2000: jde = 2451545 + 36525 gives 1.0, and earlier dates give
        // negative values.
        return (jde - J2000_JD) / DAYS_PER_CENTURY;
    }

    /**
     * Altitude from sin h = sin φ sin δ + cos φ cos δ cos H, all in degrees; Math.asin keeps the
     * result in [−90, 90].
     */
    public static double altitudeFromHourAngle(double hourAngle, double declination, double latitude) {
        return Math.asin(sinDeg(latitude) * sinDeg(declination)
                + cosDeg(latitude) * cosDeg(declination) * cosDeg(hourAngle)) * RAD_TO_DEG;
    }

    public static double hoursToDegrees(double hours) {
        return hours * 15.0;
    }

    public static double localSiderealHours(double greenwichHours, double longitude) {
        // Longitude is added as hours (15 degrees per hour) and the sum is wrapped to [0, 24). For
        // greenwichHours 23 and longitude 30: 23 + 2 = 25, 25 / 24 wraps to 0.0417, times 24 gives
        // 1 hour.
        return normalizeFraction((greenwichHours + longitude / 15.0) / 24.0) * 24.0;
    }

    public static double localSiderealDegrees(double julianDay, double longitude) {
        // Uses mean, not apparent, sidereal time; the result lies in [0, 360).
        return hoursToDegrees(localSiderealHours(greenwichMeanSiderealHours(julianDay), longitude));
    }

    // Low-precision nutation: nutobliquity[0] in longitude, nutobliquity[1] in obliquity, both in degrees.
    public static void nutation(double julianDay, double[] nutobliquity) {
        // psi and eps start at zero and collect four periodic terms each, in degrees; nutobliquity
        // must hold at least two elements, and both are overwritten.
        double psi = 0.0, eps = 0.0;
        double c = julianCenturies(julianDay);
        // omega is converted to radians here, and sunl and moonl likewise, so Math.sin and
        // Math.cos receive radians.
        double omega = (125.04452 - 1934.136261 * c) * DEG_TO_RAD;
        double sunl = SunUtil.getApproximateMeanLongitude(c) * DEG_TO_RAD;
        double moonl = MoonUtil.getVenusArgument(c) * DEG_TO_RAD;
        psi += -0.0047777777777777775 * Math.sin(omega);
        psi -= 0.00036666666666666667 * Math.sin(2.0 * sunl);
        psi -= 6.38888888888889e-05 * Math.sin(2.0 * moonl);
        psi += 5.833333333333333e-05 * Math.sin(2.0 * omega);
        eps += 0.0025555555555555553 * Math.cos(omega);
        eps += 0.00015833333333333332 * Math.cos(2.0 * sunl);
        eps += 2.777777777777778e-05 * Math.cos(2.0 * moonl);
        eps -= 2.4999999999999998e-05 * Math.cos(2.0 * omega);
        nutobliquity[0] = psi;
        nutobliquity[1] = eps;
    }

    public static double[] getNutation(double jde) {

        // A new two-element array per call, so callers may keep or change it without affecting
        // other calls.
        double[] nutobliquity = new double[]{0.0, 0.0};
        nutation(jde, nutobliquity);
        return nutobliquity;
    }

    public static double meanSiderealTime(double julianDay) {
        // Degrees, not wrapped: one day after J2000 already gives about 280.46 + 360.99 = 641.45,
        // so greenwichMeanSiderealHours and riseTransitSet normalize it before use.
        double c = julianCenturies(julianDay);
        return 280.46061837 + 360.98564736629 * (julianDay - J2000_JD) + 0.000387933 * c * c - c * c * c / 38710000.0;
    }

    public static double greenwichMeanSiderealHours(double julianDay) {
        // normalizeDegrees brings the angle into [0, 360) before the division by 15, so the result
        // lies in [0, 24) hours.
        return normalizeDegrees(meanSiderealTime(julianDay)) / 15.0;
    }

    public static double meanObliquity(double julianDay) {
        // u counts units of 10,000 years (centuries / 100); the polynomial is in arcseconds and
        // divided by 3600 before 23.43929111 degrees is added, which is the exact result at J2000
        // where u = 0.
        double u = julianCenturies(julianDay) / 100.0;
        return (-4680.93 * u - 1.55 * u * u + 1999.25 * u * u * u - Math.pow(u, 4.0) * 51.38
                - Math.pow(u, 5.0) * 249.67 + Math.pow(u, 6.0) * -39.05 + Math.pow(u, 7.0) * 7.12
                + Math.pow(u, 8.0) * 27.87 + Math.pow(u, 9.0) * 5.79 + Math.pow(u, 10.0) * 2.45) / 3600.0
                + 23.43929111111111;
    }

    /**
     * One correction step only: 1.25 becomes 0.25 and −0.5 becomes 0.5, but 2.5 becomes 1.5 and
     * exactly 1.0 stays 1.0, so inputs must already lie within one unit of [0, 1].
     */
    public static double wrapUnit(double value) {
        if (value > 1.0)
            value--;
        else if (value < 0)
            value++;
        return value;
    }

    public static double rhoCosPhi(double latitude, double elevation) {
        // 0.9966471868221031 is 1 − EARTH_FLATTENING; the atan of tan(latitude) times that factor
        // gives the angle whose cosine is taken, and the elevation term adds elevation /
        // 6.37814E06 scaled by cos(latitude).
        double rho_cos_phi = Math.cos(Math.atan(Math.tan(DEG_TO_RAD * latitude) * 0.9966471868221031))
                + elevation / 6.37814E06 * cosDeg(latitude);
        return rho_cos_phi;
    }

    public static double rhoSinPhi(double latitude, double elevation) {
        // Same angle as rhoCosPhi, but its sine is scaled once more by 1 − EARTH_FLATTENING, and
        // the elevation term uses sin(latitude).
        double rho_sin_phi = Math.sin(Math.atan(Math.tan(DEG_TO_RAD * latitude) * 0.9966471868221031)) * 0.9966471868221031
                + elevation / 6.37814E06 * sinDeg(latitude);
        return rho_sin_phi;
    }

    /**
     * Topocentric declination: parallax from the distance, rho terms from latitude and elevation,
     * and the right-ascension shift from computeParallaxAngle, whose cosine scales the numerator.
     * Math.atan rather than atan2 keeps the result in (−90, 90) degrees.
     */
    public static double topocentricDeclination(double distanceKm, double latitude, double elevation,
            double declination, double hourAngle) {
        double parallax = geocentricLatitudeFactor(distanceKm);
        double rho_sin_phi = rhoSinPhi(latitude, elevation);
        double rho_cos_phi = rhoCosPhi(latitude, elevation);
        double X = sinDeg(parallax);
        double u_atan_arg = (sinDeg(declination) - rho_sin_phi * X)
                * cosDeg(computeParallaxAngle(distanceKm, latitude, elevation, declination, hourAngle));
        double r_atan_arg = cosDeg(declination) - rho_cos_phi * X * cosDeg(hourAngle);
        return Math.atan(u_atan_arg / r_atan_arg) * RAD_TO_DEG;
    }

    public static double normalizeDegrees(double degrees) {
        // Floor-based, so negatives wrap upward: −30 gives −30 − (−1 × 360) = 330, and both 360
        // and 720 give 0; the result is in [0, 360).
        return degrees - Math.floor(degrees / 360.0) * 360.0;
    }

    public static double refraction(double altitude) {
        // Below −1 degree no refraction is applied; otherwise saemundssonRefraction gives a value
        // in degrees for its fixed conditions.
        if (altitude < -1.0)
            return 0.0;
        else
            return saemundssonRefraction(altitude);
    }

    public static void apparentHorizontal(double julianDay, double rightAscension, double declination,
            double latitude, double longitude, double unused, double distanceKm, double unusedExtra,
            double temperature, double pressure, double[] azimuthaltitude) {
        // Fills azimuthaltitude via equatorialToHorizontal (apparent sidereal time, longitude
        // subtracted), then rewrites both slots; the unused and unusedExtra arguments are never
        // read.
        equatorialToHorizontal(julianDay, rightAscension, declination, latitude, longitude, azimuthaltitude);
        double azimuth = azimuthaltitude[0];
        double altitude = azimuthaltitude[1];
        // A NaN distance skips the parallax step; otherwise the altitude is lowered by
        // maxAltitudeFromDeclination(parallax, altitude), which is the full parallax at altitude 0
        // and nothing at altitude 90.
        double geometricAltitude = !Double.isNaN(distanceKm)
                ? altitude - maxAltitudeFromDeclination(geocentricLatitudeFactor(distanceKm), altitude)
                : altitude;
        // Refraction is computed from the parallax-corrected altitude and added to it, so the
        // stored altitude carries both corrections, in degrees.
        double m_refraction_alt = atmosphericRefraction(geometricAltitude, temperature, pressure) + geometricAltitude;
        azimuthaltitude[0] = azimuth;
        azimuthaltitude[1] = m_refraction_alt;
    }

    public static double[] getApparentHorizontal(double julianDay, double rightAscension, double declination,
            double latitude, double longitude, double unused, double distanceKm, double temperature,
            double pressure) {
        // Same steps as apparentHorizontal, but on a new array from getEquatorialToHorizontal, so
        // no caller array is written.
        double[] azimuthaltitude = getEquatorialToHorizontal(julianDay, rightAscension, declination, latitude, longitude);
        double azimuth = azimuthaltitude[0];
        double altitude = azimuthaltitude[1];
        // The parallax step runs only for a positive distanceKm; NaN, zero and negative values
        // fail the > 0.0 test and keep the geometric altitude.
        double geometricAltitude = distanceKm != Double.NaN && distanceKm > 0.0
                ? altitude - maxAltitudeFromDeclination(geocentricLatitudeFactor(distanceKm), altitude)
                : altitude;

        // Result is {azimuth, apparent altitude} in degrees.
        double[] dooh = new double[]{azimuth,
                atmosphericRefraction(geometricAltitude, temperature, pressure) + geometricAltitude};
        return dooh;
    }

    public static double atmosphericRefraction(double altitude, double temperature, double pressure) {
        // Refraction in degrees: 1.02 / tan(...) is in arcminutes, the factor 0.0166… divides by
        // 60, and pressure / 1010 and 283 / (temperature + 273) scale it. At pressure 1010 and
        // temperature 10 the scale is 1; altitude 0 then gives tan(2.0157°) ≈ 0.0352, so 1.02 /
        // 0.0352 ≈ 29 arcminutes, about 0.483 degrees.
        return pressure / 1010.0 * 283.0 / (temperature + 273.0) * 1.02 * 0.016666666666666666
                / Math.tan((altitude + 10.3 / (5.11 + altitude)) * DEG_TO_RAD);
    }

    public static double bennettRefraction(double altitude) {
        // Below −3 degrees the formula is not used and 0 is returned.
        if (altitude < -3.0) {
            return 0.0;
        }
        // 1 / tan(h + 7.31 / (h + 4.4)) is in arcminutes and the division by 60 gives degrees; at
        // altitude 0 the angle is 1.661 degrees and the result is about 34.5 arcminutes, 0.575
        // degrees.
        return 1.0 / Math.tan((altitude + 7.31 / (4.4 + altitude)) * DEG_TO_RAD) / 60.0;
    }

    public static double saemundssonRefraction(double altitude) {
        // Works in radians: 0.0031375594238030984 equals 10.3 × DEG_TO_RAD², 0.08918632477691024
        // equals 5.11 × DEG_TO_RAD and 0.017 equals 1.02 / 60, so the result matches
        // atmosphericRefraction at pressure 1010 and temperature 10, about 0.483 degrees at
        // altitude 0.
        double radians = altitude * DEG_TO_RAD;
        return 0.017 / Math.tan(radians + 0.0031375594238030984 / (0.08918632477691024 + radians));
    }

    // Rise, transit and set by iterating on the interpolated positions of the previous, current and next day.
    public static long[] riseTransitSet(double julianDay, double[] previous, double[] current, double[] next,
            double deltaT, double horizonAltitude, double latitude, double longitude) {
        // Slots are [0] rise, [1] set and [2] transit as Unix milliseconds; for a body that never
        // crosses horizonAltitude all three hold the same state code instead.
        long[] grsTimes = new long[]{0, 0, 0};

        // Apparent sidereal time at julianDay, wrapped to [0, 360); the times found below are day
        // fractions counted from julianDay.
        double siderealTime = normalizeDegrees(apparentSiderealTime(julianDay));
        double x_val = Math.sin(horizonAltitude * DEG_TO_RAD);
        double latitudeRad = latitude * DEG_TO_RAD;
        double u_val = x_val - Math.sin(latitudeRad) * Math.sin(current[1] * DEG_TO_RAD);
        double v_val = Math.cos(latitudeRad) * Math.cos(current[1] * DEG_TO_RAD);
        // w is cos H0, the cosine of the hour angle at which the altitude equals horizonAltitude,
        // using the current day's declination current[1] in degrees.
        double w_val = u_val / v_val;

        // When |w| > 1 no such hour angle exists: w < −1 means the altitude stays above
        // horizonAltitude at every hour angle and gives state 1, while w > 1 means it stays below
        // and gives −1.
        if (w_val < -1.0 || w_val > 1.0) {
            long state = (w_val < -1.0) ? 1 : -1;
            grsTimes[0] = state;
            grsTimes[1] = state;
            grsTimes[2] = state;
            return grsTimes;
        }

        // H0 in degrees, 0 to 180, from acos.
        double csd = Math.acos(w_val) * RAD_TO_DEG;
        // The transit estimate as a fraction of a day: (right ascension + longitude - sidereal
        // time), wrapped to [-180, 180), divided by 360. For example, 90 + 0 - 45 gives 0.125 day,
        // which is 3 hours after julianDay.
        double csd_p0 = (normalizeDegrees(current[0] + longitude - siderealTime + 180.0) - 180.0) / 360.0;
        // H0 as a day fraction, 0 to 0.5.
        double csd_p1 = csd / 360.0;

        // The order is transit, rise (transit − H0) and set (transit + H0). With transit 0.125 and
        // H0 100 degrees (0.2778 day) the starts are 0.125, −0.1528 and 0.4028; values outside [0,
        // 1) are kept, so an event may fall before or after julianDay's day.
        double[] csd_arr = new double[]{csd_p0, (csd_p0 - csd_p1), (csd_p1 + csd_p0)};

        // At most five refinement passes; if rise and set have not settled by then, the last
        // estimates are used.
        for (int iter = 0; iter < 5; iter++) {
            boolean all_res = true;

            for (int index = 0; index < 3; index++) {
                // Sidereal time at the estimate, advancing 360.985647 degrees per day from
                // julianDay.
                double m_sdtc = normalizeDegrees(siderealTime + csd_arr[index] * 360.985647);
                // deltaT is in seconds; dividing by 86400 turns it into days, so the interpolation
                // position is offset from the sidereal-time position.
                double mday = csd_arr[index] + deltaT / 86400.0;
                // previous, current and next are read as {right ascension, declination} in
                // degrees; interpolate with mday −1, 0 or 1 returns previous, current or next
                // exactly, so they are spaced one mday unit apart.
                double m_ra = interpolate(previous[0], current[0], next[0], mday);
                double m_dec = interpolate(previous[1], current[1], next[1], mday);
                // Local hour angle wrapped to [−180, 180). Longitude is subtracted here and added
                // in csd_p0, so for a position that does not move the hour angle is zero at the
                // transit estimate.
                double m_hourAngle = normalizeDegrees(m_sdtc - longitude - m_ra + 180.0) - 180.0;
                double m_altitude = altitudeFromHourAngle(m_hourAngle, m_dec, latitude);
                double correction;

                // Transit is refined toward hour angle zero by −H / 360 day; its change is not
                // part of the convergence test.
                if (index == 0) {
                    correction = -m_hourAngle / 360.0;
                } else {
                    // Rise and set are refined by the altitude error divided by the altitude's
                    // rate of change per day, 360 cos δ cos φ sin H; the loop ends early only when
                    // both corrections are below 0.0001 day, about 8.6 seconds.
                    correction = (m_altitude - horizonAltitude)
                            / (cosDeg(m_dec) * cosDeg(latitude) * sinDeg(m_hourAngle) * 360.0);
                    all_res = all_res && Math.abs(correction) < 0.0001;
                }
                // Corrections accumulate in csd_arr, so each pass starts from the refined
                // estimate.
                csd_arr[index] += correction;
            }
            if (all_res)
                break;
        }

        // Transit goes to slot 2 while rise and set move to slots 0 and 1, so the returned order
        // differs from csd_arr's order.
        grsTimes[2] = julianDayToMillis(julianDay + csd_arr[0]);
        grsTimes[0] = julianDayToMillis(julianDay + csd_arr[1]);
        grsTimes[1] = julianDayToMillis(julianDay + csd_arr[2]);

        return grsTimes;
    }

    // Returns the sine of the altitude.
    public static double trueAltitude(double julianDay, double rightAscension, double declination,
            double latitude, double longitude) {
        // Unlike riseTransitSet, rightAscension is read in hours here: mean local sidereal hours
        // (longitude added) minus rightAscension, times 15, is the hour angle in degrees.
        double hourAngle = (localSiderealHours(greenwichMeanSiderealHours(julianDay), longitude) - rightAscension) * 15.0;
        return sinDeg(latitude) * sinDeg(declination) + cosDeg(latitude) * cosDeg(declination) * cosDeg(hourAngle);
    }

    public static void equatorialToHorizontal(double julianDay, double rightAscension, double declination,
            double latitude, double longitude, double[] azimuthaltitude) {
        // Hour angle from apparent sidereal time minus longitude minus rightAscension, in degrees
        // and not wrapped; the trig calls accept any range.
        double h = hourAngle(julianDay, longitude, rightAscension);
        // With this atan2 form the azimuth is 0 for a body on the meridian whose declination is
        // below the latitude and ±180 for one above it, within (−180, 180]; the altitude line is
        // the same formula as altitudeFromHourAngle.
        azimuthaltitude[0] = Math.atan2(sinDeg(h), cosDeg(h) * sinDeg(latitude) - Math.tan(DEG_TO_RAD * declination) * cosDeg(latitude)) * RAD_TO_DEG;
        azimuthaltitude[1] = Math.asin(sinDeg(latitude) * sinDeg(declination) + cosDeg(latitude) * cosDeg(declination) * cosDeg(h)) * RAD_TO_DEG;
    }

    public static double[] getQuadraticZeros(double yMinus, double yZero, double yPlus) {
        // Five slots: the count of zeros in [−1, 1], zero1, zero2, vertex x and vertex y, filled
        // by quadraticZeros.
        double[] roots = new double[5];
        quadraticZeros(roots, yMinus, yZero, yPlus);
        return roots;
    }

    public static double[] getEquatorialToHorizontal(double julianDay, double rightAscension, double declination,
            double latitude, double longitude) {
        double h = hourAngle(julianDay, longitude, rightAscension);
        // Same azimuth and altitude as equatorialToHorizontal, returned in a new array.
        double azimuth = Math.atan2(sinDeg(h), cosDeg(h) * sinDeg(latitude) - Math.tan(DEG_TO_RAD * declination) * cosDeg(latitude)) * RAD_TO_DEG;
        double altitude = Math.asin(sinDeg(latitude) * sinDeg(declination) + cosDeg(latitude) * cosDeg(declination) * cosDeg(h)) * RAD_TO_DEG;
        double[] homret = new double[]{azimuth, altitude};
        return homret;
    }

    // Fits a parabola through three equally spaced values; roots = {count, zero1, zero2, xe, ye}.
    public static void quadraticZeros(double[] roots, double yMinus, double yZero, double yPlus) {
        double a;
        double b;
        double XE;
        double YE, ZE;
        double roots1, roots2;
        int nroots = 0;

        // The parabola y = a x² + b x + yZero passes through x = −1, 0, 1 with values yMinus,
        // yZero, yPlus; a is half the second difference and b half the span.
        a = 0.5 * (yMinus + yPlus) - yZero;
        b = 0.5 * (yPlus - yMinus);
        XE = -b / (2.0 * a);
        YE = (a * XE + b) * XE + yZero;
        // ZE is the discriminant; a zero discriminant, where the parabola only touches zero, falls
        // to the else branch and counts no zeros.
        ZE = b * b - 4.0 * a * yZero;

        if (ZE > 0) {
            // Dividing by |a| keeps roots1 ≤ roots2 whatever the sign of a.
            ZE = 0.5 * Math.sqrt(ZE) / Math.abs(a);
            roots1 = XE - ZE;
            roots2 = XE + ZE;
            // Only zeros inside the window [−1, 1] are counted, but both are stored. Example:
            // yMinus −3, yZero −1, yPlus 3 give a = 1, b = 3, XE = −1.5, YE = −3.25 and zeros
            // −3.3028 and 0.3028, so the count is 1.
            if (Math.abs(roots1) <= 1.0)
                nroots++;
            if (Math.abs(roots2) <= 1.0)
                nroots++;
            // When the lower zero falls before the window, roots1 takes roots2, so with one
            // counted zero the caller can read slot 1; in the example slot 1 becomes 0.3028.
            if (roots1 < -1.0)
                roots1 = roots2;
        } else {
            roots2 = roots1 = 0.0;
        }
        roots[0] = nroots;
        roots[1] = roots1;
        roots[2] = roots2;
        roots[3] = XE;
        roots[4] = YE;
    }

    public static double apparentSiderealTime(double julianDay) {
        double[] nutobliquity = new double[]{0.0, 0.0};
        // computeNutation gives the four-term series from nutation, not the longer series in
        // computeMoonPosition.
        computeNutation(julianDay, nutobliquity);
        double obliquity = obliquityWithNutation(julianDay, nutobliquity[1]);
        // Nutation in longitude times the cosine of the true obliquity, in degrees, added to mean
        // sidereal time; the sum is not wrapped.
        double correction = nutobliquity[0] * cosDeg(obliquity);
        return meanSiderealTime(julianDay) + correction;
    }

    public static double trueObliquity(double julianDay) {
        double m_oblecl_mean = meanObliquity(julianDay);
        double[] nutobliquity = new double[]{0.0, 0.0};
        computeNutation(julianDay, nutobliquity);
        // Mean obliquity plus nutation in obliquity, in degrees.
        return m_oblecl_mean + nutobliquity[1];
    }

    public static double apparentSiderealTimeFromNutation(double julianDay, double obliquity,
            double nutationInLongitude, double ignored) {
        // Same sum as apparentSiderealTime, but with caller-supplied nutation and obliquity, so no
        // series is evaluated here; the last argument is not read.
        double correction = nutationInLongitude * cosDeg(obliquity);
        return meanSiderealTime(julianDay) + correction;
    }

    public static double obliquityWithNutation(double julianDay, double nutationInObliquity) {
        return meanObliquity(julianDay) + nutationInObliquity;
    }

    public static double localSiderealTime(double julianDay, double longitude) {
        // Longitude is subtracted, the opposite sign from localSiderealHours; the result is in
        // degrees and not wrapped.
        return apparentSiderealTime(julianDay) - longitude;
    }

    public static double localSiderealTimeFromNutation(double julianDay, double longitude, double obliquity,
            double nutationInLongitude, double ignored) {
        return apparentSiderealTimeFromNutation(julianDay, obliquity, nutationInLongitude, ignored) - longitude;
    }

    public static double applyTimeZoneOffset(double julianDay, int tzOffset) {
        // tzOffset is in milliseconds: dividing by 3,600,000 gives hours, and hours / 24 is
        // subtracted, so 3600000 (one hour) moves julianDay back by 1/24 day.
        double TimeZoneOffset = tzOffset / (1000.0f * 3600.0f);
        return julianDay - TimeZoneOffset / 24.0;
    }

    public static double cosDeg(double value) {
        return Math.cos(value * DEG_TO_RAD);
    }

    /**
     * Piecewise polynomials in the integer year give ΔT in seconds, each branch measuring u from
     * its own base year; since only whole years are accepted, the value steps once per year. Year
     * 2000 uses the ≤ 2005 branch with u = 0 and gives 63.86; year 2020 uses the ≤ 2050 branch:
     * 62.92 + 6.4434 + 2.2356 ≈ 71.60.
     */
    public static double deltaTSeconds(int year) {
        double DeltaT = 0;
        if (year < -500) {
            // The year is an int here, so the division by 100 is done in floating point before it
            // is squared.
            DeltaT = 32 * Math.pow((year - 1820) / 100.0, 2.0) - 20;
        } else {
            if (year <= 500) {
                double u = year / 100.0;
                DeltaT = 10583.6 - 1014.41 * u
                        + 33.78311 * Math.pow(u, 2.0)
                        - 5.952053 * Math.pow(u, 3.0)
                        - 0.1798452 * Math.pow(u, 4.0)
                        + 0.022174192 * Math.pow(u, 5.0)
                        + 0.0090316521 * Math.pow(u, 6.0);
            } else if (year <= 1600) {
                double u = (year - 1000) / 100.0;
                DeltaT = 1574.2 - 556.01 * u
                        + 71.23472 * Math.pow(u, 2.0)
                        + 0.319781 * Math.pow(u, 3.0)
                        - 0.8503463 * Math.pow(u, 4.0)
                        - 0.005050998 * Math.pow(u, 5.0)
                        + 0.0083572073 * Math.pow(u, 6.0);
            } else if (year <= 1700) {
                double u = (year - 1600);
                DeltaT = 120
                        - 0.9808 * u
                        - 0.01532 * Math.pow(u, 2.0)
                        + Math.pow(u, 3.0) / 7129.0;
            } else if (year <= 1800) {
                double u = year - 1700;
                DeltaT = 8.83
                        + 0.1603 * u
                        - 0.0059285 * Math.pow(u, 2.0)
                        + 0.00013336 * Math.pow(u, 3.0)
                        - Math.pow(u, 4.0) / 1174000;
            } else if (year <= 1860) {
                double u = (year - 1800);
                DeltaT = 13.72
                        - 0.332447 * u
                        + 0.0068612 * Math.pow(u, 2.0)
                        + 0.0041116 * Math.pow(u, 3.0)
                        - 0.00037436 * Math.pow(u, 4.0)
                        + 0.0000121272 * Math.pow(u, 5.0)
                        - 0.00000016990 * Math.pow(u, 6.0)
                        + 0.000000000875 * Math.pow(u, 7.0);
            } else if (year <= 1900) {
                double u = (year - 1860);
                DeltaT = 7.62
                        + 0.5737 * u
                        - 0.251754 * Math.pow(u, 2.0)
                        + 0.01680668 * Math.pow(u, 3.0)
                        - 0.0004473624 * Math.pow(u, 4.0)
                        + Math.pow(u, 5.0) / 233174;
            } else if (year <= 1920) {
                double u = (year - 1900);
                DeltaT = -2.79
                        + 1.494119 * u
                        - 0.0598939 * Math.pow(u, 2.0)
                        + 0.0061966 * Math.pow(u, 3.0)
                        - 0.000197 * Math.pow(u, 4.0);
            } else if (year <= 1941) {
                double u = (year - 1920);
                DeltaT = 21.20
                        + 0.84493 * u
                        - 0.076100 * Math.pow(u, 2.0)
                        + 0.0020936 * Math.pow(u, 3.0);
            } else if (year <= 1961) {
                // This branch covers 1942 to 1961 but measures u from 1950, so u is negative for
                // its first years.
                double u = (year - 1950);
                DeltaT = 29.07
                        + 0.407 * u
                        - Math.pow(u, 2.0) / 233
                        + Math.pow(u, 3.0) / 2547;
            } else if (year <= 1986) {
                double u = (year - 1975);
                DeltaT = 45.45
                        + 1.067 * u
                        - Math.pow(u, 2.0) / 260
                        - Math.pow(u, 3.0) / 718;
            } else if (year <= 2005) {
                double u = (year - 2000);
                DeltaT = 63.86
                        + 0.3345 * u
                        - 0.060374 * Math.pow(u, 2.0)
                        + 0.0017275 * Math.pow(u, 3.0)
                        + 0.000651814 * Math.pow(u, 4.0)
                        + 0.00002373599 * Math.pow(u, 5.0);
            } else if (year <= 2050) {
                double u = (year - 2000);
                DeltaT = 62.92
                        + 0.32217 * u
                        + 0.005589 * Math.pow(u, 2.0);
            } else if (year < 2150) {
                // The extra −(2150 − year) × 0.5628 shrinks to zero at 2150, where the last branch
                // takes over without that term.
                DeltaT = 32 * Math.pow((year - 1820) / 100.0, 2.0) - 20 - (2150 - year) * 0.5628;
            } else {
                DeltaT = 32 * Math.pow((year - 1820) / 100.0, 2.0) - 20;
            }
        }
        return DeltaT;
    }

    /**
     * The sign comes from deg alone, and min and sec are added to its magnitude: (−12, 30, 0)
     * gives −12.5 and (12, 30, 0) gives 12.5.
     */
    public static double dmsToDegrees(double deg, double min, double sec) {
        if (deg < 0)
            return -(-deg + min / 60.0f + sec / 3600.0f);
        else
            return deg + min / 60.0f + sec / 3600.0f;
    }

    public static double sinDeg(double value) {
        return Math.sin(value * DEG_TO_RAD);
    }

    // Horizontal parallax in degrees for a distance in kilometres.
    public static double geocentricLatitudeFactor(double distanceKm) {
        // Parallax in degrees, inversely proportional to distance: distanceKm × ABERRATION_RATE is
        // the distance in AU_KM units, so distanceKm = AU_KM gives 0.0024427777 degrees and half
        // that distance doubles it; zero distance gives infinity.
        return 0.002442777777777778 / (distanceKm * ABERRATION_RATE);
    }

    public static double normalizeFraction(double value) {
        // value − floor(value) lies in [0, 1): −0.25 gives 0.75 and 1.0417 gives 0.0417.
        double wrapped = value - Math.floor(value);
        if (wrapped < 0)
            wrapped += 1.0f;
        return wrapped;
    }

    public static double millisToJulianDay(long val) {
        // Unix milliseconds to Julian day: 0 gives 2440587.5 and 86400000 gives 2440588.5.
        return (double) (val) / ((double) (MILLIS_PER_DAY)) + (UNIX_EPOCH_JD);
    }

    public static double gregorianToJulianDay(int year, int month, int day, int hour, int minute, int second) {
        // The first four terms use int arithmetic, so (month + 9) / 12, 7 × (...) / 4 and 275 ×
        // month / 9 truncate before the double constants join. For 2000-01-01 00:00:00: 734000 −
        // 3500 + 30 + 1 = 730531, plus 2451543.5 minus 730530 gives 2451544.5.
        return 367 * year
                - 7 * (year + (month + 9) / 12) / 4
                + 275 * month / 9
                + day
                + 2451543.5
                - 730530
                + (hour / 24.0 + minute / 1440.0 + second / 86400.0);
    }

    public static long julianDayToMillis(double val) {
        // Inverse of millisToJulianDay; Math.round gives the nearest whole millisecond.
        return Math.round((val - (UNIX_EPOCH_JD)) * ((double) (MILLIS_PER_DAY)));
    }

    public static double toModifiedJulianDay(double julianDay) {
        // Modified Julian day: 2451544.5 becomes 51544.0.
        return julianDay - 2400000.5;
    }

    public static void computeNutation(double julianDay, double[] nutobliquity) {
        // Delegates to the four-term series in nutation; apparentSiderealTime and trueObliquity
        // get their nutation from here.
        nutation(julianDay, nutobliquity);
    }

    public static RiseSetState toRiseSetState(int m_riseSetState) {
        // Any code other than 0 to 4 falls through to StateNormal; CODE_ONE maps to no rise and
        // CODE_TWO to no set, matching how computeAstroHelper assigns them.
        switch (m_riseSetState) {
            case CODE_ZERO:
                return RiseSetState.StateNormal;
            case CODE_ONE:
                return RiseSetState.StateNoRise;
            case CODE_TWO:
                return RiseSetState.StateNoSet;
            case CODE_THREE:
                return RiseSetState.StateAlwaysAbove;
            case CODE_FOUR:
                return RiseSetState.StateAlwaysBelow;
        }
        return RiseSetState.StateNormal;
    }

    // Scans 24 hours in two-hour steps; returns {rise, set, rise/set code}, with -1 for a missing event.
    public static double[] computeAstroHelper(AstronomyModel pModel, double julianDay, double latitude, double longitude) {
        boolean m_fPrevAboveHoriz = false;
        boolean isRise = false;
        boolean isSet = false;
        double m_outRise = 0.0;
        double m_outSet = 0.0;
        double m_riseSetState = 0;

        double[] outComputeAstroHelper = new double[]{0.0, 0.0, 0};

        // Altitudes are compared as sines minus the sine of the model's horizon altitude, so a
        // positive value means above that horizon.
        double sinA0 = Math.sin(pModel.getHorizonAltitude() * DEG_TO_RAD);

        // The model's array is used with element 0 as right ascension in hours and element 1 as
        // declination in degrees, which is what trueAltitude reads.
        double[] m_sunDeclRA = pModel.computeEquatorialCoordinates(julianDay);
        double m_fPrevSinAlt = trueAltitude(julianDay, m_sunDeclRA[0], m_sunDeclRA[1], latitude, longitude) - sinA0;
        // Whether the body starts above the horizon is recorded once; it decides between always
        // above and always below when no crossing is found.
        if (m_fPrevSinAlt > 0.0f)
            m_fPrevAboveHoriz = true;

        // Windows centre on hours 1, 3, ..., 23 and span timeQuery − 1 to timeQuery + 1, so twelve
        // windows cover the day; the loop stops early once both a rise and a set are found.
        for (double timeQuery = 1.0; timeQuery < 25 && !(isRise && isSet); timeQuery += 2) {
            double thisJulianDay = julianDay + timeQuery / 24.0;
            m_sunDeclRA = pModel.computeEquatorialCoordinates(thisJulianDay);
            double m_fThisSinAlt = trueAltitude(thisJulianDay, m_sunDeclRA[0], m_sunDeclRA[1], latitude, longitude) - sinA0;

            // The window's right end; with m_fPrevSinAlt as the left end, the three samples sit at
            // parabola positions −1, 0 and 1.
            double nextJulianDay = julianDay + (timeQuery + 1.0) / 24.0;
            m_sunDeclRA = pModel.computeEquatorialCoordinates(nextJulianDay);
            double m_fNextSinAlt = trueAltitude(nextJulianDay, m_sunDeclRA[0], m_sunDeclRA[1], latitude, longitude) - sinA0;

            // A zero at parabola position x is hour timeQuery + x: zero1 = 0.4 in the window at
            // hour 5 is hour 5.4, julianDay + 0.225.
            double[] minmax12 = getQuadraticZeros(m_fPrevSinAlt, m_fThisSinAlt, m_fNextSinAlt);

            double numZeroes = minmax12[0];
            double zero1 = minmax12[1];
            double zero2 = minmax12[2];
            double ye = minmax12[4];

            // One crossing: starting below the horizon makes it a rise, otherwise a set; a later
            // window with another crossing of the same kind replaces the stored hour.
            if (numZeroes == 1.0f) {
                if (m_fPrevSinAlt < 0.0f) {
                    m_outRise = timeQuery + zero1;
                    isRise = true;
                } else {
                    m_outSet = timeQuery + zero1;
                    isSet = true;
                }
            }

            // Two crossings in one window: when the vertex is below the horizon the body sets
            // first and then rises, otherwise it rises first and then sets. This branch sets
            // both isRise and isSet.
            if (numZeroes == 2.0f) {
                isRise = true;
                isSet = true;
                if (ye < 0.0f) {
                    m_outSet = timeQuery + zero1;
                    m_outRise = timeQuery + zero2;
                } else {
                    m_outRise = timeQuery + zero1;
                    m_outSet = timeQuery + zero2;
                }
            }

            // The right end becomes the next window's left end, so each hour is sampled once.
            m_fPrevSinAlt = m_fNextSinAlt;
        }

        // Hours are converted back to Julian days; a missing event is reported as −1.
        if (isRise)
            outComputeAstroHelper[0] = julianDay + m_outRise / 24.0;
        else
            outComputeAstroHelper[0] = -1.0f;
        if (isSet)
            outComputeAstroHelper[1] = julianDay + m_outSet / 24.0;
        else
            outComputeAstroHelper[1] = -1.0f;

        // Both events give CODE_ZERO, only a rise gives CODE_TWO (no set) and only a set gives
        // CODE_ONE (no rise); with neither, the starting position picks CODE_THREE or CODE_FOUR.
        if (isRise && isSet)
            m_riseSetState = CODE_ZERO;
        else if (isRise)
            m_riseSetState = CODE_TWO;
        else if (isSet)
            m_riseSetState = CODE_ONE;
        else if (m_fPrevAboveHoriz)
            m_riseSetState = CODE_THREE;
        else
            m_riseSetState = CODE_FOUR;

        outComputeAstroHelper[2] = m_riseSetState;

        return outComputeAstroHelper;
    }

    // Nutation series: out[0] in longitude, out[1] in obliquity, both in degrees.
    public static void computeMoonPosition(double julianDay, double[] out) {
        // Arguments are in radians: elongation, sunAnomaly, moonAnomaly, omega and twoF (already
        // doubled). Sums such as minus2D2F2Om are shared by the psi and eps series, so changing
        // one changes both.
        double centuries = julianCenturies(julianDay);
        double centuriesCubed = centuries * centuries * centuries;
        double elongation = (445267.11148 * centuries + 297.85036 - 0.0019142 * centuries * centuries + centuriesCubed / 189474.0) * DEG_TO_RAD;
        double sunAnomaly = (35999.05034 * centuries + 357.52772 - 0.0001603 * centuries * centuries - centuriesCubed / 300000.0) * DEG_TO_RAD;
        double moonAnomaly = (477198.867398 * centuries + 134.96298 + 0.0086972 * centuries * centuries + centuriesCubed / 56250.0) * DEG_TO_RAD;
        double omega = (125.04452 - 1934.136261 * centuries + 0.0020708 * centuries * centuries + centuriesCubed / 450000.0) * DEG_TO_RAD;
        // Each coefficient is in units of 0.0001 arcsecond, some with a part linear in centuries.
        double psi = (-174.2 * centuries + -171996.0) * Math.sin(omega);
        double minus2D = elongation * -2.0;
        double twoF = (483202.017538 * centuries + 93.27191 - 0.0036825 * centuries * centuries + centuriesCubed / 327270.0) * DEG_TO_RAD * 2.0;
        double minus2D2F = minus2D + twoF;
        double twoOm = omega * 2.0;
        double minus2D2F2Om = minus2D2F + twoOm;
        psi += (-1.6 * centuries + -13187.0) * Math.sin(minus2D2F2Om);
        double twoF2Om = twoF + twoOm;
        psi += (-0.2 * centuries + -2274.0) * Math.sin(twoF2Om);
        psi += (0.2 * centuries + 2062.0) * Math.sin(twoOm);
        psi += (-3.4 * centuries + 1426.0) * Math.sin(sunAnomaly);
        double tenthT = 0.1 * centuries;
        psi += (tenthT + 712.0) * Math.sin(moonAnomaly);
        double minus2DM = minus2D + sunAnomaly;
        double minus2DM2F = minus2DM + twoF;
        double minus2DM2F2Om = minus2DM2F + twoOm;
        psi += (1.2 * centuries + -517.0) * Math.sin(minus2DM2F2Om);
        double twoFOm = twoF + omega;
        psi += (-0.4 * centuries + -386.0) * Math.sin(twoFOm);
        double mp2F = moonAnomaly + twoF;
        double mp2F2Om = mp2F + twoOm;
        psi += Math.sin(mp2F2Om) * -301.0;
        double minusHalfT = -0.5 * centuries;
        double minus2DMinusM2F = minus2D - sunAnomaly + twoF;
        double minus2DMinusM2F2Om = minus2DMinusM2F + twoOm;
        psi += (minusHalfT + 217.0) * Math.sin(minus2DMinusM2F2Om);
        double minus2DMp = minus2D + moonAnomaly;
        psi += Math.sin(minus2DMp) * -158.0;
        double minus2D2FOm = minus2D2F + omega;
        psi += (tenthT + 129.0) * Math.sin(minus2D2FOm);
        double minusMp = -moonAnomaly;
        double minusMp2F = minusMp + twoF;
        double minusMp2F2Om = minusMp2F + twoOm;
        psi += Math.sin(minusMp2F2Om) * 123.0;
        double twoD = elongation * 2.0;
        psi += Math.sin(twoD) * 63.0;
        double mpOm = moonAnomaly + omega;
        psi += (tenthT + 63.0) * Math.sin(mpOm);
        double twoDMinusMp = twoD - moonAnomaly;
        double twoDMinusMp2F = twoDMinusMp + twoF;
        double twoDMinusMp2F2Om = twoDMinusMp2F + twoOm;
        psi += Math.sin(twoDMinusMp2F2Om) * -59.0;
        double minusTenthT = -0.1 * centuries;
        double minusMpOm = minusMp + omega;
        psi += (minusTenthT + -58.0) * Math.sin(minusMpOm);
        double mp2FOm = mp2F + omega;
        psi += Math.sin(mp2FOm) * -51.0;
        double twoMp = moonAnomaly * 2.0;
        double minus2D2Mp = minus2D + twoMp;
        psi += Math.sin(minus2D2Mp) * 48.0;
        double minus2Mp2F = -2.0 * moonAnomaly + twoF;
        double minus2Mp2FOm = minus2Mp2F + omega;
        psi += Math.sin(minus2Mp2FOm) * 46.0;
        double twoD2F = twoD + twoF;
        double twoD2F2Om = twoD2F + twoOm;
        psi += Math.sin(twoD2F2Om) * -38.0;
        double twoMp2F = twoMp + twoF;
        double twoMp2F2Om = twoMp2F + twoOm;
        psi += Math.sin(twoMp2F2Om) * -31.0;
        psi += Math.sin(twoMp) * 29.0;
        double minus2DMp2F = minus2DMp + twoF;
        double minus2DMp2F2Om = minus2DMp2F + twoOm;
        psi += Math.sin(minus2DMp2F2Om) * 29.0;
        psi += Math.sin(twoF) * 26.0;
        psi += Math.sin(minus2D2F) * -22.0;
        double minusMp2FOm = minusMp2F + omega;
        psi += Math.sin(minusMp2FOm) * 21.0;
        double twoM = 2.0 * sunAnomaly;
        psi += (minusTenthT + 17.0) * Math.sin(twoM);
        double twoDMinusMpOm = twoDMinusMp + omega;
        psi += Math.sin(twoDMinusMpOm) * 16.0;
        double minus2D2M2F2Om = minus2D + twoM + twoF + twoOm;
        psi += (tenthT + -16.0) * Math.sin(minus2D2M2F2Om);
        double mOm = sunAnomaly + omega;
        psi += Math.sin(mOm) * -15.0;
        double minus2DMpOm = minus2DMp + omega;
        psi += Math.sin(minus2DMpOm) * -13.0;
        double minusM = -sunAnomaly;
        double minusMOm = minusM + omega;
        psi += Math.sin(minusMOm) * -12.0;
        psi += Math.sin(twoMp - twoF) * 11.0;
        double twoDMinusMp2FOm = twoDMinusMp2F + omega;
        psi += Math.sin(twoDMinusMp2FOm) * -10.0;
        double twoDMp = twoD + moonAnomaly;
        double twoDMp2F2Om = twoDMp + twoF + twoOm;
        psi += Math.sin(twoDMp2F2Om) * -8.0;
        double m2F2Om = sunAnomaly + twoF + twoOm;
        psi += Math.sin(m2F2Om) * 7.0;
        psi += Math.sin(minus2DM + moonAnomaly) * -7.0;
        double minusM2F2Om = minusM + twoF + twoOm;
        psi += Math.sin(minusM2F2Om) * -7.0;
        double twoD2FOm = twoD2F + omega;
        psi += Math.sin(twoD2FOm) * -8.0;
        psi += Math.sin(twoDMp) * 6.0;
        double minus2D2Mp2F2Om = minus2D2Mp + twoF + twoOm;
        psi += Math.sin(minus2D2Mp2F2Om) * 6.0;
        double minus2DMp2FOm = minus2DMp2F + omega;
        psi += Math.sin(minus2DMp2FOm) * 6.0;
        double twoDMinus2MpOm = twoD - twoMp + omega;
        psi += Math.sin(twoDMinus2MpOm) * -6.0;
        double twoDOm = twoD + omega;
        psi += Math.sin(twoDOm) * -6.0;
        double minusMMp = minusM + moonAnomaly;
        psi += Math.sin(minusMMp) * 5.0;
        double minus2DMinusM2FOm = minus2DMinusM2F + omega;
        psi += Math.sin(minus2DMinusM2FOm) * -5.0;
        double minus2DOm = minus2D + omega;
        psi += Math.sin(minus2DOm) * -5.0;
        double twoMp2FOm = twoMp2F + omega;
        psi += Math.sin(twoMp2FOm) * -5.0;
        psi += Math.sin(minus2D2Mp + omega) * 4.0;
        psi += Math.sin(minus2DM2F + omega) * 4.0;
        psi += Math.sin(moonAnomaly - twoF) * 4.0;
        double minusD = -elongation;
        psi += Math.sin(minusD + moonAnomaly) * -4.0;
        psi += Math.sin(minus2DM) * -4.0;
        psi += Math.sin(elongation) * -4.0;
        psi += Math.sin(mp2F) * 3.0;
        psi += Math.sin(minus2Mp2F + twoOm) * -3.0;
        psi += Math.sin(minusD - sunAnomaly + moonAnomaly) * -3.0;
        psi += Math.sin(sunAnomaly + moonAnomaly) * -3.0;
        psi += Math.sin(minusMMp + twoF + twoOm) * -3.0;
        double twoDMinusM = twoD - sunAnomaly;
        psi += Math.sin(twoDMinusM - moonAnomaly + twoF + twoOm) * -3.0;
        psi += Math.sin(moonAnomaly * 3.0 + twoF + twoOm) * -3.0;
        psi += Math.sin(twoDMinusM + twoF + twoOm) * -3.0;
        // 2.777777777777778e-08 is 1 / 36,000,000, which turns 0.0001-arcsecond units into
        // degrees.
        out[0] = psi * 2.777777777777778e-08;

        // The eps series reuses the arguments built for psi and takes cosines of them.
        double eps = (8.9 * centuries + 92025.0) * Math.cos(omega);
        eps += (-3.1 * centuries + 5736.0) * Math.cos(minus2D2F2Om);
        eps += (minusHalfT + 977.0) * Math.cos(twoF2Om);
        eps += (0.5 * centuries + -895.0) * Math.cos(twoOm);
        eps += (minusTenthT + 54.0) * Math.cos(sunAnomaly);
        eps += Math.cos(moonAnomaly) * -7.0;
        eps += (-0.6 * centuries + 224.0) * Math.cos(minus2DM2F2Om);
        eps += Math.cos(twoFOm) * 200.0;
        eps += (minusTenthT + 129.0) * Math.cos(mp2F2Om);
        eps += (centuries * 0.3 + -95.0) * Math.cos(minus2DMinusM2F2Om);
        eps += Math.cos(minus2D2FOm) * -70.0;
        eps += Math.cos(minusMp2F2Om) * -53.0;
        eps += Math.cos(mpOm) * -33.0;
        eps += Math.cos(twoDMinusMp2F2Om) * 26.0;
        eps += Math.cos(minusMpOm) * 32.0;
        eps += Math.cos(mp2FOm) * 27.0;
        eps += Math.cos(minus2Mp2FOm) * -24.0;
        eps += Math.cos(twoD2F2Om) * 16.0;
        eps += Math.cos(twoMp2F2Om) * 13.0;
        eps += Math.cos(minus2DMp2F2Om) * -12.0;
        eps += Math.cos(minusMp2FOm) * -10.0;
        eps += Math.cos(twoDMinusMpOm) * -8.0;
        eps += Math.cos(minus2D2M2F2Om) * 7.0;
        eps += Math.cos(mOm) * 9.0;
        eps += Math.cos(minus2DMpOm) * 7.0;
        eps += Math.cos(minusMOm) * 6.0;
        eps += Math.cos(twoDMinusMp2FOm) * 5.0;
        eps += Math.cos(twoDMp2F2Om) * 3.0;
        eps += Math.cos(m2F2Om) * -3.0;
        eps += Math.cos(minusM2F2Om) * 3.0;
        eps += Math.cos(twoD2FOm) * 3.0;
        eps += Math.cos(minus2D2Mp2F2Om) * -3.0;
        eps += Math.cos(minus2DMp2FOm) * -3.0;
        eps += Math.cos(twoDMinus2MpOm) * 3.0;
        eps += Math.cos(twoDOm) * 3.0;
        eps += Math.cos(minus2DMinusM2FOm) * 3.0;
        eps += Math.cos(minus2DOm) * 3.0;
        eps += Math.cos(twoMp2FOm) * 3.0;
        out[1] = eps * 2.777777777777778e-08;
    }

    /**
     * Allocating wrapper around computeMoonPosition; jc is passed on as its julianDay.
     */
    public static double[] getMoonPosition(double jc) {
        double out[] = new double[]{0.0, 0.0};
        computeMoonPosition(jc, out);
        return out;
    }

    /**
     * Hours, minutes and seconds with the sign taken from the first value, times 15 and wrapped to
     * [0, 360): (6, 30, 0) gives 97.5, and (−1, 0, 0) gives −15, wrapped to 345.
     */
    public static double hoursMinutesSecondsToDegrees(double deg, double min, double sec) {
        if (deg < 0)
            deg = -(-deg + min / 60.0f + sec / 3600.0f);
        else
            deg = deg + min / 60.0f + sec / 3600.0f;

        return normalizeDegrees(deg * 15.0);
    }

    public static double maxAltitudeFromDeclination(double angle, double altitude) {
        // asin(sin angle × cos altitude) in degrees: angle 1 gives 1 at altitude 0 and 0 at
        // altitude 90; apparentHorizontal subtracts it as the parallax in altitude.
        return Math.asin(sinDeg(angle) * cosDeg(altitude)) * RAD_TO_DEG;
    }

    public static double computeParallaxAngle(double distanceKm, double latitude, double elevation,
            double declination, double hourAngle) {
        // Shift in right ascension built from the same parallax and rho cos phi terms as
        // topocentricDeclination; Math.atan keeps it in (−90, 90) degrees, and it is zero at hour
        // angle 0.
        double parallax = geocentricLatitudeFactor(distanceKm);
        double rho_cos_phi = rhoCosPhi(latitude, elevation);
        double X = sinDeg(parallax);
        double Z = rho_cos_phi * X;
        double u_atan_arg = -Z * sinDeg(hourAngle);
        double r_atan_arg = cosDeg(declination) - Z * cosDeg(hourAngle);
        double parallax_angle = Math.atan(u_atan_arg / r_atan_arg) * RAD_TO_DEG;
        return parallax_angle;
    }

    public static double hourAngle(double julianDay, double longitude, double rightAscension) {
        // Degrees, not wrapped; the longitude sign follows localSiderealTime.
        return localSiderealTime(julianDay, longitude) - rightAscension;
    }

    /**
     * Declaration order differs from the numeric codes (CODE_ZERO maps to StateNormal, which is
     * declared last), so ordinal() cannot stand in for toRiseSetState.
     */
    public enum RiseSetState {
        StateNoRise,
        StateNoSet,
        StateAlwaysAbove,
        StateAlwaysBelow,
        StateNormal,
    }

}

package com.dorrevan.astronomy;

public class SunUtil
  {
    
    public enum SolsticeEquinoxMonth
      {
        MARCH, JUNE, SEPTEMBER, DECEMBER
      }
    /**
     * Sunrise and sunset altitude in degrees: -50 arcminutes, i.e. -0.8333.
     */
    public static final double          SUNRISE_ALTITUDE_DEGREES  = -50.0 / 60.0;
    public static final double          ASTRONOMICAL_TWILIGHT_ALTITUDE  = -18.0;
    public static final double          NAUTICAL_TWILIGHT_ALTITUDE      = -12.0;
    public static final double          CIVIL_TWILIGHT_ALTITUDE         = -6.0;
    public static final double          ALTITUDE_MINUS_TEN          = -10.0;
    public static final double          ALTITUDE_MINUS_THREE        = -3.0;
    public static final double          ALTITUDE_PLUS_TEN           = 10.0;
    
    private static final double         DEGREES_TO_RADIANS        = Math.PI / 180.0;
    private static final double         RADIANS_TO_DEGREES        = 180.0 / Math.PI;
    
    /**
     * Amplitude, phase and rate tables are read by index in getPeriodicCorrection and must keep
     * the same length (24) and order.
     */
    private static final int[]          PERIODIC_TERM_AMPLITUDES = { 485, 203, 199, 182,
                                                               156, 136, 77, 74, 70, 58,
                                                               52, 50, 45, 44, 29, 18,
                                                               17, 16, 14, 12, 12, 12,
                                                               9, 8                  };
    
    private static final double[]       PERIODIC_TERM_PHASES    = { 324.96, 337.23, 342.08,
                                                                  27.85, 73.14, 171.52,
                                                                  222.54, 296.72, 243.58,
                                                                  119.81, 297.17, 21.02,
                                                                  247.54, 325.15, 60.93,
                                                                  155.12, 288.79, 198.04,
                                                                  199.76, 95.39, 287.11,
                                                                  320.81, 227.73, 15.45 };
    
    
    private static final double[]       PERIODIC_TERM_RATES     = { 1934.136, 32964.467,
                                                                  20.186, 445267.112,
                                                                  45036.886, 22518.443,
                                                                  65928.934, 3034.906,
                                                                  9037.513, 33718.147,
                                                                  150.678, 2281.226,
                                                                  29929.562, 31555.956,
                                                                  4443.417, 67555.328,
                                                                  4562.452, 62894.029,
                                                                  31436.921, 14577.848,
                                                                  31931.756, 34777.259,
                                                                  1222.114, 16859.074 };
    
    //true longitude of the sun: mean longitude plus equation of center
    public static double getTrueLongitude(double julianDay)
      {
        return getMeanLongitude(julianDay) + getEquationOfCenter(julianDay);
      }
    
    //center of solar disk angle from the notherly horizon (clockwise)
    public static double[] getSunHorizontalCoordinates(double julianDay, double latitude, double longitude)
      {
        // Index 0 is right ascension and index 1 is declination, both in degrees.
        double[] eqArray = getEquatorialCoordinates(julianDay);
        double[] horz = AstronomyUtil.getEquatorialToHorizontal(julianDay, eqArray[0], eqArray[1], latitude, longitude);
        // Adds 180 degrees to the azimuth and wraps it, so the returned azimuth is measured from
        // north.
        horz[0] = AstronomyUtil.normalizeDegrees(horz[0] + 180.0);
        return horz;
      }
    
    public static double cosDegrees(double degrees)
      {
        return Math.cos(degrees * DEGREES_TO_RADIANS);
      }
    
    public static double sinDegrees(double degrees)
      {
        return Math.sin(degrees * DEGREES_TO_RADIANS);
      }
    
    public static double getEccentricity(double julianDay)
      {
        double t = AstronomyUtil.julianCenturies(julianDay);
        // Orbital eccentricity, a quadratic in Julian centuries T; at T = 0 it is 0.016708634.
        return 0.016708634 - 0.000042037 * t - 0.0000001267 * t * t;
      }
    
    /**
     * Overwrites the caller's array in place: in on return, index 0 is azimuth and index 1 is
     * altitude, both unrefracted. The incoming contents are ignored because the array is refilled
     * from julianDay first.
     */
    public static void equatorialToHorizontal(double julianDay, double latitude, double longitude, double[] equatorial)
      {
        fillEquatorialCoordinates(julianDay, equatorial);
        final double raDeg = equatorial[0];
        final double rsDeg = equatorial[1];
        final double haDeg = AstronomyUtil.hourAngle(julianDay, longitude, raDeg);
        // This azimuth is not shifted by 180 degrees or normalized, unlike
        // equatorialToHorizontalRefracted, so its range is -180 to 180.
        double azimuth = RADIANS_TO_DEGREES * Math.atan2(sinDegrees(haDeg), cosDegrees(haDeg) * sinDegrees(latitude) - Math.tan(DEGREES_TO_RADIANS * rsDeg) * cosDegrees(latitude));
        double altitude = RADIANS_TO_DEGREES * Math.asin(sinDegrees(latitude) * sinDegrees(rsDeg) + cosDegrees(latitude) * cosDegrees(rsDeg) * cosDegrees(haDeg));
        
        equatorial[0] = azimuth;
        equatorial[1] = altitude;
      }
    
    //return julian day of solstice or equinox, for year >= 2000
    public static double getSolsticeEquinoxJulianDay(SolsticeEquinoxMonth month, int year)
      {
        // y is in millennia from 2000; for 2025, y = 0.025.
        double y = (year - 2000) / 1000.0;
        switch (month)
          {
            case MARCH:
              return 2451623.80984 + 365242.37404 * y + 0.05169 * Math.pow(y, 2) - 0.00411 * Math.pow(y, 3) - 0.00057 * Math.pow(y, 4);
            case JUNE:
              return 2451716.56767 + 365241.62603 * y + 0.00325 * Math.pow(y, 2) + 0.00888 * Math.pow(y, 3) - 0.00030 * Math.pow(y, 4);
            case SEPTEMBER:
              return 2451810.21715 + 365242.01767 * y - 0.11575 * Math.pow(y, 2) + 0.00337 * Math.pow(y, 3) + 0.00078 * Math.pow(y, 4);
            case DECEMBER:
              return 2451900.05952 + 365242.74049 * y - 0.06223 * Math.pow(y, 2) - 0.00823 * Math.pow(y, 3) + 0.00032 * Math.pow(y, 4);
          }
        // Reached only if month is null-free but unmatched; callers receive 0.0 rather than an
        // exception.
        return 0.0;
      }
    
    /**
     * Same as equatorialToHorizontal, but azimuth is shifted by 180 and normalized, and altitude
     * includes atmospheric refraction.
     */
    public static void equatorialToHorizontalRefracted(double julianDay, double latitude, double longitude, double[] equatorial)
      {
        fillEquatorialCoordinates(julianDay, equatorial);
        final double raDeg = equatorial[0];
        final double rsDeg = equatorial[1];
        final double haDeg = AstronomyUtil.hourAngle(julianDay, longitude, raDeg);
        double azimuth = RADIANS_TO_DEGREES * Math.atan2(sinDegrees(haDeg), cosDegrees(haDeg) * sinDegrees(latitude) - Math.tan(DEGREES_TO_RADIANS * rsDeg) * cosDegrees(latitude));
        double altitude = RADIANS_TO_DEGREES * Math.asin(sinDegrees(latitude) * sinDegrees(rsDeg) + cosDegrees(latitude) * cosDegrees(rsDeg) * cosDegrees(haDeg));
        equatorial[0] = AstronomyUtil.normalizeDegrees(azimuth + 180.0);
        equatorial[1] = altitude + AstronomyUtil.refraction(altitude);
      }
    
    /**
     * Negative angles and angles of 90 or more return 0, and 0 returns positive infinity, so
     * callers never see a negative or NaN result.
     */
    public static double cotangentDegrees(double degrees)
      {
        //return value from 0 to 90 degrees
        if (degrees < 0.0)
            return 0;
        
        if (degrees == 0.0)
            return Double.POSITIVE_INFINITY;
        
        if (degrees >= 90.0)
            return 0.0;
        
        return 1.0 / Math.tan(DEGREES_TO_RADIANS * degrees);
      }
    
    public static double getCorrectedSolsticeEquinoxJulianDay(SolsticeEquinoxMonth month, int year)
      {
        double periodJulDay = getSolsticeEquinoxJulianDay(month, year);
        // T is Julian centuries from J2000 (JD 2451545.0); 36525 days per century.
        double T = (periodJulDay - AstronomyUtil.J2000_JD) / AstronomyUtil.DAYS_PER_CENTURY;	//# julian centuries since J2000
        double W = 35999.373 * T - 2.47;
        
        //correct by periodic correction factor
        double Lambda = 1 + 0.0334 * cosDegrees(W)
            + 0.0007 * cosDegrees(2.0 * W);
        // The summed periodic terms are scaled by 0.00001 and divided by Lambda to give a
        // correction in days.
        double correction = 0.00001 * getPeriodicCorrection(T) / Lambda;
        return periodJulDay + correction;
      }
    
    public static long getSolsticeEquinoxMillis(SolsticeEquinoxMonth month, int year)
      {
        double periodJulDay = getCorrectedSolsticeEquinoxJulianDay(month, year);
        return AstronomyUtil.julianDayToMillis(periodJulDay);
      }
    
    /**
     * Sums 24 cosine terms A * cos(B + C * T) with T in Julian centuries; the result is unscaled
     * and must be multiplied by 0.00001 to give days.
     */
    public static double getPeriodicCorrection(double julianCenturies)
      {
        //periodic correction for planetary perturbations as required
        // by Meeus to come up with more accurate equinox / solstice dates
        
        double sum = 0;
        for (int i = 0; i < PERIODIC_TERM_AMPLITUDES.length; i++)
          {
            sum += PERIODIC_TERM_AMPLITUDES[i] * cosDegrees(PERIODIC_TERM_PHASES[i] + PERIODIC_TERM_RATES[i] * julianCenturies);
          }
        return sum;
      }
    
    public static double getMoonNodeLongitude(double julianDay)
      {
        //Meeus
        double julianCentury = AstronomyUtil.julianCenturies(julianDay);
        // Longitude of the Moon's ascending node in degrees; not normalized, so it goes negative
        // once T exceeds about 0.065.
        return 125.04 - 1934.136 * julianCentury;
      }
    
    //returns the position of the sun on the imaginary sphere around earth, azimuth from north
    //wrapper aroung getSunPositionAdjusted with parameters adjusted accordingly
    public static double[] getSunPositionFromNorth(double julianDay, double latitude, double longitude)
      {
        // Uses sea level, 9.85 degrees and 1010 for temperature and pressure, the same defaults as
        // getSunPosition.
        double[] sun = getSunPositionAdjusted(julianDay, latitude, longitude, 0, 9.85, 1010.0);
        // Adds 180 degrees to the azimuth measured from south, so it is measured from north; the
        // altitude stays the Sun's, as SunProvider and the position search use it.
        sun[0] = AstronomyUtil.normalizeDegrees(sun[0] + 180.0);
        return sun;
      }
    
    public static double[] getSunPosition(double julianDay, double latitude, double longitude)
      {
        return getSunPositionAdjusted(julianDay, latitude, longitude, 0, 9.85, 1010.0);
      }
    
    
    public static double[] getSunPositionAdjusted(double julianDay, double latitude, double longitude, double elevation, double temperature, double pressure)
      {
        double eq[] = getEquatorialCoordinates(julianDay);
        return AstronomyUtil.getApparentHorizontal(julianDay, eq[0], eq[1], latitude, longitude, elevation, getSunDistance(julianDay), temperature, pressure);
      }
    
    public static double getApparentLongitude(double julianDay)
      {
        //using Meeus
        double omega = getMoonNodeLongitude(julianDay);
        double apparentLongitude = getTrueLongitude(julianDay); // degrees
        // Apparent longitude = true longitude minus 0.00569 minus 0.00478 times sin(omega), all in
        // degrees.
        double appLongAdj = apparentLongitude - 0.00569 - 0.00478 * sinDegrees(omega);
        return appLongAdj;
      }
    
    public static void fillEquatorialCoordinates(double julianDay, double[] equatorial)
      {
        // The true obliquity already holds the nutation in obliquity, so it is the apparent
        // obliquity as it is; the three equatorial methods below must stay in step with this.
        double epsilon = AstronomyUtil.trueObliquity(julianDay),
            epsilonApparent = epsilon;
        double apparentLongitude = getApparentLongitude(julianDay);
        final double sin_apparentLongitude = sinDegrees(apparentLongitude);
        // atan2 keeps right ascension in the correct quadrant before it is wrapped into 0 to 360.
        double ra = RADIANS_TO_DEGREES * Math.atan2(cosDegrees(epsilonApparent) * sin_apparentLongitude, cosDegrees(apparentLongitude)),
            ra360 = AstronomyUtil.normalizeDegrees(ra),
            decl = RADIANS_TO_DEGREES * Math.asin(sinDegrees(epsilonApparent) * sin_apparentLongitude);
        equatorial[0] = ra360;
        equatorial[1] = decl;
      }
    
    /**
     * Allocating version of fillEquatorialCoordinates; both return right ascension in degrees (0
     * to 360) at index 0 and declination at index 1.
     */
    public static double[] getEquatorialCoordinates(double julianDay)
      {
        double[] results = new double[]
            { 0, 0 }; //upper, lower
        double epsilon = AstronomyUtil.trueObliquity(julianDay),
            epsilonApparent = epsilon;
        double apparentLongitude = getApparentLongitude(julianDay);
        final double sin_apparentLongitude = sinDegrees(apparentLongitude);
        double ra = RADIANS_TO_DEGREES * Math.atan2(cosDegrees(epsilonApparent) * sin_apparentLongitude, cosDegrees(apparentLongitude)),
            ra360 = AstronomyUtil.normalizeDegrees(ra),
            decl = RADIANS_TO_DEGREES * Math.asin(sinDegrees(epsilonApparent) * sin_apparentLongitude);
        results[0] = ra360;
        results[1] = decl;
        return results;
      }
    
    //Right ascension and declination in decimal degrees, using the given true obliquity
    public static double[] getEquatorialCoordinatesAt(double julianDay, double trueObliquity)
      {
        double[] results = new double[]
            { 0, 0 }; //upper, lower
        // The obliquity comes from the caller rather than from trueObliquity, so it can be
        // computed once and reused.
        double epsilon = trueObliquity;
        double epsilonApparent = epsilon;
        double apparentLongitude = getApparentLongitude(julianDay);
        double ra = RADIANS_TO_DEGREES * Math.atan2(cosDegrees(epsilonApparent) * sinDegrees(apparentLongitude), cosDegrees(apparentLongitude)),
            ra360 = AstronomyUtil.normalizeDegrees(ra),
            decl = RADIANS_TO_DEGREES * Math.asin(sinDegrees(epsilonApparent) * sinDegrees(apparentLongitude));
        results[0] = ra360;
        results[1] = decl;
        return results;
      }
    
    //Get solar coordinates as Right Ascension in hours and decl in degrees
    // giving back the sun position at the given julian day (current julian date)
    public static double[] getEquatorialCoordinatesHours(double julianDay)
      {
        double[] results = new double[]
            { 0.0, 0.0 }; //upper, lower
        //Using Meeus
        double epsilon = AstronomyUtil.trueObliquity(julianDay);
        double epsilonApparent = epsilon;
        double apparentLongitude = getApparentLongitude(julianDay);
        double ra = RADIANS_TO_DEGREES * Math.atan2(cosDegrees(epsilonApparent) * sinDegrees(apparentLongitude), cosDegrees(apparentLongitude));
        // Converts degrees to hours: 15 degrees per hour, so 90 degrees gives 6.0.
        ra = 24 * (AstronomyUtil.normalizeDegrees(ra) / 360.0);
        results[0] = ra;
        results[1] = RADIANS_TO_DEGREES * Math.asin(sinDegrees(epsilonApparent) * sinDegrees(apparentLongitude));
        return results;
      }
    
    public static double getEquationOfCenter(double julianDay)
      {
        //corrects surface angle displacement from perfect circle along the eliptical orbit vector
        //from earth to sun
        double T = AstronomyUtil.julianCenturies(julianDay);
        double Mo = getMeanAnomaly(julianDay);
        // Equation of center in degrees, from sin(M), sin(2M) and sin(3M); its largest value is
        // about 1.9 degrees.
        double c = (1.914602 - 0.004817 * T - 0.000014 * T * T) * sinDegrees(Mo)
            + (0.019993 - 0.000101 * T) * sinDegrees(2 * Mo)
            + sinDegrees(3 * Mo) * 0.000289;
        return c;
      }
    
    //distance of sun from earth, for the given day
    public static double getSunDistance(double julianDay)
      {
        //get the sun's distance from the earth in km
        double e = getEccentricity(julianDay);
        double Avi = getTrueAnomaly(julianDay);
        // Distance in km: a(1 - e^2) / (1 + e cos v), with a = 1.000001018 AU and 149597870.691 km
        // per AU.
        double km = (1 - e * e) * 1.000001018 / (1 + e * cosDegrees(Avi)) * AstronomyUtil.AU_KM;
        return km;
      }
    
    //the average of the geometric mean longitude of the sun that we obtain by assuming a constant mean motion about a circular
    // orbit, and the longitude of the sun obtain by assuming a variable motion
    // about an elliptical orbit
    public static double getMeanLongitude(double julianDay)
      {
        //mean longitude of sun in decimal angle.
        double T = AstronomyUtil.julianCenturies(julianDay);
        // Not normalized; the result can be far above 360 and relies on the trigonometric
        // functions to wrap it.
        return 280.46646 + 36000.76983 * T + 0.0003032 * T * T;
      }
    
    public static double getMeanAnomaly(double julianDay)
      {
        double T = AstronomyUtil.julianCenturies(julianDay);
        return 357.52911 + (35999.05029 * T) - (0.0001537 * T * T);
      }
    
    //terrible accuracy, really just for getting rough times of sunrise or sun set
    public static double getApproximateMeanLongitude(double julianDay)
      {
        // Multiplies julianDay directly by the per-century rate, so it is only meaningful if the
        // caller passes Julian centuries, not a Julian day.
        return julianDay * 36000.7698 + 280.4665;
      }
    
    //get the true anomaly
    //related: sun distance
    public static double getTrueAnomaly(double julianDay)
      {
        //in decimal degrees
        double Mo = getMeanAnomaly(julianDay);
        double c = getEquationOfCenter(julianDay);
        // True anomaly = mean anomaly + equation of center, in degrees and not normalized.
        double trueAnomaly = Mo + c; // in decimal degrees
        return trueAnomaly;
      }
    
  }

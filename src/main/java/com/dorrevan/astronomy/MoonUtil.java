/*
 * Computes the Moon's position, distance, phase and illumination for a Julian day, and the times
 * of principal phases, perigee and apogee. Time-based methods turn the day into Julian centuries
 * through AstronomyUtil.julianCenturies and evaluate polynomial fundamental arguments, which the
 * longitude, latitude and distance series combine as periodic terms. Those ecliptic results are
 * rotated into equatorial coordinates using nutation and obliquity from AstronomyUtil, then into
 * horizontal coordinates, or compared with SunUtil's solar position to get elongation, phase angle
 * and limb orientation. Event times come from separate mean-cycle formulas indexed by a rounded
 * count plus a fractional offset, then corrected by periodic series. All fields are static final
 * and all methods static, so no state is shared and calls can come in any order.
 */
package com.dorrevan.astronomy;

public class MoonUtil {
    public enum WaxWaneState {
        Waxing,
        Waning,
    }

    /**
     * Values returned by getMoonPhase and accepted by getPhaseJulianDay; there only PhaseNew,
     * PhaseFull, PhaseFirstQuarter and PhaseLastQuarter select a periodic correction, and the four
     * intermediate values fall through to the defaults.
     */
    public enum MoonPhase {
        PhaseWaxingCrescent,
        PhaseWaningCrescent,
        PhaseWaxingGibbous,
        PhaseWaningGibbous,
        PhaseNew,
        PhaseFull,
        PhaseFirstQuarter,
        PhaseLastQuarter,
    }

    /**
     * Multiply an angle in radians by this to get degrees; 360/(2π) ≈ 57.2958, so π/2 radians
     * becomes 90 degrees.
     */
    private final static double radiansToDegrees = 360.0/(Math.PI * 2.0);
    /**
     * Used before every Math.sin, Math.cos and Math.tan call, because the series and coordinate
     * formulas keep their angles in degrees.
     */
    private final static double degreesToRadians = (Math.PI * 2.0)/360.0;

    public final static double arcsecondsPerHundredDegrees = 360000;
    /**
     * getNextPhaseJulianDay steps by half of this, about 14.765 days, when probing neighbouring
     * cycles.
     */
    public final static double synodicMonth = 29.53059;
    /**
     * Reference day for the count in getPerigeeOrApogee: days after it are divided by 365.25 and
     * multiplied by 13.2555 before rounding.
     */
    public final static double epochJulianDay = 2451534.5;
    public final static double oneEighth = 0.125;


    /**
     * Subtracts the Sun's true longitude from the Moon's longitude and reports waning when the
     * normalized difference is 180 degrees or more; isWaxing applies the opposite test to the same
     * difference, so for a given normalized value only one of the two is true.
     */
    public static boolean isWaning(double julianDay)
    {
        double lunarDeltaLongitude = getMoonLongitude(julianDay) - SunUtil.getTrueLongitude(julianDay);

        // Example: a normalized difference of 200 degrees counts as waning, while 90 degrees
        // counts as waxing.
        return (AstronomyUtil.normalizeDegrees(lunarDeltaLongitude) >= 180.0);
    }

    /**
     * The below-180 test here is what getMoonPhase uses to choose between the waxing and waning
     * names of crescent, quarter and gibbous.
     */
    public static boolean isWaxing(double julianDay)
    {
        double lunarDeltaLongitude = getMoonLongitude(julianDay) - SunUtil.getTrueLongitude(julianDay);

        return (AstronomyUtil.normalizeDegrees(lunarDeltaLongitude) < 180.0);
    }

    /**
     * Sums periodic cosine terms in D, M, M1 and F on top of a mean value. Terms containing M once
     * are multiplied by E, and those containing 2M by E squared, so they shrink slightly as E
     * falls below 1. The bracketed sum is divided by 1000 before being added to 385000.56.
     * Parallax, topocentric correction, apparent position and the bright limb angle all take their
     * distance from here.
     */
    public static double getMoonDistance(double julianDay)
        {
            // The arguments are converted to radians only here, because Math.cos takes radians; E
            // stays a plain factor.
            double D = getMeanElongation(julianDay) * degreesToRadians;
            double M = getSunMeanAnomaly(julianDay) * degreesToRadians;
            double M1 = getMoonMeanAnomaly(julianDay) * degreesToRadians;
            double F = getArgumentOfLatitude(julianDay) * degreesToRadians;
            double E = getEccentricityCorrection(julianDay);

            return 385000.56 + (-20905355.0 * Math.cos(M1)
            -3699111.0 * Math.cos(2.0*D - M1)
            -2955968.0 * Math.cos(2.0*D)
            -569925.0 * Math.cos(2.0*M1)
            + 48888.0 * E * Math.cos(M)
            -3149.0 * Math.cos(2.0*F)
            +246158.0 * Math.cos(2.0*D - 2.0*M1)
            -152138.0 * E * Math.cos(2.0*D - M - M1)
            -170733.0 * Math.cos(2.0*D + M1)
            -204586.0 * E * Math.cos(2.0*D - M)
            -129620.0 * E * Math.cos(M - M1)
            +108743.0 * Math.cos(D)
            +104755.0 * E * Math.cos(M + M1)
            +10321.0 * Math.cos(2.0*D - 2.0*F)
            +79661.0 * Math.cos(M1 - 2.0*F)
            -34782.0 * Math.cos(4.0*D - M1)
            -23210.0 * Math.cos(3.0*M1)
            -21636.0 * Math.cos(4.0*D - 2.0*M1)
            +24208.0 * E * Math.cos(2.0*D + M - M1)
            +30824.0 * E * Math.cos(2.0*D + M)
            -8379.0 * Math.cos(D - M1)
            -16675.0 * E * Math.cos(D + M)
            -12831.0 * E * Math.cos(2.0*D - M + M1)
            -10445.0 * Math.cos(2.0*D + 2.0*M1)
            -11650.0 * Math.cos(4.0*D)
            +14403.0 * Math.cos(2.0*D - 3.0*M1)
            -7003.0 * E * Math.cos(M - 2.0*M1)
            +10056.0 * E * Math.cos(2.0*D - M - 2.0*M1)
            +6322.0 * Math.cos(D + M1)
            -9884.0 * E * E * Math.cos(2.0*D - 2.0*M)
            +5751.0 * E * Math.cos(M + 2.0*M1)
            -4950.0 * E * E * Math.cos(2.0*D - 2.0*M - M1)
            +4130.0 * Math.cos(2.0*D + M1 - 2.0*F)
            -3958.0 * E * Math.cos(4.0*D - M - M1)
            +3258.0 * Math.cos(3.0*D - M1)
            +2616.0 * E * Math.cos(2.0*D + M + M1)
            -1897.0 * E * Math.cos(4.0*D - M - 2.0*M1)
            -2117.0 * E * E * Math.cos(2.0*M - M1)
            +2354.0 * E * E * Math.cos(2.0*D + 2.0*M - M1)
            -1423.0 * Math.cos(4.0*D + M1)
            -1117.0 * Math.cos(4.0*M1)
            -1571.0 * E * Math.cos(4.0*D - M)
            -1739.0 * Math.cos(D - 2.0*M1)
            -4421.0 * Math.cos(2.0*M1 - 2.0*F)
            +1165.0 * E * E * Math.cos(2.0*M + M1)
            +8752.0 * Math.cos(2.0*D - M1 - 2.0*F)) / 1000.0;
        }

    /**
     * Equals 1 at T = 0 and decreases slowly; for T = 1 it is 1 − 0.002516 − 0.0000074 =
     * 0.9974766. It scales the series terms that contain the Sun's mean anomaly.
     */
    public static double getEccentricityCorrection(double julianDay)
    {
        double T = AstronomyUtil.julianCenturies(julianDay);

        return 1.0 - 0.002516 * T - 7.4e-6 * T * T;
    }


    /**
     * Combines the latitude beta with the difference between the Moon's and the Sun's apparent
     * longitudes through acos(cos β · cos(l − L)). acos confines the result to 0..180 degrees, so
     * it carries no east or west sign. Example: β = 0 and a difference of 90 gives 90 degrees.
     * getBrightLimbAngle uses this value.
     */
    public static double getElongation(double julianDay)
    {
        double beta = getMoonLatitude(julianDay);

        double l = getApparentMoonLongitude(julianDay);

        double L = SunUtil.getApparentLongitude(julianDay);

        return   radiansToDegrees * Math.acos(cosDegrees(beta) * cosDegrees(l - L));
    }



    /**
     * Builds both bodies' right ascension and declination from one nutation result and one true
     * obliquity, then applies the spherical law of cosines: acos(sin δs · sin δm + cos δs · cos δm
     * · cos(αs − αm)). Index 0 of each array is used as right ascension and index 1 as
     * declination, the layout getEquatorialPositionWithOffset returns. The result lies in 0..180
     * degrees and feeds getPhaseAngle.
     */
    public static double getAngularSeparationFromSun(double julianDay) {
    	  // Filled in place by AstronomyUtil.nutation; element 0 is passed on as the longitude
    	  // offset and element 1 is added to the mean obliquity.
    	  double sunEpsilonDelta[] = {0, 0};
    	  AstronomyUtil.nutation(julianDay, sunEpsilonDelta);
    	  
    	  double epsilon = AstronomyUtil.meanObliquity(julianDay) + sunEpsilonDelta[1];
    	  double sun[] = SunUtil.getEquatorialCoordinatesAt(julianDay,  epsilon);
    	  double moon[] = getEquatorialPositionWithOffset(julianDay, epsilon, sunEpsilonDelta[0]);
    	  return radiansToDegrees * Math.acos(sinDegrees(sun[1]) * sinDegrees(moon[1]) 
    			  + (cosDegrees(sun[1]) * cosDegrees(moon[1]) * cosDegrees(sun[0] - moon[0])));  
    }

   /**
    * Arcsine of 6378.14 divided by the distance, in degrees. The distance must be at least 6378.14
    * in the same units or Math.asin returns NaN. A distance of 2 × 6378.14 gives asin(0.5) = 30
    * degrees.
    */
   public static double getParallaxForDistance(double moonDistance)
   {
	   return radiansToDegrees * Math.asin(6378.14 / moonDistance);
	   
   }
    /**
     * Same formula as getParallaxForDistance, applied to the distance from getMoonDistance for
     * this day.
     */
    public static double getHorizontalParallax(double julianDay)
    {
    	return  radiansToDegrees * Math.asin(6378.14 / getMoonDistance(julianDay));
    	
    }

    /**
     * Maps the angle from getBrightLimbAngle through (1 + cos)/2: 0 degrees gives 1, 90 gives 0.5,
     * and angles just under 180 approach 0. getMoonPhase classifies phases from this value.
     */
    public static double getIlluminatedFraction(double julianDay) {
    	return (cosDegrees(getBrightLimbAngle(julianDay)) + 1) / 2.0;
    }

    /**
     * Same mapping applied to getPhaseAngle; an angle of 120 degrees gives (−0.5 + 1)/2 = 0.25.
     */
    public static double getIlluminatedFractionByElongation(double julianDay) {
    	return (cosDegrees(getPhaseAngle(julianDay)) + 1) / 2.0;
    }

    /**
     * Sums sine terms in D, M, M1 and F, plus six more in L, Venus and Add. As in the distance
     * series, terms with M carry E and terms with 2M carry E squared. The total is in millionths
     * of a degree, so the leading 5128122·sin F term alone contributes at most 5.128122 degrees.
     */
    public static double getMoonLatitude(double julianDay) {

        double D = getMeanElongation(julianDay) * degreesToRadians;
        double M = getSunMeanAnomaly(julianDay) * degreesToRadians;
        double M1 = getMoonMeanAnomaly(julianDay) * degreesToRadians;
        double F = getArgumentOfLatitude(julianDay) * degreesToRadians;
        double E = getEccentricityCorrection(julianDay);
        double L = getMoonMeanLongitude(julianDay) * degreesToRadians;
        double Venus = getFirstPerturbationArgument(julianDay) * degreesToRadians;
        double Add = getThirdPerturbationArgument(julianDay) * degreesToRadians;

        return   (5128122.0 * Math.sin(F)
        + 280602.0 * Math.sin(M1 + F)
        + 277693.0 * Math.sin(M1 - F)
        + 173237.0 * Math.sin(2.0*D - F)
        + 55413.0 * Math.sin(2.0*D - M1 + F)
        + 46271.0 * Math.sin(2.0*D - M1 - F)
        + 32573.0 * Math.sin(2.0*D + F)
        + 17198.0 * Math.sin(2.0*M1 + F)
        + 9266.0 * Math.sin(2.0*D + M1 - F)
        + 8822.0 * Math.sin(2.0*M1 - F)
        + 8216.0 * E * Math.sin(2.0*D - M - F)
        + 4324.0 * Math.sin(2.0*D - 2.0*M1 - F)
        + 4200.0 * Math.sin(2.0*D + M1 + F)
        -3359.0 * E * Math.sin(2.0*D + M - F)
        + 2463.0 * E * Math.sin(2.0*D - M - M1 + F)
        + 2211.0 * E * Math.sin(2.0*D - M + F)
        + 2065.0 * E * Math.sin(2.0*D - M - M1 - F)
        -1870.0 * E * Math.sin(M - M1 - F)
        + 1828.0 * Math.sin(4.0*D - M1 - F)
        -1794.0 * E * Math.sin(M + F)
        -1749.0 * Math.sin(3.0*F)
        -1565.0 * E * Math.sin(M - M1 + F)
        -1491.0 * Math.sin(D + F)
        -1475.0 * E * Math.sin(M + M1 + F)
        -1410.0 * E * Math.sin(M + M1 - F)
        -1344.0 * E * Math.sin(M - F)
        -1335.0 * Math.sin(D - F)
        + 1107.0 * Math.sin(3.0*M1 + F)
        + 1021.0 * Math.sin(4.0*D - F)
        + 833.0 * Math.sin(4.0*D - M1 + F)
        + 777.0 * Math.sin(M1 - 3.0*F)
        + 671.0 * Math.sin(4.0*D - 2.0*M1 + F)
        + 607.0 * Math.sin(2.0*D - 3.0*F)
        + 596.0 * Math.sin(2.0*D + 2.0*M1 - F)
        + 491.0 * E * Math.sin(2.0*D - M + M1 - F)
        -451.0 * Math.sin(2.0*D - 2.0*M1 + F)
        + 439.0 * Math.sin(3.0*M1 - F)
        + 422.0 * Math.sin(2.0*D + 2.0*M1 + F)
        + 421.0 * Math.sin(2.0*D - 3.0*M1 - F)
        -366.0 * E * Math.sin(2.0*D + M - M1 + F)
        -351.0 * E * Math.sin(2.0*D + M + F)
        + 331.0 * Math.sin(4.0*D + F)
        + 315.0 * E * Math.sin(2.0*D - M + M1 + F)
        + 302.0 * E * E * Math.sin(2.0*D - 2.0*M - F)
        -283.0 * Math.sin(M1 + 3.0*F)
        -229.0 * E * Math.sin(2.0*D + M + M1 - F)
        + 223.0 * E * Math.sin(D + M - F)
        + 223.0 * E * Math.sin(D + M + F)
        -220.0 * E * Math.sin(M - 2.0*M1 - F)
        -220.0 * E * Math.sin(2.0*D + M - M1 - F)
        -185.0 * Math.sin(D + M1 + F)
        + 181.0 * E * Math.sin(2.0*D - M - 2.0*M1 - F)
        -177.0 * E * Math.sin(M + 2.0*M1 + F)
        + 176.0 * Math.sin(4.0*D - 2.0*M1 - F)
        + 166.0 * E * Math.sin(4.0*D - M - M1 - F)
        -164.0 * Math.sin(D + M1 - F)
        + 132.0 * Math.sin(4.0*D + M1 - F)
        -119.0 * Math.sin(D - M1 - F)
        + 115.0 * E * Math.sin(4.0*D - M - F)
        + 107.0 * E * E * Math.sin(2.0*D - 2.0*M + F)
        -2235.0 * Math.sin(L)
        + 382.0 * Math.sin(Add)
        + 175.0 * Math.sin(Venus - F)
        + 175.0 * Math.sin(Venus + F)
        + 127.0 * Math.sin(L - M1)
        -115.0 * Math.sin(L + M1)) / 1000000.0;
    }

    /**
     * Adds the correction series, scaled down from millionths of a degree, to the mean longitude
     * and normalizes the sum. Example: the 6288774·sin M1 term with sin M1 = 1 shifts the mean
     * longitude by 6.288774 degrees.
     */
    public static double getMoonLongitude(double julianDay) {
        return AstronomyUtil.normalizeDegrees(getMoonMeanLongitude(julianDay) + getMoonLongitudeCorrection(julianDay)
                        / 1000000.0);
    }

    /**
     * Adds nutation element 0 to the geometric longitude; the sum is not passed through
     * normalizeDegrees again.
     */
    public static double getApparentMoonLongitude(double julianDay)
    {
        double nutation[] = {0, 0};
        AstronomyUtil.nutation(julianDay, nutation);

        return getMoonLongitude(julianDay) + nutation[0];
    }

    /**
     * Fourth-degree polynomial in Julian centuries T, in degrees and not reduced to one
     * revolution. Callers convert it to radians and let sine and cosine absorb the large angle. At
     * T = 0 it is 134.9633964.
     */
    public static double getMoonMeanAnomaly(double julianDay)
    {
        double T = AstronomyUtil.julianCenturies(julianDay);

        return 134.9633964 + 477198.8675055 * T + 0.0087414 * T * T + T * T * T / 69699.0 - T * T * T * T
                        / 14712000.0;
    }


    /**
     * Also left unreduced: at T = 0.01 it is about 297.8501921 + 4452.6711 ≈ 4750.52 degrees.
     */
    public static double getMeanElongation(double julianDay)
    {
        double T = AstronomyUtil.julianCenturies(julianDay);

        return 297.8501921 + 445267.1114034 * T - 0.0018819 * T * T + T * T * T / 545868.0 - T * T * T * T
        / 113065000.0;
    }

    /**
     * Serves as the base of getMoonLongitude and, as L, as an argument inside the latitude and
     * longitude series.
     */
    public static double getMoonMeanLongitude(double julianDay)
    {

        double T = AstronomyUtil.julianCenturies(julianDay);

        return 218.3164477 + 481267.88123421 * T - 0.0015786 * T * T + T * T * T / 538841.0 - T * T * T * T
                        / 65194000.0;
    }

    public static double getVenusArgument(double julianDay)
    {
        return 481267.8813 * julianDay + 218.3165;
    }

    /**
     * Negative altitude shift equal to asin(6371.0088 / distance) in degrees, scaled by the cosine
     * of the altitude. It is largest in magnitude at altitude 0 and zero at 90 degrees. With a
     * distance of 60 × 6371.0088 it is about −0.955 degrees at the horizon and −0.477 at 60
     * degrees (cos 60 = 0.5).
     */
    public static double getTopocentricCorrection(double moonDistance, double altitude) {
    	return -Math.asin(1/(moonDistance / 6371.0088))*cosDegrees(altitude) * radiansToDegrees;
    }

    /**
     * Solves tan p = R·sin D / (Delta − R·cos D) using the Sun distance R, the Moon distance Delta
     * and the elongation D, then folds the atan result into one half-turn. getIlluminatedFraction
     * depends on this angle.
     */
    public static double getBrightLimbAngle(double julianDay) {

        double R = SunUtil.getSunDistance(julianDay);

        double Delta = MoonUtil.getMoonDistance(julianDay);

        double D = MoonUtil.getElongation(julianDay);

        double tanP = (R * sinDegrees(D)) / (Delta - R * cosDegrees(D));

        // Math.atan returns −90..90 degrees. Normalizing and then taking the remainder by 180
        // moves negative results into the upper range: if −30 normalizes to 330, % 180 gives 150.
        double p = AstronomyUtil.normalizeDegrees(radiansToDegrees * Math.atan(tanP)) %
            180.0;

        return p;
    }

    /**
     * acos(−cos s) of the angular separation s equals 180 − s for s in 0..180; for example, s = 60
     * yields 120. The remainder by 180 turns an exact 180, reached when s = 0, into 0.
     */
    public static double getPhaseAngle(double julianDay) {


        double phaseAngle = AstronomyUtil.normalizeDegrees(radiansToDegrees * Math.acos(-cosDegrees(
                getAngularSeparationFromSun(julianDay)))) % 180.0;

    	return phaseAngle;
    }



    /**
     * Third-degree polynomial; at T = 0 it is 357.5291092. It enters the distance, latitude and
     * longitude series as M.
     */
    public static double getSunMeanAnomaly(double julianDay)
    {
        double T = AstronomyUtil.julianCenturies(julianDay);

        return 357.5291092 + 35999.0502909 * T - 0.0001536 * T * T + T * T * T / 24490000.0;
    }

    /**
     * Computes atan2(sin H, tan φ · cos δ − sin δ · cos H), with H taken from
     * AstronomyUtil.hourAngle. atan2 keeps the quadrant, giving −180..180 degrees, and the result
     * is not normalized. Example: at H = 0 the numerator is 0, so the angle is 0 or 180 depending
     * on the sign of the denominator. The latitude goes through Math.tan, which grows without
     * bound near ±90 degrees.
     */
    public static double getParallacticAngle(double julianDay, double latitude, double longitude, double referenceObjectRightAscension, double referenceObjectDeclination)
    {

        double hrAngle = AstronomyUtil.hourAngle(julianDay, longitude, referenceObjectRightAscension);
        double parallacticAngle = radiansToDegrees * Math.atan2(sinDegrees(hrAngle),  (Math.tan(latitude * degreesToRadians) * cosDegrees(referenceObjectDeclination)
                - sinDegrees(referenceObjectDeclination) * cosDegrees(hrAngle)));
        return parallacticAngle;

    }

    public static double[] getApparentPosition(double julianDay, double latitude, double longitude)
    {
        // These defaults assume sea level, 9.85 degrees C and 1010 mb for refraction;
        // fillApparentPositionFromNorth repeats the same numbers inline.
        final double elevation = 0.0;
        final double dryBulbTemperature = 9.85;
        final double barometricPressureMb = 1010;

        return getApparentPositionWithConditions(julianDay, latitude, longitude, elevation, dryBulbTemperature, barometricPressureMb);
    }



    /**
     * Takes right ascension and declination from getEquatorialPosition and passes them, together
     * with the Moon distance, the observer and the weather, to
     * AstronomyUtil.getApparentHorizontal; that call's array is returned directly.
     */
    public static double[] getApparentPositionWithConditions(double julianDay, double latitude, double longitude, double elevation, double dryBulbTemperature, double barometricPressureMb)
    {
        double equ[] = getEquatorialPosition(julianDay);

        return AstronomyUtil.getApparentHorizontal(julianDay, equ[0], equ[1], latitude, longitude, elevation, getMoonDistance(julianDay), dryBulbTemperature, barometricPressureMb);
    }

    /**
     * position must have at least two elements and is filled by AstronomyUtil.apparentHorizontal.
     * Nutation and true obliquity are computed once here and shared by fillEquatorialPosition and
     * hourAngleFromNutation, so the coordinates and the hour angle rest on the same values.
     */
    public static void fillApparentPositionFromNorth(double julianDay, double latitude, double longitude, double position[])
    {
        double values[] = {0, 0};
        AstronomyUtil.nutation(julianDay, values);

        // Both nutation values must be copied out before fillEquatorialPosition overwrites the
        // buffer; reading values[0] afterwards would give right ascension instead.
        double nutationLong = values[0];
        double nutationObliquity = values[1];
        // True obliquity: mean obliquity plus nutation in obliquity.
        double epsilon = AstronomyUtil.meanObliquity(julianDay) + nutationObliquity;

        // the nutation buffer is reused for the equatorial position
        fillEquatorialPosition(julianDay, epsilon, nutationLong, values);

        double rightAscension = values[0];
        double declination = values[1];
        double hourAngle = AstronomyUtil.hourAngleFromNutation(julianDay, longitude, rightAscension, epsilon, nutationLong, nutationObliquity);

        // Elevation 0.0 and the weather values 9.85 and 1010.0 are fixed here rather than taken
        // from parameters.
        AstronomyUtil.apparentHorizontal(julianDay, rightAscension, declination, latitude, longitude, 0.0, getMoonDistance(julianDay), hourAngle, 9.85, 1010.0, position);
        // Adding 180 degrees measures the azimuth from north instead of south; altitude
        // in position[1] is left as the adjusted value.
        position[0] = AstronomyUtil.normalizeDegrees(position[0] + 180.0);
    }

    public static double[] getApparentPositionFromNorth(double julianDay, double latitude, double longitude)
    {
        // Provides the two-element buffer that fillApparentPositionFromNorth requires.
        double position[] = {0, 0};
        fillApparentPositionFromNorth(julianDay, latitude, longitude, position);

        return position;
    }

    /**
     * Geometric counterpart of getApparentPositionFromNorth: no distance, elevation or weather is
     * passed. Index 0 is shifted by 180 degrees, so 350 becomes 530, which normalizes to 170 under
     * a 0..360 wrap.
     */
    public static double[] getHorizontalPositionFromNorth(double julianDay, double latitude, double longitude)
    {
        double[] equ = getEquatorialPosition(julianDay);
        double[] retVal = AstronomyUtil.getEquatorialToHorizontal(julianDay, equ[0], equ[1], latitude, longitude);
        retVal[0] = AstronomyUtil.normalizeDegrees(retVal[0] + 180.0);

        return retVal;
    }

    /**
     * Same conversion as getHorizontalPositionFromNorth, without the 180-degree shift of index 0.
     */
    public static double[] getHorizontalPosition(double julianDay, double latitude, double longitude)
    {
        double[] equ = getEquatorialPosition(julianDay);
        return AstronomyUtil.getEquatorialToHorizontal(julianDay, equ[0], equ[1], latitude, longitude);
    }

    /**
     * Writes normalized right ascension into equ[0] and declination into equ[1], both in degrees,
     * using the standard ecliptic-to-equatorial rotation by epsilon. The caller supplies the true
     * obliquity and the nutation in longitude, and equ needs at least two elements.
     */
    public static void fillEquatorialPosition(double julianDay, double epsilon, double nutationLong, double equ[])
    {

        double lambda = getMoonLongitude(julianDay) + nutationLong;
        double beta = getMoonLatitude(julianDay);

        // atan2 of (sin λ cos ε − tan β sin ε, cos λ) keeps the right ascension in the correct
        // quadrant; with λ = 90, β = 0 and ε = 23.44 it returns atan2(cos ε, 0) = 90 degrees.
        equ[0] = AstronomyUtil.normalizeDegrees(radiansToDegrees * Math.atan2(sinDegrees(lambda) * cosDegrees(epsilon) - Math.tan(degreesToRadians * beta) * sinDegrees(epsilon), cosDegrees(lambda)));

        // Same example: asin(sin 23.44) gives a declination of 23.44 degrees; asin keeps the
        // result within −90..90.
        equ[1] = radiansToDegrees * Math.asin(sinDegrees(beta) * cosDegrees(epsilon) + cosDegrees(beta) * sinDegrees(epsilon) * sinDegrees(lambda));
    }

    /**
     * Self-contained variant: it computes nutation and obliquity itself and returns a new array,
     * so each call repeats the nutation and series work. The formulas match
     * fillEquatorialPosition.
     */
    public static double[] getEquatorialPosition(double julianDay)
    {
    	double equ[] = {0,0};

        double ldelta_epsilondelta_psi[] = {0, 0};

        AstronomyUtil.nutation(julianDay, ldelta_epsilondelta_psi);

        double epsilon = AstronomyUtil.meanObliquity(julianDay) + ldelta_epsilondelta_psi[1];
        
        double lambda = getMoonLongitude(julianDay) + ldelta_epsilondelta_psi[0];
        double beta = getMoonLatitude(julianDay);

        equ[0] = AstronomyUtil.normalizeDegrees(radiansToDegrees * Math.atan2(sinDegrees(lambda) * cosDegrees(epsilon) - Math.tan(degreesToRadians * beta) * sinDegrees(epsilon), cosDegrees(lambda)));

        equ[1] = radiansToDegrees * Math.asin(sinDegrees(beta) * cosDegrees(epsilon) + cosDegrees(beta) * sinDegrees(epsilon) * sinDegrees(lambda));

        return equ;
    }
    
    /**
     * Allocating variant of fillEquatorialPosition; epsilonAdjusted must already include nutation
     * in obliquity, as getAngularSeparationFromSun and getPositionAngleFromSun supply it.
     */
    public static double[] getEquatorialPositionWithOffset(double julianDay, double epsilonAdjusted, double nutationLong)
    {
        double equ[] = {0,0};

        double lambda = getMoonLongitude(julianDay) + nutationLong;
        double beta = getMoonLatitude(julianDay);

        equ[0] = AstronomyUtil.normalizeDegrees(radiansToDegrees * Math.atan2(sinDegrees(lambda) * cosDegrees(epsilonAdjusted) - Math.tan(degreesToRadians * beta) * sinDegrees(epsilonAdjusted), cosDegrees(lambda)));

        equ[1] = radiansToDegrees * Math.asin(sinDegrees(beta) * cosDegrees(epsilonAdjusted) + cosDegrees(beta) * sinDegrees(epsilonAdjusted) * sinDegrees(lambda));

        return equ;
    }

    /**
     * Computes nutation once and hands it to getEquatorialPositionInHours.
     */
    public static double[] getMoonEquatorialPosition(double julianDay)
    {
        double ldelta_epsilondelta_psi[] = {0, 0};

        AstronomyUtil.nutation(julianDay, ldelta_epsilondelta_psi);

        return getEquatorialPositionInHours(julianDay, ldelta_epsilondelta_psi);
    }

    /**
     * The caller's array supplies the longitude offset at index 0 and the obliquity offset at
     * index 1. Right ascension is converted to hours by /360 × 24 (90 degrees gives 6 hours),
     * while declination stays in degrees.
     */
    public static double[] getEquatorialPositionInHours(double julianDay, double ldelta_epsilondelta_psi[])
    {
        double epsilon = AstronomyUtil.meanObliquity(julianDay) + ldelta_epsilondelta_psi[1];
        double lambda = getMoonLongitude(julianDay) + ldelta_epsilondelta_psi[0];
        double beta = getMoonLatitude(julianDay);

        double ra = AstronomyUtil.normalizeDegrees(radiansToDegrees * Math.atan2(sinDegrees(lambda) * cosDegrees(epsilon) - Math.tan(degreesToRadians * beta) * sinDegrees(epsilon), cosDegrees(lambda))) / 360.0 * 24.0;

        double dec = radiansToDegrees * Math.asin(sinDegrees(beta) * cosDegrees(epsilon) + cosDegrees(beta) * sinDegrees(epsilon) * sinDegrees(lambda));

        double equ[] = { 0,0 };

        equ[0] = ra;
        equ[1] = dec;

        return equ;
    }



    /**
     * Quartic polynomial like the others, but here the cubic term is subtracted and the quartic
     * added.
     */
    public static double getArgumentOfLatitude(double julianDay)
    {
        double T = AstronomyUtil.julianCenturies(julianDay);

        return 93.272095 + 483202.0175233 * T - 0.0036539 * T * T - T * T * T / 3526000.0 + T * T * T * T
                        / 863310000.0;
    }

    /**
     * Linear in T: 119.75 at T = 0, advancing 131.849 degrees per century. It is read as Venus in
     * both the latitude and the longitude series.
     */
    public static double getFirstPerturbationArgument(double julianDay)
    {
        double T = AstronomyUtil.julianCenturies(julianDay);

        return 119.75 + 131.849 * T;
    }

    /**
     * 313.45 + 481266.484·T degrees; used only as Add in getMoonLatitude.
     */
    public static double getThirdPerturbationArgument(double julianDay)
    {
        double T = AstronomyUtil.julianCenturies(julianDay);

        return 313.45 + 481266.484 * T;
    }

    /**
     * 53.09 + 479264.290·T degrees; used as Jupiter in getMoonLongitudeCorrection.
     */
    public static double getJupiterArgument(double julianDay)
    {
        double T = AstronomyUtil.julianCenturies(julianDay);

        return 53.09 + 479264.290 * T;
    }

    /**
     * Adds the negative correction from getTopocentricCorrection; for altitudes within −90..90 and
     * a positive distance the result never exceeds the input altitude.
     */
    public static double getTopocentricAltitude(double moonDistance, double altitude)
    {
    	return altitude + getTopocentricCorrection(moonDistance, altitude);
    }

    public static double getApparentAltitude(double moonDistance, double altitude)
    {
    	
       // Refraction is evaluated at the input altitude, not at the topocentric altitude it is
       // added to.
       return getTopocentricAltitude(moonDistance, altitude) + AstronomyUtil.refraction(altitude);
    }



    /**
     * Builds a cycle index K from the day, evaluates a mean event time for it, then adds a
     * phase-specific periodic correction and fourteen shared terms. Only the four principal phases
     * get a specific correction.
     */
    public static double getPhaseJulianDay(MoonPhase phaseEvent, double julianDay)
    {
        // Stays 0 for PhaseNew and for any intermediate phase that reaches the default branch.
        double phaseOffset = 0.0;

        switch (phaseEvent)
        {
        case PhaseFull:
            phaseOffset = 0.5;
            break;
        case PhaseFirstQuarter:
            phaseOffset = 0.25;
            break;
        case PhaseLastQuarter:
            phaseOffset = 0.75;
            break;
        default:
            break;
        }

        // The floored day, taken relative to J2000_JD, is divided by DAYS_PER_YEAR, multiplied by
        // 12.3685 and rounded to a whole count before the offset is added. For example, 100.4
        // rounds to 100, and a full moon request then gives K = 100.5. Math.round returns a long,
        // which the addition widens back to double.
        double K = Math.round((Math.floor(julianDay) - AstronomyUtil.J2000_JD) / AstronomyUtil.DAYS_PER_YEAR * 12.3685) + phaseOffset;
        // K = 1236.85 gives T = 1.
        double T = K / 1236.85;

        // Same polynomial as getEccentricityCorrection, but evaluated at this T derived from K
        // rather than from the day.
        double E = 1 - 0.002516 * T - 0.00000740 * T * T;
        // M, Mp, F and omega are linear in K with small T corrections and stay in degrees until
        // the final conversion to radians.
        double M = (29.1053567 * K + 2.5534 - 0.0000014 * T * T - 0.00000011 * T * T * T) * degreesToRadians;
        double Mp = (385.81693528 * K + 201.5643 + 0.0107582 * T * T + 0.00001238 * T * T * T - 0.000000058 * T * T
                        * T * T) * degreesToRadians;
        double F = (390.67050284 * K + 160.7108 - 0.0016118 * T * T - 0.00000227 * T * T * T + 0.000000011 * T * T
                        * T * T) * degreesToRadians;
        double omega = (124.7746 - 1.56375588 * K + 0.0020672 * T * T + 0.00000215 * T * T * T) * degreesToRadians;

        // Mean event time for index K; it advances 29.530588861 days per unit of K, so a quarter
        // offset moves it by about 7.38 days.
        double initialJulianDay = K * 29.530588861 + 2451550.09766 + 0.00015437 * T * T - 0.00000015 * T * T * T + 0.00000000073
                        * T * T * T * T;

        // Stays 0 for the intermediate phases, which leaves the mean time plus the shared terms.
        double phase = 0.0;

        switch (phaseEvent)
        {
        // The new and full series differ only in coefficients; each term with M carries E, and
        // each term with 2M carries E squared.
        case PhaseNew:
        {
            phase = -0.40720 * Math.sin(Mp) + 0.17241 * E * Math.sin(M)
                            + 0.01608 * Math.sin(2 * Mp) + 0.01039 * Math.sin(2 * F)
                            + 0.00739 * E * Math.sin(Mp - M) - 0.00514 * E * Math.sin(Mp + M)
                            + 0.00208 * E * E * Math.sin(2 * M) - 0.00111 * Math.sin(Mp - 2 * F)
                            - 0.00057 * Math.sin(Mp + 2 * F) + 0.00056 * E * Math.sin(2 * Mp + M)
                            - 0.00042 * Math.sin(3 * Mp) + 0.00042 * E * Math.sin(M + 2 * F)
                            + 0.00038 * E * Math.sin(M - 2 * F) - 0.00024 * E * Math.sin(2 * Mp - M)
                            - 0.00017 * Math.sin(omega) - 0.00007 * Math.sin(Mp + 2 * M)
                            + 0.00004 * Math.sin(2 * Mp - 2 * F) + 0.00004 * Math.sin(3 * M)
                            + 0.00003 * Math.sin(Mp + M - 2 * F) + 0.00003 * Math.sin(2 * Mp + 2 * F)
                            - 0.00003 * Math.sin(Mp + M + 2 * F) + 0.00003 * Math.sin(Mp - M + 2 * F)
                            - 0.00002 * Math.sin(Mp - M - 2 * F) - 0.00002 * Math.sin(3 * Mp + M)
                            + 0.00002 * Math.sin(4 * Mp);

            break;
        }
        case PhaseFull:
        {
            phase = -0.40614 * Math.sin(Mp) + 0.17302 * E * Math.sin(M)
                            + 0.01614 * Math.sin(2 * Mp) + 0.01043 * Math.sin(2 * F)
                            + 0.00734 * E * Math.sin(Mp - M) - 0.00515 * E * Math.sin(Mp + M)
                            + 0.00209 * E * E * Math.sin(2 * M) - 0.00111 * Math.sin(Mp - 2 * F)
                            - 0.00057 * Math.sin(Mp + 2 * F) + 0.00056 * E * Math.sin(2 * Mp + M)
                            - 0.00042 * Math.sin(3 * Mp) + 0.00042 * E * Math.sin(M + 2 * F)
                            + 0.00038 * E * Math.sin(M - 2 * F) - 0.00024 * E * Math.sin(2 * Mp - M)
                            - 0.00017 * Math.sin(omega) - 0.00007 * Math.sin(Mp + 2 * M)
                            + 0.00004 * Math.sin(2 * Mp - 2 * F) + 0.00004 * Math.sin(3 * M)
                            + 0.00003 * Math.sin(Mp + M - 2 * F) + 0.00003 * Math.sin(2 * Mp + 2 * F)
                            - 0.00003 * Math.sin(Mp + M + 2 * F) + 0.00003 * Math.sin(Mp - M + 2 * F)
                            - 0.00002 * Math.sin(Mp - M - 2 * F) - 0.00002 * Math.sin(3 * Mp + M)
                            + 0.00002 * Math.sin(4 * Mp);

            break;
        }
        // Both quarters share one series; W is then added for the first quarter and subtracted for
        // the last, so the two results differ by 2W around the same base.
        case PhaseFirstQuarter:
        case PhaseLastQuarter:
        {
            phase = -0.62801 * Math.sin(Mp) + 0.17172 * E * Math.sin(M) - 0.01183 * E * Math.sin(Mp + M)
                            + 0.00862 * Math.sin(2 * Mp) + 0.00804 * Math.sin(2 * F) + 0.00454 * E * Math.sin(Mp - M)
                            + 0.00204 * E * E * Math.sin(2 * M) - 0.00180 * Math.sin(Mp - 2 * F)
                            - 0.00070 * Math.sin(Mp + 2 * F) - 0.00040 * Math.sin(3 * Mp) - 0.00034 * E * Math.sin(2 * Mp - M)
                            + 0.00032 * E * Math.sin(M + 2 * F) + 0.00032 * E * Math.sin(M - 2 * F)
                            - 0.00028 * E * E * Math.sin(Mp + 2 * M) + 0.00027 * E * Math.sin(2 * Mp + M)
                            - 0.00017 * Math.sin(omega) - 0.00005 * Math.sin(Mp - M - 2 * F)
                            + 0.00004 * Math.sin(2 * Mp + 2 * F) - 0.00004 * Math.sin(Mp + M + 2 * F)
                            + 0.00004 * Math.sin(Mp - 2 * M) + 0.00003 * Math.sin(Mp + M - 2 * F)
                            + 0.00003 * Math.sin(3 * M) + 0.00002 * Math.sin(2 * Mp - 2 * F)
                            + 0.00002 * Math.sin(Mp - M + 2 * F) - 0.00002 * Math.sin(3 * Mp + M);



            // About 0.00306 days plus small cosine terms.
            double W = 0.00306 - 0.00038 * E * Math.cos(M) + 0.00026 * Math.cos(Mp) - 0.00002 * Math.cos(Mp - M) + 0.00002
                            * Math.cos(Mp + M) + 0.00002 * Math.cos(2 * F);


            if (phaseEvent == MoonPhase.PhaseFirstQuarter)
            {
                phase += W;
            }
            else
            {
                phase -= W;
            }

            break;
        }
        default:
        {
            break;
        }
        }

        // Fourteen arguments in degrees, each linear in K (the first also has a T² term).
        // plus_multipliers is matched to them by index, and the loop bound is taken from
        // plus.length, so both arrays must keep the same length.
        double plus[] = { 299.77 + 0.107408 * K - 0.009173 * T * T, 251.88 + 0.016321 * K, 251.83 + 26.651886 * K,
                        349.42 + 36.412478 * K, 84.66 + 18.206239 * K, 141.74 + 53.303771 * K, 207.14 + 2.453732
                                        * K, 154.84 + 7.306860 * K, 34.52 + 27.261239 * K, 207.19 + 0.121824
                                        * K, 291.34 + 1.844379 * K, 161.72 + 24.198154 * K, 239.56 + 25.513099
                                        * K, 331.55 + 3.592518 * K };

        double plus_multipliers[] = { 0.000325, 0.000165, 0.000164, 0.000126, 0.00011, 0.000062, 0.00006,
                        0.000056, 0.000047, 0.000042, 0.00004, 0.000037, 0.000035, 0.000023 };

        int intersections = plus.length;

        double additional = 0.0;

        for (int i = 0; i < intersections; i++)
        {
        	// Each term contributes at most its multiplier in days; all fourteen together shift
        	// the result by at most 0.001292 days.
        	additional += plus_multipliers[i] * Math.sin(degreesToRadians * plus[i]);
        }

        // The result is the mean time plus the periodic correction plus the shared sum, as an
        // unrounded Julian day.
        double julianDay1 = initialJulianDay + (phase + additional);

        return julianDay1;
    }

    public static double getNextFullMoon(double julianDay)
    {
        // Delegates with the phase fixed to PhaseFull.
        return getNextPhaseJulianDay(MoonPhase.PhaseFull, julianDay);
    }

    public static double getNextNewMoon(double julianDay)
    {
        // Delegates with the phase fixed to PhaseNew.
        return getNextPhaseJulianDay(MoonPhase.PhaseNew, julianDay);
    }

    // The earliest phase at or after julianDay among those of the lunations within a month of it
    private static double getNextPhaseJulianDay(MoonPhase phaseEvent, double julianDay)
    {
        // Returned unchanged if none of the five candidates falls at or after julianDay.
        double next = Double.MAX_VALUE;
        for (int i = -2; i <= 2; i++)
        {
            // i runs from −2 to 2, so the candidate days are julianDay shifted by −29.53, −14.77,
            // 0, +14.77 and +29.53 days. Each shift can round to a different K; repeated results
            // do not change the minimum.
            double phaseJulianDay = getPhaseJulianDay(phaseEvent, julianDay + i * synodicMonth / 2.0);
            if (phaseJulianDay >= julianDay && phaseJulianDay < next)
            {
                next = phaseJulianDay;
            }
        }
        return next;
    }

    // Recomputes from 45 days earlier when the found phase lies more than 9 days ahead
    public static double findPhaseJulianDay(double julianDay, MoonPhase phaseEvent)
    {
        double phaseJulianDay = getPhaseJulianDay(phaseEvent, julianDay);

        // Example: for julianDay 1000, a result at 1012 is 12 days ahead, so the phase is
        // recomputed from day 967, which rounds to an earlier K. A result before julianDay is
        // returned as it is.
        if (phaseJulianDay - julianDay > 9.0)
        {
            return getPhaseJulianDay(phaseEvent, phaseJulianDay - 45.0);
        }

        return phaseJulianDay;
    }

    /**
     * Classifies getIlluminatedFraction into bands and uses isWaxing to choose between the paired
     * names. Examples: 0.3 while waxing gives PhaseWaxingCrescent; 0.5 lies within
     * 0.49975..0.50025 and gives PhaseFirstQuarter or PhaseLastQuarter; 0.999 gives PhaseFull
     * whatever the direction.
     */
    public static MoonPhase getMoonPhase(double julianDay)
    {
        double illuminatedFraction = getIlluminatedFraction(julianDay);
        boolean waxing = isWaxing(julianDay);

        // Each test is strict, so a fraction exactly at a threshold falls into the next band;
        // PhaseNew and PhaseFull ignore the waxing flag.
        if (illuminatedFraction < 0.0021349999999999997)
        {
            return MoonPhase.PhaseNew;
        }
        if (illuminatedFraction < 0.49975)
        {
            return waxing ? MoonPhase.PhaseWaxingCrescent : MoonPhase.PhaseWaningCrescent;
        }
        if (illuminatedFraction < 0.50025)
        {
            return waxing ? MoonPhase.PhaseFirstQuarter : MoonPhase.PhaseLastQuarter;
        }
        if (illuminatedFraction < 0.99838)
        {
            return waxing ? MoonPhase.PhaseWaxingGibbous : MoonPhase.PhaseWaningGibbous;
        }

        return MoonPhase.PhaseFull;
    }

    /**
     * Maps each phase to the principal phase that follows it in the cycle new, first quarter,
     * full, last quarter; the default branch covers PhaseWaxingGibbous and PhaseFirstQuarter. A
     * null argument makes the switch throw NullPointerException.
     */
    public static MoonPhase getNextPrincipalPhase(MoonPhase phase)
    {
        switch (phase)
        {
        case PhaseWaxingCrescent:
        case PhaseNew:
            return MoonPhase.PhaseFirstQuarter;
        case PhaseWaningCrescent:
        case PhaseLastQuarter:
            return MoonPhase.PhaseNew;
        case PhaseWaningGibbous:
        case PhaseFull:
            return MoonPhase.PhaseLastQuarter;
        default:
            return MoonPhase.PhaseFull;
        }
    }

    public static double getNextApogee(double julianDay)
    {
        double result = 0.0;

        // Tries getPerigeeOrApogee at julianDay and then at 9-day steps until a result is not
        // earlier than the current probe day; the comparison is made against the stepped day, not
        // the original one. If julianDay is 0 or less the loop never runs and 0.0 is returned.
        for (; result < julianDay; julianDay += 9.0)
        {
            result = getPerigeeOrApogee(julianDay, true);

            if (result >= julianDay)
            {
                return result;
            }
        }

        return result;
    }

    public static double getNextPerigee(double julianDay)
    {
        double result = 0.0;

        // Same 9-day search with apogee false; it also returns 0.0 without searching when
        // julianDay is 0 or less.
        for (; result < julianDay; julianDay += 9.0)
        {
            result = getPerigeeOrApogee(julianDay, false);

            if (result >= julianDay)
            {
                return result;
            }
        }

        return result;
    }

    // Returns the apogee when apogee is true, otherwise the perigee
    public static double getPerigeeOrApogee(double julianDay, boolean apogee)
    {
        // Days since epochJulianDay are divided by 365.25, multiplied by 13.2555 and rounded, and
        // 0.5 is added for apogee. For example, a rounded count of 40 gives K = 40 for perigee and
        // 40.5 for apogee.
        double K = Math.round((julianDay - epochJulianDay) / 365.25 * 13.2555) + (apogee ? 0.5 : 0.0);
        // K = 1325.55 gives T = 1.
        double T = K / 1325.55;

        // Mean time advancing 27.55454989 days per unit of K, so the half step places an apogee
        // about 13.777 days after the perigee of the same count.
        double initialJulianDay = 27.55454989 * K + 2451534.6698 - 0.0006691 * T * T - 0.000001098 * T * T * T
                        + 0.0000000052 * T * T * T * T;
        double D = (335.9106046 * K + 171.9179 - 0.0100383 * T * T - 0.00001156 * T * T * T
                        + 0.000000055 * T * T * T * T) * degreesToRadians;
        double M = (27.1577721 * K + 347.3477 - 0.000813 * T * T - 0.000001 * T * T * T) * degreesToRadians;
        double F = (364.5287911 * K + 316.6109 - 0.0125053 * T * T - 0.0000148 * T * T * T) * degreesToRadians;

        double correction;
        double lastTerm;

        // The apogee and perigee series use different coefficients, and a few coefficients
        // themselves depend on T; lastTerm is computed separately and then added together with the
        // series.
        if (apogee)
        {
            correction = 0.4392 * Math.sin(2 * D) + 0.0684 * Math.sin(4 * D)
                            + (0.0456 - 0.00011 * T) * Math.sin(M) + (0.0426 - 0.00011 * T) * Math.sin(2 * D - M)
                            + 0.0212 * Math.sin(2 * F) - 0.0189 * Math.sin(D)
                            + 0.0144 * Math.sin(6 * D) + 0.0113 * Math.sin(4 * D - M)
                            + 0.0047 * Math.sin(2 * D + 2 * F) + 0.0036 * Math.sin(D + M)
                            + 0.0035 * Math.sin(8 * D) + 0.0034 * Math.sin(6 * D - M) - 0.0034 * Math.sin(2 * D - 2 * F)
                            + 0.0022 * Math.sin(2 * D - 2 * M)
                            - 0.0017 * Math.sin(3 * D) + 0.0013 * Math.sin(4 * D + 2 * F) + 0.0011 * Math.sin(8 * D - M)
                            + 0.001 * Math.sin(4 * D - 2 * M)
                            + 0.0009 * Math.sin(10 * D) + 0.0007 * Math.sin(3 * D + M) + 0.0006 * Math.sin(2 * M)
                            + 0.0005 * Math.sin(2 * D + M) + 0.0005 * Math.sin(2 * D + 2 * M) + 0.0004 * Math.sin(6 * D + 2 * F)
                            + 0.0004 * Math.sin(6 * D - 2 * M) + 0.0004 * Math.sin(10 * D - M) - 0.0004 * Math.sin(5 * D)
                            - 0.0004 * Math.sin(4 * D - 2 * F) + 0.0003 * Math.sin(2 * F + M) + 0.0003 * Math.sin(12 * D)
                            + 0.0003 * Math.sin(2 * D + 2 * F - M);
            lastTerm = -0.0003 * Math.sin(D - M);
        }
        else
        {
            correction = -1.6769 * Math.sin(2 * D) + 0.4589 * Math.sin(4 * D) - 0.1856 * Math.sin(6 * D)
                            + 0.0883 * Math.sin(8 * D) + (0.00019 * T - 0.0773) * Math.sin(2 * D - M)
                            + (0.0502 - 0.00013 * T) * Math.sin(M)
                            - 0.046 * Math.sin(10 * D) + (0.0422 - 0.00011 * T) * Math.sin(4 * D - M)
                            - 0.0256 * Math.sin(6 * D - M)
                            + 0.0253 * Math.sin(12 * D) + 0.0237 * Math.sin(D) + 0.0162 * Math.sin(8 * D - M)
                            - 0.0145 * Math.sin(14 * D)
                            + 0.0129 * Math.sin(2 * F)
                            - 0.0112 * Math.sin(3 * D) - 0.0104 * Math.sin(10 * D - M)
                            + 0.0086 * Math.sin(16 * D) + 0.0069 * Math.sin(12 * D - M)
                            + 0.0066 * Math.sin(5 * D) - 0.0053 * Math.sin(2 * D + 2 * F)
                            - 0.0052 * Math.sin(18 * D) - 0.0046 * Math.sin(14 * D - M) - 0.0041 * Math.sin(7 * D)
                            + 0.004 * Math.sin(2 * D + M)
                            + 0.0032 * Math.sin(20 * D) - 0.0032 * Math.sin(D + M) + 0.0031 * Math.sin(16 * D - M)
                            - 0.0029 * Math.sin(4 * D + M) + 0.0027 * Math.sin(9 * D)
                            + 0.0027 * Math.sin(4 * D + 2 * F)
                            - 0.0027 * Math.sin(2 * D - 2 * M) + 0.0024 * Math.sin(4 * D - 2 * M)
                            - 0.0021 * Math.sin(6 * D - 2 * M)
                            - 0.0021 * Math.sin(22 * D) - 0.0021 * Math.sin(18 * D - M) + 0.0019 * Math.sin(6 * D + M)
                            - 0.0018 * Math.sin(11 * D) - 0.0014 * Math.sin(8 * D + M) - 0.0014 * Math.sin(4 * D - 2 * F)
                            - 0.0014 * Math.sin(6 * D + 2 * F) + 0.0014 * Math.sin(3 * D + M) - 0.0014 * Math.sin(5 * D + M)
                            + 0.0013 * Math.sin(13 * D) + 0.0013 * Math.sin(20 * D - M) + 0.0011 * Math.sin(3 * D + 2 * M)
                            - 0.0011 * Math.sin(4 * D + 2 * F - 2 * M) - 0.001 * Math.sin(D + 2 * M)
                            - 0.0009 * Math.sin(22 * D - M)
                            - 0.0008 * Math.sin(4 * F) + 0.0008 * Math.sin(6 * D - 2 * F)
                            + 0.0008 * Math.sin(2 * D - 2 * F + M) + 0.0007 * Math.sin(2 * M) + 0.0007 * Math.sin(2 * F - M)
                            + 0.0007 * Math.sin(2 * D + 4 * F) - 0.0006 * Math.sin(2 * F - 2 * M)
                            - 0.0006 * Math.sin(2 * D - 2 * F + 2 * M)
                            + 0.0006 * Math.sin(24 * D) + 0.0005 * Math.sin(4 * D - 4 * F) + 0.0005 * Math.sin(2 * D + 2 * M);
            lastTerm = -0.0004 * Math.sin(D - M);
        }

        return initialJulianDay + (correction + lastTerm);
    }

    /**
     * Returns millionths of a degree; getMoonLongitude divides the sum by 1000000. Terms with M
     * carry E, terms with 2M carry E squared, and the last three terms use the Venus, L − F and
     * Jupiter arguments.
     */
    public static double getMoonLongitudeCorrection(double julianDay)
    {
        double D = getMeanElongation(julianDay) * degreesToRadians;
        double M = getSunMeanAnomaly(julianDay)* degreesToRadians;
        double M1 = getMoonMeanAnomaly(julianDay)* degreesToRadians;
        double F = getArgumentOfLatitude(julianDay)* degreesToRadians;
        double E = getEccentricityCorrection(julianDay);
        double L = getMoonMeanLongitude(julianDay)* degreesToRadians;
        double Venus = getFirstPerturbationArgument(julianDay)* degreesToRadians;
        double Jupiter = getJupiterArgument(julianDay)* degreesToRadians;

        return 6288774.0 * Math.sin(M1)
        + 1274027 * Math.sin(2*D - M1)
        + 658314 * Math.sin(2*D)
        + 213618 * Math.sin(2*M1)
        + -185116 * E * Math.sin(M)
        + -114332 * Math.sin(2*F)
        + 58793 * Math.sin(2*D - 2*M1)
        + 57066 * E * Math.sin(2*D - M - M1)
        + 53322 * Math.sin(2*D + M1)
        + 45758 * E * Math.sin(2*D - M)
        + -40923 * E * Math.sin(M - M1)
        + -34720 * Math.sin(D)
        + -30383 * E * Math.sin(M + M1)
        + 15327 * Math.sin(2*D - 2*F)
        + -12528 * Math.sin(M1 + 2*F)
        + 10980 * Math.sin(M1 - 2*F)
        + 10675 * Math.sin(4*D - M1)
        + 10034 * Math.sin(3*M1)
        + 8548 * Math.sin(4*D - 2*M1)
        + -7888 * E * Math.sin(2*D + M - M1)
        + -6766 * E * Math.sin(2*D + M)
        + -5163 * Math.sin(D - M1)
        + 4987 * E * Math.sin(D + M)
        + 4036 * E * Math.sin(2*D - M + M1)
        + 3994 * Math.sin(2*D + 2*M1)
        + 3861 * Math.sin(4*D)
        + 3665 * Math.sin(2*D - 3*M1)
        + -2689 * E * Math.sin(M - 2*M1)
        + -2602 * Math.sin(2*D - M1 + 2*F)
        + 2390 * E * Math.sin(2*D - M - 2*M1)
        + -2348 * Math.sin(D + M1)
        + 2236 * E * E * Math.sin(2*D - 2*M)
        + -2120 * E * Math.sin(M + 2*M1)
        + -2069 * E * E * Math.sin(2*M)
        + 2048 * E * E * Math.sin(2*D - 2*M - M1)
        + -1773 * Math.sin(2*D + M1 - 2*F)
        + -1595 * Math.sin(2*D + 2*F)
        + 1215 * E * Math.sin(4*D - M - M1)
        + -1110 * Math.sin(2*M1 + 2*F)
        + -892 * Math.sin(3*D - M1)
        + -810 * E * Math.sin(2*D + M + M1)
        + 759 * E * Math.sin(4*D - M - 2*M1)
        + -713 * E * E * Math.sin(2*M - M1)
        + -700 * E * E * Math.sin(2*D + 2*M - M1)
        + 691 * E * Math.sin(2*D + M - 2*M1)
        + 596 * E * Math.sin(2*D - M - 2*F)
        + 549 * Math.sin(4*D + M1)
        + 537 * Math.sin(4*M1)
        + 520 * E * Math.sin(4*D - M)
        + -487 * Math.sin(D - 2*M1)
        + -399 * E * Math.sin(2*D + M - 2*F)
        + -381 * Math.sin(2*M1 - 2*F)
        + 351 * E * Math.sin(D + M + M1)
        + -340 * Math.sin(3*D - 2*M1)
        + 330 * Math.sin(4*D - 3*M1)
        + 327 * E * Math.sin(2*D - M + 2*M1)
        + -323 * E * E * Math.sin(2*M + M1)
        + 299 * E * Math.sin(D + M - M1)
        + 294 * Math.sin(2*D + 3*M1)
        + 3958 * Math.sin(Venus)
        + 1962 * Math.sin(L - F)
        + 318 * Math.sin(Jupiter);
    }

    /**
     * Computes atan2(cos δs · sin(αs − αm), sin δs · cos δm − cos δs · sin δm · cos(αs − αm)),
     * with both positions built from one nutation call, then normalizes it. The arrays named
     * epsilonSun and epsilonMoon hold right ascension at 0 and declination at 1. Example: with
     * equal right ascensions and the Sun at the higher declination, the numerator is 0 and the
     * denominator is sin(δs − δm) > 0, giving 0 degrees.
     */
    public static double getPositionAngleFromSun(double julianDay)
    {
        double sunEpsilonDelta[] = {0, 0};
        AstronomyUtil.nutation(julianDay, sunEpsilonDelta);

        double epsilon = AstronomyUtil.meanObliquity(julianDay) + sunEpsilonDelta[1];
        double epsilonSun[] = SunUtil.getEquatorialCoordinatesAt(julianDay,  epsilon);
        double epsilonMoon[] = getEquatorialPositionWithOffset(julianDay, epsilon,  sunEpsilonDelta[0]);

        return AstronomyUtil.normalizeDegrees(radiansToDegrees * Math.atan2(cosDegrees(epsilonSun[1]) * sinDegrees(epsilonSun[0] - epsilonMoon[0]),
    			((sinDegrees(epsilonSun[1]) * cosDegrees(epsilonMoon[1])) -
    			(cosDegrees(epsilonSun[1]) * sinDegrees(epsilonMoon[1]) * cosDegrees(epsilonSun[0] - epsilonMoon[0])))));
    }

    /**
     * Subtracts the parallactic angle, evaluated at the Moon's own right ascension and
     * declination, from the Sun's position angle and normalizes the difference. For example, 100
     * and 30 give 70, while 10 and 30 give −20 before normalization. getEquatorialPosition
     * recomputes nutation separately from getPositionAngleFromSun.
     */
    public static double getBrightLimbTilt(double julianDay, double observerLatitude, double observerLongitude)
    {
        double positionAngleSun = getPositionAngleFromSun(julianDay);
        double degrees[] = getEquatorialPosition(julianDay);
        double parallacticAngle = getParallacticAngle(julianDay, observerLatitude, observerLongitude, degrees[0], degrees[1]);
        double brightLimbTilt = AstronomyUtil.normalizeDegrees(positionAngleSun - parallacticAngle);

        return brightLimbTilt;
    }

    /**
     * Degree wrapper around Math.cos; cosDegrees(60) is 0.5 up to rounding.
     */
    public static double cosDegrees(double degrees)
    {
        return Math.cos(degrees * degreesToRadians);
    }

    /**
     * Degree wrapper around Math.sin; sinDegrees(30) is 0.5 up to rounding.
     */
    public static double sinDegrees(double degrees)
    {
        return Math.sin(degrees * degreesToRadians);
    }


}

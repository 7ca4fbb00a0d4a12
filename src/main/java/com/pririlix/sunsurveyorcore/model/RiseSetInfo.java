/*
 * Holds the outcome of searching for one day's rise, set and twilight-visibility window, and
 * formats it as text. computeRiseSet finds the periods a PlanetProvider spends above the horizon
 * around a Julian day, picks the one for jd, and then intersects those periods with the below
 * periods of a CustomSunProvider to find the twilight window. Times are stored as epoch millis or
 * as the sentinels -1 and 1. Each azimuth is kept twice: raw, and offset by refAngle and wrapped.
 * orientation is never set here; SunMoonDataModel stores it after computeRiseSet returns.
 */
package com.pririlix.sunsurveyorcore.model;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.proprietary.astronomy.provider.AstroProvider;
import com.dorrevan.proprietary.astronomy.provider.CustomSunProvider;
import com.dorrevan.proprietary.astronomy.provider.PlanetProvider;

import app.altitude.AltitudePeriod;
import app.altitude.DoubleRange;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class RiseSetInfo {

    /**
     * -1 marks a time that was never found. computeRiseSet also writes -1 for ALWAYS_BELOW and
     * NONE results, and describe prints -1 as "None (Below)".
     */
    public static final int UNSET_EVENT = -1;
    /**
     * Shares the value -1 with UNSET_EVENT, so a test against either matches the same times.
     */
    public static final int NO_EVENT = -1;
    /**
     * computeRiseSet stores 1 in both rise and set time when the above period lasts a Julian day
     * or more, and describe prints it as "None (Above)".
     */
    public static final int ALWAYS_ABOVE = 1;

    /**
     * Filled only through setOrientation; SunMoonDataModel stores the bearing between two Milky
     * Way events here.
     */
    private float orientation;
    private float setTrueAzimuth;
    private float setAzimuth;
    private float riseAzimuth;
    private float riseTrueAzimuth;
    /**
     * Each time holds epoch millis from julianDayToMillis, or one of the sentinels, and defaults
     * to UNSET_EVENT.
     */
    private long riseTime = UNSET_EVENT;
    private long setTime = UNSET_EVENT;
    private float twilightStartAzimuth;
    private float twilightStartAltitude;
    private float twilightEndAltitude;
    /**
     * Null on a new instance until computeRiseSet sets it. describe switches on it, so it must be
     * set first.
     */
    private VisibilityState visibility;
    private float twilightEndAzimuth;
    private long twilightEndTime = UNSET_EVENT;
    private float twilightEndTrueAzimuth;
    private float twilightStartTrueAzimuth;
    private long twilightStartTime = UNSET_EVENT;

    /**
     * Returns the negated angle, in degrees, of the line from the first point to the second,
     * or 0 when either delta is zero.
     *
     * @param x1 First points x value
     * @param y1 First points y value
     * @param x2 Second points x value
     * @param y2 Second points y value
     * @return the negated angle of the line between the two points in degrees
     */
    public static double bearingBetween(double x1, double y1, double x2, double y2) {

        double dx = x2 - x1;
        double dy = y2 - y1;

        // Example: (0,0) to (1,1) gives atan2(1,1) = 45°, returned as -45. The line (0,0) to
        // (-5,0) would give 180 from atan2 but returns 0 here because dy is 0.
        if (dx != 0.0 && dy != 0.0) {
            return -Math.toDegrees(Math.atan2(dy, dx));
        }

        return 0.0;
    }

    /**
     * Builds a RiseSetInfo for the day that starts at startJd, judged at the Julian day jd.
     * startTime, longitudeRadians and refAngle go unchanged to the providers and to the azimuth
     * offset.
     */
    public static RiseSetInfo computeRiseSet(double startJd,
                                             double jd,
                                             double startTime,
                                             double longitudeRadians,
                                             double refAngle) {

        RiseSetInfo info = new RiseSetInfo();
        AstroProvider provider = new PlanetProvider();
        // Gets the ABOVE periods of the PlanetProvider, searching from two Julian days before
        // startJd with 4 as the span argument. The same list is reused later for the twilight
        // intersection.
        List<AltitudePeriod> list =
                AltitudePeriod.getAltitudePeriods2(provider,
                        startJd - 2D,
                        4,
                        startTime,
                        longitudeRadians,
                        false,
                        AltitudePeriod.Side.ABOVE);
        double[] result;
        AltitudePeriod sunPeriod = null;
        AltitudePeriod approximatePeriod = null;

        // Takes the first period that contains jd and stops. Until then it remembers only the
        // first period for which isBeforeValue(jd) holds, so later matches never replace it.
        for (final AltitudePeriod period : list) {

            if (period.getRange().containsValue(jd)) {
                sunPeriod = period;
                break;
            } else {

                if (period.getRange().isBeforeValue(jd)
                        && approximatePeriod == null) {
                    approximatePeriod = period;
                }
            }
        }

        // Fall back to the first earlier period when none contains the time
        if (sunPeriod == null) {
            sunPeriod = approximatePeriod;
        }

        // With no period at all, every time becomes -1 and all azimuths stay 0.
        if (sunPeriod == null) {

            info.setVisibility(VisibilityState.ALWAYS_BELOW);
            info.setTwilightStartTime(-1L);
            info.setTwilightEndTime(-1L);
            info.setRiseTime(-1L);
            info.setSetTime(-1L);

            return info;
        }

        // A span of one Julian day or more counts as never rising or setting. Both times become 1
        // (ALWAYS_ABOVE) and the rise and set azimuths stay 0. Example: start 10.2 and end 11.3
        // span 1.1, so this branch is taken.
        if (sunPeriod.getRange().getEnd() - sunPeriod.getRange().getStart() >= 1) {

            info.setRiseTime(1L);
            info.setSetTime(1L);

        } else {

            // Positions come back with azimuth in result[0]. The true azimuth keeps that value,
            // while the plain azimuth subtracts refAngle and wraps. computePosition receives the
            // longitude negated, whereas getAltitudePeriods2 receives it as given.
            result = provider.computePosition(sunPeriod.getRange().getStart(),
                    startTime,
                    -longitudeRadians);

            info.setRiseTrueAzimuth((float) result[0]);
            info.setRiseAzimuth((float) AstronomyUtil.normalizeDegrees(result[0] - refAngle));
            info.setRiseTime(AstronomyUtil.julianDayToMillis(sunPeriod.getRange().getStart()));

            result = provider.computePosition(sunPeriod.getRange().getEnd(),
                    startTime,
                    -longitudeRadians);

            info.setSetTrueAzimuth((float) result[0]);
            info.setSetAzimuth((float) AstronomyUtil.normalizeDegrees(result[0] - refAngle));
            info.setSetTime(AstronomyUtil.julianDayToMillis(sunPeriod.getRange().getEnd()));
        }

        DoubleRange complexPeriod = null;
        DoubleRange approxPeriod = null;

        // Intersects the above periods with the BELOW periods of a CustomSunProvider built with
        // -18.0, over the same search window. It then picks the window for jd with the same
        // contains-or-first-earlier rule as the loop above.
        for (final DoubleRange period : AltitudePeriod.intersectPeriods(list,
                AltitudePeriod.getAltitudePeriods2(new CustomSunProvider(-18.0),
                        startJd - 2D,
                        4,
                        startTime,
                        longitudeRadians,
                        false,
                        AltitudePeriod.Side.BELOW))) {

            if (period.containsValue(jd)) {
                complexPeriod = period;
                break;
            } else {

                if (period.isBeforeValue(jd)
                        && approxPeriod == null) {
                    approxPeriod = period;
                }

            }
        }

        if (complexPeriod == null) {
            complexPeriod = approxPeriod;
        }

        if (complexPeriod != null) {

            // Drops a window that starts more than two Julian days after startJd. The second test
            // alone decides, because it implies the first. Example: with startJd 100, a start of
            // 102.5 is 1.5 past startJd + 1 and is dropped, while a start of 101.8 is kept.
            if (complexPeriod.getStart() > startJd + 1D
                    && complexPeriod.getStart() - (startJd + 1D) > 1D) {
                complexPeriod = null;
            }

        }

        // NONE keeps the rise and set values already computed and only clears the twilight times.
        if (complexPeriod == null) {
            info.setVisibility(VisibilityState.NONE);
            info.setTwilightStartTime(-1L);
            info.setTwilightEndTime(-1L);
        } else {

            info.setVisibility(VisibilityState.VISIBLE_DURING_TWILIGHT);

            info.setTwilightStartTime(AstronomyUtil.julianDayToMillis(complexPeriod.getStart()));
            info.setTwilightEndTime(AstronomyUtil.julianDayToMillis(complexPeriod.getEnd()));

            // Unlike rise and set, the twilight points also record altitude from result[1], which
            // describe prints next to the azimuth.
            result = provider.computePosition(complexPeriod.getStart(),
                    startTime,
                    -longitudeRadians);
            info.setTwilightStartTrueAzimuth((float) result[0]);
            info.setTwilightStartAzimuth(
                    (float) AstronomyUtil.normalizeDegrees(result[0] - refAngle));
            info.setTwilightStartAltitude((float) result[1]);

            result = provider.computePosition(complexPeriod.getEnd(), startTime, -longitudeRadians);
            info.setTwilightEndTrueAzimuth((float) result[0]);
            info.setTwilightEndAzimuth(
                    (float) AstronomyUtil.normalizeDegrees(result[0] - refAngle));
            info.setTwilightEndAltitude((float) result[1]);
        }

        return info;
    }

    public void setTwilightEndAltitude(float twilightEndAltitude) {
        this.twilightEndAltitude = twilightEndAltitude;
    }

    public void setTwilightEndAzimuth(float twilightEndAzimuth) {
        this.twilightEndAzimuth = twilightEndAzimuth;
    }

    public void setTwilightEndTime(long twilightEndTime) {
        this.twilightEndTime = twilightEndTime;
    }

    public void setTwilightEndTrueAzimuth(float twilightEndTrueAzimuth) {
        this.twilightEndTrueAzimuth = twilightEndTrueAzimuth;
    }

    public void setTwilightStartAltitude(float twilightStartAltitude) {
        this.twilightStartAltitude = twilightStartAltitude;
    }

    public void setTwilightStartAzimuth(float twilightStartAzimuth) {
        this.twilightStartAzimuth = twilightStartAzimuth;
    }

    public void setTwilightStartTime(long twilightStartTime) {
        this.twilightStartTime = twilightStartTime;
    }

    public void setTwilightStartTrueAzimuth(float twilightStartTrueAzimuth) {
        this.twilightStartTrueAzimuth = twilightStartTrueAzimuth;
    }

    /**
     * Produces a multi-line summary with times in tz, using the pattern "MM/dd/yy hh:mm a". Every
     * printed angle is a true azimuth or an altitude, never the refAngle-offset azimuth.
     */
    public String describe(TimeZone tz) {

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy hh:mm a");
        sdf.setTimeZone(tz);
        StringBuilder builder = new StringBuilder();

        switch (getVisibility()) {

            case ALWAYS_BELOW:

                builder.append("Visibility: Always Below\n");
                builder.append("No Visibility\n");
                break;

            case NONE:

                builder.append("Visibility: None\n");
                builder.append("No Visibility\n");
                break;

            case VISIBLE_DURING_TWILIGHT:

                builder.append("Visibility: Twilight\n");
                builder.append("Viz Start : ");
                builder.append(sdf.format(getTwilightStartTime()));
                builder.append(String.format(" (%1.2f\u00b0, %1.2f\u00b0)",
                        getTwilightStartTrueAzimuth(), getTwilightStartAltitude()));
                builder.append("\nViz End   : ");
                builder.append(sdf.format(getTwilightEndTime()));
                builder.append(String.format(" (%1.2f\u00b0, %1.2f\u00b0)",
                        getTwilightEndTrueAzimuth(), getTwilightEndAltitude()));
                builder.append("\n");
                break;

            default:

                break;

        }

        // Rise and set each map 1 to "None (Above)" and -1 to "None (Below)"; any other value is
        // formatted as a time.
        if (getRiseTime() == ALWAYS_ABOVE) {

            builder.append("Rise: None (Above)\n");

        } else if (getRiseTime() == UNSET_EVENT) {

            builder.append("Rise: None (Below)\n");

        } else {

            builder.append("Rise      : ");
            builder.append(sdf.format(getRiseTime()));
            builder.append(String.format(" (%1.2f\u00b0)\n", getRiseTrueAzimuth()));
        }

        if (getSetTime() == ALWAYS_ABOVE) {

            builder.append("Set : None (Above)\n");

        } else if (getSetTime() == UNSET_EVENT) {

            builder.append("Set : None (Below)\n");

        } else {

            builder.append("Set       : ");
            builder.append(sdf.format(getSetTime()));
            builder.append(String.format(" (%1.2f\u00b0)\n", getSetTrueAzimuth()));
            // The extra blank line is appended only when the set has a real time.
            builder.append("\n");
        }

        return builder.toString();
    }

    public float getOrientation() {
        return orientation;
    }

    public float getRiseAzimuth() {
        return riseAzimuth;
    }

    public long getRiseTime() {
        return riseTime;
    }

    public float getRiseTrueAzimuth() {
        return riseTrueAzimuth;
    }

    public float getSetAzimuth() {
        return setAzimuth;
    }

    public long getSetTime() {
        return setTime;
    }

    public float getSetTrueAzimuth() {
        return setTrueAzimuth;
    }

    public VisibilityState getVisibility() {
        return visibility;
    }

    public float getTwilightEndAltitude() {
        return twilightEndAltitude;
    }

    public float getTwilightEndAzimuth() {
        return twilightEndAzimuth;
    }

    public long getTwilightEndTime() {
        return twilightEndTime;
    }

    public float getTwilightEndTrueAzimuth() {
        return twilightEndTrueAzimuth;
    }

    public float getTwilightStartAltitude() {
        return twilightStartAltitude;
    }

    public float getTwilightStartAzimuth() {
        return twilightStartAzimuth;
    }

    public long getTwilightStartTime() {
        return twilightStartTime;
    }

    public float getTwilightStartTrueAzimuth() {
        return twilightStartTrueAzimuth;
    }

    public void setOrientation(float orientation) {
        this.orientation = orientation;
    }

    public void setRiseAzimuth(float az) {
        this.riseAzimuth = az;
    }

    public void setRiseTime(long time) {
        this.riseTime = time;
    }

    public void setRiseTrueAzimuth(float az) {
        this.riseTrueAzimuth = az;
    }

    public void setSetAzimuth(float az) {
        this.setAzimuth = az;
    }

    public void setSetTime(long time) {
        this.setTime = time;
    }

    public void setSetTrueAzimuth(float az) {
        this.setTrueAzimuth = az;
    }

    public void setVisibility(VisibilityState visibility) {
        this.visibility = visibility;
    }
}

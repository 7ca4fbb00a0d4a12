/*
 * Describes a time window in which a kind of photo opportunity is available. For the moon types it
 * also carries moon phase details, and for the Milky Way type the band's rotation at the window's
 * start. createFromDoubleRangeList turns raw time ranges into these objects, and compareTo sorts
 * them by start and then end. equals and hashCode cover all four fields.
 */
package com.dorrevan.lite.app.module.ephemeris.photoopportunity;

import com.pririlix.sunsurveyorcore.model.BandGeometry;
import com.pririlix.sunsurveyorcore.model.MilkyWayOutline;
import com.pririlix.sunsurveyorcore.model.MoonPhase;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import ranges.TimeRange;
import sky.SkyProjection;

public class PhotoOpportunity implements Comparable<PhotoOpportunity> {
    /**
     * The opportunity to see
     */
    private OpportunityType opportunityType;

    /**
     * The start and end times in which the opportunity is available
     */
    private TimeRange timeRange;

    /**
     * If applicable, the applicable moon phase
     */
    private MoonPhase.MoonPhaseInfo moonPhaseInfo;

    /**
     * If applicable, the rotation of the milky way band at the start of the time range
     */
    private double milkyWayBandRotation;

    private PhotoOpportunity() {
    }

    public PhotoOpportunity(OpportunityType opportunityType, TimeRange timeRange) {
        this.opportunityType = opportunityType;
        this.timeRange = timeRange;
    }

    public PhotoOpportunity(OpportunityType opportunityType, TimeRange timeRange, MoonPhase.MoonPhaseInfo moonPhaseInfo) {
        this.opportunityType = opportunityType;
        this.timeRange = timeRange;
        this.moonPhaseInfo = moonPhaseInfo;
    }

    /***
     * Creates a list of photo opportunities from a list of time ranges
     *
     * @param timeRanges             list of time ranges. items lasting at least minDurationHours will be included
     * @param opportunityType        what type of opportunity to create
     * @param observerLatitude       observer's latitude
     * @param observerLongitudeWest  observer's longitude
     * @param minDurationHours to include a time range in the opportunities returned
     * @return the photo opportunities created
     */
    public static List<PhotoOpportunity> createFromDoubleRangeList(List<TimeRange> timeRanges, OpportunityType opportunityType, double observerLatitude, double observerLongitudeWest, double minDurationHours) {
        // Every enum value has a case below, so each range that survives the duration filter
        // produces exactly one opportunity.
        List<PhotoOpportunity> photoOpportunities = new ArrayList<PhotoOpportunity>();

        for (TimeRange timeRange : timeRanges) {
            // skip time ranges shorter than minDurationHours
            if (timeRange.getEnd() - timeRange.getStart() < minDurationHours) {
                continue;
            }

            switch (opportunityType) {
                case TOTAL_DARKNESS:
                    photoOpportunities.add(new PhotoOpportunity(opportunityType, timeRange));
                    break;
                case FULL_MOON_AT_SUNRISE:
                case FULL_MOON_AT_SUNSET:
                case CRESCENT_MOON_AT_SUNRISE:
                case CRESCENT_MOON_AT_SUNSET:
                    // All moon values are evaluated at the range start. MoonUtil is given the
                    // negated longitude, while SkyProjection below receives observerLongitudeWest
                    // unchanged.
                    double rangeStart = timeRange.getStart();
                    boolean waxing = MoonUtil.isWaxing(rangeStart);
                    double moonPositionAngle = MoonUtil.getBrightLimbTilt(rangeStart, observerLatitude, -observerLongitudeWest);

                    double illumPercent = MoonPhase.getIlluminationPercent(moonPositionAngle, waxing);
                    double rotation = MoonUtil.getIlluminatedFraction(rangeStart);

                    double riseSetJulianDate = rangeStart;

                    MoonPhase.MoonPhaseInfo moonPhaseInfo = new MoonPhase.MoonPhaseInfo(rangeStart,
                            AstronomyUtil.julianDayToMillis(rangeStart),
                            MoonUtil.getMoonPhase(riseSetJulianDate),
                            rotation,
                            illumPercent,
                            waxing);

                    photoOpportunities.add(new PhotoOpportunity(opportunityType, timeRange, moonPhaseInfo));
                    break;
                case MILKY_WAY_CENTER_VISIBILITY:
                    // Added to the list before its rotation is computed. The list holds the same
                    // reference, so the later setMilkyWayBandRotation call still shows up in the
                    // returned entry.
                    PhotoOpportunity photoOpportunity = new PhotoOpportunity(opportunityType, timeRange);
                    photoOpportunities.add(photoOpportunity);

                    // Each two-element array is passed to SkyProjection.project for one outline
                    // point at the range start. Its two values are then read as that point's
                    // coordinates for BandGeometry.getAngle.
                    double[] rtasScreen1 = {0, 0}, rtasScreen2 = {0, 0};

                    SkyProjection.project(MilkyWayOutline.points[1][0],
                            MilkyWayOutline.points[1][1],
                            timeRange.getStart(),
                            observerLatitude,
                            observerLongitudeWest,
                            rtasScreen1);

                    SkyProjection.project(MilkyWayOutline.points[71][0],
                            MilkyWayOutline.points[71][1],
                            timeRange.getStart(),
                            observerLatitude,
                            observerLongitudeWest,
                            rtasScreen2);

                    double bandRotation = BandGeometry.getAngle(
                            rtasScreen1[0],
                            rtasScreen1[1],
                            rtasScreen2[0],
                            rtasScreen2[1]);

                    photoOpportunity.setMilkyWayBandRotation(bandRotation);

                    break;
            }
        }

        return photoOpportunities;
    }

    @Override
    public int compareTo(PhotoOpportunity otherPhotoOpportunity) {
        // Identical time ranges compare as 0. Otherwise the earlier start sorts first, and with
        // equal starts the earlier end sorts first. For example, ranges (10, 12) and (10, 11)
        // order as (10, 11), then (10, 12).
        if (getTimeRange().equals(otherPhotoOpportunity.getTimeRange())) {
            return 0;
        } else {
            if (getTimeRange().getStart() == otherPhotoOpportunity.getTimeRange().getStart()) {
                return getTimeRange().getEnd() > otherPhotoOpportunity.getTimeRange().getEnd() ? 1 : -1;
            }
            return getTimeRange().getStart() > otherPhotoOpportunity.getTimeRange().getStart() ? 1 : -1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhotoOpportunity that = (PhotoOpportunity) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // the doubleToLongBits hashing in hashCode.
        if (Double.compare(that.milkyWayBandRotation, milkyWayBandRotation) != 0) return false;
        if (timeRange != null ? !timeRange.equals(that.timeRange) : that.timeRange != null)
            return false;
        if (opportunityType != that.opportunityType) return false;
        return moonPhaseInfo != null ? moonPhaseInfo.equals(that.moonPhaseInfo) : that.moonPhaseInfo == null;
    }

    public double getMilkyWayBandRotation() {
        return milkyWayBandRotation;
    }

    public MoonPhase.MoonPhaseInfo getMoonPhaseInfo() {
        return moonPhaseInfo;
    }

    public OpportunityType getOpportunityType() {
        return opportunityType;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    @Override
    public int hashCode() {
        // Null fields contribute 0. The rotation is folded from its 64-bit pattern by XOR of the
        // high and low halves.
        int result = timeRange != null ? timeRange.hashCode() : 0;
        result = 31 * result + (opportunityType != null ? opportunityType.hashCode() : 0);
        result = 31 * result + (moonPhaseInfo != null ? moonPhaseInfo.hashCode() : 0);
        long temp = Double.doubleToLongBits(milkyWayBandRotation);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public void setMilkyWayBandRotation(double milkyWayBandRotation) {
        this.milkyWayBandRotation = milkyWayBandRotation;
    }

    /**
     * Takes a time zone instead of overriding Object.toString. The start and end are converted
     * from Julian days to milliseconds before formatting.
     */
    public String toString(TimeZone outputTimeZone) {
        // A fresh formatter is created on each call, so no SimpleDateFormat instance is shared
        // between callers. The pattern gives 12-hour times such as 03/14/21 07:05 PM PDT.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy hh:mm a zzz");
        sdf.setTimeZone(outputTimeZone);

        StringBuilder sb = new StringBuilder();
        sb.append(opportunityType.name());
        sb.append('\n');
        sb.append(sdf.format(AstronomyUtil.julianDayToMillis(timeRange.getStart())));
        sb.append(" - ");
        sb.append(sdf.format(AstronomyUtil.julianDayToMillis(timeRange.getEnd())));
        sb.append('\n');

        // Moon lines are added only for opportunities built with phase info. The illumination is
        // followed by '+' when waxing and '-' when waning.
        if (moonPhaseInfo != null) {

            sb.append(moonPhaseInfo.phase.name());
            sb.append('\n');
            sb.append("illumination: ");
            sb.append(FormatUtil.formatPercent(moonPhaseInfo.illumination));
            sb.append(moonPhaseInfo.waxing ? '+' : '-');
            sb.append('\n');
            sb.append("rotation: ");
            sb.append(FormatUtil.formatDegrees(moonPhaseInfo.rotation));
            sb.append('\n');
        }

        return sb.toString();
    }

    /**
     * Each constant's value equals its ordinal (0 through 5 in declaration order). Callers can
     * therefore pass ordinal() to getTypeForValue and get the same constant back.
     */
    public enum OpportunityType {
        FULL_MOON_AT_SUNRISE(0),
        FULL_MOON_AT_SUNSET(1),
        CRESCENT_MOON_AT_SUNRISE(2),
        CRESCENT_MOON_AT_SUNSET(3),
        MILKY_WAY_CENTER_VISIBILITY(4),

        TOTAL_DARKNESS(5);

        private int value;

        OpportunityType(int value) {
            this.value = value;
        }

        /**
         * Scans every constant linearly. An unmatched value throws IllegalArgumentException
         * instead of returning null.
         */
        public static OpportunityType getTypeForValue(int value) {
            for (OpportunityType type : OpportunityType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }

            throw new IllegalArgumentException("No type matching value: " + value);
        }

        public int getValue() {
            return value;
        }
    }
}

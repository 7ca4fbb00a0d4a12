/*
 * Models one photo opportunity: a type, a time range in Julian days and, depending on the type, a
 * moon-phase snapshot or the rotation of the Milky Way band. createFromDoubleRangeList turns raw
 * ranges for one type into opportunities. It drops ranges below a minimum length and fills the
 * extra data from the astronomy helpers at each range's start. Instances sort by start and then
 * end time, while equals and hashCode cover all four fields. toString(TimeZone) renders a
 * multi-line summary in a given zone.
 */
package com.dorrevan.app.module.ephemeris.photoopportunity;

import com.pririlix.sunsurveyorcore.model.MoonPhaseTable;
import com.pririlix.sunsurveyorcore.model.RiseSetInfo;
import com.pririlix.sunsurveyorcore.model.SunArcData;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.altitude.DoubleRange;
import app.astro.SunEvents;

public class PhotoOpportunity implements Comparable<PhotoOpportunity> {

    /**
     * Each constant carries an int code, 0–5 in declaration order; getTypeForValue maps a code
     * back to its constant.
     */
    public enum OpportunityType {
        FULL_MOON_AT_SUNRISE(0),
        FULL_MOON_AT_SUNSET(1),
        CRESCENT_MOON_AT_SUNRISE(2),
        CRESCENT_MOON_AT_SUNSET(3),

        MILKY_WAY_CENTER_VISIBILITY(4),

        TOTAL_DARKNESS(5);

        /**
         * Scans the six constants in order; an unknown code such as 6 throws
         * IllegalArgumentException instead of returning null.
         */
        public static OpportunityType getTypeForValue(int value) {
            OpportunityType[] types = OpportunityType.values();

            for (OpportunityType type : types) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("No type matching value: " + value);
        }

        private int value;

        OpportunityType(int value) { this.value = value; }

        public int getValue() {
            return value;
        }
    }

    /**
     * createFromDoubleRangeList sets this only for the four moon types; it stays null otherwise,
     * which toString checks.
     */
    private MoonPhaseTable.PhaseEntry moonPhaseInfo;
    private OpportunityType opportunityType;
    /**
     * Start and end are Julian days; toString converts them to milliseconds before formatting.
     */
    private DoubleRange timeRange;
    // milky way opportunities have a rotation axis of the band
    private double milkyWayBandRotation;



    /**
     * Ignores type and extra data. Example: [10.0, 10.5] sorts before [10.0, 10.6] and after [9.9,
     * 11.0]; ranges that are equal under DoubleRange.equals compare as 0.
     */
    @Override
    public int compareTo(PhotoOpportunity other) {
        if (this.getTimeRange().equals(other.getTimeRange())) {
            return 0;
        }

        // if start times are equal, compare the end times
        if (this.getTimeRange().getStart() == other.getTimeRange().getStart()) {
            return (this.getTimeRange().getEnd() > other.getTimeRange().getEnd()) ? 1 : -1;
        }

        return (this.getTimeRange().getStart() > other.getTimeRange().getStart()) ? 1 : -1;
    }


    public PhotoOpportunity(OpportunityType type, DoubleRange timeRange) {
        this.opportunityType = type;
        this.timeRange = timeRange;
    }

    private PhotoOpportunity() { }

    public PhotoOpportunity(OpportunityType opportunityType, DoubleRange timeRange, MoonPhaseTable.PhaseEntry moonPhaseInfo) {
        this.opportunityType = opportunityType;
        this.timeRange = timeRange;
        this.moonPhaseInfo = moonPhaseInfo;
    }



    /**
     * Produces one opportunity per kept range, in input order. end minus start is compared with
     * minDurationHour directly, so the threshold must be in the range's own units. latV and lonV
     * are passed on to the astronomy helpers.
     */
    public static List<PhotoOpportunity> createFromDoubleRangeList(
            List<DoubleRange> doubleRangeList,
            OpportunityType type, double latV, double lonV,
            double minDurationHour // ranges shorter than this are skipped
    ) {
        List<PhotoOpportunity> photoOpportunityList = new ArrayList<>();

        for (DoubleRange jd_range : doubleRangeList) {
            // A range exactly minDurationHour long is kept.
            if (jd_range.getEnd() - jd_range.getStart() >= minDurationHour) {
                switch (type) {
                    case CRESCENT_MOON_AT_SUNRISE:
                    case CRESCENT_MOON_AT_SUNSET:
                    case FULL_MOON_AT_SUNRISE:
                    case FULL_MOON_AT_SUNSET:
                        // Moon details are evaluated once, at the start of the range.
                        double jd = jd_range.getStart();
                        boolean waxing = MoonUtil.isWaxing(jd);
                        // The moon helper gets the negated lonV, while the Milky Way branch below
                        // passes lonV unchanged.
                        double mbr = MoonUtil.getBrightLimbTilt(jd, latV, -lonV);
                        double br = MoonPhaseTable.toPhaseAngle(mbr, waxing);
                        // altitude holds the illuminated fraction here and fills the entry field
                        // that toString prints under "illumination".
                        double altitude = MoonUtil.getIlluminatedFraction(jd);
                        MoonPhaseTable.PhaseEntry phEntry = new MoonPhaseTable.PhaseEntry(jd, AstronomyUtil.julianDayToMillis(jd), MoonUtil.getMoonPhase(jd), altitude, br, waxing);

                        photoOpportunityList.add(new PhotoOpportunity(type, jd_range, phEntry));
                        break;

                    // milky way center opportunities also store the rotation of the band at the start of the range
                    case MILKY_WAY_CENTER_VISIBILITY:
                        // Added to the list before its rotation is set; the list holds this same
                        // object, so the later setter call still shows in the result.
                        PhotoOpportunity po = new PhotoOpportunity(type, jd_range);
                        photoOpportunityList.add(po);

                        // Output buffers; computeApparentPosition fills two coordinates in each.
                        double[] galacticBandPt1 = new double[] { 0, 0 };
                        double[] galacticBandPt2 = new double[] { 0, 0 };

                        // Two fixed points of SunArcData.outlinePoints, each projected to an
                        // apparent position at the range start.
                        double[] arcPt = SunArcData.outlinePoints[1];
                        SunEvents.computeApparentPosition(arcPt[0], arcPt[1], jd_range.getStart(), latV, lonV, galacticBandPt1);

                        arcPt = SunArcData.outlinePoints[71];
                        SunEvents.computeApparentPosition(arcPt[0], arcPt[1], jd_range.getStart(), latV, lonV, galacticBandPt2);

                        // calc angular rotation from the two apparent positions
                        double rot = RiseSetInfo.bearingBetween(galacticBandPt1[0], galacticBandPt1[1], galacticBandPt2[0], galacticBandPt2[1]);
                        po.setMilkyWayBandRotation(rot);

                        break;

                    // Carries only type and range; moonPhaseInfo stays null and the rotation stays
                    // 0.
                    case TOTAL_DARKNESS:
                        PhotoOpportunity photoOpportunity = new PhotoOpportunity(type, jd_range);

                        photoOpportunityList.add(photoOpportunity);
                        break;
                }
            }
        }

        // Empty input, or input where every range is too short, gives an empty list.
        return photoOpportunityList;
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhotoOpportunity that = (PhotoOpportunity) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the doubleToLongBits step in hashCode.
        if (Double.compare(that.milkyWayBandRotation, milkyWayBandRotation) != 0) return false;
        // Two null time ranges, or two null phase entries, count as equal.
        if (timeRange != null ? !timeRange.equals(that.timeRange) : that.timeRange != null) return false;
        if (opportunityType != that.opportunityType) return false;
        return moonPhaseInfo != null ? moonPhaseInfo.equals(that.moonPhaseInfo) : that.moonPhaseInfo == null;
    }


    public double getMilkyWayBandRotation() {
        return milkyWayBandRotation;
    }

    public MoonPhaseTable.PhaseEntry getMoonPhaseInfo() {
        return moonPhaseInfo;
    }

    public OpportunityType getOpportunityType() {
        return opportunityType;
    }

    public DoubleRange getTimeRange() {
        return timeRange;
    }


    /**
     * Combines the same four fields as equals using the usual 31 multiplier; the double is folded
     * into an int by XOR of the two halves of its 64-bit pattern.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = timeRange != null ? timeRange.hashCode() : 0;
        result = 31 * result + (opportunityType != null ? opportunityType.hashCode() : 0);
        result = 31 * result + (moonPhaseInfo != null ? moonPhaseInfo.hashCode() : 0);
        temp = Double.doubleToLongBits(milkyWayBandRotation);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * createFromDoubleRangeList calls this after the object is already in its result list.
     */
    public void setMilkyWayBandRotation(double milkyWayBandRotation) {
        this.milkyWayBandRotation = milkyWayBandRotation;
    }


    /**
     * Prints the type name, a start–end line and, for moon opportunities, the phase, the
     * illumination with + or - taken from the entry's flagged field, and the rotation in degrees.
     * Each line ends with a newline.
     */
    public String toString(TimeZone timeZone) {
        // A new formatter on each call, with a 12-hour clock, AM/PM marker and the zone's short
        // name.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy hh:mm a zzz");
        sdf.setTimeZone(timeZone);

        StringBuilder sb = new StringBuilder();

        sb.append(opportunityType.name()).append('\n');
        // The Julian-day bounds are converted to milliseconds before SimpleDateFormat formats them
        // in the given zone.
        sb.append(sdf.format(AstronomyUtil.julianDayToMillis(timeRange.getStart()))).append(" - ")
                .append(sdf.format(AstronomyUtil.julianDayToMillis(timeRange.getEnd()))).append('\n');
        if (moonPhaseInfo != null) {
            sb.append(moonPhaseInfo.phase.name()).append('\n');
            sb.append("illumination: ").append(FormatUtil.formatPercent(moonPhaseInfo.altitude)).append(moonPhaseInfo.flagged ? '+' : '-').append('\n');
            sb.append("rotation: ").append(FormatUtil.formatDegrees(moonPhaseInfo.angle)).append('\n');
        }


        return sb.toString();
    }
}

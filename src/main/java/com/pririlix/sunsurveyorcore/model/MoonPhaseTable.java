/*
 * Builds a list of the Moon's principal phases spanning three calendar years around a given year,
 * and answers lookups against it. buildPhaseList steps from one principal phase to the next
 * through MoonUtil and refines each time. computeAngles then fills each entry's bright-limb angle
 * in place for one observer. findPhaseIndex binary-searches the list by millisecond time through
 * TimeOrder, and daysSinceNewMoon builds on it, so both expect the list in ascending timeMillis
 * order.
 */
package com.pririlix.sunsurveyorcore.model;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MoonPhaseTable
{

    /**
     * Overwrites the angle field of each entry in place; longitude is negated before reaching
     * MoonUtil, the same sign flip MoonSkyModel applies to its MoonUtil position calls.
     */
    public static void computeAngles(double latitude, double longitude, List<MoonPhaseTable.PhaseEntry> phases)
    {
        double mlongitude = -longitude;
        for (MoonPhaseTable.PhaseEntry phaseEntry : phases)
        {
            boolean waxing = MoonUtil.isWaxing(phaseEntry.julianDay);
            double tilt = MoonUtil.getBrightLimbTilt(phaseEntry.julianDay, latitude, mlongitude);
            phaseEntry.angle = toPhaseAngle(tilt, waxing);
        }
    }

    /**
     * Mirrors the tilt about 90 degrees and adds 180 while waxing, with no normalization; tilt 120
     * gives -30 when waning and 150 when waxing.
     */
    public static double toPhaseAngle(double tilt, boolean isWaxing)
    {
        return -(tilt - 90.) + (isWaxing ? 180 : 0);
    }

    /**
     * When MoonUtil's answer lands more than 9 days after the start, one retry is made from 45
     * days before that answer; start 100 with answer 112 retries from 67.
     */
    private static double refinePhaseTime(double time, MoonUtil.MoonPhase phase)
    {
        double phaseTime = MoonUtil.getPhaseJulianDay(phase, time);
        if (phaseTime - time > 9)
        {
            phaseTime = MoonUtil.getPhaseJulianDay(phase, phaseTime - 45);
        }
        return phaseTime;
    }

    /**
     * Scans backward from the entry just before findPhaseIndex's result for the nearest PhaseNew
     * and returns the day difference. The loop stops above index 0, so index 0 is never examined,
     * and -1 comes back when nothing is found, including when julianDay precedes the list.
     */
    public static double daysSinceNewMoon(List<MoonPhaseTable.PhaseEntry> phases, double julianDay)
    {
        int closestIdx = findPhaseIndex(phases, julianDay);
        for (int i = closestIdx - 1; i > 0; i--)
        {
            MoonPhaseTable.PhaseEntry matching = phases.get(i);
            if (matching.phase == MoonUtil.MoonPhase.PhaseNew)
            {
                return julianDay - matching.julianDay;
            }
        }
        return -1;
    }

    /**
     * Covers Jan 1 of year-1 up to Jan 1 of year+2; the end test runs before each addition, so the
     * last entry can lie past endTime, and each step searches from the previous entry's time.
     */
    public static List<MoonPhaseTable.PhaseEntry> buildPhaseList(int year)
    {
        List<MoonPhaseTable.PhaseEntry> result = new ArrayList<MoonPhaseTable.PhaseEntry>();
        double startTime = AstronomyUtil.gregorianToJulianDay(year - 1, 1, 1,0, 0, 0);
        double endTime = AstronomyUtil.gregorianToJulianDay(year + 2, 1, 1, 0, 0, 0);
        MoonUtil.MoonPhase it = MoonUtil.getMoonPhase(startTime);
        double time = startTime;
        while (time < endTime)
        {
            it = MoonUtil.getNextPrincipalPhase(it);
            time = MoonPhaseTable.refinePhaseTime(time, it);
            result.add(new MoonPhaseTable.PhaseEntry(time, AstronomyUtil.julianDayToMillis(time), it));
        }
        return result;
    }

    /**
     * Returns the exact index on a matching timeMillis, else the insertion point: for times 10,
     * 20, 30, query 25 gives -3, turned into 2, and query 35 gives 3, equal to size. A query
     * before every entry yields -1, which the condition leaves unchanged.
     */
    public static int findPhaseIndex(List<MoonPhaseTable.PhaseEntry> phases, double julianDay)
    {
        // The probe's phase is arbitrary because TimeOrder compares only timeMillis.
        MoonPhaseTable.PhaseEntry pc = new MoonPhaseTable.PhaseEntry(julianDay, AstronomyUtil.julianDayToMillis(julianDay), MoonUtil.MoonPhase.PhaseFull);
        int closestIdx = Collections.binarySearch(phases, pc, new MoonPhaseTable.TimeOrder());
        if ((closestIdx < -1) && (Math.abs(closestIdx) <= phases.size() + 1))
        {
            closestIdx = -closestIdx - 1;
        }
        return closestIdx;
    }

    /**
     * One phase instant kept both as a Julian day and as epoch milliseconds; the short constructor
     * leaves altitude, angle and flagged at their defaults.
     */
    public static class PhaseEntry
    {

        public double julianDay;
        public long timeMillis;
        public MoonUtil.MoonPhase phase;
        public double altitude;
        public double angle;
        public boolean flagged;

        public PhaseEntry(double julianDay, long millis, MoonUtil.MoonPhase phase)
        {
            this.julianDay = julianDay;
            this.timeMillis = millis;
            this.phase = phase;
        }

        public PhaseEntry(double julianDay, long millis, MoonUtil.MoonPhase secondQuarter, double altitude, double apparentAngle, boolean flagged)
        {
            this.julianDay = julianDay;
            timeMillis = millis;
            this.phase = secondQuarter;
            this.altitude = altitude;
            this.angle = apparentAngle;
            this.flagged = flagged;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass()))
            {
                return false;
            }

            MoonPhaseTable.PhaseEntry that = (MoonPhaseTable.PhaseEntry) o;

            if (timeMillis != that.timeMillis)
            {
                return false;
            }
            if (Double.compare(that.julianDay, julianDay) != 0)
            {
                return false;
            }
            if (Double.compare(that.angle, angle) != 0)
            {
                return false;
            }
            if (flagged != that.flagged)
            {
                return false;
            }
            if (Double.compare(that.altitude, altitude) != 0)
            {
                return false;
            }
            return phase == that.phase;
        }

        /**
         * Mixes the same fields equals compares, so equal entries hash alike; phase must be
         * non-null here.
         */
        @Override
        public int hashCode()
        {
            int result;
            long temp;
            result = (int) (timeMillis ^ (timeMillis >>> 32));
            result = (31 * result) + phase.hashCode();
            temp = Double.doubleToLongBits(julianDay);
            result = (31 * result) + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(angle);
            result = (31 * result) + (int) (temp ^ (temp >>> 32));
            result = (31 * result) + (flagged ? 1 : 0);
            temp = Double.doubleToLongBits(altitude);
            result = (31 * result) + (int) (temp ^ (temp >>> 32));
            return result;
        }

    }

    /**
     * Orders by timeMillis alone, so entries at the same millisecond compare equal even where
     * equals rejects them.
     */
    public static class TimeOrder implements Comparator<MoonPhaseTable.PhaseEntry>
    {
        @Override
        public int compare(MoonPhaseTable.PhaseEntry phase1, MoonPhaseTable.PhaseEntry phase2)
        {
            long time1 = phase1.timeMillis;
            long time2 = phase2.timeMillis;
            return (time1 == time2) ? 0 : (time1 > time2 ? 1 : -1);
        }
    }

}

/*
 * Keeps a DaySchedule that holds one generic data point for each entry of
 * SunArcData.outlinePoints, and fills in where each point sits for a given Julian day. initialize
 * creates those events once, and only for an empty schedule. fillPoints then writes outline point
 * i into event i, so the events must stay in the same order as the outline.
 */
package com.pririlix.sunsurveyorcore.model;

import com.dorrevan.astronomy.AstronomyUtil;

import app.astro.SunEvents;

import java.util.List;
import java.util.TimeZone;

public class DefaultPointCalculator implements PointCalculator {

    @Override
    public void initialize(final DaySchedule schedule) {

        // A null or empty event list triggers creation. A schedule that already has events is left
        // alone, so repeated initialize calls add no duplicates.
        List<CelestialEvent> events = schedule.getEvents();

        if (events == null || events.size() == 0) {

            CelestialEvent event = null;

            for (int i = 0; i < SunArcData.outlinePoints.length; i++) {

                event = new CelestialEvent();
                event.setOwner(CelestialEvent.EventType.GenericDataPoint);
                // The loop index doubles as the event time, so each event carries its outline
                // position; for example, the third outline point gets time 2.
                event.setTimeMillis(i);
                event.missing = false;

                schedule.addEvent(event);
            }
        }

        schedule.sortEvents();
    }

    @Override
    public void calculatePoints(float latitude,
                                float longitude,
                                float altitude,
                                TimeZone tz,
                                long time,
                                float magneticDeclination,
                                DaySchedule schedule) {

    }

    @Override
    public void calculateRiseSet(float latitude,
                                 float longitude,
                                 float altitude,
                                 TimeZone tz,
                                 long time,
                                 float magneticDeclination,
                                 DaySchedule schedule) {

    }

    /**
     * SunMoonDataModel passes in the Milky Way schedule that initialize prepared. events.get(i)
     * throws if the schedule holds fewer events than there are outline points.
     */
    public void fillPoints(float latitude,
                           float longitude,
                           float altitude,
                           double julianDay,
                           float magneticDeclination,
                           DaySchedule schedule) {

        // One two-slot buffer is reused for every point. The stores below read slot 0 as an
        // azimuth and slot 1 as an altitude.
        double[] result = new double[]{0, 0};
        List<CelestialEvent> events = schedule.getEvents();

        for (int i = 0; i < SunArcData.outlinePoints.length; i++) {

            double[] point = SunArcData.outlinePoints[i];

            SunEvents.computeApparentPosition(point[0], point[1],
                    julianDay,
                    latitude,
                    longitude,
                    result);

            CelestialEvent event = events.get(i);
            event.setDeltaAltitude((float) result[1]);
            // The azimuth is stored relative to magneticDeclination and wrapped; the true azimuth keeps
            // the raw wrapped value.
            event.setAzimuth((float) AstronomyUtil.normalizeDegrees(result[0] - magneticDeclination));
            event.setTrueAzimuth((float) AstronomyUtil.normalizeDegrees(result[0]));
            // Records the outline index on the event, matching the index it was written from.
            event.sequence = i;
        }

    }

}

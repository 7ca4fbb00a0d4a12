/*
 * Contract for calculators that fill a DaySchedule. initialize prepares a schedule's events, and
 * the two calculate methods fill them for a location, time zone and magnetic declination.
 */
package com.pririlix.sunsurveyorcore.model;

import java.util.TimeZone;

public interface PointCalculator {

    /**
     * SunMoonDataModel calls this on every new schedule before calculateRiseSet fills it.
     */
    void initialize(DaySchedule schedule);

    void calculatePoints(float latitude,
                         float longitude,
                         float altitude,
                         TimeZone tz,
                         long now,
                         float magneticDeclination,
                         DaySchedule schedule);

    void calculateRiseSet(float latitude,
                          float longitude,
                          float altitude,
                          TimeZone tz,
                          long date,
                          float magneticDeclination,
                          DaySchedule schedule);

}

/*
 * Groups one day's sun and moon schedules for the previous, current and next day with schedules
 * for the four solstice and equinox days and a Milky Way schedule. It also holds the time zone and
 * magnetic declination, all behind plain getters and setters.
 */
package com.pririlix.sunsurveyorcore.model;

import java.util.TimeZone;

/**
 * Holds the schedules for one day. The no-arg constructor fills every schedule, so getters return
 * non-null until a setter is given null. Time zone stays null and the magnetic declination 0 until set.
 */
public class DayData {

  private DaySchedule moonPreviousDay;
  private DaySchedule septemberEquinoxDay;
  private DaySchedule moonNextDay;
  private DaySchedule sunPreviousDay;
  private DaySchedule sunNextDay;
  
  private DaySchedule sunCurrentDay;
  private DaySchedule moonCurrentDay;
  private DaySchedule juneSolsticeDay;
  private DaySchedule decemberSolsticeDay;
  private DaySchedule marchEquinoxDay;
  private DaySchedule milkyWayData;

  private TimeZone timeZone;
  private float magneticDeclination;
  
  /**
   * Two fields are set through their setters and the rest directly, with the same effect, since
   * both setters only store the value. Each field gets its own new, empty DaySchedule, so no two
   * fields share one.
   */
  public DayData() {
    setMoonPreviousDay(new DaySchedule());
    this.septemberEquinoxDay = new DaySchedule();
    setMoonNextDay(new DaySchedule());
    this.sunPreviousDay = new DaySchedule();
    this.sunNextDay = new DaySchedule();
    this.sunCurrentDay = new DaySchedule();
    this.moonCurrentDay = new DaySchedule();
    this.juneSolsticeDay = new DaySchedule();
    this.decemberSolsticeDay = new DaySchedule();
    this.marchEquinoxDay = new DaySchedule();
    this.milkyWayData = new DaySchedule();
  }

  /**
   * The getters hand back the stored schedule itself, so any change a caller makes to it is seen
   * by every other holder of this DayData.
   */
  public DaySchedule getMoonCurrentDay() {
    return moonCurrentDay;
  }

  public DaySchedule getSunCurrentDay() {
    return sunCurrentDay;
  }

  public DaySchedule getDecemberSolsticeDay() {
    return decemberSolsticeDay;
  }

  public DaySchedule getJuneSolsticeDay() {
    return juneSolsticeDay;
  }

  public float getMagneticDeclination() {
    return magneticDeclination;
  }

  public DaySchedule getMarchEquinoxDay() {
    return marchEquinoxDay;
  }

  public DaySchedule getMilkyWayData() {
    return milkyWayData;
  }

  public DaySchedule getMoonNextDay() {
    return moonNextDay;
  }

  public DaySchedule getSunNextDay() {
    return sunNextDay;
  }

  public DaySchedule getMoonPreviousDay() {
    return moonPreviousDay;
  }

  public DaySchedule getSunPreviousDay() {
    return sunPreviousDay;
  }

  public DaySchedule getSeptemberEquinoxDay() {
    return septemberEquinoxDay;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  /**
   * The setters store the reference as given; passing one schedule to two setters makes both
   * fields share that schedule.
   */
  public void setMoonCurrentDay(DaySchedule moonCurrentDay) {
    this.moonCurrentDay = moonCurrentDay;
  }

  public void setSunCurrentDay(DaySchedule sunCurrentDay) {
    this.sunCurrentDay = sunCurrentDay;
  }

  public void setDecemberSolsticeDay(DaySchedule decemberSolsticeDay) {
    this.decemberSolsticeDay = decemberSolsticeDay;
  }

  public void setJuneSolsticeDay(DaySchedule juneSolsticeDay) {
    this.juneSolsticeDay = juneSolsticeDay;
  }

  /**
   * Stored as given, with no range check or unit conversion.
   */
  public void setMagneticDeclination(float magneticDeclination) {
    this.magneticDeclination = magneticDeclination;
  }

  public void setMarchEquinoxDay(DaySchedule marchEquinoxDay) {
    this.marchEquinoxDay = marchEquinoxDay;
  }

  public void setMilkyWayData(DaySchedule milkyWayData) {
    this.milkyWayData = milkyWayData;
  }

  public void setMoonNextDay(DaySchedule moonNextDay) {
    this.moonNextDay = moonNextDay;
  }

  public void setSunNextDay(DaySchedule sunNextDay) {
    this.sunNextDay = sunNextDay;
  }

  public void setMoonPreviousDay(DaySchedule moonPreviousDay) {
    this.moonPreviousDay = moonPreviousDay;
  }

  public void setSunPreviousDay(DaySchedule sunPreviousDay) {
    this.sunPreviousDay = sunPreviousDay;
  }

  public void setSeptemberEquinoxDay(DaySchedule septemberEquinoxDay) {
    this.septemberEquinoxDay = septemberEquinoxDay;
  }

  public void setTimeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
  }
}

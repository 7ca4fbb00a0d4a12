package com.pririlix.sunsurveyorcore.model;

import java.util.TimeZone;

/**
 * Holds the schedules for one day. The no-arg constructor fills every schedule, so getters return
 * non-null until a setter is given null. Time zone stays null and latitude 0 until set.
 */
public class DayData {

  private DaySchedule sunEvents;
  private DaySchedule twilightEvents;
  private DaySchedule moonEvents;
  private DaySchedule planetEvents;
  private DaySchedule solarNoonEvents;
  
  private DaySchedule dawnEvents;
  private DaySchedule duskEvents;
  private DaySchedule blueHourEvents;
  private DaySchedule goldenHourEvents;
  private DaySchedule nauticalEvents;
  private DaySchedule astronomicalEvents;

  private TimeZone timeZone;
  private float latitude;
  
  /**
   * Every schedule starts empty and separate, so callers can add events to any of them without a
   * null check.
   */
  public DayData() {
    setSunEvents(new DaySchedule());
    this.twilightEvents = new DaySchedule();
    setMoonEvents(new DaySchedule());
    this.planetEvents = new DaySchedule();
    this.solarNoonEvents = new DaySchedule();
    this.dawnEvents = new DaySchedule();
    this.duskEvents = new DaySchedule();
    this.blueHourEvents = new DaySchedule();
    this.goldenHourEvents = new DaySchedule();
    this.nauticalEvents = new DaySchedule();
    this.astronomicalEvents = new DaySchedule();
  }

  public DaySchedule getDuskEvents() {
    return duskEvents;
  }

  public DaySchedule getDawnEvents() {
    return dawnEvents;
  }

  public DaySchedule getGoldenHourEvents() {
    return goldenHourEvents;
  }

  public DaySchedule getBlueHourEvents() {
    return blueHourEvents;
  }

  public float getLatitude() {
    return latitude;
  }

  public DaySchedule getNauticalEvents() {
    return nauticalEvents;
  }

  public DaySchedule getAstronomicalEvents() {
    return astronomicalEvents;
  }

  public DaySchedule getMoonEvents() {
    return moonEvents;
  }

  public DaySchedule getSolarNoonEvents() {
    return solarNoonEvents;
  }

  public DaySchedule getSunEvents() {
    return sunEvents;
  }

  public DaySchedule getPlanetEvents() {
    return planetEvents;
  }

  public DaySchedule getTwilightEvents() {
    return twilightEvents;
  }

  /**
   * Null unless setTimeZone was called. Nothing here supplies a default zone.
   */
  public TimeZone getTimeZone() {
    return timeZone;
  }

  public void setDuskEvents(DaySchedule duskEvents) {
    this.duskEvents = duskEvents;
  }

  public void setDawnEvents(DaySchedule dawnEvents) {
    this.dawnEvents = dawnEvents;
  }

  public void setGoldenHourEvents(DaySchedule goldenHourEvents) {
    this.goldenHourEvents = goldenHourEvents;
  }

  public void setBlueHourEvents(DaySchedule blueHourEvents) {
    this.blueHourEvents = blueHourEvents;
  }

  /**
   * Stored as given. No range check is made, so values outside -90..90 are kept.
   */
  public void setLatitude(float latitude) {
    this.latitude = latitude;
  }

  public void setNauticalEvents(DaySchedule nauticalEvents) {
    this.nauticalEvents = nauticalEvents;
  }

  public void setAstronomicalEvents(DaySchedule astronomicalEvents) {
    this.astronomicalEvents = astronomicalEvents;
  }

  public void setMoonEvents(DaySchedule moonEvents) {
    this.moonEvents = moonEvents;
  }

  public void setSolarNoonEvents(DaySchedule solarNoonEvents) {
    this.solarNoonEvents = solarNoonEvents;
  }

  public void setSunEvents(DaySchedule sunEvents) {
    this.sunEvents = sunEvents;
  }

  public void setPlanetEvents(DaySchedule planetEvents) {
    this.planetEvents = planetEvents;
  }

  public void setTwilightEvents(DaySchedule twilightEvents) {
    this.twilightEvents = twilightEvents;
  }

  public void setTimeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
  }
}

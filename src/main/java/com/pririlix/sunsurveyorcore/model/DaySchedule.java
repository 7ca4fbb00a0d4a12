/*
 * Keeps one day's celestial events in two views: a list in insertion order, which sortEvents puts
 * in time order, and a map from name to event. putEventByName and the getOrCreate methods write to
 * both, while addEvent writes only to the list. Events added through addEvent can be sorted and
 * iterated but never found by name. Rise/set information for this day and its neighbours, the
 * rise/set states, golden hour state and moon age are stored as set.
 */
package com.pririlix.sunsurveyorcore.model;

import com.dorrevan.astronomy.AstronomyUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DaySchedule {
  public static final float TOLERANCE = 1.1574074e-06F;
  public static final int LABEL_COUNT = 97;

  /**
   * Holds "t_0" through "t_96", one label for each index below LABEL_COUNT.
   */
  public static String[] labels;

  static {
    labels = new String[LABEL_COUNT];
    for (int i = 0; i < LABEL_COUNT; i++) {
      labels[i] = "t_" + i;
    }
  }
  private List<CelestialEvent> events;
  private Map<String, CelestialEvent> eventsByName;
  /**
   * Package-private, like the two RiseSetInfo fields below, so classes in this package can read
   * and assign them directly as well as through the setters.
   */
  RiseSetInfo riseSetInfo;
  private AstronomyUtil.RiseSetState sunRiseSetState;
  private AstronomyUtil.RiseSetState moonRiseSetState;
  RiseSetInfo nextDayRiseSetInfo;
  RiseSetInfo previousDayRiseSetInfo;
  private float moonAge;
  private AstronomyUtil.RiseSetState goldenHourState;

  public DaySchedule() {
    this.events = new ArrayList<CelestialEvent>();

    this.eventsByName = new HashMap<String, CelestialEvent>();
  }

  public List<CelestialEvent> getEvents() {
    return events;
  }

  /**
   * Looks up by the constant's name, so it finds only events stored through putEvent,
   * getOrCreateEvent, or putEventByName with that same name.
   */
  public CelestialEvent getEventByType(CelestialEvent.EventType type) {
    return getEventByName(type.toString());
  }

  public CelestialEvent getEventByName(String name) {
    return eventsByName.get(name);
  }

  public AstronomyUtil.RiseSetState getGoldenHourState() {
    return goldenHourState;
  }

  public RiseSetInfo getRiseSetInfo() {
    return riseSetInfo;
  }

  public float getMoonAge() {
    return moonAge;
  }

  public AstronomyUtil.RiseSetState getMoonRiseSetState() {
    return moonRiseSetState;
  }

  public RiseSetInfo getNextDayRiseSetInfo() {
    return nextDayRiseSetInfo;
  }

  /**
   * Returns the event already stored under the type's name. Otherwise it creates one owned by that
   * type and registers it in both the list and the map.
   */
  public CelestialEvent getOrCreateEvent(CelestialEvent.EventType type) {
    CelestialEvent result = this.eventsByName.get(type.toString());
    if (result == null) {
      result = new CelestialEvent(type);
      putEvent(type, result);
    }
    return result;
  }

  public CelestialEvent getOrCreateEventByName(String name) {
    CelestialEvent result = this.eventsByName.get(name);
    if (result == null) {
      result = new CelestialEvent();
      putEventByName(name, result);
    }
    return result;
  }

  public RiseSetInfo getPreviousDayRiseSetInfo() {
    return previousDayRiseSetInfo;
  }

  public AstronomyUtil.RiseSetState getSunRiseSetState() {
    return sunRiseSetState;
  }

  public void putEvent(CelestialEvent.EventType type, CelestialEvent event) {
    putEventByName(type.toString(), event);
  }

  public void addEvent(CelestialEvent event) {
    this.events.add(event);
  }

  /**
   * A repeated name appends a second entry to the list while the map keeps only the newest. The
   * older event stays in the list but can no longer be looked up.
   */
  public void putEventByName(String name, CelestialEvent event) {
    event.name = name;
    this.events.add(event);
    this.eventsByName.put(name, event);
  }

  /**
   * Does nothing when no event is stored under that type's name.
   */
  public void markMissing(CelestialEvent.EventType type) {
    CelestialEvent ev = getEventByName(type.toString());
    if (ev != null) {
      ev.missing = true;
    }
  }

  public void setGoldenHourState(AstronomyUtil.RiseSetState state) {
    this.goldenHourState = state;
  }

  public void setRiseSetInfo(RiseSetInfo riseSetInfo) {
    this.riseSetInfo = riseSetInfo;
  }

  public void setMoonAge(float moonAge) {
    this.moonAge = moonAge;
  }

  public void setMoonRiseSetState(AstronomyUtil.RiseSetState moonRiseSetState) {
    this.moonRiseSetState = moonRiseSetState;
  }

  public void setNextDayRiseSetInfo(RiseSetInfo nextDayRiseSetInfo) {
    this.nextDayRiseSetInfo = nextDayRiseSetInfo;
  }

  public void setPreviousDayRiseSetInfo(RiseSetInfo previousDayRiseSetInfo) {
    this.previousDayRiseSetInfo = previousDayRiseSetInfo;
  }

  public void setSunRiseSetState(AstronomyUtil.RiseSetState sunRiseSetState) {
    this.sunRiseSetState = sunRiseSetState;
  }

  /**
   * Sorts only the list, by time through CelestialEvent.compareTo. Collections.sort is stable, so
   * events at the same instant keep their insertion order. The map needs no change, since it holds
   * the same objects.
   */
  public void sortEvents() {
    Collections.sort(this.events);
  }
}

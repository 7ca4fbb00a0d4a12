/*
 * Describes one point on a sun or moon timeline: its time, the event type it stands for, and
 * position and lunar details that a caller fills in through setters. Events order by time alone,
 * so a sorted list runs earliest first. Static helpers decide from a rise/set state whether a rise
 * or set event exists, and pick the sprite cell for a moon icon from its illumination and whether
 * it is waxing or waning. They also supply 25 hour-axis labels, built once when the class loads.
 */
package com.pririlix.sunsurveyorcore.model;

import android.graphics.Rect;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;

public class CelestialEvent implements Comparable<CelestialEvent> {
  /**
   * Equals -0.8333 degrees.
   */
  public static final float STANDARD_SUNRISE_ALTITUDE = -50f / 60f;
  public static final float ASTRONOMICAL_TWILIGHT_ALTITUDE = -18; // deg
  public static final float NAUTICAL_TWILIGHT_ALTITUDE = -12; // deg
  public static final float CIVIL_TWILIGHT_ALTITUDE = -6; // deg
  public static final float GOLDEN_HOUR_ALTITUDE = 10; // deg
  public static final float BLUE_HOUR_ALTITUDE = -10; // deg
  public static final float GOLDEN_HOUR_LOWER_ALTITUDE = -3; // deg
  /**
   * Equals 0.125.
   */
  public static final float ALTITUDE_TOLERANCE = 0.25f / 2;
  public static final float REFRACTED_SUNRISE_ALTITUDE = -0.56666666f;
  /**
   * The index is the hour from 0 to 24; e.g. 0 gives " 12a", 9 gives " 9a", 12 gives " 12p", 13
   * gives " 1p" and 24 gives " 12a+", the midnight that ends the day. Every label starts with a
   * space.
   */
  public static final String[] HOUR_LABELS_AMPM = new String[25];
  /**
   * The hour index in 24-hour form with a leading space, e.g. 13 gives " 13".
   */
  public static final String[] HOUR_INDEX_LABELS = new String[25];

  static {
    for (int i = 0; i < 25; i++) {
      HOUR_INDEX_LABELS[i] = " " + i;
      if (i == 0) {
        HOUR_LABELS_AMPM[i] = " 12a";
      } else if (i == 24) {
        HOUR_LABELS_AMPM[i] = " 12a+";
      } else if (i < 12) {
        HOUR_LABELS_AMPM[i] = " " + i + "a";
      } else if (i == 12) {
        HOUR_LABELS_AMPM[i] = " 12p";
      } else {
        HOUR_LABELS_AMPM[i] = " " + (i - 12) + "p";
      }
    }
  }

  public int sequence;
  private long timeMillis;
  private MoonUtil.WaxWaneState waxWaneState;
  private float deltaAltitude;
  private float brightLimbAngle;
  private EventType owner;
  private float illumination;
  private float distance;
  private float shadowRatio;
  private MoonUtil.MoonPhase moonPhase;
  /**
   * Starts false in both constructors, and DaySchedule.markMissing sets it to true. The name field
   * below stays null unless the event passes through DaySchedule.putEventByName, which sets it to
   * the key the event is stored under.
   */
  public boolean missing;
  public String name;

  private float azimuth;
  private float trueAzimuth;

  /**
   * Leaves the owner null; DaySchedule.getOrCreateEventByName uses this form for events keyed by a
   * free name.
   */
  public CelestialEvent() {
    this.missing = false;
  }

  public CelestialEvent(EventType type) {
    this.owner = type;
    this.missing = false;
  }

  /**
   * True for every state other than always below, null included.
   */
  public static boolean isNotAlwaysBelow(AstronomyUtil.RiseSetState rss) {
    return rss != AstronomyUtil.RiseSetState.StateAlwaysBelow;
  }

  /**
   * Lists only the states that have no rise, so every other state, NoSet included, counts as
   * having one. A null state throws NullPointerException from the switch.
   */
  public static boolean hasRiseEvent(AstronomyUtil.RiseSetState riseSetState) {
    switch (riseSetState) {
      case StateAlwaysAbove:
      case StateAlwaysBelow:
      case StateNoRise:
        return false;
    }
    return true;
  }

  /**
   * Same rule as hasRiseEvent, with NoSet in place of NoRise.
   */
  public static boolean hasSetEvent(AstronomyUtil.RiseSetState riseSetState) {
    switch (riseSetState) {
      case StateAlwaysAbove:
      case StateAlwaysBelow:
      case StateNoSet:
        return false;
    }
    return true;
  }

  /**
   * Writes into the caller's Rect one 100-by-100 cell of a sprite sheet, for an illumination given
   * as a fraction from 0 to 1. The fraction is rounded to a percent and matched against bands
   * about eight points wide. For example, 0.5 rounds to 50 and falls in the band below 55, which
   * picks top 100, left 0 when waning and otherwise top 300, left 200. Below 4 and from 94 up, the
   * cell ignores the state; any state other than Waning, null included, takes the waxing cell.
   */
  public static void setMoonIconBounds(double illumination, MoonUtil.WaxWaneState moonPhase, Rect rect) {
    // A value above 1 lands in the last band and a negative value in the first.
    int index = (int) Math.round(illumination * 100);
    if (index < 4) {
      rect.bottom = 500;
      rect.top = 400;
      rect.left = 300;
      rect.right = 400;
    } else if (index < 13) {
      if (moonPhase == MoonUtil.WaxWaneState.Waning) {
        rect.bottom = 100;
        rect.top = 0;
        rect.left = 0;
        rect.right = 100;
      } else {
        rect.bottom = 500;
        rect.top = 400;
        rect.left = 200;
        rect.right = 300;
      }
    } else if (index < 22) {
      if (moonPhase == MoonUtil.WaxWaneState.Waning) {
        rect.bottom = 100;
        rect.top = 0;
        rect.left = 100;
        rect.right = 200;
      } else {
        rect.bottom = 500;
        rect.top = 400;
        rect.left = 100;
        rect.right = 200;
      }
    } else if (index < 30) {
      if (moonPhase == MoonUtil.WaxWaneState.Waning) {
        rect.bottom = 100;
        rect.top = 0;
        rect.left = 200;
        rect.right = 300;
      } else {
        rect.bottom = 500;
        rect.top = 400;
        rect.left = 0;
        rect.right = 100;
      }
    } else if (index < 38) {
      if (moonPhase == MoonUtil.WaxWaneState.Waning) {
        rect.bottom = 100;
        rect.top = 0;
        rect.left = 300;
        rect.right = 400;
      } else {
        rect.bottom = 400;
        rect.top = 300;
        rect.left = 400;
        rect.right = 500;
      }
    } else if (index < 47) {
      if (moonPhase == MoonUtil.WaxWaneState.Waning) {
        rect.bottom = 100;
        rect.top = 0;
        rect.left = 400;
        rect.right = 500;
      } else {
        rect.bottom = 400;
        rect.top = 300;
        rect.left = 300;
        rect.right = 400;
      }
    } else if (index < 55) {
      if (moonPhase == MoonUtil.WaxWaneState.Waning) {
        rect.bottom = 200;
        rect.top = 100;
        rect.left = 0;
        rect.right = 100;
      } else {
        rect.bottom = 400;
        rect.top = 300;
        rect.left = 200;
        rect.right = 300;
      }
    } else if (index < 63) {
      if (moonPhase == MoonUtil.WaxWaneState.Waning) {
        rect.bottom = 200;
        rect.top = 100;
        rect.left = 100;
        rect.right = 200;
      } else {
        rect.bottom = 400;
        rect.top = 300;
        rect.left = 100;
        rect.right = 200;
      }
    } else if (index < 71) {
      if (moonPhase == MoonUtil.WaxWaneState.Waning) {
        rect.bottom = 200;
        rect.top = 100;
        rect.left = 200;
        rect.right = 300;
      } else {
        rect.bottom = 400;
        rect.top = 300;
        rect.left = 0;
        rect.right = 100;
      }
    } else if (index < 79) {
      if (moonPhase == MoonUtil.WaxWaneState.Waning) {
        rect.bottom = 200;
        rect.top = 100;
        rect.left = 300;
        rect.right = 400;
      } else {
        rect.bottom = 300;
        rect.top = 200;
        rect.left = 400;
        rect.right = 500;
      }
    } else if (index < 86) {
      if (moonPhase == MoonUtil.WaxWaneState.Waning) {
        rect.bottom = 200;
        rect.top = 100;
        rect.left = 400;
        rect.right = 500;
      } else {
        rect.bottom = 300;
        rect.top = 200;
        rect.left = 300;
        rect.right = 400;
      }
    } else if (index < 94) {
      if (moonPhase == MoonUtil.WaxWaneState.Waning) {
        rect.bottom = 300;
        rect.top = 200;
        rect.left = 0;
        rect.right = 100;
      } else {
        rect.bottom = 300;
        rect.top = 200;
        rect.left = 200;
        rect.right = 300;
      }
    } else {
      rect.bottom = 300;
      rect.top = 200;
      rect.left = 100;
      rect.right = 200;
    }
  }

  public void setTrueAzimuth(float trueAzimuth) {
    this.trueAzimuth = trueAzimuth;
  }

  public void setWaxWaneState(MoonUtil.WaxWaneState waxWaneState) {
    this.waxWaneState = waxWaneState;
  }

  /**
   * Orders by timeMillis alone, ascending. Comparing rather than subtracting avoids an overflowing
   * int result for two far-apart long times. Events at the same instant compare as 0.
   */
  @Override
  public int compareTo(CelestialEvent another) {
    if (another.timeMillis > this.timeMillis)
      return -1;
    else if (another.timeMillis < this.timeMillis)
      return 1;
    else
      return 0;
  }

  public float getDeltaAltitude() {
    return deltaAltitude;
  }

  public float getAzimuth() {
    return azimuth;
  }

  public float getBrightLimbAngle() {
    return brightLimbAngle;
  }

  public EventType getOwner() {
    return owner;
  }

  public float getIllumination() {
    return illumination;
  }

  public float getDistance() {
    return distance;
  }

  public MoonUtil.MoonPhase getMoonPhase() {
    return moonPhase;
  }

  public float getShadowRatio() {
    return shadowRatio;
  }

  public long getTimeMillis() {
    return timeMillis;
  }

  public float getTrueAzimuth() {
    return trueAzimuth;
  }

  public MoonUtil.WaxWaneState getWaxWaneState() {
    return waxWaneState;
  }

  public void setDeltaAltitude(float deltaAltitude) {
    this.deltaAltitude = deltaAltitude;
  }

  public void setAzimuth(float azimuth) {
    this.azimuth = azimuth;
  }

  public void setBrightLimbAngle(float brightLimbAngle) {
    this.brightLimbAngle = brightLimbAngle;
  }

  public void setOwner(EventType owner) {
    this.owner = owner;
  }

  public void setIllumination(float illumination) {
    this.illumination = illumination;
  }

  public void setDistance(float distance) {
    this.distance = distance;
  }

  public void setMoonPhase(MoonUtil.MoonPhase moonPhase) {
    this.moonPhase = moonPhase;
  }

  public void setShadowRatio(float shadowRatio) {
    this.shadowRatio = shadowRatio;
  }

  public void setTimeMillis(long timeMillis) {
    this.timeMillis = timeMillis;
  }

  /**
   * Through toString, the constant names are the keys DaySchedule stores and looks events up
   * under, so renaming a constant changes those keys.
   */
  public enum EventType {
    CurrentSun, Sunrise, Sunset, SolarNoon, DawnCivil, DawnNautical, DawnAstronomical, DuskCivil, DuskNautical, DuskAstronomical, GoldenHourMorningEnd, GoldenHourEveningBegin, BlueHourMorningBegin, BlueHourMorningEnd, BlueHourEveningBegin, BlueHourEveningEnd, CurrentMoon, Moonrise, Moonset, Hour, HalfHour, QuarterHour, NewMoon, FullMoon, FirstQuarter, LastQuarter, Apogee, Perigee, GenericDataPoint
  }
}

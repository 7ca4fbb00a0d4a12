/*
 * Computes and memoizes, per calendar year, the times of the Moon's principal phases and of the
 * four solstices and equinoxes. It also holds two LRU maps of per-day sun and moon schedules that
 * callers fill and read themselves. Each year list is built on the first request and stored, and
 * later hits return that same list object until the cache evicts it, so callers should not modify
 * it.
 */
package com.pririlix.sunsurveyorcore.model;

import androidx.collection.LruCache;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.astronomy.SunUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One process-wide instance, built when the class loads, that memoizes per-year and per-day
 * results. Sizes: 5 years of phases and solstices, 7 entries of sun and moon day schedules.
 */
public class AstronomyCache {

  private static AstronomyCache instance = new AstronomyCache();

  /**
   * Keyed by calendar year; each value holds four epoch-millisecond instants.
   */
  private LruCache<Integer, List<Long>> solsticeCache;
  private LruCache<Integer, List<MoonPhaseEntry>> moonPhaseCache;

  /**
   * Callers build the keys for this map and the moon map; no method here reads or writes either
   * one.
   */
  private LruCache<String, DaySchedule> sunDayCache;

  private LruCache<String, DaySchedule> moonDayCache;

  private AstronomyCache() {
    this.solsticeCache = new LruCache<Integer, List<Long>>(5);
    this.moonPhaseCache = new LruCache<Integer, List<MoonPhaseEntry>>(5);
    this.sunDayCache = new LruCache<String, DaySchedule>(7);
    this.moonDayCache = new LruCache<String, DaySchedule>(7);
  }

  public static AstronomyCache getInstance() {
    return instance;
  }

  public LruCache<String, DaySchedule> getMoonDayCache() {
    return moonDayCache;
  }

  public List<MoonPhaseEntry> getMoonPhases(int year) {
    List<MoonPhaseEntry> phases = this.moonPhaseCache.get(year);
    if (phases == null) {
      phases = new ArrayList<MoonPhaseEntry>();
      // The empty list is cached before it is filled, and the loop then adds to that same object.
      this.moonPhaseCache.put(year, phases);
      double currentJD = AstronomyUtil.gregorianToJulianDay(year, 1, 1, 0, 0, 0);
      double endJD = AstronomyUtil.gregorianToJulianDay(year + 1, 1, 1, 0, 0, 0);

      // Starts from whatever phase the Moon is in at midnight on 1 January, so the first entry is
      // the next principal phase after that moment.
      MoonUtil.MoonPhase currentPhase = MoonUtil.getMoonPhase(currentJD);

      // The bound is checked before each search, so the last entry added is the first phase found
      // at or after the start of the next year; e.g. a year's list ends with one phase in the
      // following January.
      while (currentJD < endJD) {
        currentPhase = MoonUtil.getNextPrincipalPhase(currentPhase);
        currentJD = MoonUtil.findPhaseJulianDay(currentJD, currentPhase);
        phases.add(new MoonPhaseEntry(currentPhase, currentJD));
      }
    }
    return phases;

  }

  public List<Long> getSolsticeEquinoxTimes(int year) {
    List<Long> dates = this.solsticeCache.get(year);
    if (dates == null) {
      dates = new ArrayList<Long>();
      this.solsticeCache.put(year, dates);
      // The order is fixed: index 0 is March, 1 June, 2 September and 3 December.
      dates.add(SunUtil.getSolsticeEquinoxMillis(SunUtil.SolsticeEquinoxMonth.MARCH, year));
      dates.add(SunUtil.getSolsticeEquinoxMillis(SunUtil.SolsticeEquinoxMonth.JUNE, year));
      dates.add(SunUtil.getSolsticeEquinoxMillis(SunUtil.SolsticeEquinoxMonth.SEPTEMBER, year));
      dates.add(SunUtil.getSolsticeEquinoxMillis(SunUtil.SolsticeEquinoxMonth.DECEMBER, year));

    }
    return dates;
  }

  public LruCache<String, DaySchedule> getSunDayCache() {
    return sunDayCache;
  }

  public static class MoonPhaseEntry {

    private MoonUtil.MoonPhase phase;
    private long timeMillis;
    private boolean major = false;

    public MoonPhaseEntry(MoonUtil.MoonPhase phase, double timeJD) {
      this.phase = phase;
      this.timeMillis = AstronomyUtil.julianDayToMillis(timeJD);
      // Only a new or full moon can be major, and only when the distance reported at that instant
      // is at most 360000; no quarter is ever major.
      this.major = (phase == MoonUtil.MoonPhase.PhaseFull || phase == MoonUtil.MoonPhase.PhaseNew)
          && MoonUtil.getMoonDistance(timeJD) <= 360000;
    }

    public MoonUtil.MoonPhase getPhase() {
      return phase;
    }

    public long getTimeMillis() {
      return timeMillis;
    }

    public boolean isMajor() {
      return major;
    }
  }

}

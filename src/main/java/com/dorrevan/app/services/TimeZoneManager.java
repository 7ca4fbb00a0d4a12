/*
 * Stores the current time zone in one shared instance and tells observers each time it is set,
 * together with which source set it. setTimeZone writes the field before notifying, so an observer
 * that calls getTimeZone during the callback sees the new zone.
 */
package com.dorrevan.app.services;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class TimeZoneManager {

	public static interface TimeZoneObserver {
        public void onTimeZoneChanged(TimeZone timeZone, TimeZoneSource source);
    }
	
    //The source which set the timeZone
    public static enum TimeZoneSource {
        MANUAL_SELECTION,
        AUTO_DETECTION,
        FAILURE_FALLBACK
    }   
	
	private static final TimeZoneManager instance = new TimeZoneManager();
	 
	/**
	 * null until setTimeZone is first called.
	 */
	private TimeZone timeZone;
	private List<TimeZoneObserver> observers = new ArrayList<TimeZoneObserver>();
	
	private TimeZoneManager() {}
	
	private void notifyTimeZoneChanged(TimeZone timeZone, TimeZoneSource source) {
		for (TimeZoneObserver observer : new ArrayList<TimeZoneObserver>(observers)) {
			observer.onTimeZoneChanged(timeZone, source);
		}
	}

	public void addObserver(TimeZoneObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}
	
	/**
	 * This is a static method, so it can be called without a reference to the object.
	 */
	public static TimeZoneManager getInstance() {
		return instance;
	}
	
	public TimeZone getTimeZone() {
		return timeZone;
	}
	
	/**
	 * Notifies even when the zone is unchanged or null, so observers may receive repeated or null
	 * values.
	 */
	public void setTimeZone(TimeZone timeZone, TimeZoneSource source) {
		this.timeZone = timeZone;
		this.notifyTimeZoneChanged(timeZone, source);
	}
	
	public void removeObserver(TimeZoneObserver observer) {
		if (observers.contains(observer)) {
			observers.remove(observer);
		}
	}
	
}

/*
 * Broadcasts typed application events to registered observers through one shared instance.
 * addObserver ignores an observer that is already registered, and dispatch hands the event type
 * and an untyped data object to every registered observer in the order they were added.
 */
package com.dorrevan.app.services;

import java.util.ArrayList;
import java.util.List;

public class EventBus {

	/**
	 * Created eagerly when the class loads, so every getInstance call returns this same object.
	 */
	private static final EventBus instance = new EventBus();
	 
	public static enum EventType {
		SEARCH_LOCATION_ACTION,
		REFRESH_LOCATION,
		OPEN_LOCATIONS,
		TIME_NOW,
		ELEVATION_EDIT,
		OBJECT_HEIGHT_EDIT,
		SAVE_LOCATION,
		ENTER_LOCATION,
		SEARCH_LOCATION_ENTRY,
		TAKE_LIVE_SCREENSHOT,
		LIVE_SCREENSHOT_READY
	}
	
	public static interface EventObserver {
		/**
		 * The data argument is a plain Object, so each receiver has to know which type goes with
		 * each event type and cast it.
		 */
		public void onEvent(EventType eventType, Object data);
	}

	private List<EventObserver> observers = new ArrayList<EventObserver>();

	public static EventBus getInstance() {
		return instance;
	}
	
	private EventBus() {}
	
	public void addObserver(EventObserver observer) {
		// contains compares with equals, so a second registration of an equal observer is ignored
		// and it gets each event once.
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}
	
	public void dispatch(EventType eventType, Object data) {
		// Iterates a snapshot of the list, so an observer may add or remove observers from
		// inside onEvent.
		for (EventObserver observer : new ArrayList<EventObserver>(observers)) {
			observer.onEvent(eventType, data);
		}
	}
	
	public void removeObserver(EventObserver observer) {
		if (observers.contains(observer)) {
			observers.remove(observer);
		}
	}
	
}

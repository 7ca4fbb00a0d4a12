package com.dorrevan.app.services;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that broadcasts a payload-free trigger to every registered observer.
 */
public class UpdateNotifier {

	public static interface UpdateObserver {
        //Generic event or trigger	
        public void onUpdate();
    }
	
	private static final UpdateNotifier instance = new UpdateNotifier();
	private List<UpdateObserver> observers = new ArrayList<UpdateObserver>();
	
	private UpdateNotifier() {}
	
	public void addObserver(UpdateObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}
	
	public void removeObserver(UpdateObserver observer) {
		if (observers.contains(observer)) {
			observers.remove(observer);
		}
	}
	
	public void publishUpdate() {
		// Observers may add or remove observers from inside onUpdate; the
		// broadcast runs over a snapshot of the list.
		for (UpdateObserver observer : new ArrayList<UpdateObserver>(observers)) {
			observer.onUpdate();
		}
	}
	
	public static UpdateNotifier getInstance() {
		return instance;
	}
	
}

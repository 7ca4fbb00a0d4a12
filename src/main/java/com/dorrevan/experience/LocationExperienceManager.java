package com.dorrevan.experience;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

/**
 * Process-wide singleton holding the parsed experiences, the current one and the saved state.
 */
public class LocationExperienceManager {


	private static final LocationExperienceManager sInstance = new LocationExperienceManager();

	//stores all the location experiences parsed from the resource.
	private LocationExperienceCollection experienceCollection;

	/**
	 * Observers are kept unique; adding the same one twice has no effect.
	 */
	private List<LocationExperienceChangeObserver> observers = new ArrayList<LocationExperienceChangeObserver>();

	//the experience we are currently in.
	private LocationExperience currentExperience;

	//the experience holding the saved application state.
	private LocationExperience savedApplicationStateExperience;

	/**
	 * Private so that getInstance is the only way to reach the manager.
	 */
	private LocationExperienceManager(){};

	public static LocationExperienceManager getInstance() {
		return sInstance;
	}

	public void addExperienceObserver(LocationExperienceChangeObserver observer) {

		if (!this.observers.contains(observer)) {
			this.observers.add(observer);
		}
	}

	public LocationExperience getCurrentExperience() {
		return currentExperience;
	}

	public LocationExperience getSavedApplicationStateExperience() {
		return savedApplicationStateExperience;
	}

	/**
	 * Initialize the location experiences by parsing a JSON resource.
	 */
	public void initialize(Context context, int locationExperiencesResourceFileID) {

		Logger.log("LocationExperienceManager.initialize()");

		try {

			// Any failure from here on is only logged, leaving the collection and current
			// experience unchanged, possibly null.
			String jsonText = ActivityLocationSettings.readRawResource(context, locationExperiencesResourceFileID);

			Gson gson = new Gson();
			this.experienceCollection = gson.fromJson(jsonText, LocationExperienceCollection.class);

			// The first entry becomes current; an empty array throws here and is caught below.
			this.currentExperience = this.experienceCollection.getExperiences().get(0);

		} catch (Exception e) {

			final String stackTrace = Log.getStackTraceString(e);
			Logger.log("locationExperience: error: " + e.getMessage() + "trace: " + stackTrace);
		}

	}

	public boolean isFirstExperience() {

		// indexOf uses equals, which is identity here, so a current experience not from this
		// collection gives -1 and this returns false.
		final int currentIndex = this.experienceCollection.getExperiences().indexOf(currentExperience);
		return currentIndex == 0;
	}

	public boolean isLastExperience() {

		final int currentIndex = this.experienceCollection.getExperiences().indexOf(currentExperience);
		// With one experience the first and last checks are both true.
		final int lastIndex = this.experienceCollection.getExperiences().size() - 1;
		return currentIndex == lastIndex;
	}


	/**
	 * Moves to the next experience, wrapping around to the first.
	 */
	public LocationExperience nextExperience() {

		// If current is not in the list, indexOf gives -1 and the step lands on index 0.
		int currentIndex = this.experienceCollection.getExperiences().indexOf(currentExperience);

		//next, wrapped index
		currentIndex += 1;

		// Wraps past the end, e.g. with 3 entries, index 2 moves to 0.
		if (currentIndex >= this.experienceCollection.getExperiences().size()) {
			currentIndex = 0;
		}

		// This only moves the pointer; observers are told only when notifyExperienceObservers is
		// called.
		this.currentExperience = this.experienceCollection.getExperiences().get(currentIndex);

		return this.currentExperience;
	}

	public void notifyExperienceObservers() {

		//make a copy of the observers list first.
		List<LocationExperienceChangeObserver> copy = new ArrayList<>();

		// Iterating a copy lets observers add or remove themselves during the callbacks without a
		// ConcurrentModificationException.
		copy.addAll(this.observers);

		//give experience observers a chance to update their states before
		//the experience changes.
		for (LocationExperienceChangeObserver observer : copy) {
			// Every observer sees willChange before any sees didChange, both with the
			// already-selected experience.
			observer.willChangeExperience(currentExperience);
		}


		for (LocationExperienceChangeObserver observer : copy) {
			observer.didChangeExperience(currentExperience);
		}

	}

	/**
	 * Moves to the previous experience, wrapping around to the last.
	 */
	public LocationExperience previousExperience() {

		int currentIndex = this.experienceCollection.getExperiences().indexOf(currentExperience);

		//previous, wrapped index
		currentIndex -= 1;

		// Wraps before the start, e.g. with 3 entries, index 0 moves to 2. If current is not in
		// the list, -1 becomes -2 and get throws.
		if (currentIndex < 0) {
			currentIndex = this.experienceCollection.getExperiences().size() - 1;
		}

		this.currentExperience = this.experienceCollection.getExperiences().get(currentIndex);

		return this.currentExperience;
	}

	public void removeExperienceObserver(LocationExperienceChangeObserver observer) {

		if (this.observers.contains(observer)) {
			this.observers.remove(observer);
		}
	}

	public interface LocationExperienceChangeObserver {

		public void willChangeExperience(LocationExperience experience);
		public void didChangeExperience(LocationExperience experience);
	}


	/**
	 * The location context in which we are running.
	 */
	public enum ExperienceContext {
		MAP,
		PANORAMA,
		SAVED_STATE
	}

	public void setSavedApplicationStateExperience(LocationExperience experience) {
		this.savedApplicationStateExperience = experience;
	}
}

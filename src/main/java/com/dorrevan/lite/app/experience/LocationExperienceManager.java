/*
 * Keeps one process-wide list of demo location experiences and a cursor into it. initialize must
 * run first: it reads the raw JSON resource, parses it with Gson and points the cursor at the
 * first entry. nextExperience and previousExperience move the cursor with wraparound but only
 * change state. A caller then runs notifyExperienceObservers so registered observers see the new
 * current experience. A saved-state experience is stored alongside and is not touched by
 * navigation.
 */
package com.dorrevan.lite.app.experience;

import android.content.Context;
import android.util.Log;

import logging.Logger;

import com.google.gson.Gson;
import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorlite.R;

import java.util.ArrayList;
import java.util.List;

public class LocationExperienceManager {

    public enum ExperienceContext { MAP, PANORAMA, SAVED_STATE }

    public interface LocationExperienceChangeObserver {
        void willChangeExperience(LocationExperience locationExperience);
        void didChangeExperience(LocationExperience locationExperience);
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null; the collection
     * inside stays null until initialize runs.
     */
    private static final LocationExperienceManager sInstance = new LocationExperienceManager();
    private LocationExperienceCollection experienceCollection;
    private LocationExperience currentExperience;
    private LocationExperience savedApplicationStateExperience;
    /**
     * Plain ArrayList with no synchronization; duplicates are rejected and removal is done by
     * equals.
     */
    private List<LocationExperienceChangeObserver> observers = new ArrayList<>();

    private LocationExperienceManager() {}

    public static LocationExperienceManager getInstance(){
        return sInstance;
    }

    public void addExperienceObserver(LocationExperienceChangeObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public LocationExperience getCurrentExperience() {
        return currentExperience;
    }

    public LocationExperience getSavedApplicationStateExperience() {
        return savedApplicationStateExperience;
    }

    public void initialize(Context context){
        Logger.log("LocationExperienceManager.initialize()");
        // Any failure is caught and only logged, leaving currentExperience unchanged (null on a
        // first call). This covers a missing resource, bad JSON, or an empty array where get(0)
        // throws.
        try {
            String jsonString = ActivityLocationSettings.readRawResource(context, R.raw.lite_location_experiences);
            Gson gson = new Gson();
            experienceCollection = gson.fromJson(jsonString, LocationExperienceCollection.class);

            currentExperience = experienceCollection.getExperiences().get(0);
        } catch (Exception e) {
            String trace = Log.getStackTraceString(e);
            Logger.log("locationExperience: error: " + e.getMessage() + "trace: " + trace);
        }
    }

    /**
     * Before initialize, experienceCollection is null and this throws NullPointerException. A
     * current experience not in the list gives indexOf -1, so the result is false.
     */
    public boolean isFirstExperience() {
        return experienceCollection.getExperiences().indexOf(currentExperience) == 0;
    }

    public boolean isLastExperience() {
        // With three entries, this is true only when the current one sits at index 2.
        return experienceCollection.getExperiences().indexOf(currentExperience) == experienceCollection.getExperiences().size() - 1;
    }

    public LocationExperience nextExperience() {
        LocationExperience next;
        // With 3 entries at index 2, nextIndex 3 wraps to 0. If current is null or not in the
        // list, indexOf gives -1 and the cursor lands on index 0.
        int currentIndex = experienceCollection.getExperiences().indexOf(currentExperience);
        int nextIndex = currentIndex + 1;
        if (nextIndex >= experienceCollection.getExperiences().size()){
            nextIndex = 0;
        }
        next = experienceCollection.getExperiences().get(nextIndex);
        currentExperience = next;
        return next;
    }

    public void notifyExperienceObservers() {
        //notify the observers of the change
        List<LocationExperienceChangeObserver> observersCopy = new ArrayList<>();
        observersCopy.addAll(observers);
        // Every observer gets willChangeExperience before any gets didChangeExperience, and both
        // calls carry the already-updated current experience.
        for (LocationExperienceChangeObserver observer : observersCopy) {
            observer.willChangeExperience(currentExperience);
        }
        for (LocationExperienceChangeObserver observer : observersCopy) {
            observer.didChangeExperience(currentExperience);
        }
    }

    public LocationExperience previousExperience() {
        LocationExperience previous;
        // With 3 entries at index 0, -1 wraps to 2. A current not in the list gives -2, which also
        // wraps to the last entry.
        int currentIndex = experienceCollection.getExperiences().indexOf(currentExperience);
        int previousIndex = currentIndex - 1;
        if (previousIndex < 0){
            previousIndex = experienceCollection.getExperiences().size() - 1;
        }
        previous = experienceCollection.getExperiences().get(previousIndex);
        currentExperience = previous;
        return previous;
    }

    public void removeExperienceObserver(LocationExperienceChangeObserver observer) {
        // An observer that is not registered is ignored; otherwise one matching entry is removed.
        if (observers.contains(observer)) {
            observers.remove(observer);
        }
    }

    /**
     * Only stores the reference; within this class, only the getter reads it back.
     */
    public void setSavedApplicationStateExperience(LocationExperience experience) {
        savedApplicationStateExperience = experience;
    }
}

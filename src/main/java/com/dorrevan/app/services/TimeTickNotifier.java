/*
 * Relays clock ticks and time values to registered observers through one shared instance.
 * publishTick passes an epoch-seconds value and publishTime passes a deprecated
 * android.text.format.Time object. Each reaches every observer by way of a copy of the list, so
 * observers may register or unregister while delivery is under way. Duplicate registrations are
 * ignored.
 */
package com.dorrevan.app.services;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

public class TimeTickNotifier {

    public static interface TimeTickObserver {
        public void onTick(long timeTickEpochSeconds);

        @SuppressWarnings("deprecation")
        public void onTime(Time time);
    }

    private static final TimeTickNotifier instance = new TimeTickNotifier();
    private List<TimeTickObserver> observers = new ArrayList<TimeTickObserver>();

    private TimeTickNotifier() {
    }

    private void notifyTick(long timeTickEpochSeconds) {
        for (TimeTickObserver observer : new ArrayList<TimeTickObserver>(observers)) {
            observer.onTick(timeTickEpochSeconds);
        }
    }

    @SuppressWarnings("deprecation")
    private void notifyTime(Time time) {
        for (TimeTickObserver observer : new ArrayList<TimeTickObserver>(observers)) {
            observer.onTime(time);
        }
    }

    public void addObserver(TimeTickObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void publishTick(long timeTickEpochSeconds) {
        notifyTick(timeTickEpochSeconds);
    }

    /**
     * The same Time object goes to every observer, so a change made by one observer is visible to
     * the observers after it.
     */
    public void publishTime(Time time) {
        notifyTime(time);
    }

    public void removeObserver(TimeTickObserver observer) {
        if (observers.contains(observer)) {
            observers.remove(observer);
        }
    }

    public static TimeTickNotifier getInstance() {
        return instance;
    }

}

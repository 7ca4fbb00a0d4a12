/*
 * Receives the outcome of the camera animation that MapViewFragment.moveToExperience starts and
 * posts the follow-up to the fragment's main handler. A cancel clears ignoreCameraIdle at once and
 * snaps the camera to the target, while a finish waits 100 ms before ExperienceFinishRunnable
 * completes the move.
 */
package com.dorrevan.lite.app.module.mapv2;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

 class ExperienceCameraCallback implements GoogleMap.CancelableCallback {

    final MapViewFragment fragment;
    final Location location;
    final LatLng target;

    ExperienceCameraCallback(MapViewFragment mapViewFragment,
            Location location, LatLng position) {
        fragment = mapViewFragment;
        this.location = location;
        this.target = position;
    }

    @Override
    public void onCancel() {
        fragment.mainHandler.post(new ExperienceCancelRunnable(this));
        fragment.ignoreCameraIdle = false;
    }

    @Override
    public void onFinish() {
        // -- short delay before finishing the initial move -- //
        fragment.mainHandler.postDelayed(new ExperienceFinishRunnable(this), 100);
    }
}

/*
 * Runs on the main handler after the experience camera animation is cancelled, jumping straight to
 * the stored target with the static zoom, tilt and bearing that moveToExperience saved in
 * MapViewFragment. It then shows the Street View button and re-adds the fragment's settings
 * listener; unlike the finish path it forces no overlay refresh.
 */
package com.dorrevan.lite.app.module.mapv2;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;

 class ExperienceCancelRunnable implements Runnable {

    final ExperienceCameraCallback callback;

    ExperienceCancelRunnable(final ExperienceCameraCallback cameraCallback) {
        this.callback = cameraCallback;
    }

    @Override
    public void run() {
        // -- move directly to the target -- //
        callback.fragment.map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder()
                .target(callback.target)
                .tilt(MapViewFragment.currentTilt)
                .bearing(MapViewFragment.currentBearing)
                .zoom(MapViewFragment.currentZoom)
                .build()));
        callback.fragment.showStreetViewButton(callback.location);
        SunMoonDataModel.getSharedInstance().addListener(callback.fragment.settingsListener);
    }
}

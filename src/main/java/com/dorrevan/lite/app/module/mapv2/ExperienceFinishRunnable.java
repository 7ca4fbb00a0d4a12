/*
 * Completes a finished experience camera animation. ignoreCameraIdle is cleared before
 * refreshOverlays, which returns early while it is set; then overlays are force-relocated, the
 * Street View button is shown and the settings listener is re-added.
 */
package com.dorrevan.lite.app.module.mapv2;

import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;

 class ExperienceFinishRunnable implements Runnable {

    final ExperienceCameraCallback callback;

    ExperienceFinishRunnable(ExperienceCameraCallback cameraCallback) {
        this.callback = cameraCallback;
    }

    @Override
    public void run() {
        callback.fragment.ignoreCameraIdle = false;
        callback.fragment.refreshOverlays(true);
        callback.fragment.showStreetViewButton(callback.location);
        SunMoonDataModel.getSharedInstance().addListener(callback.fragment.settingsListener);
    }
}

/*
 * Shows a Snackbar warning when a sensor reports reduced accuracy, through the accuracy callback
 * that SceneViewFragment attaches to its magnetometer listener. Unreliable, low and medium
 * accuracy each have their own message; high accuracy and accelerometer reports never warn.
 */
package com.dorrevan.app.module.scene;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;

import com.google.android.material.snackbar.Snackbar;
import com.pririlix.sunsurveyorcore.listeners.SensorAccuracyCallback;

/**
 * Handle accuracy support, with the warning displayed only once
 */
class SensorAccuracyHandler implements SensorAccuracyCallback {

    /**
     * Set only after a warning has actually been shown, and from then on it blocks all later
     * warnings from this handler.
     */
    private boolean warningShown;
    final SceneViewFragment fragment;

    SensorAccuracyHandler(final SceneViewFragment sceneViewFragment) {
        this.fragment = sceneViewFragment;
        this.warningShown = false;
    }

    /**
     * Waits 300 ms, then shows the message only if the fragment still has an activity; if it has
     * none, nothing is shown and warningShown stays false, so a later report can still warn.
     */
    private void showSensorWarning(final int message) {
        // A no-argument Handler binds to the looper of the calling thread.
        new Handler().postDelayed(() -> {
            if (SensorAccuracyHandler.this.fragment.getActivity() != null) {
                Snackbar.make(SensorAccuracyHandler.this.fragment.getActivity().findViewById(android.R.id.content),
                                message,
                                Snackbar.LENGTH_LONG)
                        .setAnchorView(com.pririlix.sunsurveyorlite.R.id.time_machine_slider)
                        .show();

                SensorAccuracyHandler.this.warningShown = true;
            }
        }, 300);
    }

    @Override
    public void accuracyChanged(Sensor sensor, int accuracy) {
        // Any accuracy other than the three values checked, such as SENSOR_STATUS_ACCURACY_HIGH,
        // is ignored.
        if (!warningShown && sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                showSensorWarning(com.pririlix.sunsurveyorlite.R.string.sensor_warning_unreliable);
            } else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                showSensorWarning(com.pririlix.sunsurveyorlite.R.string.sensor_warning_low);
            } else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                showSensorWarning(com.pririlix.sunsurveyorlite.R.string.sensor_warning_medium);
            }
        }
    }
}

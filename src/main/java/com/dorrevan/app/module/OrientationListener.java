/*
 * Forwards heading updates from the fused orientation provider to a Calibration activity, turning
 * its compass image by the negative heading and writing the formatted degrees to its bearing text.
 * It reads the activity's handler, compassImage and bearingText directly, so all three must be set
 * before updates are requested.
 */
package com.dorrevan.app.module;

import androidx.annotation.NonNull;

import com.google.android.gms.location.DeviceOrientation;
import com.google.android.gms.location.DeviceOrientationListener;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;

class OrientationListener implements DeviceOrientationListener {
    final Calibration activity;

    OrientationListener(final Calibration activity) {
        this.activity = activity;
    }

    @Override
    public void onDeviceOrientationChanged(@NonNull DeviceOrientation deviceOrientation) {
        // updates arrive on a worker thread; apply them on the UI thread
        activity.handler.post(() -> {
            activity.compassImage.setRotation(-deviceOrientation.getHeadingDegrees());
            activity.bearingText.setText(FormatUtil.formatDegrees(deviceOrientation.getHeadingDegrees()));
        });
    }
}

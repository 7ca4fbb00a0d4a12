/*
 * Registers sensor listeners that turn device sensors into orientation and compass-accuracy
 * callbacks, and removes them later. registerOrientationListeners picks either a rotation-vector
 * listener or an accelerometer-plus-magnetometer listener, based on the user's compass setting and
 * the device's sensors. It also adds a separate listener that forwards magnetometer accuracy. The
 * returned list is the handle the caller keeps and later passes to unregisterListeners, which
 * takes each listener off the SensorManager.
 */
package com.pririlix.sunsurveyorcore.utility;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.prefs.SettingsManager;
import app.prefs.SettingsManager.CompassSensor;
import com.pririlix.sunsurveyorcore.listeners.AccelMagOrientationListener;
import com.pririlix.sunsurveyorcore.listeners.AccuracyForwardingSensorListener;
import com.pririlix.sunsurveyorcore.listeners.OrientationCallback;
import com.pririlix.sunsurveyorcore.listeners.RotationVectorOrientationListener;
import com.pririlix.sunsurveyorcore.listeners.SensorAccuracyCallback;
import logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class SensorUtil {
    public static List<SensorEventListener> registerOrientationListeners(
            Context context, OrientationCallback listener,
            SensorAccuracyCallback accuracyListener, int sensorDelay) {
        // Set up sensor manager
        List<SensorEventListener> sensorListeners = new ArrayList<>();
        SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        // Each callback is optional: a null one means no listener is created for it, and with both
        // null an empty list is returned.
        if(listener != null) {
            SensorEventListener rotListener;
            // The rotation vector path is taken only when the setting is neither MAGNETOMETER nor
            // NONE and the device reports a rotation vector sensor. A NONE setting therefore falls
            // through to the accelerometer and magnetometer branch.
            if((SettingsManager.getInstance().getCompassSensor() !=
                    CompassSensor.MAGNETOMETER &&
                    (SettingsManager.getInstance().getCompassSensor() !=
                     CompassSensor.NONE) &&
                    (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null))) {
                // Use a rotation vector-based compass when available
                Logger.log("SensorUtil.registerOrientationListeners: registering rotation vector sensor");
                rotListener = new RotationVectorOrientationListener(
                        context, listener);
                sensorManager.registerListener(
                        rotListener, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                        sensorDelay);

                // The same listener also receives accelerometer events alongside the rotation
                // vector.
                sensorManager.registerListener(
                        rotListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        sensorDelay);
            } else {
                Logger.log("SensorUtil.registerOrientationListeners: registering classic sensor");
                // This listener needs both accelerometer and magnetic field events, so it is
                // registered on both sensors.
                rotListener = new AccelMagOrientationListener(
                        context, listener);

                // Otherwise just use the classic sensor-based rotation
                sensorManager.registerListener(
                        rotListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        sensorDelay);
                sensorManager.registerListener(
                        rotListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        sensorDelay);
            }
            // Only the one listener object is stored, even though it was registered on two
            // sensors; unregistering it removes it from both.
            sensorListeners.add(rotListener);
        }
        if(accuracyListener != null) {
            AccuracyForwardingSensorListener l = new AccuracyForwardingSensorListener();
            l.setAccuracyListener(accuracyListener);
            // Accuracy is tracked on the magnetic field sensor, whichever orientation path was
            // chosen.
            sensorManager.registerListener(l,
                    sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    sensorDelay);
            sensorListeners.add(l);
        }
        return sensorListeners;
    }

    public static void unregisterListeners(Context context,
                                           List<SensorEventListener> listeners) {
        // A null list is ignored. unregisterListener with only a listener removes it from every
        // sensor it was registered on.
        if(listeners != null) {
            // Stop listening to the sensor
            SensorManager sensorManager =
                    (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            for(SensorEventListener l : listeners) {
                sensorManager.unregisterListener(l);
            }
        }
    }
}

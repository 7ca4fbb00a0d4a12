/*
 * Receives a sensor's new accuracy as forwarded by the sensor listeners.
 */
package com.pririlix.sunsurveyorcore.listeners;

import android.hardware.Sensor;

public interface SensorAccuracyCallback
{
	void accuracyChanged(Sensor sensor, int accuracy);
}

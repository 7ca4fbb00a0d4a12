/*
 * Adds on/off switching and an accuracy callback to Android's sensor listener contract.
 */
package com.pririlix.sunsurveyorcore.listeners;

import android.hardware.SensorEventListener;

public interface ConfigurableSensorListener extends SensorEventListener
{
	public void setEnabled(boolean enabled);
	public void setAccuracyListener(SensorAccuracyCallback sl);
}

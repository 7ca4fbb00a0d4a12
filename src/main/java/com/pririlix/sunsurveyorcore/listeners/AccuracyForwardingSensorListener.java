/*
 * Passes every accuracy report straight to a SensorAccuracyCallback while enabled, without
 * filtering repeats, and ignores sensor readings.
 */
package com.pririlix.sunsurveyorcore.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class AccuracyForwardingSensorListener implements SensorEventListener,
		ConfigurableSensorListener
{
	private SensorAccuracyCallback accuracyListener = null;
	/**
	 * Starts enabled, so reports are forwarded as soon as a callback is set.
	 */
	private boolean enabled = true;

	public AccuracyForwardingSensorListener()
	{
		super();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	@Override
	public void setAccuracyListener(SensorAccuracyCallback accuracyListener)
	{
		this.accuracyListener = accuracyListener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		if (enabled)
		{
			if (accuracyListener != null)
			{
				accuracyListener.accuracyChanged(sensor, accuracy);
			}
		}
	}

	/**
	 * Sensor values are discarded; only accuracy reports matter here.
	 */
	@Override
	public void onSensorChanged(SensorEvent event)
	{
	}

}

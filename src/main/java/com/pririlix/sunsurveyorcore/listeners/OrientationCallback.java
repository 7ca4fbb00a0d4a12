/*
 * Receives orientation angles and defines two shared integer constants.
 */
package com.pririlix.sunsurveyorcore.listeners;

public interface OrientationCallback
{
	int MODE_NORMAL = 1;

	int SAMPLE_PERIOD_US = 30000;

	public void onOrientationChanged(float[] angles);
}

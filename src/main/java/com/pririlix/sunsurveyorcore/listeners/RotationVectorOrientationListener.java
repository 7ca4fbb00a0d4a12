/*
 * Turns rotation-vector readings into roll, pitch and azimuth for an OrientationCallback, using
 * the accelerometer only for a smoothed gravity direction. Accelerometer events update
 * exponentially filtered x, y and z and a unit gravity vector; every other event type is throttled
 * by event time, turned into a 16-entry matrix and passed with the gravity vector to an
 * OrientationCalculator. The angles are rounded to 0.1 degree and written into one reused array
 * for the callback.
 */
package com.pririlix.sunsurveyorcore.listeners;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import logging.Logger;

public class RotationVectorOrientationListener implements SensorEventListener,
		ConfigurableSensorListener
{
	// Rounding step for the output angles, in degrees
	private static final float ROUND_STEP_DEG = 0.1f;
	/**
	 * Each accelerometer sample gets 5% weight: filtered = old * 0.95 + new * 0.05.
	 */
	private static final float LOW_PASS_ALPHA = 0.05f;
	private long elapsedNs;
	private float[] rotationMatrix = new float[16];

	private float[] remappedMatrix = new float[16];

	private int displayRotation = Surface.ROTATION_0;

	/**
	 * 16 ms of event time between outputs, at most 62.5 outputs per second.
	 */
	private long minIntervalNs = 16000000L;
	private long lastUpdateNs = 0;

	private SensorAccuracyCallback accuracyListener = null;
	/**
	 * Starts enabled, so accuracy reports are forwarded without a setEnabled call.
	 */
	private boolean enabled = true;

	private int lastAccuracy = -1;


	private float[] orientationAngles = { 0.0f, 0.0f, 0.0f, 0.0f };

	private OrientationCallback outputListener;
	private OrientationCalculator calculator = new OrientationCalculator();

	// Actual filtered data
	private float filteredX = 0.0f;
	private float filteredY = 0.0f;
	private float filteredZ = 0.0f;

	private float[] gravityDirection = { 0, 0, 0 };
	private float[] truncatedValues = null;


	// Whether to use truncated values
	private boolean useTruncated = false;
	private boolean edgeCaseChecked = false;


	public RotationVectorOrientationListener(Context context, OrientationCallback outputListener)
	{
		this.outputListener = outputListener;
		// The public updateDisplayRotation can refresh this value after construction.
		updateDisplayRotation(context);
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
	

	@SuppressLint("NewApi")
	public void updateDisplayRotation(Context context)
	{
		displayRotation = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getRotation();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		if (enabled)
		{
			// One lastAccuracy is shared by all sensor types and changes only when a callback
			// exists; starting at -1, a first report of any other value is forwarded.
			if (accuracy != lastAccuracy && accuracyListener != null)
			{
				accuracyListener.accuracyChanged(sensor, accuracy);
				lastAccuracy = accuracy;
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		switch (event.sensor.getType())
		{
		// Gravity direction here taken from accelerometer
		case Sensor.TYPE_ACCELEROMETER:
			// Low pass filter here
			filteredX = filteredX * (1.0f - LOW_PASS_ALPHA) + event.values[0]
					* LOW_PASS_ALPHA;
			filteredY = filteredY * (1.0f - LOW_PASS_ALPHA) + event.values[1]
					* LOW_PASS_ALPHA;
			filteredZ = filteredZ * (1.0f - LOW_PASS_ALPHA) + event.values[2]
					* LOW_PASS_ALPHA;

			// The filter starts at zero, so early sums are small, but normalizing keeps the
			// direction from the first nonzero sample.
			float gNorm = (float) Math
					.sqrt(filteredX * filteredX + filteredY * filteredY
							+ filteredZ * filteredZ);
			// Gravity direction is opposite acceleration direction
			gravityDirection[0] = -filteredX / gNorm;
			gravityDirection[1] = -filteredY / gNorm;
			gravityDirection[2] = -filteredZ / gNorm;
			break;
		case Sensor.TYPE_ROTATION_VECTOR:
		// Any sensor type other than the accelerometer takes this rotation-vector path.
		default:
			elapsedNs = event.timestamp - lastUpdateNs;

			// Only proceed if minimum interval has elapsed
			if (elapsedNs >= minIntervalNs)
			{
				lastUpdateNs = event.timestamp;

				// Some devices report more than 4 values; check once whether they are accepted
				if (event.values.length > 4 && !edgeCaseChecked)
				{
					Logger.log("NewOrientationRVListener() : edge case "
							+ event.values.length);
					// This trial decides useTruncated once per instance; any Exception or Error
					// switches every later event to its first four values.
					try
					{
						SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
						useTruncated = false;
					}
					catch (Exception | Error e)
					{
						useTruncated = true;
					}
					edgeCaseChecked = true;
				}
				if (useTruncated)
				{
					Logger.log("NewOrientationRVListener() : edge case: using truncated");
					if (truncatedValues == null)
					{
						truncatedValues = new float[4];
					}
					System.arraycopy(event.values, 0, truncatedValues, 0, 4);
					SensorManager.getRotationMatrixFromVector(rotationMatrix,
							truncatedValues);		
				}
				else
				{
					SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
				}
				
				System.arraycopy(rotationMatrix, 0, remappedMatrix, 0,
						rotationMatrix.length);

				// The calculator runs even with no callback, so its stored angles stay current.
				calculator.setDisplayRotation(displayRotation);
				calculator.setGravityVector(gravityDirection);
				calculator.updateFromRotationMatrix(remappedMatrix);
				orientationAngles[0] = (float) calculator.getCorrectedRoll();
				orientationAngles[1] = (float) calculator.getPitch();
				orientationAngles[2] = (float) calculator.getDisplayAzimuth();

				// push up the outputListener
				if (outputListener != null)
				{
					// Round these values
					orientationAngles[0] = Math.round(orientationAngles[0]
							/ ROUND_STEP_DEG) * ROUND_STEP_DEG;
					// Each angle snaps to the nearest 0.1 degree: 12.34 / 0.1 = 123.4, rounded to
					// 123, times 0.1 gives about 12.3.
					orientationAngles[1] = Math.round(orientationAngles[1]
							/ ROUND_STEP_DEG) * ROUND_STEP_DEG;
					orientationAngles[2] = Math.round(orientationAngles[2]
							/ ROUND_STEP_DEG) * ROUND_STEP_DEG;

					// Invert pitch like landscape convention
					orientationAngles[1] = -(orientationAngles[1] + 90.0f);
					// Rounding comes before the pitch flip: raw pitch -30.26 becomes -30.3, then
					// -(-30.3 + 90) = -59.7; the same array is overwritten on every output.
					outputListener.onOrientationChanged(orientationAngles);
				}

			}
		}
	}
}

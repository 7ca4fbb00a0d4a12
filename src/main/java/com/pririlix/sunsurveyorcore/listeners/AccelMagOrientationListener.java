/*
 * Fuses smoothed accelerometer and magnetometer readings into roll, pitch and azimuth for an
 * OrientationCallback. Both readings pass through lowPassFilter into running vectors;
 * accelerometer events also refresh a unit gravity vector, but only magnetometer events can
 * produce output. Output is throttled by event timestamps, builds a rotation matrix from the two
 * vectors, and hands it with the gravity vector to an OrientationCalculator. Accuracy reports are
 * forwarded per sensor type, and only while enabled.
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

import java.util.HashMap;

public class AccelMagOrientationListener implements SensorEventListener,
		ConfigurableSensorListener
{
	private long elapsedNs;

	private float[] rotationMatrix = new float[16];
	private float[] remappedMatrix = new float[16];

	/**
	 * New readings get this weight and the running value gets gyroWeight, so the two weights
	 * always sum to one.
	 */
	private float accelWeight = 0.10f;
	private float gyroWeight = 1.0f - accelWeight;

	private SensorAccuracyCallback accuracyListener = null;
	private boolean enabled = false;

	private int displayRotation = Surface.ROTATION_0;
	private int lastAccuracy = -1;
	/**
	 * Seed values so the first readings blend with a nonzero vector: a first accelerometer event
	 * of (0, 0, 0) still leaves z at 9.8 * 0.9 = 8.82.
	 */
	private float[] accelerometer = { 0.0f, 0.0f, 9.8f };
	private float[] magnetometer = { 0.5f, 0, 0 };
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Integer> accuracyByType = new HashMap<Integer, Integer>();

	private float[] gravityDirection = { 0, 0, 0 };


	private boolean hasNewData = false;

	private long lastUpdateNs = 0;
	/**
	 * 28,570,000 ns is about 28.6 ms of sensor time, which allows roughly 35 outputs per second.
	 */
	private long minIntervalNs = 28570000L;

	/**
	 * The same array goes to every callback and is overwritten on the next output, so a receiver
	 * must copy it to keep the values.
	 */
	private float[] orientationAngles = { 0.0f, 0.0f, 0.0f, 0.0f };

	private OrientationCallback outputListener;
	private OrientationCalculator calculator = new OrientationCalculator();
	
	@SuppressLint("NewApi")
	public AccelMagOrientationListener(Context context, OrientationCallback outputListener)
	{
		this.outputListener = outputListener;
		// Read only here; nothing else in this class updates displayRotation.
		this.displayRotation = 
				((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay()
					.getRotation();
	}

	private void updateRotationMatrix()
	{
		// We have accel and magnetometer data, fetch the full rotation
		// matrix
		SensorManager.getRotationMatrix(rotationMatrix, null, accelerometer,
				magnetometer);

		System.arraycopy(rotationMatrix, 0, remappedMatrix, 0,
				rotationMatrix.length);

		switch (displayRotation)
		{
		case Surface.ROTATION_90:
			SensorManager.remapCoordinateSystem(rotationMatrix,
					SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
					rotationMatrix);
			break;
		case Surface.ROTATION_270:
			SensorManager.remapCoordinateSystem(rotationMatrix,
					SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X,
					rotationMatrix);
			break;
		}
	}

	/**
	 * Blends element by element; passing the accumulator as output, as onSensorChanged does,
	 * updates it in place. Example: accumulator x 0.5 and new x 1.5 give 0.15 + 0.45 = 0.6.
	 */
	private void lowPassFilter(float[] newVector, float[] accumulator,
			float[] output)
	{
		// Low pass filter: base * alpha + new * (1-alpha)
		output[0] = newVector[0] * accelWeight + accumulator[0] * gyroWeight;
		output[1] = newVector[1] * accelWeight + accumulator[1] * gyroWeight;
		output[2] = newVector[2] * accelWeight + accumulator[2] * gyroWeight;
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
		if (enabled && accuracyListener != null)
		{
			// Each sensor type's first report is forwarded and stored; later reports pass only
			// when they differ from the value stored for that type.
			if (!accuracyByType.containsKey(sensor.getType()))
			{
				// First report for this sensor type
				accuracyByType.put(sensor.getType(), accuracy);
				accuracyListener.accuracyChanged(sensor, accuracy);
				return;
			}

			if (accuracy != (lastAccuracy = accuracyByType.get(sensor.getType())))
			{
				accuracyByType.put(sensor.getType(), accuracy);
				accuracyListener.accuracyChanged(sensor, accuracy);
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		Sensor sensor = event.sensor;

		switch (sensor.getType())
		{
		case Sensor.TYPE_ACCELEROMETER:
			lowPassFilter(event.values, accelerometer, accelerometer);
			float gNorm = (float) Math.sqrt(accelerometer[0]
					* accelerometer[0] + accelerometer[1] * accelerometer[1]
					+ accelerometer[2] * accelerometer[2]);
			// Gravity direction is opposite acceleration direction
			gravityDirection[0] = -accelerometer[0] / gNorm;
			gravityDirection[1] = -accelerometer[1] / gNorm;
			gravityDirection[2] = -accelerometer[2] / gNorm;
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			lowPassFilter(event.values, magnetometer, magnetometer);
			// Only a magnetometer event sets this flag, so angles are produced at the
			// magnetometer's rate, using whatever gravity and accelerometer values are current.
			hasNewData = true;
			break;
		}

		// Only go ahead if data was updated
		if (hasNewData)
		{
			// Reset flag
			hasNewData = false;

			elapsedNs = event.timestamp - lastUpdateNs;

			if (elapsedNs >= minIntervalNs)
			{
				// Update last time we forwarded data
				lastUpdateNs = event.timestamp;

				updateRotationMatrix();

				if (outputListener != null)
				{
					// Output the angles to the outputListener
					calculator.setDisplayRotation(displayRotation);
					calculator.setGravityVector(gravityDirection);
					calculator.updateFromRotationMatrix(remappedMatrix);
					// Angles are stored as roll, pitch, azimuth; pitch is then mapped by -(p +
					// 90), so 0 becomes -90 and -90 becomes 0.
					orientationAngles[0] = (float) calculator.getCorrectedRoll();
					orientationAngles[1] = (float) calculator.getPitch();
					orientationAngles[2] = (float) calculator.getDisplayAzimuth();
					// Convert coordinates
					orientationAngles[1] = -(orientationAngles[1] + 90.0f);
					outputListener.onOrientationChanged(orientationAngles);					
				}
			}
		}
	}
}

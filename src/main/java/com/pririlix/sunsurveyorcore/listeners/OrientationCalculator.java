/*
 * Converts a 16-entry rotation matrix plus a unit gravity vector into pitch, roll and azimuth in
 * degrees, with display-rotation offsets applied. Callers set the display rotation and gravity
 * vector first, then call updateFromRotationMatrix, which stores all results in fields that the
 * getters return until the next update. Pitch and roll come from a downward vector carried through
 * the matrix, azimuth from gravity's x and y; near-vertical pitch can switch roll to a
 * right-vector formula and pin the display azimuth to zero.
 */
package com.pririlix.sunsurveyorcore.listeners;

import android.opengl.Matrix;
import android.view.Surface;

import androidx.annotation.NonNull;

public class OrientationCalculator
{
	private double roll, pitch, azimuth;
	private double correctedRoll, displayAzimuth;

	private Vector3 gravityVector = new Vector3(0, 0, 0);

	public OrientationCalculator()
	{

	}

	public double getCorrectedRoll()
	{
		return correctedRoll;
	}

	public double getDisplayAzimuth()
	{
		return displayAzimuth;
	}

	public double getPitch()
	{
		return pitch;
	}

	public double getRoll()
	{
		return roll;
	}

	public double getAzimuth()
	{
		return azimuth;
	}

	private int displayRotation = Surface.ROTATION_0;

	public void setDisplayRotation(int displayRotation)
	{
		this.displayRotation = displayRotation;
	}

	public void setGravityVector(@NonNull float[] gravityVector)
	{
		this.gravityVector.setFrom(gravityVector);
	}

	public void updateFromRotationMatrix(@NonNull float[] rotationMatrix)
	{
		if (rotationMatrix.length != 16)
		{
			throw new IllegalStateException("rotationMatrix must be length 16");
		}

		// A fourth component of 0 makes multiplyMV treat both vectors as directions; their 0.5
		// length is removed by the later normalize.
		final float[] downVector = new float[]
		{ 0f, 0f, -0.5f, 0f };

		// Right vector
		final float[] rightVector = new float[]
		{ 0.5f, 0f, 0f, 0f };

		float worldVector[] = { 0, 0, 0, 0 };
		float baseRotationX[] = new float[16];
		float temp0[] = new float[16];

		float rotationMatrixTranspose[] = new float[16];

		// temp0 is a -90 degree rotation about x times the transpose of the input, which for a
		// rotation matrix is its inverse; the right vector below reuses the same product.
		Matrix.setRotateM(baseRotationX, 0, -90, 1, 0, 0);
		Matrix.transposeM(rotationMatrixTranspose, 0, rotationMatrix, 0);
		Matrix.multiplyMM(temp0, 0, baseRotationX, 0,rotationMatrixTranspose, 0);

		Matrix.multiplyMV(worldVector, 0, temp0, 0, downVector, 0);
		Vector3 targetVector = new Vector3(worldVector[0], worldVector[1], worldVector[2]).normalize();
		// Pitch is the signed angle between the vector and the x-z plane, from -90 to 90, so
		// pitchLandscape + 90 spans 0 to 180.
		double pitchLandscape = Vector3.computeAzimuth(targetVector);
		double rawRoll = Vector3.computeRoll(targetVector);

		// computeRoll returns values in (90, 450], and one wrap brings them into [0, 360); a raw
		// 400 becomes 40.
		rawRoll = Vector3.normalizeDegrees(rawRoll);

		pitch = pitchLandscape;
		roll = rawRoll;

		// Azimuth from the gravity direction, in degrees
		double computeAzimuth1 = Math.toDegrees((Math.PI - Math.atan2(gravityVector.x, gravityVector.y)));
		// atan2 gives -180 to 180 degrees, so azimuth starts in [0, 360); gravity (0, -1, 0) gives
		// 180 - 180 = 0 and (1, 0, 0) gives 180 - 90 = 90.
		azimuth = computeAzimuth1;

		switch (displayRotation)
		{
		case Surface.ROTATION_90:
			azimuth = azimuth + 90;
			break;
		case Surface.ROTATION_270:
			azimuth = azimuth -90;
			break;
		case Surface.ROTATION_180:
			azimuth = azimuth + 180;
			break;
		case Surface.ROTATION_0:
		default:
			break;
		}

		// One wrap in each direction, which covers the range the rotation offsets can produce.
		if (azimuth > 360)
		{
			azimuth -= 360;
		}
		else if (azimuth < 0)
		{
			azimuth += 360;
		}

		correctedRoll = rawRoll;
		displayAzimuth = azimuth;
		// Check here if have to make extra calculations
		if (pitchLandscape + 90 < 30 || pitchLandscape + 90 > 150)
		{
			// Handle edge cases here
			double edgeScMidRange = 0.2;
			// Pitch below -60 degrees widens the gravity-x tolerance to 0.35; pitch above 60 keeps
			// 0.2.
			if (pitchLandscape + 90 < 30)
			{
				edgeScMidRange = 0.35;
			}
			// Only when gravity's x part is this small are the default roll and azimuth replaced.
			if (Math.abs(gravityVector.x) < edgeScMidRange)
			{
				// Assume center screen
				displayAzimuth = 0.0f;
				Matrix.multiplyMV(worldVector, 0, temp0, 0, rightVector, 0);
				Vector3 rightVec = new Vector3(worldVector[0], worldVector[1], worldVector[2]).normalize();
				// This equals 3π plus atan2(-z, -x), so 360 to 720 degrees, which one
				// normalizeDegrees pass maps to (0, 360]; right vector (-1, 0, 0) gives 540, then
				// 180.
				double naturalOrientationRightVecRoll = 2 * Math.PI - (-Math.atan2(-rightVec.z, -rightVec.x) - Math.PI);
				double normalizedDegrees = Vector3.normalizeDegrees(Math.toDegrees(naturalOrientationRightVecRoll));

				switch (displayRotation)
				{
				case Surface.ROTATION_90:
					normalizedDegrees = Vector3.normalizeDegrees(normalizedDegrees + (pitchLandscape +90 < 30 ? 90 : -90));
					break;
				case Surface.ROTATION_270:
					normalizedDegrees = Vector3.normalizeDegrees(normalizedDegrees - (pitchLandscape +90 < 30 ? 90 : -90));
					break;
				case Surface.ROTATION_180:
					normalizedDegrees = Vector3.normalizeDegrees(normalizedDegrees + 180);
					break;
				case Surface.ROTATION_0:
				default:
					break;
				}

				// Near-vertical pitch: take the roll from the right vector instead
				correctedRoll = normalizedDegrees;
			}

		}
	}

	public static class Vector3
	{
		private double x, y, z;

		public Vector3(double x, double y, double z)
		{
			this.x = x;
			this.y = y;
			this.z = z;
		}

		public double dot(Vector3 other)
		{
			return x * other.x + y * other.y + z * other.z;
		}

		public static double computeAzimuth(Vector3 targetVector)
		{
			Vector3 v1 = new Vector3(targetVector.x, 0, targetVector.z)
					.normalize();
			double phi = Math.acos(v1.dot(targetVector));
			if (targetVector.y < 0)
			{
				phi = -1 * phi;
			}
			return Math.toDegrees(phi);
		}

		/**
		 * Scales in place and returns the same object; a zero vector gives NaN components.
		 */
		public Vector3 normalize()
		{
			double N = Math.sqrt(this.x * this.x + this.y * this.y + this.z
					* this.z);
			this.x = this.x / N;
			this.y = this.y / N;
			this.z = this.z / N;
			return this;
		}

		public static double computeRoll(Vector3 targetVector)
		{
			double phi = Math.PI / 2 - Math.atan2(-targetVector.z, -targetVector.x);
			phi = 2 * Math.PI - phi;
			return Math.toDegrees(phi);
		}

		/**
		 * Wraps only once, so inputs in [-360, 720) come out in [0, 360); 365 gives 5 and -10
		 * gives 350.
		 */
		public static double normalizeDegrees(double unnormalizedDegreed)
		{
			if( unnormalizedDegreed < 0)
			{
				return unnormalizedDegreed + 360.0f;
			}
			else if (unnormalizedDegreed < 360)
			{
				return unnormalizedDegreed;
			}
			else
			{
				return unnormalizedDegreed - 360.0f;
			}
		}

		public void setFrom(float[] floatValues)
		{
			x = floatValues[0];
			y = floatValues[1];
			z = floatValues[2];
		}
	}
}

/*
 * Displays a Street View panorama under a rendered sky overlay and HUD, and keeps the overlay's
 * angles and field of view in step with the panorama camera. Every camera change reaches
 * applyCamera, which turns bearing, tilt and zoom into overlay angles and FOV labels. The camera
 * can be moved by touch, by the FOV slider, or by device sensors through one of three listeners
 * that startSceneMotion picks. Location flows both ways through LocationBroker: broker updates
 * move the panorama, and panorama moves this fragment did not request are broadcast back, with
 * pendingMove telling the two apart. onResume registers listeners, builds the controls and fetches
 * the panorama asynchronously, and onPause undoes that work.
 */
package com.dorrevan.app.module.streetview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.DeviceOrientation;
import com.google.android.gms.location.DeviceOrientationListener;
import com.google.android.gms.location.DeviceOrientationRequest;
import com.google.android.gms.location.FusedOrientationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewSource;
import com.google.android.material.snackbar.Snackbar;
import com.pririlix.sunsurveyorcore.listeners.OrientationCalculator;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.services.LocationBroker;
import com.dorrevan.app.util.SystemGestureExclusion;
import com.dorrevan.experience.LocationExperience;
import com.dorrevan.experience.LocationExperienceManager;
import com.dorrevan.experience.PreferenceManagerProxy;
import com.dorrevan.scene.model.composite.CelestialSky;
import com.dorrevan.scene.util.SceneUtils;
import com.dorrevan.scene.view.SceneRenderer;
import com.dorrevan.scene.view.SceneTextureView;
import com.dorrevan.scene.view.SceneViewHUD;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.Logger;

import sky.RenderConfig;

import app.prefs.SettingsManager;

/**
 * The host activity must implement ReturnToMapListener, because the return button casts
 * getActivity() to it without a check.
 */
public class StreetViewFragment extends Fragment implements LocationBroker.LocationObserver, StreetViewPanorama.OnStreetViewPanoramaChangeListener, StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	public static final int DEFAULT_PROGRESS = 50;

	/**
	 * Written in the panorama-ready callback and read by the delayed error check posted in
	 * onResume. The 500 ms check only shows the error view if this flag is still false.
	 */
	private volatile boolean panoramaReady = false;

	private SceneTextureView sceneOverlay;
	private SceneViewHUD hudView;


	private ImageButton compassButton;
	private ImageButton galaxyButton;
	private Button fovButton;
	private SeekBar fovSlider;
	private TextView fovValueText;

	private SupportStreetViewPanoramaFragment panoramaFragment;

	private StreetViewPanorama panorama;
	/**
	 * Set to true before each move this fragment starts itself. onStreetViewPanoramaChange clears
	 * it after deciding whether to broadcast the move to LocationBroker.
	 */
	private boolean pendingMove = false; //flag to indicate a pending move to a new location
	/**
	 * These are static, so they are shared by every instance and outlive a recreated fragment.
	 * They hold the camera that is re-applied after a panorama move; applyCamera overwrites them
	 * with the live camera.
	 */
	private static float lastTilt = 0;
	private static float lastBearing = 0;
	private static float lastZoom = 0;

	private CelestialSky.SkyListener interpreterObserver = null;

	private SunMoonDataModel.DataModelListener sceneChangeListener = null;
	private final Handler handler = new Handler();

	/**
	 * Index 0 is the bearing and index 1 is minus tilt minus 90, both set in applyCamera. Index 2
	 * is never written, so it stays 0.
	 */
	private final float[] cameraAngles = new float[]{0, 0, 0};	// camera angles used by the HUD and scene overlay, defaults to 0,0,0

	// Sensor listeners used for scene motion
	private boolean sensorsActive = false;
	/**
	 * Only one of these three listeners should receive events at a time. startSceneMotion
	 * registers the chosen one, and stopSceneMotion unregisters all three.
	 */
	private final FilteredSensorListener filteredSensorListener = new FilteredSensorListener();
	private final RotationVectorListener rotationVectorListener = new RotationVectorListener();

	/**
	 * Starts at -1 so that the first applyCamera call with any zoom of 0 or more counts as a
	 * change and computes the FOV. It stays unchanged while the overlay has no size, so the FOV is
	 * computed again on the next call.
	 */
	private float lastAppliedZoom = -1;

	/**
	 * Builds device orientation from accelerometer (or gravity) and magnetometer readings. It
	 * moves the panorama camera only after a magnetic-field event, so camera updates follow the
	 * magnetometer rate.
	 */
	private class FilteredSensorListener implements SensorEventListener
	{
		// Determne smoothing (low pass filter) for the sensors and rotation matrix
		private final static float SMOOTHING = 0.05f;
		/**
		 * Weight of a new accelerometer sample in the first smoothing stage. Each output is 10%
		 * new reading and 90% previous value.
		 */
		private final float ALPHA = 0.1f;
		private final float ONE_MINUS_ALPHA = 1.0f - ALPHA;
		/**
		 * Weight of a new magnetic-field sample. At 0.075 the magnetic vector reacts more slowly
		 * than gravity does.
		 */
		private final float GYRO_ALPHA = 0.075f;
		private final float GYRO_ONE_MINUS_ALPHA = 1.0f - GYRO_ALPHA;

		// Sensor Log Data
		private final float[] gravity = new float[]{0,0,9.8f};
		/**
		 * gravity and geomagnetic start as non-zero vectors, so getRotationMatrix has usable input
		 * before the first real event of each type arrives.
		 */
		private final float[] geomagnetic = new float[]{0.5f,0,0};
		private boolean geomagneticUpdated = false;

		private final OrientationCalculator calculator = new OrientationCalculator();

		private float smoothedX = 0;
		private float smoothedY = 0;
		private float smoothedZ = 0;
		/**
		 * Unit vector that points opposite the doubly smoothed gravity. It goes to the calculator,
		 * while getRotationMatrix uses the singly filtered gravity array.
		 */
		private final float[] orientationGravity = new float[]{0,0,0};

		private final float[] rotationMatrix = new float[16];

		// Low-pass filter
		private void lowPassGravity(float[] input, float[] output, float[] storageOutput)
		{
			// The callers pass the same array as output and storageOutput, so this is an in-place
			// moving average. Each component reads its old value before overwriting it, so sharing
			// the array is harmless.
			storageOutput[0] = ALPHA * input[0] + ONE_MINUS_ALPHA * output[0];
			storageOutput[1] = ALPHA * input[1] + ONE_MINUS_ALPHA * output[1];
			storageOutput[2] = ALPHA * input[2] + ONE_MINUS_ALPHA * output[2];
		}

		/**
		 * Same in-place moving average as lowPassGravity, with GYRO_ALPHA as the weight. Here it
		 * is applied to magnetic-field samples.
		 */
		private void lowPassGeomagnetic(float[] input, float[] output, float[] storageOutput)
		{
			storageOutput[0] = GYRO_ALPHA * input[0] + GYRO_ONE_MINUS_ALPHA * output[0];
			storageOutput[1] = GYRO_ALPHA * input[1] + GYRO_ONE_MINUS_ALPHA * output[1];
			storageOutput[2] = GYRO_ALPHA * input[2] + GYRO_ONE_MINUS_ALPHA * output[2];
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int i)
		{

		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// Gravity takes two smoothing stages. For example, a steady reading of (0,0,9.8) keeps
			// gravity at (0,0,9.8), and smoothedZ becomes 0.49 after the first event. The vector
			// is normalised, so orientationGravity is already (0,0,-1).
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER || event.sensor.getType() == Sensor.TYPE_GRAVITY)
			{
				lowPassGravity(event.values, gravity, gravity);

				float tmpX = gravity[0];
				float tmpY = gravity[1];
				float tmpZ = gravity[2];

				smoothedX = tmpX * SMOOTHING + smoothedX * (1 - SMOOTHING);
				smoothedY = tmpY * SMOOTHING + smoothedY * (1 - SMOOTHING);
				smoothedZ = tmpZ * SMOOTHING + smoothedZ * (1 - SMOOTHING);

				// The vector is normalised, so only its direction matters to the calculator and
				// the growing magnitude of the smoothed values has no effect.
				float length = (float) Math.sqrt(smoothedX * smoothedX + smoothedY * smoothedY + smoothedZ * smoothedZ);

				orientationGravity[0] = -smoothedX / length;
				orientationGravity[1] = -smoothedY / length;
				orientationGravity[2] = -smoothedZ / length;

			}
			else
			{
				//Low-pass filter for the Magnetic Field to smooth it a little
				lowPassGeomagnetic(event.values, geomagnetic, geomagnetic);
				geomagneticUpdated = true;
			}

			// The flag is reset here, so each magnetic event causes at most one rotation-matrix
			// rebuild and camera move.
			if (geomagneticUpdated)
			{
				geomagneticUpdated = false;

				// Construct the Rotation Matrix from the sensor data
				SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);

				// Get the current Display Orientation
				Display display = ((Activity) getContext()).getWindow().getDecorView().getDisplay();
				// getDisplay() is null while the decor view is detached. Portrait rotation is then
				// assumed.
				int rotation = display != null ? display.getRotation() : Surface.ROTATION_0;

				calculator.setDisplayRotation(rotation);
				calculator.setGravityVector(orientationGravity);
				calculator.updateFromRotationMatrix(rotationMatrix);

				// panorama is null before the async callback and after onPause, so sensor events
				// in those periods only update the filters.
				if (panorama != null)
				{
					StreetViewPanoramaCamera camera = panorama.getPanoramaCamera();
					float pitch = (float) calculator.getPitch();
					float roll = (float) calculator.getCorrectedRoll();

					// Zoom is copied from the current camera, so sensor motion changes only tilt
					// (from pitch) and bearing (from corrected roll), and the FOV slider keeps
					// control of zoom. A duration of 0 jumps straight to the new camera.
					StreetViewPanoramaCamera.Builder newCamera = new StreetViewPanoramaCamera.Builder()
							.zoom(camera.zoom)
							.tilt(pitch)
							.bearing(roll);
					// move the camera
					panorama.animateTo(newCamera.build(), 0);
				}
			}
		}
	};

	/**
	 * Orientation comes from the rotation-vector sensor, and accelerometer or gravity events only
	 * update a smoothed gravity direction. Only rotation-vector events move the camera.
	 */
	private class RotationVectorListener implements SensorEventListener
	{
		private final static float SMOOTHING = 0.05f;

		private final OrientationCalculator calculator = new OrientationCalculator();

		private float smoothedX =0;
		private float smoothedY =0;
		private float smoothedZ =0;
		private final float[] gravity = new float[]{0,0,0};

		private final float[] rotationMatrix = new float[16];

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// A single smoothing stage is used with weight 0.05, on the raw event values. The
			// result is negated and normalised the same way as in FilteredSensorListener.
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER || event.sensor.getType() == Sensor.TYPE_GRAVITY)
			{
				float tmpX = event.values[0];
				float tmpY = event.values[1];
				float tmpZ = event.values[2];

				smoothedX = tmpX * SMOOTHING + smoothedX * (1 - SMOOTHING);
				smoothedY = tmpY * SMOOTHING + smoothedY * (1 - SMOOTHING);
				smoothedZ = tmpZ * SMOOTHING + smoothedZ * (1 - SMOOTHING);

				float length = (float) Math.sqrt(smoothedX * smoothedX + smoothedY * smoothedY + smoothedZ * smoothedZ);

				gravity[0] = -smoothedX / length;
				gravity[1] = -smoothedY / length;
				gravity[2] = -smoothedZ / length;

			}
			else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
			{

				// The rotation vector gives the rotation matrix directly, with no magnetometer
				// filtering. The gravity direction is still passed to the calculator next to the
				// matrix.
				SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

				// Get the current Display Orientation
				Display display = ((Activity) getContext()).getWindow().getDecorView().getDisplay();
				int rotation = display != null ? display.getRotation() : Surface.ROTATION_0;

				calculator.setDisplayRotation(rotation);
				calculator.setGravityVector(gravity);
				calculator.updateFromRotationMatrix(rotationMatrix);

				// The camera mapping is the same as in FilteredSensorListener: pitch sets tilt,
				// corrected roll sets bearing, and zoom is kept.
				if (panorama != null)
				{
					StreetViewPanoramaCamera camera = panorama.getPanoramaCamera();
					float pitch = (float) calculator.getPitch();
					float roll = (float) calculator.getCorrectedRoll();

					StreetViewPanoramaCamera.Builder newCamera = new StreetViewPanoramaCamera.Builder().zoom(camera.zoom).tilt(pitch).bearing(roll);

					// move the camera
					panorama.animateTo(newCamera.build(), 0);
				}
			}
		}
	}

	/**
	 * Gets orientation from the fused orientation provider, with an extra gravity sensor for the
	 * pitch calculation.
	 */
	private FusedOrientationListener fusedListener = new FusedOrientationListener();

	/**
	 * The single thread on which fused orientation callbacks arrive. It is shut down in onDestroy.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * One request object is reused for every fused registration. The builder argument is the
	 * requested sampling period.
	 */
	private DeviceOrientationRequest orientationRequest = new DeviceOrientationRequest.Builder(5000L).build();

	/**
	 * Copies only latitude and longitude into a Location with provider "StreetView". Altitude,
	 * time and accuracy stay unset.
	 */
	public static Location toLocation2(StreetViewPanoramaLocation svLocation)
	{
		Location location = new Location("StreetView");

		location.setLatitude(svLocation.position.latitude);
		location.setLongitude(svLocation.position.longitude);

		return location;
	}

	/**
	 * Drops every Location field except latitude and longitude.
	 */
	public static LatLng toLatLng(Location location)
	{
		return new LatLng(location.getLatitude(), location.getLongitude());
	}


	/**
	 * Callbacks from the fused provider arrive on the executor thread. Gravity arrives through
	 * onSensorChanged once the success callback in startSceneMotion has registered the sensor.
	 */
	private class FusedOrientationListener implements DeviceOrientationListener, SensorEventListener
	{
		private static final float SMOOTHING = 0.05f;

		private OrientationCalculator calculator = new OrientationCalculator();
		private final float[] scratchMatrix = new float[16];
		private final int[] buffer = new int[2];
		private int lastRotation = -1;

		private float smoothedX = 0;
		private float smoothedY = 0;
		private float smoothedZ = 0;
		private float[] gravity = new float[]{0,0,0};

		private final float[] rotationMatrix = new float[16];

		/**
		 * Set true only after the provider accepts the request and the gravity sensor is
		 * registered, and set false in stopSceneMotion. The posted camera update checks it.
		 */
		private boolean fusedActive = false;

		public boolean isFusedActive()
		{
			return fusedActive;
		}

		public void setFusedActive(boolean fusedActive)
		{
			this.fusedActive = fusedActive;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{

		}

		/**
		 * The provider calls this on the executor thread, so the camera work is posted to the
		 * fragment's handler. onPause removes callbacks that are still queued.
		 */
		@Override
		public void onDeviceOrientationChanged(@NonNull DeviceOrientation deviceOrientation)
		{
			// Update the panorama camera on the main thread
			handler.post(() -> {
				// Both conditions are checked when the runnable runs, not when it is posted. An
				// update queued just before stopSceneMotion or onPause therefore does nothing.
				if (outerFragment().panorama != null && fusedActive)
				{
					SensorManager.getRotationMatrixFromVector(rotationMatrix, deviceOrientation.getAttitude());

					// Get the current Display Orientation
					Display display = ((Activity) getContext()).getWindow().getDecorView().getDisplay();
					int rotation = display != null ? display.getRotation() : Surface.ROTATION_0;

					calculator.setDisplayRotation(rotation);
					calculator.setGravityVector(gravity);
					calculator.updateFromRotationMatrix(rotationMatrix);

					StreetViewPanoramaCamera camera = outerFragment().panorama.getPanoramaCamera();
					float pitch = (float) calculator.getPitch();
					// Bearing is taken straight from the provider's heading, not from the
					// calculator. Only pitch depends on the rotation matrix and gravity.
					float roll = deviceOrientation.getHeadingDegrees();

					StreetViewPanoramaCamera.Builder newCamera = new StreetViewPanoramaCamera.Builder().zoom(camera.zoom).tilt(pitch).bearing(roll);
					// move the camera
					outerFragment().panorama.animateTo(newCamera.build(), 0);
				}
			});
		}

		private StreetViewFragment outerFragment()
		{
			return StreetViewFragment.this;
		}

		/**
		 * Only accelerometer or gravity events update this listener's gravity direction. It is
		 * smoothed and normalised like the other listeners.
		 */
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER || event.sensor.getType() == Sensor.TYPE_GRAVITY)
			{
				float tmpX = event.values[0];
				float tmpY = event.values[1];
				float tmpZ = event.values[2];

				smoothedX = tmpX * SMOOTHING + smoothedX * (1 - SMOOTHING);
				smoothedY = tmpY * SMOOTHING + smoothedY * (1 - SMOOTHING);
				smoothedZ = tmpZ * SMOOTHING + smoothedZ * (1 - SMOOTHING);

				float length = (float) Math.sqrt(smoothedX * smoothedX + smoothedY * smoothedY + smoothedZ * smoothedZ);

				gravity[0] = -smoothedX / length;
				gravity[1] = -smoothedY / length;
				gravity[2] = -smoothedZ / length;
			}
		}
	}

	public interface ReturnToMapListener
	{
		void onReturnToMap();
	}
	
	/**
	 * The galaxy button cycles through the modes in declaration order and wraps from Celestial
	 * back to None.
	 */
	private enum GridMode
	{
		None,
		Horizontal,
		Celestial
	}

	/**
	 * Each mode writes both preference flags, so at most one of grid and celestial compass is on
	 * afterwards. The write reaches onSharedPreferenceChanged while this fragment is registered,
	 * and that forwards it to SettingsManager, which currentGridMode reads.
	 */
	private void applyGridMode(GridMode mode)
	{
		SharedPreferences prefs = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity());
		switch (mode)
		{
			case None:
				prefs.edit().putBoolean("camera_celestial_compass", false).putBoolean("camera_show_grid", false).apply();
				break;
			case Horizontal:
				prefs.edit().putBoolean("camera_celestial_compass", false).putBoolean("camera_show_grid", true).apply();
				break;
			case Celestial:
				prefs.edit().putBoolean("camera_celestial_compass", true).putBoolean("camera_show_grid", false).apply();
				break;
		}

		updateGridButton(galaxyButton, mode);
	}

	
	private GridMode currentGridMode()
	{
		// The grid flag is checked first, so if both flags are somehow set the mode reads as
		// Horizontal.
		if (SettingsManager.getInstance().isCameraShowGrid())
		{
			return GridMode.Horizontal;
		}
		else
		{
			if (SettingsManager.getInstance().isCameraCelestialCompass())
			{
				return GridMode.Celestial;
			}
			else
			{
				return GridMode.None;
			}
		}
	}

	/**
	 * The default branch is never reached, because the switch covers all three constants. It only
	 * satisfies the compiler's return check.
	 */
	private GridMode nextGridMode(GridMode mode)
	{
		switch (mode)
		{
			case None:
				return GridMode.Horizontal;
			case Horizontal:
				return GridMode.Celestial;
			case Celestial:
				return GridMode.None;
			default:
				return GridMode.None;
		}
	}

	/**
	 * The base angle is 90 degrees halved for each zoom step. The second angle takes half the
	 * base, scales its tangent by the aspect ratio and doubles it back. Example at zoom 1: base
	 * 45; in portrait with aspect 0.5 the result is {45, 23.4}. In landscape with aspect 2 the
	 * tangent is divided, giving 23.4 again, but returned as {23.4, 45}.
	 */
	private float[] computeFov(float zoom, float aspectRatio, boolean isLandscape)
	{
		float verticalFovDeg = (float) (90f / Math.pow(2, zoom));
		float horizontalFovDeg;
		
		// Portrait multiplies by the aspect ratio and returns {base, derived}. Landscape divides
		// and returns {derived, base}, so which element holds which angle depends on orientation.
		if (isLandscape)
		{
			float verticalFovRad = (float) Math.toRadians(verticalFovDeg);
			float horizontalFovRad = (float) (2 * Math.atan(Math.tan(verticalFovRad / 2) / aspectRatio));
			horizontalFovDeg = (float) Math.toDegrees(horizontalFovRad);
		}
		else
		{
			float verticalFovRad = (float) Math.toRadians(verticalFovDeg);
			float horizontalFovRad = (float) (2 * Math.atan(Math.tan(verticalFovRad / 2) * aspectRatio));
			horizontalFovDeg = (float) Math.toDegrees(horizontalFovRad);
			
			return new float[]{verticalFovDeg, horizontalFovDeg};
		}

		return new float[]{horizontalFovDeg, verticalFovDeg};
	}
	
	/**
	 * Inverse of the zoom formula: zoom = log2(90 / reference). A reference of 45 degrees gives
	 * zoom 1, and 22.5 gives zoom 2.
	 */
	private float zoomFromFov(float verticalFovDeg, boolean isLandscape, float aspectRatio)
	{
		float referenceFovDeg = verticalFovDeg;
		
		if (isLandscape)
		{
			float verticalFovRad = (float) Math.toRadians(verticalFovDeg);
			
			if (aspectRatio > 1)
			{
				float horizontalFovRad = (float) (2 * Math.atan(Math.tan(verticalFovRad / 2) / aspectRatio));
				float horizontalFovDeg = (float) Math.toDegrees(horizontalFovRad);
				referenceFovDeg = horizontalFovDeg;
			}
		}
		
		// A reference angle above 90 degrees gives a negative zoom.
		return (float) (Math.log(90.0 / referenceFovDeg) / Math.log(2));
	}
	
	/**
	 * Horizontal and None share the globe icon and differ only in tint. Celestial uses the filled
	 * galaxy icon.
	 */
	private void updateGridButton(ImageButton button, GridMode mode) {
		switch (mode) {
			case Horizontal:
				button.setImageResource(R.drawable.globe);
				button.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_highlight));
				break;
			case Celestial:
				button.setImageResource(R.drawable.galaxy_filled);
				button.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_highlight));
				break;
			case None:
				button.setImageResource(R.drawable.globe);
				button.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_brightest));
				break;
		}
	}

	/**
	 * Runs on every onResume and looks up the views again from the root view, because the FOV and
	 * compass controls live outside this fragment's own layout. Listeners are attached again each
	 * time.
	 */
	private void setupFovControls()
	{
		SceneRenderer renderer = sceneOverlay.getRenderer();
		renderer.setIsometric(false);

		SceneUtils.applyViewSettings(SceneUtils.ViewMode.AR);

		View rootView = getView().getRootView();

		View fovSliderContainer = rootView.findViewById(R.id.fov_slider_container);
		fovValueText = rootView.findViewById(R.id.fov_value_text);
		
		fovSlider = rootView.findViewById(R.id.fov_slider);
		// Progress runs from 0 to 100 and maps to zoom 0 to 3 at 33.33 steps per zoom unit. For
		// example, zoom 1.5 gives progress 49, and progress 100 gives zoom 3.0003.
		fovSlider.setMax(100);
		
		//max(100) mapped to zoom 3, so max(100) / 3.0 = multiplier
		//~33.33 = max(100) / 3
		//progress = zoom * 33.33f
		
		// Set initial slider position from current camera zoom if available
		if (panorama != null) {
			float currentZoom = panorama.getPanoramaCamera().zoom;
			// Zoom above 3 is clamped to full progress.
			int initialProgress = Math.min((int)(currentZoom * 33.33f), 100);
			fovSlider.setProgress(initialProgress);
		} else {
			// Default to the widest view if no panorama yet
			fovSlider.setProgress(0);
		}
		
		// Only changes made by the user are acted on. applyCamera also calls setProgress to follow
		// the camera, and those calls must not feed back into animateTo.
		fovSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (panorama != null && fromUser) {
					// Progress 50 gives zoom 1.5002, so a vertical base of about 31.8 degrees.
					float zoom = progress / 33.33f;
					StreetViewPanoramaCamera currentCam = panorama.getPanoramaCamera();
					// zoom 0-3 (0 ... wide, 3 - narrow)
					// Higher progress = higher zoom = narrower FOV
					StreetViewPanoramaCamera.Builder builder = new StreetViewPanoramaCamera.Builder(currentCam);
					builder.zoom(zoom);
					panorama.animateTo(builder.build(), 0);
					
					int width = sceneOverlay.getWidth();
					int height = sceneOverlay.getHeight();
					boolean isLandscape = width > height;
					float aspectRatio = (float) width / (float) height;

					// The label uses the same computeFov result as the overlay. Its two elements
					// are written in the order the format string shows.
					float[] fov = computeFov(zoom, aspectRatio, isLandscape);
					float hFov = fov[0];
					float vFov = fov[1];
					fovValueText.setText(String.format(Locale.getDefault(), "hFOV: %.1f° vFOV: %.1f°", vFov, hFov));
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		// Showing the panel first sets the slider from the live camera. Hiding it leaves the
		// camera as it is.
		fovButton = rootView.findViewById(R.id.street_fov_button);
		fovButton.setOnClickListener((v) -> {
			if (fovSliderContainer.getVisibility() == View.VISIBLE) {
				fovSliderContainer.setVisibility(View.GONE);
			} else {
				// Update slider position from current zoom when showing
				if (panorama != null) {
					// Zoom is clamped to 3 before it is converted, so progress never goes past
					// about 100.
					float zoom = Math.min(panorama.getPanoramaCamera().zoom, 3);
					int progress = (int)(33.33f * zoom);
					fovSlider.setProgress(progress);
					
					int width = sceneOverlay.getWidth();
					int height = sceneOverlay.getHeight();
					boolean isLandscape = width > height;
					float aspectRatio = (float) width / (float) height;

					float[] fov = computeFov(zoom, aspectRatio, isLandscape);
					float hFov = fov[0];
					float vFov = fov[1];
					fovValueText.setText(String.format(Locale.getDefault(), "hFOV: %.1f° vFOV: %.1f°", vFov, hFov));
				}

				fovSliderContainer.setVisibility(View.VISIBLE);
			}
		});

		Button resetButton = rootView.findViewById(R.id.fov_reset_button);
		Button closeButton = rootView.findViewById(R.id.fov_close_button);

		// The slider jumps to 0 at once while the camera zooms out over 300 ms. Does nothing until
		// the panorama exists.
		resetButton.setOnClickListener((v) -> {
			if (panorama != null) {
				fovSlider.setProgress(0);
				StreetViewPanoramaCamera currentCameraPosition = panorama.getPanoramaCamera();

				StreetViewPanoramaCamera.Builder builder = new StreetViewPanoramaCamera.Builder(currentCameraPosition);
				builder.zoom(0);

				panorama.animateTo(builder.build(), 300);
			}
		});

		closeButton.setOnClickListener((v) -> {
			fovSliderContainer.setVisibility(View.GONE);
		});

		compassButton = rootView.findViewById(R.id.street_compass_button);
		compassButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_brightest));
		// Toggles sensor-driven camera motion based on sensorsActive, and sets the tint to show
		// the new state.
		compassButton.setOnClickListener((v) -> {
			if (sensorsActive)
			{
				stopSceneMotion();
				compassButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_brightest));
			}
			else
			{
				startSceneMotion();
				compassButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_highlight));
			}
		});

		galaxyButton = rootView.findViewById(R.id.street_galaxy_button);
		updateGridButton(galaxyButton, currentGridMode());
		// The next mode comes from the stored preferences, not from the button's icon. A Snackbar
		// appears only when Celestial mode is entered, anchored to the time machine slider.
		galaxyButton.setOnClickListener((v) -> {
			GridMode next = nextGridMode(currentGridMode());
			applyGridMode(next);
			if (next == GridMode.Celestial) {
				Snackbar.make(getActivity().findViewById(android.R.id.content),
						R.string.celestial_mode_on,
						Snackbar.LENGTH_LONG)
						.setAnchorView(R.id.time_machine_slider).show();
			}
		});

		// Once the renderer is ready, render-config listeners are refreshed and the current time
		// is pushed, so the first frame matches the shared data model.
		renderer.runWhenInitialized(() -> {
			RenderConfig.getInstance().notifyListeners();
			renderer.updateTime(SunMoonDataModel.getSharedInstance());
		});
	}

	/**
	 * Does nothing on devices without a compass. Otherwise it uses accelerometer and magnetometer
	 * when the legacy setting is on or there is no rotation-vector sensor. If not, it uses the
	 * fused provider when the setting allows and plain rotation vector otherwise. Gravity is used
	 * where present, with the accelerometer as fallback.
	 */
	private void startSceneMotion()
	{
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS))
		{
			SensorManager mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

			boolean useLegacyCompass = SettingsManager.getInstance().isCameraUseLegacySensor();

			boolean useRotationVector = !useLegacyCompass && (mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null);
			boolean gravityPresent = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null;

			// Legacy path: both sensors feed filteredSensorListener at game rate.
			if (!useRotationVector)
			{
				mSensorManager.registerListener(filteredSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
				mSensorManager.registerListener(filteredSensorListener, mSensorManager.getDefaultSensor(gravityPresent ? Sensor.TYPE_GRAVITY : Sensor.TYPE_ACCELEROMETER),
				                                SensorManager.SENSOR_DELAY_GAME);
			}
			else
			{
				// A fused registration that is already live is not requested again.
				if (SettingsManager.getInstance().isGenOrientationUseFusedApi())
				{
					if (fusedListener.isFusedActive())
					{
						Logger.log("StreetViewFragment.startSceneMotion(): fused orientation - already listening");
					}
					else
					{
						StreetViewFragment thisFragment = this;
						FusedOrientationProviderClient orientationClient = LocationServices.getFusedOrientationProviderClient(getContext());
						// The fused request completes asynchronously, after sensorsActive has
						// already been set to true below. Both callbacks therefore check the flag
						// to learn whether stopSceneMotion ran first.
						orientationClient
								.requestOrientationUpdates(orientationRequest, executor, fusedListener)
								.addOnSuccessListener(void1 -> {
									Logger.log("StreetViewFragment: successfully added FusedOrientationProvider listener.");

									// Motion was switched off before the provider answered, so the
									// new registration is removed instead of being left running.
									if (!thisFragment.sensorsActive)
									{
										orientationClient.removeOrientationUpdates(thisFragment.fusedListener);
										return;
									}

									mSensorManager.registerListener(thisFragment.fusedListener,
									                                mSensorManager.getDefaultSensor(gravityPresent ? Sensor.TYPE_GRAVITY : Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
									thisFragment.fusedListener.setFusedActive(true);
								})
								.addOnFailureListener(e -> {
									// On failure, the fragment falls back to the rotation-vector
									// listener with the same sensors as the non-fused path, unless
									// motion has already been stopped.
									Logger.log("StreetViewFragment: error adding FusedOrientationProvider listener, using rotation vector.");
									if (!thisFragment.sensorsActive)
									{
										return;
									}

									mSensorManager.registerListener(thisFragment.rotationVectorListener,
									                                mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
									mSensorManager.registerListener(thisFragment.rotationVectorListener,
									                                mSensorManager.getDefaultSensor(gravityPresent ? Sensor.TYPE_GRAVITY : Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
								});
					}
				}
				else
				{
					// The rotation vector runs at game rate and gravity at the slower normal rate,
					// because gravity only feeds the pitch correction.
					mSensorManager.registerListener(rotationVectorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
					mSensorManager.registerListener(rotationVectorListener, mSensorManager.getDefaultSensor(gravityPresent ? Sensor.TYPE_GRAVITY : Sensor.TYPE_ACCELEROMETER),
					                                SensorManager.SENSOR_DELAY_NORMAL);
				}
			}
			// Set before any fused callback can run, and only on compass devices. On a device
			// without a compass, sensorsActive stays false.
			sensorsActive = true;
		}
	}

	/**
	 * Removes every path without checking which one is active. Removing a listener that was never
	 * registered has no effect, so one call covers all three listeners.
	 */
	private void stopSceneMotion()
	{
		Logger.log("StreetViewFragment.stopSceneMotion()");

		LocationServices.getFusedOrientationProviderClient(getContext()).removeOrientationUpdates(fusedListener);
		fusedListener.setFusedActive(false);

		SensorManager mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.unregisterListener(fusedListener);
		mSensorManager.unregisterListener(rotationVectorListener);
		mSensorManager.unregisterListener(filteredSensorListener);

		sensorsActive = false;
	}

	private void applyCamera(StreetViewPanoramaCamera camera) {
		lastTilt = camera.tilt;
		lastBearing = camera.bearing;
		lastZoom = camera.zoom;

		cameraAngles[0] = lastBearing;
		// Tilt 0 maps to -90, the same angle onCreateView gives the renderer at start. Tilt 30
		// maps to -120.
		cameraAngles[1] = -lastTilt - 90;

		// Only recompute the field of view when the zoom has changed
		boolean zoomChanged = lastZoom != lastAppliedZoom;

		// Before layout, width and height are 0. The aspect ratio is then 0/0, which is NaN, and
		// the orientation counts as portrait.
		int width = sceneOverlay.getWidth();
		int height = sceneOverlay.getHeight();
		boolean isLandscape = width > height;
		float aspectRatio = (float) width / (float) height;

		if (zoomChanged)
		{
			// For a 1080x1920 overlay at zoom 0: aspect 0.5625, base 90, derived 2·atan(0.5625) ≈
			// 58.7. The overlay gets 90 and the button shows 58.7°.
			float[] fov = computeFov(camera.zoom, aspectRatio, isLandscape);
			float verticalFov = fov[0];
			float hFovDeg = fov[1];

			sceneOverlay.setVerticalFieldOfView(verticalFov);

			// A NaN second angle means the overlay had no size. Only the button text is set then,
			// and lastAppliedZoom is left unchanged so the next call tries again.
			if (Float.isNaN(hFovDeg))
			{
				fovButton.setText(String.format(Locale.getDefault(), "%.1f°", verticalFov));
			}
			else
			{
				// Recorded only after a valid computation, so unchanged zoom skips this block on
				// later calls.
				lastAppliedZoom = camera.zoom;
				fovButton.setText(String.format(Locale.getDefault(), "%.1f°", hFovDeg));
				fovValueText.setText(String.format(Locale.getDefault(), "hFOV: %.1f° vFOV: %.1f°", hFovDeg, verticalFov));
				
				// Sync slider to current zoom value
				int sliderProgress = Math.min((int)(camera.zoom * 33.33f), 100);
				fovSlider.setProgress(sliderProgress);
			}
		}

		// Scroll and HUD update on every camera change, while the FOV work above runs only when
		// zoom changes.
		sceneOverlay.setScrollOffset(lastBearing, cameraAngles[1]);
		hudView.updateFromOrientation(cameraAngles);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_streetview, container, false);

		StreetViewFragment thisFragment = this;

		sceneOverlay = view.findViewById(R.id.street_view_scene_overlay);
		// Gives the renderer the angle that applyCamera produces for bearing 0 and tilt 0, so the
		// overlay lines up before the panorama reports a camera.
		sceneOverlay.getRenderer().runWhenInitialized(() -> {
			// set the initial view angle
			sceneOverlay.getRenderer().applyRotation(0.0f, -90.0f);
			sceneOverlay.requestRenderFrame();
		});

		// The panorama fragment is a child declared in the layout, so it is found here rather than
		// created. Its panorama is requested in onResume.
		panoramaFragment = (SupportStreetViewPanoramaFragment) getChildFragmentManager().findFragmentById(R.id.streetview_panorama_fragment);

		// Apply system gesture exclusions to the view
		view.post(() -> {
			// Deferred to the view's message queue so the exclusions are applied after inflation
			// finishes.
			SystemGestureExclusion.applyGestureExclusions(getContext(), view);
		});

		ImageButton returnToMapButton = view.findViewById(R.id.return_to_map_button);
		returnToMapButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.map_streetview_map_color));
		returnToMapButton.bringToFront(); // Ensure it's on top
		returnToMapButton.setOnClickListener((v) -> {
			ReturnToMapListener listener = (ReturnToMapListener) getActivity();
			listener.onReturnToMap();
		});

		// The render config is refreshed only when the declination really changes, because a refresh
		// rebuilds render state.
		sceneChangeListener = model -> {
			RenderConfig renderConfig = RenderConfig.getInstance();
			hudView.setTimezone(model.getTimeZone().getID());

			float declination = model.getResults().getMagneticDeclination();
			float lastDeclination = renderConfig.getWorldDeclination();
			renderConfig.setWorldDeclination(declination);
			renderConfig.setRotation(declination);

			if (lastDeclination != declination)
			{
				renderConfig.notifyListeners();
			}

			// Update the scene overlay with new time data
			sceneOverlay.getRenderer().updateTime(model);
			sceneOverlay.requestRenderFrame();
			hudView.invalidate();
		};

		return view;
	}

	/**
	 * Undoes onResume in reverse. Sensors and model listener go first, then the panorama
	 * reference, the broker and preference observers, and finally queued handler work.
	 */
	@Override
	public void onPause() {
		super.onPause();

		Logger.log("StreetViewFragment.onPause()");

		stopSceneMotion();
		SunMoonDataModel.getSharedInstance().removeListener(sceneChangeListener);

		sceneOverlay.setVisibility(View.GONE);

		// Clearing the reference makes the sensor listeners and onLocationUpdate skip camera work
		// until the next panorama callback.
		panorama = null; // release the street view panorama
		LocationBroker.getInstance().removeObserver(this);
		PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		sceneOverlay.onPause();

		// Drops the pending 500 ms error check, queued applyCamera calls and posted fused updates.
		// Those would otherwise run with panorama set to null.
		handler.removeCallbacksAndMessages(null);

		hudView.cancelPending();
	}

	/**
	 * Panorama, readiness flag and error timer are reset at every resume, because the panorama is
	 * fetched again asynchronously each time.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		Logger.log("StreetViewFragment.onResume()");

		panorama = null;
		panoramaReady = false;

		// Start a timer, if after 500ms the panorama isn't ready, show an error
		handler.postDelayed(() -> {
			// If the panorama callback has not run within 500 ms, the error view is shown and the
			// tool row hidden. onStreetViewPanoramaChange reverses this once a panorama loads.
			if (!panoramaReady && getView().findViewWithTag("errorView") != null && getView().getRootView() != null)
			{
				getView().findViewWithTag("errorView").setVisibility(View.VISIBLE);
				getView().getRootView().findViewById(R.id.street_view_tools).setVisibility(View.GONE);
			}
		}, 500);

		//set the activities screen orientation based on prefs.
		if (!SettingsManager.getInstance().isOverrideNeverLockOrientation() && !ActivityLocationSettings.isTablet(getContext(), getResources().getConfiguration().screenLayout))
		{
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			Logger.log("StreetViewFragment: locking orientation to portrait");
		}
		else
		{
			// Orientation is left free when the override setting is on or on tablets. All other
			// devices are locked to portrait.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		// The HUD lives in the activity's layout, so it is found from the root view and is only
		// available once this fragment is attached.
		hudView = getView().getRootView().findViewById(R.id.street_view_hud);

		String sunText = getString(R.string.act_details_sun) + ": ";
		String moonText = getString(R.string.act_details_moon) + ": ";
		hudView.setTimePrefixes(sunText, moonText);

		// Registered with the scene interpreter only after the renderer has initialised, because
		// the interpreter is reached through the renderer.
		interpreterObserver = hudView.getInterpreterObserver();

		sceneOverlay.getRenderer().runWhenInitialized(() -> sceneOverlay.getRenderer().getSceneInterpreter().addListener(interpreterObserver));

		// Preference changes, data-model changes and broker updates all start arriving from this
		// point and stop in onPause.
		PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
		SunMoonDataModel.getSharedInstance().addListener(sceneChangeListener);

		LocationBroker.getInstance().addObserver(this);

		// Needs panorama for the slider's starting position. At this point panorama has just been
		// cleared, so the slider starts at 0.
		setupFovControls();

		// Add listener for when scene initialization completes to hide loading dialog
		sceneOverlay.getRenderer().runWhenInitialized(() -> {
			// Posted to the handler so the loading dialog is hidden on that handler's thread. The
			// view is checked because the fragment may have lost it by then.
			handler.post(() -> {
				// Hide loading dialog when scene is ready
				if (getView() != null && getView().getRootView() != null)
				{
					View loadingDialog = getView().getRootView().findViewById(R.id.scene_loading_dialog);
					if (loadingDialog != null)
					{
						loadingDialog.setVisibility(View.GONE);
					}
				}
			});
		});
		
		// The first panorama change after resume comes from this fragment's own setPosition, so it
		// must not be broadcast back to LocationBroker.
		pendingMove = true;	// don't broadcast the initial panorama move
		// The callback stores the panorama, marks it ready and sets this fragment as its camera
		// and location listener. It then moves to the current experience's saved position and
		// camera.
		panoramaFragment.getStreetViewPanoramaAsync(streetViewPanorama -> {
			Logger.log("StreetViewFragment.onResume.onStreetViewPanoramaReady");

			panoramaReady = true;
			panorama = streetViewPanorama;
			panorama.setOnStreetViewPanoramaCameraChangeListener(this);
			panorama.setOnStreetViewPanoramaChangeListener(this);

			// show the street names overlay
			panorama.setStreetNamesEnabled(true);

			// Use current location to animate to initial position
			LocationExperience currentExperience = LocationExperienceManager.getInstance().getCurrentExperience();

			// The start position and camera come from the current location experience, and the
			// static last* fields are overwritten with its heading, tilt and zoom.
			Location loc1 = currentExperience.getPanoramaLocation().getObserverLocation().toLocation();
			lastBearing = currentExperience.getPanoramaLocation().getCameraHeading();
			lastTilt = currentExperience.getPanoramaLocation().getCameraTilt();
			lastZoom = currentExperience.getPanoramaLocation().getCameraZoom();

			// animate to initial position
			streetViewPanorama.setPosition(toLatLng(loc1), StreetViewSource.OUTDOOR);
			streetViewPanorama.animateTo(StreetViewPanoramaCamera.builder().bearing(lastBearing).tilt(lastTilt).zoom(lastZoom).build(), 500);

			// Applied once now for the camera before the animation, and again after 250 ms, when
			// the 500 ms animation is about halfway through.
			applyCamera(streetViewPanorama.getPanoramaCamera());
			handler.postDelayed(() -> applyCamera(panorama.getPanoramaCamera()), 250);

			// Show HUD when panorama is ready
			hudView.setVisibility(View.VISIBLE);
			sceneOverlay.setVisibility(View.VISIBLE);
		});

		// resume the scene overlay
		sceneOverlay.onResume();
	}

	/**
	 * SettingsManager is updated first, so its getters return the new value before view settings
	 * are applied again and render listeners are notified.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Logger.log("StreetViewFragment.onSharedPreferenceChanged()");

		SettingsManager.getInstance().onSharedPreferenceChanged(sharedPreferences, key);
		SceneUtils.applyViewSettings(SceneUtils.ViewMode.AR);

		RenderConfig.getInstance().notifyListeners();
		sceneOverlay.requestRenderFrame();
		hudView.invalidate();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		Logger.log("StreetViewFragment.onStop()");
	}

	/**
	 * The executor is shut down here and not in onPause, because the fragment keeps using it
	 * across pause and resume.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		executor.shutdown();
	}

	@Override
	public void onSourceUpdate(LocationBroker.LocationSource source, LocationBroker.LocationUpdateReason reason)
	{
	}

	/**
	 * The location argument is not used for the move. The position and camera come from the
	 * current experience, which is assumed to reflect the update.
	 */
	@Override
	public void onLocationUpdate(Location location, LocationBroker.LocationSource source, LocationBroker.LocationUpdateReason reason, String message)
	{
		Logger.log("StreetViewFragment handleNewLocation: " + source + " " + reason + " " + pendingMove);

		switch (reason)
		{
			// These updates were produced by onStreetViewPanoramaChange in this fragment. Acting
			// on them would move the panorama again and loop.
			case STREET_VIEW_MOVE:
				break;
			default:
				if (reason == LocationBroker.LocationUpdateReason.GPS_AUTO || reason == LocationBroker.LocationUpdateReason.GPS_REFRESH)
				{
					// ignore automatic GPS updates
				}
				else
				{
					// Set even when panorama is null. The first change after the panorama appears
					// is then treated as this fragment's own move.
					pendingMove = true;	// don't broadcast the resulting panorama move

					if (panorama != null)
					{
						LocationExperience currentExperience = LocationExperienceManager.getInstance().getCurrentExperience();

						// Overwrites the static camera fields, so the re-apply in
						// onStreetViewPanoramaChange restores this saved camera and not the user's
						// last view.
						Location loc1 = currentExperience.getPanoramaLocation().getObserverLocation().toLocation();
						lastBearing = currentExperience.getPanoramaLocation().getCameraHeading();
						lastTilt = currentExperience.getPanoramaLocation().getCameraTilt();
						lastZoom = currentExperience.getPanoramaLocation().getCameraZoom();

						panorama.setPosition(toLatLng(loc1), StreetViewSource.OUTDOOR);
						panorama.animateTo(StreetViewPanoramaCamera.builder().bearing(lastBearing).tilt(lastTilt).zoom(lastZoom).build(), 250);
					}
				}
				break;
		}
	}

	/**
	 * Handles when the Google Maps API changes the camera angle of the view
	 *
	 * @param camera the camera that has changed
	 */
	@Override
	public void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera camera) {
		// Sensor-driven animateTo calls and slider changes both arrive here, so applyCamera is the
		// single point that keeps the overlay aligned.
		applyCamera(camera);
	}

	/**
	 * Handles when the Google Maps API changes the location
	 *
	 * @param location the new location that we are moving to
	 */
	@Override
	public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location)
	{
		Logger.log("StreetViewFragment: onStreetViewPanoramaChange: " + pendingMove);

		// Returns early when the fragment has no view or its tool row and error view are missing.
		// No state changes in that case, including pendingMove.
		View view = getView();
		if (view == null) {
			return;	// Fragment view is not available
		}

		final View errorView = view.findViewWithTag("errorView");
		final View rootView = view.getRootView();
		final View streetViewTools = rootView != null ? rootView.findViewById(R.id.street_view_tools) : null;

		if (errorView == null || streetViewTools == null) {
			Logger.log("StreetViewFragment: Required views not found, view hierarchy may be invalid");
			return;	// Required views are not available
		}

		// A null location means no panorama is available near the requested position. pendingMove
		// is not cleared on this path, so the next successful change is not broadcast.
		if (location == null || location.position == null || panorama == null)
		{
			getView().findViewWithTag("errorView").setVisibility(View.VISIBLE);
			getView().getRootView().findViewById(R.id.street_view_tools).setVisibility(View.GONE);

			hudView.setVisibility(View.GONE);
			sceneOverlay.setVisibility(View.GONE);
		}
		else
		{
			getView().findViewWithTag("errorView").setVisibility(View.GONE);
			getView().getRootView().findViewById(R.id.street_view_tools).setVisibility(View.VISIBLE);

			// if this move wasn't requested by us,
			if (!pendingMove)
			{
				//update our location to where the GSV is
				LocationBroker.getInstance().updateLocation(toLocation2(location), LocationBroker.LocationSource.MANUAL, LocationBroker.LocationUpdateReason.STREET_VIEW_MOVE);
			}

			// Cleared after every successful change, so only the first change after a requested
			// move is held back from the broker.
			pendingMove = false;

			Logger.log("StreetViewFragment: onStreetViewPanoramaChange: animating to new location: ");

			// Re-apply the saved bearing, tilt and zoom, because moving to a new panorama can
			// reset the camera. lastBearing/lastTilt/lastZoom are read by this animateTo before
			// applyCamera overwrites them with the current camera.
			panorama.animateTo(StreetViewPanoramaCamera.builder().bearing(lastBearing).tilt(lastTilt).zoom(lastZoom).build(), 250);
			applyCamera(panorama.getPanoramaCamera());

			// Show HUD when panorama finishes loading
			hudView.setVisibility(View.VISIBLE);
			sceneOverlay.setVisibility(View.VISIBLE);

			// If the fragment is paused within these 600 ms, onPause removes this callback before
			// it can read a null panorama.
			handler.postDelayed(() -> applyCamera(panorama.getPanoramaCamera()), 600);    // reapply the camera once the move has settled
		}
	}
}

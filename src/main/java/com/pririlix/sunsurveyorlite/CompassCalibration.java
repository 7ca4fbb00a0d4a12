/*
 * Calibration screen, locked to portrait, that shows live accuracy text for the orientation
 * sensor, accelerometer and magnetometer beside a compass view set to display only accuracy and
 * sensor state. onCreate creates the controller and registers it with BaseActivity. It then builds
 * an OrientationSensorListener and a MotionSensorListener around one CoreView, each with a
 * callback that rewrites a status TextView. The listeners are registered with the SensorManager in
 * onResume and unregistered in onPause, while onStart and onStop bracket a Flurry session.
 */
package com.pririlix.sunsurveyorlite;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririlix.sunsurveyorcore.sensor.AccuracyCallback;
import com.pririlix.sunsurveyorcore.sensor.MotionSensorListener;
import com.pririlix.sunsurveyorcore.sensor.OrientationSensorListener;
import com.pririlix.sunsurveyorcore.sensor.ViewSensorListener;
import com.pririlix.sunsurveyorcore.util.DeviceInfo;
import com.pririlix.sunsurveyorcore.view.CoreView;
import com.pririlix.sunsurveyorlite.view.CompassView;

public class CompassCalibration extends BaseActivity {
	/**
	 * Reports the orientation sensor's accuracy into the cal_accuracy_orient text.
	 */
	private ViewSensorListener orientListener;
	/**
	 * Shared by the accelerometer and the magnetometer; its callback tells them apart by sensor
	 * type.
	 */
	private ViewSensorListener accelListener;
	/**
	 * Fetched once in onCreate and used by onResume and onPause to register and unregister both
	 * listeners.
	 */
	private SensorManager sensorManager;
	private CompassActivityController controller3;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The calibration screen is portrait only
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.act_compass_calibration);
		// The action bar exists only from API level 11, and getActionBar can still return null,
		// for example under a theme without one. Both are therefore checked before enabling the up
		// affordance.
		if (Build.VERSION.SDK_INT >= 11) {
			ActionBar bar = this.getActionBar();
			if (bar != null) {
				bar.setDisplayHomeAsUpEnabled(true);
			}
		}
		if (DeviceInfo.supportsHardwareAcceleration()) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		// Set before onStart because BaseActivity's lifecycle callbacks call the controller
		// directly.
		controller3 = new CompassActivityController(this);
		this.setController(controller3);
		controller3.initCompassView();
		CompassView cv = controller3.getCompassView();
		
		final TextView orientText = (TextView) this
				.findViewById(R.id.cal_accuracy_orient);
		final TextView magText = (TextView) this
				.findViewById(R.id.cal_accuracy_mag);
		final TextView accText = (TextView) this
				.findViewById(R.id.cal_accuracy_accel);
		sensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		
		// A single CoreView is shared by both listeners; it is built here rather than taken from
		// the controller.
		CoreView cView = new CoreView(controller3, this, this);

		orientListener = new OrientationSensorListener(cView);
		orientListener.initialize();
		// Maps each accuracy constant to the orientation label, a space and a status string, so
		// ACCURACY_MEDIUM gives sensor_orientation followed by sensor_status_medium. Any other
		// value leaves the text as it was, and a layout without this view is skipped.
		orientListener.setAccuracyCallback(new AccuracyCallback() {
			@Override
			public void onAccuracy(Sensor sensor, int accuracy) {
				if (orientText != null) {
					switch (accuracy) {
					case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
						orientText.setText(getResources().getString(
								R.string.sensor_orientation)
								+ " "
								+ getResources().getString(
										R.string.sensor_status_high));
						break;
					case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
						orientText.setText(getResources().getString(
								R.string.sensor_orientation)
								+ " "
								+ getResources().getString(
										R.string.sensor_status_medium));
						break;
					case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
						orientText.setText(getResources().getString(
								R.string.sensor_orientation)
								+ " "
								+ getResources().getString(
										R.string.sensor_status_low));
						break;
					case SensorManager.SENSOR_STATUS_UNRELIABLE:
						orientText.setText(getResources().getString(
								R.string.sensor_orientation)
								+ " "
								+ getResources().getString(
										R.string.sensor_status_unreliable));
						break;
					}
				}
			}
		});

		accelListener = new MotionSensorListener(cView);
		accelListener.initialize();
		// One callback serves two sensors: the sensor type chooses both the label and the target
		// TextView. Any type other than accelerometer or magnetic field leaves view null, so
		// nothing is written.
		accelListener.setAccuracyCallback(new AccuracyCallback() {
			@Override
			public void onAccuracy(Sensor sensor,
					int accuracy) {
				String text = null;
				TextView view = null;
				switch (sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER:
					text = getResources().getString(R.string.sensor_accelerometer);
					view = accText;
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					text = getResources().getString(R.string.sensor_magnetometer);
					view = magText;
					break;
				}
				if (view != null) {
					switch (accuracy) {
					// For example, a magnetic field report at ACCURACY_LOW sets magText to the
					// magnetometer label, a space and sensor_status_low.
					case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
						view.setText(text
								+ " "
								+ CompassCalibration.this.getResources().getString(
										R.string.sensor_status_high));
						break;
					case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
						view.setText(text
								+ " "
								+ CompassCalibration.this.getResources().getString(
										R.string.sensor_status_medium));
						break;
					case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
						view.setText(text
								+ " "
								+ CompassCalibration.this.getResources().getString(
										R.string.sensor_status_low));
						break;
					case SensorManager.SENSOR_STATUS_UNRELIABLE:
						view.setText(text
								+ " "
								+ CompassCalibration.this.getResources().getString(
										R.string.sensor_status_unreliable));
						break;
					}
				}
			}
		});

		// Calibration is prepared and compass use switched on before the settings are applied and
		// display mode 3 is set.
		controller3.prepareCalibration();
		controller3.setUseCompass(true);
		controller3.applyCompassSettings();
		controller3.setDisplayMode(3);
		// Sun and moon paths, labels, markers and info are hidden while accuracy and sensor
		// display are turned on, so the view shows only calibration state.
		cv.hideSunPath();
		cv.hideMoonPath();
		cv.setShowAccuracy(true);
		cv.hideLabels();
		cv.hideMarkers();
		cv.setShowSensors(true);
		cv.hideInfo();
		cv.setCompassEnabled(true);

	}

	/**
	 * Overrides BaseActivity, so the controller's menu is never built here; the calibration menu
	 * is inflated instead, and returning true makes it show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_calibration, menu);
		return true;
	}

	/**
	 * Both listeners are removed before super.onPause, which in BaseActivity pauses the
	 * controller.
	 */
	@Override
	public void onPause() {
		this.sensorManager.unregisterListener(orientListener);
		this.sensorManager.unregisterListener(accelListener);

		super.onPause();
	}

	/**
	 * accelListener is registered twice, once per sensor, so it receives both accelerometer and
	 * magnetometer events. Registration comes before super.onResume, which resumes the controller.
	 */
	@Override
	public void onResume() {
		this.sensorManager.registerListener(orientListener,
				this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);
		this.sensorManager.registerListener(accelListener,
				this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
		this.sensorManager.registerListener(accelListener,
				this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_GAME);
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The session is opened with the key from resources and closed in onStop.
		FlurryAgent.onStartSession(this, getResources().getString(
				R.string.flurry_api_key));
		FlurryAgent.onEvent("Activity_Calibration");

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}

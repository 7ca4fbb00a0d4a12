/*
 * Full-screen 3D compass screen that builds a CompassActivityController, hands it to BaseActivity
 * through setController, lays out act_compass and starts the compass view. While resumed, a
 * CompassAccuracyListener watches the magnetic field sensor and shows at most one accuracy warning
 * toast, because it is unregistered after its first report for a sensor other than the
 * accelerometer. The toast is kept in a field so onPause can cancel it. onStart and onStop open
 * and close a Flurry session around the visible life of the activity.
 */
package com.pririlix.sunsurveyorlite;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pririlix.sunsurveyorcore.sensor.AccuracyCallback;
import com.pririlix.sunsurveyorcore.sensor.CompassAccuracyListener;
import com.pririlix.sunsurveyorcore.util.DeviceInfo;
import com.pririlix.sunsurveyorlite.view.CompassView;

/**
 * 3D compass activity subclass which encapsulates the
 * full screen view of the 3d compass.
 */
public class Compass3D extends BaseActivity	{
	/**
	 * Holds the last warning toast shown by the accuracy callback. It stays null until one is
	 * shown, which is why onPause checks it before cancelling.
	 */
	private Toast toast;
	/**
	 * Registered on each resume. It is unregistered on pause, or after its first report for a
	 * sensor other than the accelerometer.
	 */
	CompassAccuracyListener listener = new CompassAccuracyListener();
	private CompassActivityController controller2;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only landscape on API levels below 11 gets the fullscreen flag; every other case keeps
		// the default window.
		if (getResources().getConfiguration().orientation ==
	            Configuration.ORIENTATION_LANDSCAPE &&
                Build.VERSION.SDK_INT < 11) {
	            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    }
		if (DeviceInfo.supportsHardwareAcceleration()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		// The controller must reach BaseActivity here, before onStart, because every lifecycle
		// callback there calls it without a null check.
		controller2 = new CompassActivityController(this);
        this.setController(controller2);
        controller2.setDisplayMode(0);
		setContentView(R.layout.act_compass);
		controller2.setupViews();
		controller2.setupControls();

		final ImageView info = (ImageView) findViewById(R.id.info_icon);
		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				// Opens Help with tabNumber set to 1 as an extra.
				final Intent intent = new Intent(Compass3D.this.getBaseContext(), Help.class);
				intent.putExtra("tabNumber", 1);
				startActivity(intent);
			}
		});
		
		controller2.setupToolbar();
		controller2.initCompassView();
		
		CompassView compView = controller2.getCompassView();
		compView.setCompassEnabled(true);
		compView.startCompass();

	}
	
	
	@Override
	protected void onPause() {
		// Cancel a toast that may still be showing
		if (toast != null) {
			toast.cancel();
		}
		((SensorManager) this.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(listener);
		super.onPause();
	}
	
	
	@Override
	protected void onResume() {
		// BaseActivity's onResume resumes the controller first, and only afterwards is the sensor
		// listener registered.
		super.onResume();
		final SensorManager sm = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		
		// Warn once about the accuracy reported for a non-accelerometer sensor
		listener.setCallback(new AccuracyCallback() {
			@Override
			public final void onAccuracy(final Sensor s, final int status) {
				// Accelerometer reports are ignored and keep the listener registered. Any other
				// sensor shows a toast for unreliable, low or medium status, with none for high,
				// and then unregisters. For example, a magnetic field report at ACCURACY_LOW shows
				// sensor_warning_low and stops further callbacks.
				switch (s.getType()) {
				case Sensor.TYPE_ACCELEROMETER:
					
					break;
				default:
					switch (status) {
					case SensorManager.SENSOR_STATUS_UNRELIABLE:
						(toast = Toast.makeText(Compass3D.this, R.string.sensor_warning_unreliable, Toast.LENGTH_LONG)).show();
						break;
					case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
						(toast = Toast.makeText(Compass3D.this, R.string.sensor_warning_low, Toast.LENGTH_LONG)).show();
						break;
					case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
						(toast = Toast.makeText(Compass3D.this, R.string.sensor_warning_medium, Toast.LENGTH_LONG)).show();
						break;
					}
					// We only care the first time we get called
					sm.unregisterListener(listener);
					break;
				}
			}
		});
		
		// Game-rate delivery from the default magnetic field sensor is what drives the accuracy
		// callback.
		sm.registerListener(listener,
				sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this,  getResources().getString(R.string.flurry_api_key));
		FlurryAgent.onEvent("Activity_3D_Compass");
		
	}


	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}

/*
 * Shows a compass in calibration mode with its bearing and a coloured magnetometer accuracy
 * indicator. onCreate sets up the compass view once. Each onResume picks a sensor path from the
 * compass sensor setting and the presence of a rotation vector sensor, then builds listeners that
 * feed rotation values to the compass and bearing text and report accuracy changes to the
 * indicator. onPause unregisters both listener fields; primaryListener is replaced on every
 * resume, so it has to be unregistered before the next resume creates a new one.
 */
package com.dorrevan.lite.app.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pririlix.sunsurveyorcore.listeners.OrientationSensorListener;
import com.pririlix.sunsurveyorcore.listeners.OrientationCallback;
import com.pririlix.sunsurveyorcore.listeners.RotationVectorSensorListener;
import com.pririlix.sunsurveyorcore.listeners.SensorAccuracyCallback;
import com.pririlix.sunsurveyorcore.listeners.SensorListenerBase;
import com.pririlix.sunsurveyorcore.listeners.SensorValuesCallback;
import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.lite.app.module.compass.CompassDelegate;
import com.dorrevan.lite.app.module.compass.CompassView;

import app.prefs.SettingsManager;

import logging.Logger;

public class Calibration extends AppCompatActivity
{
	/**
	 * Drives the compass view and bearing text; created anew in every onResume and unregistered in
	 * onPause.
	 */
	private SensorListenerBase primaryListener;
	/**
	 * Assigned only on the rotation vector path, where it exists just to receive accuracy reports
	 * from the accelerometer and magnetometer.
	 */
	private SensorListenerBase secondaryListener;

	/**
	 * Opaque ARGB tints for the accuracy circle; COLOR_LOW is shared by the low and unreliable
	 * states.
	 */
	private final static int COLOR_LOW = 0xFFFF2222;
	private final static int COLOR_HIGH = 0xFF44FF44;
	private final static int COLOR_MEDIUM = 0xFFFFFF22;
	
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // never change orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_calibration);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// enable hardware acceleration
		if (ActivityLocationSettings.useHardwareAcceleration())
        {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        CompassView calibrationCompassView = (CompassView) findViewById(R.id.calibration_compassview);
		
		// create compass delegate
        CompassDelegate delegate = new CompassDelegate(calibrationCompassView);
        delegate.setCalibrationMode(true);
        calibrationCompassView.setDelegate(delegate);
        
		calibrationCompassView.setFlagAllowPitch(false);
    	calibrationCompassView.setFlagDisplaySunData(false);
    	calibrationCompassView.setFlagShowSWE(true); // on
    	calibrationCompassView.setFlagShowSunMoonText(false);
    	calibrationCompassView.setFlagUseTrueNorth(false);
    	calibrationCompassView.setFlagDisplayBearing(false);
    	calibrationCompassView.setFlagAllowSizePlacementChange(false);
    	calibrationCompassView.setFillCompass(true);
		calibrationCompassView.pause();
		
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        switch (item.getItemId()) 
        {
	        case android.R.id.home:
	        	// go "back"
	        	finish();
	            return true;
	        default:
	            break;
        }
        // The default case also returns true, so every menu item is reported as handled, not only
        // Home.
        return true;
    }
    
	@Override
	public void onPause()
	{	
		SensorManager manager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
		// un-register the sensors we don't need in the background
		manager.unregisterListener(primaryListener);
		manager.unregisterListener(secondaryListener);

		// The listeners are unregistered before super.onPause, so no sensor callback arrives after
		// the activity has paused.
		super.onPause();
	}
	@Override
	public void onResume()
	{
		SensorManager manager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
		final CompassView calibrationCompassView = (CompassView) this.findViewById(R.id.calibration_compassview);
		final TextView calibrationBearingView = (TextView) findViewById(R.id.calibration_bearing);
    	// Example: the setting asks for the rotation vector but getDefaultSensor returns null for
    	// it, so this flag becomes true and the accelerometer plus magnetometer path is used
    	// anyway.
    	boolean useAccelerometer = false;
    	// the following settings fall back to the accelerometer and magnetometer
    	if(SettingsManager.getInstance().getCompassSensor() == SettingsManager.CompassSensor.MAGNETOMETER ||
    			SettingsManager.getInstance().getCompassSensor() == SettingsManager.CompassSensor.NONE ||
    			manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null)
    	{
    		useAccelerometer = true;
    	}

		if(useAccelerometer)
		{	
			primaryListener = new OrientationSensorListener(this, new SensorValuesCallback(){

				// called repeatedly with device rotation values (azimuth, pitch, roll)
			@Override
			public void onSensorValues(float[] values) {
				
				calibrationCompassView.setRotationMatrix(values);
				// values[0] is the azimuth, shown as the bearing text next to the compass.
				calibrationBearingView.setText(FormatUtil.formatDegrees(values[0]));
			}
			
			});
			// register the sensors we need using the SensorListener
			manager.registerListener(primaryListener, manager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER), OrientationCallback.SAMPLE_PERIOD_US);
			// Both sensors feed the same listener at the same sampling period, given in
			// microseconds as registerListener expects, so it can combine them into one
			// orientation.
			manager.registerListener(primaryListener, manager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD), OrientationCallback.SAMPLE_PERIOD_US);

			// Looked up once per resume and captured by the callback below, so the callback does
			// no view lookups.
			final TextView accuracyTextView = (TextView) findViewById(R.id.calibration_sensor_accuracy);
			final ImageView accuracyImageView = (ImageView) findViewById(R.id.calibration_sensor_accuracy_circle);
			
			// The listener is registered before the accuracy callback is attached, so an accuracy
			// report arriving in between would not reach the indicator.
			primaryListener.setActive(true);
			primaryListener.setAccuracyCallback(new SensorAccuracyCallback(){

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					
					Logger.log("Calibration: sensor: " + sensor.getName() + " accuracy: " + accuracy);
					
					// Only magnetometer accuracy changes the indicator; accelerometer accuracy is
					// logged and otherwise ignored.
					if(sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
					{
						// since the low-accuracy of some sensors will put the compass in the wrong position
						// we need to inform users of the danger
						if(accuracyTextView != null)
						switch(accuracy)
						{
						// Example: SENSOR_STATUS_ACCURACY_MEDIUM sets the medium text and the
						// yellow tint; a value matching none of the four cases leaves the text and
						// tint unchanged.
						case(SensorManager.SENSOR_STATUS_ACCURACY_HIGH):
							accuracyTextView.setText(getResources().getString(R.string.sensor_status_high));
							accuracyImageView.setColorFilter(COLOR_HIGH);
							break;
						case(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM):
							accuracyTextView.setText(getResources().getString(R.string.sensor_status_medium));
							accuracyImageView.setColorFilter(COLOR_MEDIUM);
							break;
						case(SensorManager.SENSOR_STATUS_ACCURACY_LOW):
							accuracyTextView.setText(getResources().getString(R.string.sensor_status_low));
							accuracyImageView.setColorFilter(COLOR_LOW);
							break;
						// Unreliable readings get the same red tint as low accuracy, with their
						// own text.
						case(SensorManager.SENSOR_STATUS_UNRELIABLE):
							accuracyTextView.setText(getResources().getString(R.string.sensor_status_unreliable));
							accuracyImageView.setColorFilter(COLOR_LOW);
							break;
						}	
					}
				}
				
			});
			
		}
		else // use rotation vector sensor
		{
			// create a listener for compensating sensors
			primaryListener = new RotationVectorSensorListener(this, new SensorValuesCallback(){

				// called repeatedly with device rotation values (azimuth, pitch, roll)
			@Override
			public void onSensorValues(float[] values) {
				
				// Same handling as the accelerometer path, so the view sees the same kind of
				// values whichever listener runs.
				calibrationCompassView.setRotationMatrix(values);
				calibrationBearingView.setText(FormatUtil.formatDegrees(values[0]));
			}
			
			});
			// register listener for rotation sensor
        	manager.registerListener(primaryListener, manager.getDefaultSensor(android.hardware.Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
        	// also a secondary listener is created, in order to get sensor-accuracy values
        	secondaryListener = new OrientationSensorListener(this, new SensorValuesCallback(){

				// sensor values are not used here
				@Override
				public void onSensorValues(float[] values) {
					
				}
				
				});

			// Same indicator views as the accelerometer path, so both paths update the same circle
			// and text.
			final TextView accuracyTextView = (TextView) findViewById(R.id.calibration_sensor_accuracy);
			final ImageView accuracyImageView = (ImageView) findViewById(R.id.calibration_sensor_accuracy_circle);
			
			// Its sensor values are discarded; this listener exists only for the accuracy
			// callback, since the rotation vector sensor is not used as the accuracy source here.
			secondaryListener.setActive(true);
			secondaryListener.setAccuracyCallback(new SensorAccuracyCallback(){

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					
					Logger.log("Calibration: sensor: " + sensor.getName() + " accuracy: " + accuracy);
					
					if(sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
					{
						// since the low-accuracy of some sensors will put the compass in the wrong position
						// we need to inform users of the danger
						if(accuracyTextView != null)
						switch(accuracy)
						{
						// Example: SENSOR_STATUS_ACCURACY_HIGH shows the high text and the green
						// tint.
						case(SensorManager.SENSOR_STATUS_ACCURACY_HIGH):
							accuracyTextView.setText(getResources().getString(R.string.sensor_status_high));
							accuracyImageView.setColorFilter(COLOR_HIGH);
							break;
						case(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM):
							accuracyTextView.setText(getResources().getString(R.string.sensor_status_medium));
							accuracyImageView.setColorFilter(COLOR_MEDIUM);
							break;
						case(SensorManager.SENSOR_STATUS_ACCURACY_LOW):
							accuracyTextView.setText(getResources().getString(R.string.sensor_status_low));
							accuracyImageView.setColorFilter(COLOR_LOW);
							break;
						case(SensorManager.SENSOR_STATUS_UNRELIABLE):
							accuracyTextView.setText(getResources().getString(R.string.sensor_status_unreliable));
							accuracyImageView.setColorFilter(COLOR_LOW);
							break;
						}	
					}
				}
				
			});
        	// also register accelerometer and magnetic sensor for accuracy-testing
        	manager.registerListener(secondaryListener, manager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER), OrientationCallback.SAMPLE_PERIOD_US);
        	// Registered after the callback is attached, unlike the primary listener above, so the
        	// first accuracy report can reach the indicator.
        	manager.registerListener(secondaryListener, manager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD), OrientationCallback.SAMPLE_PERIOD_US);

		}

		// super.onResume runs last, after every listener for this resume has been registered.
		super.onResume();

	}

}

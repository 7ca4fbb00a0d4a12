/*
 * Shows a compass dial that turns with the device heading, a numeric bearing and a coloured
 * indicator of magnetometer accuracy, as an aid to calibrating the compass. onResume picks one
 * heading source from the compass setting and the sensors present. The choices are an
 * accelerometer and magnetometer listener that also reports accuracy, the fused orientation
 * provider, or the rotation vector sensor; the last two are paired with a separate accuracy
 * listener. Every source writes to compassImage and bearingText, so both must be set before
 * registration. onPause removes every registration and pending UI update, and onDestroy shuts down
 * the executor that fused updates run on.
 */
package com.dorrevan.app.module;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.location.DeviceOrientationListener;
import com.google.android.gms.location.DeviceOrientationRequest;
import com.google.android.gms.location.FusedOrientationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.pririlix.sunsurveyorcore.listeners.AccelMagOrientationListener;
import com.pririlix.sunsurveyorcore.listeners.ConfigurableSensorListener;
import com.pririlix.sunsurveyorcore.listeners.OrientationCallback;
import com.pririlix.sunsurveyorcore.listeners.RotationVectorOrientationListener;
import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.module.help.Help;
import com.dorrevan.app.util.WindowInsetsHelper;
import com.dorrevan.scene.util.CompassBitmaps;

import app.prefs.SettingsManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.Logger;

public class Calibration extends AppCompatActivity {
    /**
     * Opaque ARGB colours for the accuracy circle; LOW serves both the unreliable status and the
     * low status.
     */
    private static final int COLOR_HIGH = 0xff44ff44;
    private static final int COLOR_MEDIUM = 0xffffff22;
    private static final int COLOR_LOW = 0xffff2222;

    /**
     * Heading listener, set in onResume or in registerRotationVectorListener and unregistered in
     * onPause.
     */
    private ConfigurableSensorListener rotationListener;

    /**
     * Used only for accuracy reports; set in registerAccuracyListener and unregistered in onPause.
     */
    private ConfigurableSensorListener accuracyListener;

    /**
     * Package-private so that OrientationListener can update these views directly.
     */
    ImageView compassImage;
    TextView bearingText;

    /**
     * Thread on which fused orientation updates are delivered; shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The sampling period is in microseconds: 5000 µs is 5 ms, which allows up to 200 heading
     * updates a second.
     */
    private final DeviceOrientationRequest orientationRequest = new DeviceOrientationRequest.Builder(5000).build();
    /**
     * Created on the main thread, so work posted to it runs on the UI thread; onPause clears it so
     * that no queued heading is applied after pause.
     */
    final Handler handler = new Handler();
    /**
     * One instance is used for every request and removal, so removeOrientationUpdates matches the
     * registration made earlier.
     */
    private final DeviceOrientationListener orientationListener = new OrientationListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate, so the window is laid out behind the
        // system bars; the insets listener below pads for them.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // Fixed to portrait, so turning the device while calibrating neither rotates the layout
        // nor recreates the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_calibration);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Hardware acceleration is turned on only when the shared location settings helper asks
        // for it.
        if (ActivityLocationSettings.useHardwareAcceleration()) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        ImageButton miniHelpButton = (ImageButton) findViewById(R.id.mini_help_button);
        miniHelpButton.setColorFilter(getResources().getColor(R.color.theme_highlight));
        miniHelpButton.setOnClickListener(v -> {
            startActivity(new Intent(this, Help.class));
        });

        compassImage = (ImageView) findViewById(R.id.calibration_compass_image);
        // The dial bitmap is drawn once with the localized cardinal abbreviations; heading changes
        // rotate the view and do not redraw it.
        Bitmap bitmap = CompassBitmaps.createCompassBitmap(this, 512, getString(R.string.compass_n_abbrev),
                getString(R.string.compass_s_abbrev), getString(R.string.compass_w_abbrev),
                getString(R.string.compass_e_abbrev));
        compassImage.setImageBitmap(bitmap);

        TextView videoLink = (TextView) findViewById(R.id.calibration_video_link);
        // Opens the calibration video in whatever app handles the VIEW intent.
        videoLink.setOnClickListener(v -> {
            Intent viewIntent =
                    new Intent("android.intent.action.VIEW",
                            Uri.parse("https://www.youtube.com/watch?v=28VpNkRF-7Y&t=65s"));
            startActivity(viewIntent);
        });

        WindowInsetsHelper.applyDefaultBarColors(this);

        // The toolbar takes the top inset and the bottom controls take the bottom system-bar inset
        // as their margin. The insets are returned unconsumed, so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(android.R.id.content),
                (v, windowInsets) -> {
                    int bottomInset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;

                    WindowInsetsHelper.applyTopInsetToToolbar(toolbar, windowInsets);

                    // keep the bottom controls clear of the bottom inset
                    View bottomControls = findViewById(R.id.bottom_controls);
                    if (bottomControls != null) {
                        ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) bottomControls.getLayoutParams());
                        params.bottomMargin = bottomInset;
                        bottomControls.setLayoutParams(params);
                    }
                    return windowInsets;
                });
    }

    private void registerRotationVectorListener() {
        SensorManager sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // values[0] is the heading in degrees, and the dial turns by its negative so that its
        // north mark keeps pointing north as the device turns. Example: a heading of 90 rotates
        // the image by -90.
        rotationListener = new RotationVectorOrientationListener(this, values -> {
            compassImage.setRotation(-values[0]);
            bearingText.setText(FormatUtil.formatDegrees(values[0]));
        });
        // Registered at the game delay rate, which delivers updates faster than the default UI
        // rate.
        sensorMgr.registerListener(rotationListener, sensorMgr.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Registers an AccelMagOrientationListener whose heading callback does nothing. It is there
     * for its magnetometer accuracy reports, which drive the text and the circle.
     */
    private void registerAccuracyListener() {
        final SensorManager sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The gravity sensor is preferred to the raw accelerometer when the device has one.
        boolean hasGravity = (sensorMgr.getDefaultSensor(Sensor.TYPE_GRAVITY) != null);
        accuracyListener = new AccelMagOrientationListener(this, values -> {
        });

        final TextView sensorAccuracy = (TextView) findViewById(R.id.calibration_sensor_accuracy);
        final ImageView indicatorCircle = (ImageView) findViewById(R.id.calibration_sensor_accuracy_circle);

        accuracyListener.setEnabled(true);
        accuracyListener.setAccuracyListener((sensor, accuracy) -> {
            Logger.log("Calibration: sensor: " + sensor.getName() + " accuracy: " + accuracy);
            // Only magnetometer accuracy changes the display. Reports from the other sensor are
            // only logged, and a status outside the four cases leaves the display as it was.
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && sensorAccuracy != null) {
                switch (accuracy) {
                    case SensorManager.SENSOR_STATUS_UNRELIABLE:
                        sensorAccuracy.setText(getResources().getString(R.string.sensor_status_unreliable));
                        indicatorCircle.setColorFilter(COLOR_LOW);
                        break;
                    case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                        sensorAccuracy.setText(getResources().getString(R.string.sensor_status_low));
                        indicatorCircle.setColorFilter(COLOR_LOW);
                        break;
                    case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                        sensorAccuracy.setText(getResources().getString(R.string.sensor_status_medium));
                        indicatorCircle.setColorFilter(COLOR_MEDIUM);
                        break;
                    case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                        sensorAccuracy.setText(getResources().getString(R.string.sensor_status_high));
                        indicatorCircle.setColorFilter(COLOR_HIGH);
                        break;
                }
            }
        });
        // sampling period in microseconds
        sensorMgr.registerListener(accuracyListener, sensorMgr.getDefaultSensor(hasGravity ? Sensor.TYPE_GRAVITY : Sensor.TYPE_ACCELEROMETER), OrientationCallback.SAMPLE_PERIOD_US);
        sensorMgr.registerListener(accuracyListener, sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), OrientationCallback.SAMPLE_PERIOD_US);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    public void onPause() {
        // Unregisters all three possible sources, whichever one onResume chose, then drops queued
        // UI posts before the base pause.
        SensorManager sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        FusedOrientationProviderClient orientationClient = LocationServices.getFusedOrientationProviderClient(this);
        if (orientationListener != null) {
            orientationClient.removeOrientationUpdates(orientationListener);
        }
        sensorMgr.unregisterListener(rotationListener);
        sensorMgr.unregisterListener(accuracyListener);
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Without the compass feature nothing is registered and the dial stays still. bearingText
        // is looked up first in either case, since every listener writes to it.
        final PackageManager packageManager = getPackageManager();
        final boolean hasCompass = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        bearingText = (TextView) findViewById(R.id.calibration_bearing);
        if (hasCompass) {
            SensorManager sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // The rotation vector path is taken only when the compass setting is neither
            // MAGNETOMETER nor NONE and the device has the sensor. Example: the setting
            // MAGNETOMETER takes the accelerometer and magnetometer branch even on a device with a
            // rotation vector sensor.
            boolean hasRotVecSensor = ((SettingsManager.getInstance().getCompassSensor() != SettingsManager.CompassSensor.MAGNETOMETER) && (SettingsManager.getInstance().getCompassSensor() != SettingsManager.CompassSensor.NONE) && (sensorMgr.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null));
            final boolean hasGravity = (sensorMgr.getDefaultSensor(Sensor.TYPE_GRAVITY) != null);

            if (!hasRotVecSensor) {
                // accelerometer / magnetometer heading, also reporting accuracy
                rotationListener = new AccelMagOrientationListener(this, values -> {
                    compassImage.setRotation(-values[0]);
                    bearingText.setText(FormatUtil.formatDegrees(values[0]));
                });
                sensorMgr.registerListener(rotationListener, sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
                sensorMgr.registerListener(rotationListener, sensorMgr.getDefaultSensor(hasGravity ? Sensor.TYPE_GRAVITY : Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);

                final TextView sensorAccuracy = (TextView) findViewById(R.id.calibration_sensor_accuracy);
                final ImageView indicatorCircle = (ImageView) findViewById(R.id.calibration_sensor_accuracy_circle);

                rotationListener.setEnabled(true);
                rotationListener.setAccuracyListener((sensor, accuracy) -> {
                    Logger.log("Calibration: sensor: " + sensor.getName() + " accuracy: " + accuracy);
                    if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && sensorAccuracy != null) {
                        switch (accuracy) {
                            case SensorManager.SENSOR_STATUS_UNRELIABLE:
                                sensorAccuracy.setText(getResources().getString(R.string.sensor_status_unreliable));
                                indicatorCircle.setColorFilter(COLOR_LOW);
                                break;
                            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                                sensorAccuracy.setText(getResources().getString(R.string.sensor_status_low));
                                indicatorCircle.setColorFilter(COLOR_LOW);
                                break;
                            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                                sensorAccuracy.setText(getResources().getString(R.string.sensor_status_medium));
                                indicatorCircle.setColorFilter(COLOR_MEDIUM);
                                break;
                            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                                sensorAccuracy.setText(getResources().getString(R.string.sensor_status_high));
                                indicatorCircle.setColorFilter(COLOR_HIGH);
                                break;
                        }
                    }
                });
            } else if (SettingsManager.getInstance().isGenOrientationUseFusedApi()) {
                FusedOrientationProviderClient orientationClient = LocationServices.getFusedOrientationProviderClient(this);
                orientationClient.removeOrientationUpdates(orientationListener); // avoid a duplicate registration
                // The task completes asynchronously and may finish after onPause, so each callback
                // checks the lifecycle state first.
                orientationClient.requestOrientationUpdates(orientationRequest, executor, orientationListener)
                        .addOnSuccessListener(unused -> {
                            Logger.log("Calibration.onResume(): successfully added FusedOrientationProvider listener.");
                            // If the activity is no longer resumed, the fused registration just
                            // added is removed again so that it does not run while paused.
                            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                                orientationClient.removeOrientationUpdates(orientationListener);
                                return;
                            }
                            // Fused updates supply the heading here, so only the accuracy listener
                            // is added.
                            registerAccuracyListener();
                        })
                        .addOnFailureListener(e -> {
                            Logger.log("Calibration.onResume(): error adding FusedOrientationProvider listener, using rotation vector.");
                            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
                            // Falls back to the rotation vector heading plus the accuracy
                            // listener, the same pair the non-fused branch uses.
                            registerRotationVectorListener();
                            registerAccuracyListener();
                        });
            } else {
                registerRotationVectorListener();
                registerAccuracyListener();
            }
        }
        super.onResume();
    }
}

/*
 * Shows a rendered sun and moon scene, either as an isometric compass view or over a live
 * back-camera preview, and keeps the scene aligned with how the device is held. startSceneMotion
 * picks one of three orientation sources: classic magnetometer plus gravity, the rotation vector,
 * or the fused orientation provider with a 1000 ms fallback. Each source writes the shared
 * rotationMatrix and orientationAngles, pushes a projection matrix to sceneView and refreshes the
 * display through updateHud. TouchHandler adds calibration and manual offsets on top of the sensor
 * values, while data-model and preference callbacks feed declination, time and layer settings into
 * RenderConfig and the renderer. onResume starts the camera, sensors and observers and onPause
 * tears them down, with the paused flag guarding asynchronous callbacks that arrive after pausing.
 */
package com.dorrevan.app.module.scene;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.camera2.interop.ExperimentalCamera2Interop;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.DeviceOrientation;
import com.google.android.gms.location.DeviceOrientationListener;
import com.google.android.gms.location.DeviceOrientationRequest;
import com.google.android.gms.location.FusedOrientationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.util.concurrent.ListenableFuture;
import com.pririlix.sunsurveyorcore.listeners.AccuracyForwardingSensorListener;
import com.pririlix.sunsurveyorcore.listeners.OrientationCalculator;
import com.pririlix.sunsurveyorcore.listeners.OrientationCallback;
import com.pririlix.sunsurveyorcore.listeners.SensorAccuracyCallback;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorcore.utility.AppFiles;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorcore.utility.GalleryHelper;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.dialog.DialogHelper;
import com.dorrevan.app.services.EventBus;
import com.dorrevan.app.util.SystemGestureExclusion;
import com.dorrevan.lite.app.dialog.AppDialogs;
import com.dorrevan.scene.model.composite.CelestialSky;
import com.dorrevan.scene.util.ScreenshotUtil;
import com.dorrevan.scene.view.SceneRenderer;
import com.dorrevan.scene.view.SceneTextureSurfaceWrapperView;
import com.dorrevan.scene.view.SceneViewHUD;

import app.prefs.SettingsManager;
import logging.Logger;
import camera.FovUtils;
import camera.FovCalculator;
import sky.RenderConfig;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fragment showing the scene either as a compass or as a live camera (AR) view.
 */
public class SceneViewFragment extends Fragment implements SunMoonDataModel.DataModelListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        EventBus.EventObserver {

    /**
     * Request code for the camera permission; onRequestPermissionsResult matches it to show or
     * hide the no-camera warning.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 100;

    /**
     * Request code used when a non-live screenshot needs write-storage permission; a grant retries
     * takeScreenshot(false).
     */
    private static final int WRITE_STORAGE_PERMISSION_REQUEST = 200;
    /**
     * Request code for the live-screenshot path; a grant retries takeScreenshot(true), and a
     * refusal still dispatches a null LIVE_SCREENSHOT_READY.
     */
    private static final int SCREENSHOT_PERMISSION_REQUEST = 300;

    /**
     * Camera stream view; made visible when a provider is bound and hidden again by unbindCamera.
     */
    private PreviewView previewView;
    /**
     * GL overlay that draws the scene; it receives projection matrices from the sensor listeners
     * and touch events from TouchHandler.
     */
    private SceneTextureSurfaceWrapperView sceneView;
    private SceneViewHUD sceneHud;

    /**
     * Compass-mode views: updateHud writes the bearing text and applyCalibration shows or hides
     * the calibration line.
     */
    private View compassBearingHolder;
    private TextView compassBearingDisplay;
    private TextView compassCalibrationDisplay;

    /**
     * Set by bindToLifecycle in bindPreview; setupZoom and updateCameraZoom return early while it
     * is null.
     */
    private Camera camera;
    /**
     * Cached after the first asynchronous fetch in bindCamera, so later binds skip the future.
     */
    private ProcessCameraProvider cameraProvider;
    /**
     * 4x4 matrix shared by all three sensor listeners; with 16 elements SensorManager fills it in
     * 4x4 form, which remapCoordinateSystem and setProjectionMatrix then take.
     */
    private float[] rotationMatrix = new float[16];
    /**
     * Angle triple written by whichever listener is active: slot 0 is the value updateHud and
     * applyManualRotation use as the bearing, slot 1 the vertical angle from the horizon, slot 2
     * the calculator's azimuth.
     */
    private float[] orientationAngles = new float[3];
    private SensorManager sensorManager;
    private RotationVectorListener rotationVectorListener = new RotationVectorListener();
    private ClassicSensorListener classicSensorListener = new ClassicSensorListener();
    /**
     * Registered on the magnetometer on every startSceneMotion that finds a compass, only to
     * forward accuracy changes to accuracyHandler.
     */
    private AccuracyForwardingSensorListener magneticListener = new AccuracyForwardingSensorListener();
    /**
     * Pinch detector built in onCreate; it is handed to TouchHandler only in Compass mode.
     */
    private ScaleGestureDetector scaleDetector;
    /**
     * The HUD's observer of the scene interpreter; created once in configureViewElements, added in
     * AR mode and removed when switching to Compass.
     */
    private CelestialSky.SkyListener interpreterObserver;
    /**
     * Created lazily in configureViewElements; onResume installs it on sceneView only after that
     * call.
     */
    private TouchHandler touchHandler;

    /**
     * Stays None until a constructor or setSceneMode sets it; onCreate and onResume log its name.
     */
    private com.dorrevan.scene.util.SceneUtils.ViewMode sceneMode = com.dorrevan.scene.util.SceneUtils.ViewMode.None;

    // Zoom modes
    private float initialZoomPct = -1.0f;
    /**
     * Calibration offsets in degrees set by applyCalibration; the yaw is added into the compass
     * bearing, and both are pushed to the renderer on its GL thread.
     */
    private float calibrationYaw = 0f;
    private float calibrationPitch = 0f;
    /**
     * Derived from the calibration pitch through renderer.percentToUnits in applyCalibration.
     */
    private float calibrationOffset = 0f; // in render units
    /**
     * Drag offsets in degrees, used only in ManualRotation mode; TouchHandler.setMode zeroes both
     * when leaving that mode.
     */
    private float manualYaw = 0f;
    private float manualPitch = 0f;
    // Zoom levels
    private float maxZoom = 1f; // e.g., 5x max
    /**
     * Zoom fields filled once by setupZoom: zoomRatio is the camera's starting ratio and the
     * anchor of the zoom-button cycle, maxZoom is clamped to 5, and midZoom becomes 2 only when
     * maxZoom exceeds 3.
     */
    private float zoomRatio = 1f; // default to 1x
    private float minZoom = 1f; // default to 1x until we know otherwise
    private float midZoom = 1f;
    /**
     * Ratio currently requested; it survives rebinding, so setupZoom reapplies it to each new
     * stream.
     */
    private float currentZoomRatio = 1f; // normal baseline
    /**
     * Shown in the HUD and the compass display; empty when both calibration offsets are zero.
     */
    private String calibrationText = ""; // show if there is calibration
    /**
     * Single worker thread that receives fused orientation callbacks; shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A no-argument Handler bound to the looper of the thread that constructs the fragment; it
     * carries the fused timeout, delayed layout work and fused HUD updates, and onPause clears
     * everything posted to it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Declination in degrees added to the sensor bearing; onDataChanged sets it to 0 while fused
     * orientation is in use.
     */
    private float magDeclination = 0f;
    private FusedOrientationListener fusedOrientationListener = new FusedOrientationListener();
    /**
     * Set by startSceneMotion and read by onDataChanged to decide whether declination is applied.
     */
    private boolean isUsingFusedOrientation = true;
    /**
     * Asks the fused provider for orientation with a sampling period of 5000 microseconds.
     */
    private DeviceOrientationRequest orientationRequest = new DeviceOrientationRequest.Builder(5000L).build();
    /**
     * True once the fused provider has either delivered its first event or hit the timeout. It is
     * reset to false each time fused updates start, so the timeout runnable acts at most once per
     * start.
     */
    private boolean fusedOrientationTimedOut = false;
    /**
     * Built in each constructor; posted 1000 ms after fused updates start and cancelled by the
     * first fused event.
     */
    private Runnable fusedOrientationTimeoutRunnable;

    /**
     * Set in onPause and cleared in onResume; the fused success callback checks it because it can
     * arrive after pausing.
     */
    private boolean paused = false;

    /**
     * Created on the first screenshot that needs a shutter sound and released in onDestroy.
     */
    private MediaActionSound shutterSound;

    /**
     * Starts far outside any real declination so the first comparison never matches by accident.
     */
    float lastWorldDeclination = -1000;

    /**
     * Receives accuracy changes forwarded by magneticListener and shows a sensor-accuracy warning.
     */
    private final SensorAccuracyCallback accuracyHandler = new SensorAccuracyHandler(this);


    /**
     * Both constructors build the same timeout runnable: if no fused event has arrived, it writes
     * false to the fused-API preference, then stops and restarts the sensors so the orientation
     * source is chosen again.
     */
    public SceneViewFragment() {
        fusedOrientationTimeoutRunnable = () -> {
            if (!fusedOrientationTimedOut) {
                Logger.log("SceneViewFragment: Fused orientation provider timeout - no sensor data received. Disabling and restarting with fallback.");
                fusedOrientationTimedOut = true;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                prefs.edit().putBoolean("gen_orientation_use_google_fused_orientation_api", false).apply();
                // Stop and restart to ensure fused API is not used on next attempt
                stopSceneMotion();
                // stopSceneMotion has just cleared the fused listener's listening flag, so
                // startSceneMotion does not take its "already listening" shortcut.
                startSceneMotion();
            }
        };
    }

    /**
     * The mode passed here decides in onCreate whether the camera permission is requested straight
     * away.
     */
    public SceneViewFragment(com.dorrevan.scene.util.SceneUtils.ViewMode mode) {
        super();
        sceneMode    = mode;

        fusedOrientationTimeoutRunnable = () -> {
            if (!fusedOrientationTimedOut) {
                Logger.log("SceneViewFragment: Fused orientation provider timeout - no sensor data received. Disabling and restarting with fallback.");
                fusedOrientationTimedOut = true;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                prefs.edit().putBoolean("gen_orientation_use_google_fused_orientation_api", false).apply();
                // Stop and restart to ensure fused API is not used on next attempt
                stopSceneMotion();
                startSceneMotion();
            }
        };
    }

    /**
     * True only when CAMERA is granted; checked before every camera bind.
     */
    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Looks up the warning from the window's root view rather than from the fragment's own view;
     * getView() must be non-null, so this only works after onCreateView.
     */
    private void hideNoCameraWarning() {
        getView().getRootView().findViewById(com.pririlix.sunsurveyorlite.R.id.no_camera_access_warning)
                .setVisibility(View.GONE);
    }
    /**
     * True only for ConnectionResult.SUCCESS; any other status sends startSceneMotion to the
     * rotation-vector listener.
     */
    private boolean isPlayServicesAvailable(Context context) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }
    /**
     * Requests through the hosting activity with CAMERA_PERMISSION_REQUEST, the code
     * onRequestPermissionsResult matches to show or hide the no-camera warning.
     */
    private void requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);
        }
    }

    /**
     * Stores the calibration angles, sends them to the renderer on its GL thread through
     * queueEvent, and updates the calibrate button tint and the calibration text. TouchHandler
     * calls it on every calibrating drag step, so yaw and pitch are absolute offsets, not deltas.
     */
    private void applyCalibration(float yaw, float pitch) {
        calibrationYaw = yaw;
        calibrationPitch = pitch;
        calibrationOffset = sceneView.getRenderer().percentToUnits(pitch);

        // The lambda reads the fields, not the parameters, so if several updates are queued each
        // one applies the latest stored values.
        sceneView.queueEvent(() -> {
            sceneView.getRenderer().setRotationOffset(calibrationYaw);
            sceneView.getRenderer().setVerticalPan(calibrationPitch);
        });

        // OK, update the scene bits depending on calibration
        View view = getView().getRootView();
        ImageButton calibrateBtn = view.findViewById(com.pririlix.sunsurveyorlite.R.id.live_calibrate_button);
        // The button turns to the highlight colour when either offset is non-zero; for example,
        // yaw 0 with pitch 1.5 still counts as calibrated.
        int calResId = yaw != 0 || pitch != 0 ? com.pririlix.sunsurveyorlite.R.color.theme_highlight : com.pririlix.sunsurveyorlite.R.color.theme_brightest;
        calibrateBtn.setColorFilter(ContextCompat.getColor(getContext(), calResId));
        boolean isCalibrated = (calibrationYaw != 0 || calibrationPitch != 0);
        // Only the yaw appears in the text; for example, yaw 3.2 with pitch 1 shows "cal Δ"
        // followed by the formatted 3.2 degrees.
        calibrationText = isCalibrated? String.format("cal \u0394 %s", FormatUtil.formatDegrees(calibrationYaw)) : "";

        // The text view is revealed only in Compass mode; in AR the text reaches the screen
        // through the HUD call in updateHud.
        if (sceneMode == com.dorrevan.scene.util.SceneUtils.ViewMode.Compass) {
            this.compassCalibrationDisplay.setVisibility(isCalibrated ? View.VISIBLE : View.GONE);
            this.compassCalibrationDisplay.setText(calibrationText);
        }
    }

    /**
     * Drives manual rotation. The bearing label adds the manual yaw to the sensor heading,
     * declination and calibration, so 100 + 10 + 5 + (-20) shows 95. The renderer receives the
     * manual angles on its GL thread and redraws.
     */
    private void applyManualRotation(float yaw, float pitch) {
        manualYaw = yaw;
        manualPitch = pitch;

        float bearing = orientationAngles[0] + magDeclination + calibrationYaw + manualYaw;
        compassBearingDisplay.setText(com.dorrevan.scene.util.SceneUtils.formatSunLabel(bearing));

        sceneView.queueEvent(() -> {
            sceneView.getRenderer().setHeadingAndPitch(manualYaw, manualPitch);
            sceneView.requestRender();
        });
    }

    /**
     * Reads the camera's zoom limits on the first stream only, then reapplies currentZoomRatio; it
     * is called each time the preview reports STREAMING.
     */
    private void setupZoom(Camera camera) {
        // Set zoom and FOV
        if (null == camera) {
            Logger.log("SceneViewFragment.setZoomAndFOV: camera is null");
            return;
        }

        // Read the camera's zoom range once
        if (this.initialZoomPct == -1f) {
            // initialZoomPct stays -1 until this block has run once, so later binds skip it and
            // keep the user's chosen ratio. Example: a camera reporting 0.6 to 10 gives minZoom
            // 0.6, maxZoom 5 and midZoom 2; one reporting 1 to 3 leaves midZoom at 1, so the cycle
            // has no mid step.
            CameraInfo info = camera.getCameraInfo();
            ZoomState zoomState = info.getZoomState().getValue();
            float zoomPct = zoomState.getLinearZoom();
            minZoom = zoomState.getMinZoomRatio();
            maxZoom = Math.min(5f, zoomState.getMaxZoomRatio());
            if (maxZoom > 3f) { // only include a mid-level if the max zoom leaves room for it
                midZoom = 2f;
            }
            // This local shadows the field; it is copied into both zoomRatio and currentZoomRatio
            // below.
            float zoomRatio = zoomState.getZoomRatio();

            initialZoomPct = zoomPct;
            this.zoomRatio = zoomRatio;
            currentZoomRatio = zoomRatio;

            Logger.log("SceneViewFragment: initial camera zoom pct: " + zoomPct + " ratio: " + zoomRatio + " min: " + minZoom + " max(clamped): " + maxZoom + " intermediate: " + midZoom);
        }

        updateCameraZoom(currentZoomRatio);
    }

    /**
     * Brings the camera and renderer in line with sceneMode. In AR it binds the camera or shows
     * the warning. It then sets isometric drawing for Compass and, once the renderer is ready,
     * notifies render-config listeners and loads the current model time.
     */
    private void updateCameraState() {
        // Change state based on camera/non-camera setting
        if (sceneMode == com.dorrevan.scene.util.SceneUtils.ViewMode.AR) {
            if (hasCameraPermission()) {
                hideNoCameraWarning();
                bindCamera();
            } else {
                this.showNoCameraWarning();
            }
        } else {
            hideNoCameraWarning();
        }

        SceneRenderer renderer = sceneView.getRenderer();
        renderer.setIsometric(sceneMode == com.dorrevan.scene.util.SceneUtils.ViewMode.Compass); // either iso or not
        com.dorrevan.scene.util.SceneUtils.applyViewSettings(sceneMode);

        // Deferred through runWhenInitialized so it runs after the renderer has been set up.
        renderer.runWhenInitialized(() -> {
            RenderConfig.getInstance().notifyListeners();
            renderer.updateTime(SunMoonDataModel.getSharedInstance());
        });
    }

    /**
     * Uses the same root-view lookup as hideNoCameraWarning.
     */
    private void showNoCameraWarning() {
        getView().getRootView().findViewById(com.pririlix.sunsurveyorlite.R.id.no_camera_access_warning)
                .setVisibility(View.VISIBLE);
    }

    /**
     * The first call fetches the process camera provider asynchronously and binds once the future
     * resolves on the main executor; later calls bind straight away with the cached provider.
     */
    private void bindCamera() {
        if (null == this.cameraProvider) { // get first
            final ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                    ProcessCameraProvider.getInstance(getContext());
            // If the future fails, the exception is swallowed and cameraProvider stays null, so
            // the next bindCamera tries the fetch again.
            cameraProviderFuture.addListener(() -> {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    previewView.setVisibility(View.VISIBLE);

                    bindPreview(cameraProvider, previewView);

                    // Stored once bindPreview returns, since bindPreview handles its own bind
                    // failures.
                    this.cameraProvider = cameraProvider;
                } catch (ExecutionException | InterruptedException e) {
                    // Ignored: the camera stays unbound
                }
            }, ContextCompat.getMainExecutor(getContext()));
        } else {
            previewView.setVisibility(View.VISIBLE);
            bindPreview(cameraProvider, previewView);
        }
    }

    /**
     * Registers an orientation source, but only when the device reports a compass; without one
     * nothing is registered and the scene gets no orientation updates. The classic listener is
     * used when the legacy setting is on or there is no rotation-vector sensor. Otherwise the
     * fused provider is used if it is enabled and Play services are available, and the rotation
     * vector if not. Each source is paired with the gravity sensor, or with the accelerometer when
     * gravity is missing.
     */
    private void startSceneMotion() {
        Logger.log("SceneViewFragment.startSceneMotion()");
        PackageManager packageManager = getActivity().getPackageManager();
        boolean hasCompass = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        if (hasCompass) {
            boolean useClassicSensors = SettingsManager.getInstance().isCameraUseLegacySensor() ||
                    sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null;
            boolean hasGravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null;
            if (useClassicSensors) {
                Logger.log("SceneViewFragment.startSceneMotion(): using Classic Sensors");
                sensorManager.registerListener(classicSensorListener,
                        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_GAME);
                sensorManager.registerListener(classicSensorListener,
                        sensorManager.getDefaultSensor(hasGravity ? Sensor.TYPE_GRAVITY : Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_GAME);
                isUsingFusedOrientation = false;
            } else {
                // The fused path is asynchronous: success registers gravity and arms the timeout,
                // while failure falls back to the rotation vector.
                if (SettingsManager.getInstance().isGenOrientationUseFusedApi() && isPlayServicesAvailable(getContext())) {
                    // Prevents a second fused request when startSceneMotion runs while already
                    // listening, for example from setSceneMode, which calls it without stopping
                    // first.
                    if (fusedOrientationListener.isListening()) {
                        Logger.log("SceneViewFragment.startSceneMotion(): fused orientation - already listening");
                    } else {
                        FusedOrientationProviderClient fusedOrientationProviderClient =
                                LocationServices.getFusedOrientationProviderClient(getContext());

                        // Fused callbacks arrive on the single-thread executor, not on the main
                        // thread.
                        fusedOrientationProviderClient.requestOrientationUpdates(
                                        orientationRequest,
                                        executor,
                                        fusedOrientationListener)
                                .addOnSuccessListener((aVoid) -> {
                                    Logger.log("SceneViewFragment.startSceneMotion(): successfully added FusedOrientationProvider listener.");
                                    // The success callback can arrive after onPause; checking
                                    // paused keeps sensors from being registered on a paused
                                    // fragment.
                                    if (!paused) {
                                        // Gravity or accelerometer samples feed the fused
                                        // listener's own gravity vector, which serves only the
                                        // calculator's pitch and azimuth; the heading comes from
                                        // the fused provider.
                                        sensorManager.registerListener(fusedOrientationListener,
                                                sensorManager.getDefaultSensor(hasGravity ? Sensor.TYPE_GRAVITY : Sensor.TYPE_ACCELEROMETER),
                                                SensorManager.SENSOR_DELAY_GAME);
                                        isUsingFusedOrientation = true;
                                        fusedOrientationListener.setListening(true);
                                        // Re-arms the timeout flag for this start; the runnable
                                        // posted next falls back to other sensors unless a fused
                                        // event clears it within 1000 ms.
                                        fusedOrientationTimedOut = false;
                                        // Fall back to other sensors if no orientation data arrives in time
                                        uiHandler.postDelayed(fusedOrientationTimeoutRunnable, 1000);
                                    } else {
                                        Logger.log("SceneViewFragment.startSceneMotion(): is Pausing.. so not doing anything");
                                    }
                                })
                                .addOnFailureListener((e) -> {
                                    // On failure, the same rotation-vector and gravity pair as the
                                    // plain branch is registered.
                                    Logger.log("SceneViewFragment: error adding FusedOrientationProvider listener, using rotation vector.");
                                    sensorManager.registerListener(rotationVectorListener,
                                            sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                                            SensorManager.SENSOR_DELAY_GAME);
                                    sensorManager.registerListener(rotationVectorListener,
                                            sensorManager.getDefaultSensor(hasGravity ? Sensor.TYPE_GRAVITY : Sensor.TYPE_ACCELEROMETER),
                                            SensorManager.SENSOR_DELAY_GAME);
                                    isUsingFusedOrientation = false;
                                });
                    }
                } else {
                    Logger.log("SceneViewFragment.startSceneMotion(): using Rotation Vector");
                    sensorManager.registerListener(rotationVectorListener,
                            sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                            SensorManager.SENSOR_DELAY_GAME);
                    sensorManager.registerListener(rotationVectorListener,
                            sensorManager.getDefaultSensor(hasGravity ? Sensor.TYPE_GRAVITY : Sensor.TYPE_ACCELEROMETER),
                            SensorManager.SENSOR_DELAY_GAME);
                    isUsingFusedOrientation = false;
                }
            }
            // The magnetometer listener is registered for every compass path, classic included, so
            // accuracy warnings can appear whatever source is in use; it uses
            // OrientationCallback's sample period rather than the game delay.
            magneticListener.setAccuracyListener(accuracyHandler);
            sensorManager.registerListener(magneticListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    OrientationCallback.SAMPLE_PERIOD_US);
        }
    }

    /**
     * Unbinds all use cases and stops observing the stream state, so a later bindPreview starts
     * with a single observer. Both fields are null-checked, so it can run before any bind.
     */
    private void unbindCamera() {
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        if (previewView != null) {
            previewView.getPreviewStreamState().removeObservers(this);
            previewView.setVisibility(View.GONE);
        }
    }

    /**
     * Unregisters every listener whether or not it was registered, so callers need not know which
     * source startSceneMotion chose. It also clears the fused listening flag, so the next start
     * requests fused updates again.
     */
    private void stopSceneMotion() {
        Logger.log("SceneViewFragment.stopSceneMotion()");

        FusedOrientationProviderClient fusedOrientationProviderClient = LocationServices.getFusedOrientationProviderClient(getContext());
        fusedOrientationProviderClient.removeOrientationUpdates(fusedOrientationListener);
        fusedOrientationListener.setListening(false);
        sensorManager.unregisterListener(fusedOrientationListener);
        sensorManager.unregisterListener(rotationVectorListener);
        sensorManager.unregisterListener(classicSensorListener);
        if (null != magneticListener) {
            sensorManager.unregisterListener(magneticListener);
        }
    }

    /**
     * Switching to None through setMode also zeroes any manual offsets.
     */
    private void resetTouchMode() {
        if (null != touchHandler) {
            touchHandler.setMode(TouchMode.None);
        }
    }

    /**
     * Saves a screenshot of the activity to the gallery. Below API 29 it first needs write-storage
     * permission. After an earlier refusal it only shows the explanation dialog; otherwise it
     * requests the permission with a code that remembers liveScreenshot and returns, and the
     * permission result calls back in. For live shots, a LIVE_SCREENSHOT_READY event carries the
     * saved file, or null on a save error.
     */
    private void takeScreenshot(boolean liveScreenshot) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q && // We don't need the storage permission on API 29+
                ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (storageDenied) {
                DialogHelper.showScreenshotPermission(getContext(), null);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Logger.log("requestWriteExternalStoragePermission(): Displaying write external storage rationale to provide additional context.");
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        liveScreenshot ? SCREENSHOT_PERMISSION_REQUEST : WRITE_STORAGE_PERMISSION_REQUEST);
            } else {
                Logger.log("requestWriteExternalStoragePermission(): Requesting write external storage permission directly");
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        liveScreenshot ? SCREENSHOT_PERMISSION_REQUEST : WRITE_STORAGE_PERMISSION_REQUEST);
            }
            // The capture resumes from onRequestPermissionsResult once the user answers.
            return;
        }

        // The shutter sound plays only where the platform requires it; the player is created on
        // first use and then reused.
        if (CameraInfo.mustPlayShutterSound()) {
            if (null == shutterSound) {
                shutterSound = new MediaActionSound();
            }
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        }

        ScreenshotUtil.captureScreenshot(getActivity(), new ScreenshotUtil.ScreenshotCallback() {
            @Override
            public void onError(String errorMessage) {
                // The screen could not be captured
                DialogHelper.showScreenshotPermission(getContext(), null);
            }
            @Override
            public void onSuccess(Bitmap screenshot) {
                try {
                    final String filename = AppFiles.createTimestampedName(".jpg");
                    File imageFile;
                    // API 29 and up saves through saveImageToGallery; older versions use
                    // saveImageWithGps and pass the model's current location.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        imageFile = GalleryHelper.saveImageToGallery(SceneViewFragment.this.getContext(), screenshot, filename, SceneViewFragment.this.getResources().getString(com.pririlix.sunsurveyorlite.R.string.app_name), SceneViewFragment.this.getResources().getString(com.pririlix.sunsurveyorlite.R.string.details_sent_with));
                    } else {
                        imageFile = GalleryHelper.saveImageWithGps(SceneViewFragment.this.getActivity(), screenshot, filename, SunMoonDataModel.getSharedInstance().getLocation(), SceneViewFragment.this.getResources().getString(com.pririlix.sunsurveyorlite.R.string.app_name), SceneViewFragment.this.getResources().getString(com.pririlix.sunsurveyorlite.R.string.details_sent_with));
                    }
                    Logger.log("SceneViewFragment.CompleteScreenshotUtil.ScreenshotCallback().onScreenshotTaken: saved to gallery: " + filename + " path: " + imageFile.getAbsolutePath());

                    // The confirmation shows the file name and is anchored to the time slider.
                    Snackbar.make(SceneViewFragment.this.getActivity().findViewById(android.R.id.content),
                                    SceneViewFragment.this.getResources().getString(com.pririlix.sunsurveyorlite.R.string.screenshot_save_message) + filename,
                                    Snackbar.LENGTH_LONG)
                            .setAnchorView(com.pririlix.sunsurveyorlite.R.id.time_machine_slider)
                            .show();

                    // Only the live path dispatches, with the saved file as payload.
                    if (liveScreenshot) {
                        EventBus.getInstance().dispatch(EventBus.EventType.LIVE_SCREENSHOT_READY, imageFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.log("SceneViewFragment.CompleteScreenshotUtil.ScreenshotCallback().onScreenshotTaken: error creating screenshot: " + e.getMessage());
                    // A null payload tells the live-screenshot requester that saving failed, so it
                    // still gets a reply.
                    if (liveScreenshot) {
                        EventBus.getInstance().dispatch(EventBus.EventType.LIVE_SCREENSHOT_READY, null);
                    }
                }
            }
        });
    }

    /**
     * Requests a zoom ratio, then recomputes the field of view the overlay must match. It reads
     * the zoom state's ratio, gets the zoomed horizontal and vertical FOV, scales each for
     * letterbox or pillarbox against the preview size, and hands both to sceneView. It returns
     * early while camera is null, such as before the first bind.
     */
    @OptIn(markerClass = ExperimentalCamera2Interop.class)
    private void updateCameraZoom(float zoomRatio) {
        if (null == camera) {
            Logger.log("SceneViewFragment.updateCameraZoomWithZoomRatio: mCamera is null!");
            return;
        }

        CameraControl control = camera.getCameraControl();
        CameraInfo info = camera.getCameraInfo();

        // The zoom state is read right after the request, and its ratio, not the requested one,
        // feeds the FOV math.
        control.setZoomRatio(zoomRatio);
        ZoomState zS = info.getZoomState().getValue();
        float adjustedZoomRatio = zS.getZoomRatio();
        Logger.log("SceneViewFragment: camera zoom: new ratio: " + zoomRatio +
                " zS: lz: " + zS.getLinearZoom() +
                " zr: " + zS.getZoomRatio() +
                " minzr: " + zS.getMinZoomRatio() +
                " maxzr: " + zS.getMaxZoomRatio());

        // Now adjust the renderer
        Camera2CameraInfo camera2Info = Camera2CameraInfo.from(info);
        FovCalculator zoomMath = FovCalculator.create(camera2Info);
        float cropWidth = zoomMath.getZoomedHFov(adjustedZoomRatio);
        float cropHeight = zoomMath.getZoomedVFov(adjustedZoomRatio);

        float originalHFOV = (float)Math.toDegrees(FovUtils.getHorizontalFov(camera2Info));
        float originalVFOV = (float)Math.toDegrees(FovUtils.getVerticalFov(camera2Info));
        float zoomHFOV = zoomMath.getZoomedHFov(adjustedZoomRatio);
        float zoomVFOV = zoomMath.getZoomedVFov(adjustedZoomRatio);

        Logger.log(String.format("SceneViewFragment: camera zoom:  glWxglH: %d %d cxWxH: %d %d",
                sceneView.getWidth(), sceneView.getHeight(), previewView.getWidth(), previewView.getHeight()));

        // Falls back to the overlay's size when the preview has not been laid out yet and reports
        // 0.
        int sceneW = previewView.getWidth() == 0 ? sceneView.getWidth() : previewView.getWidth();
        int sceneH = previewView.getHeight() == 0 ? sceneView.getHeight() : previewView.getHeight();

        // The letterbox scale adjusts the vertical FOV and the pillarbox scale the horizontal one.
        float aspectRatio = zoomMath.getLetterboxScale(sceneW, sceneH);
        float aspectRatioVFOV = zoomMath.getPillarboxScale(sceneW, sceneH);
        float adjustedVFOV = zoomMath.scaleVertical(cropHeight, aspectRatio);
        float adjustedHFOV = zoomMath.scaleHorizontal(cropWidth, aspectRatioVFOV);

        Logger.log("SceneViewFragment: camera zoom: hFOV: " + originalHFOV + " vFOC: " + originalVFOV +
                " ZoomHFOV: " + zoomHFOV + " zoomVFOV: " + zoomVFOV);

        // Receives both the camera's unzoomed FOV in degrees and the zoomed, aspect-adjusted FOV.
        sceneView.onFovChanged(previewView.getWidth(), previewView.getHeight(), originalHFOV, originalVFOV, adjustedHFOV, adjustedVFOV);
        sceneView.requestRender();
    }

    /**
     * Pushes the shared angles to sceneView, then refreshes either the compass bearing text or the
     * AR HUD. The bearing is the heading plus declination plus calibration yaw, so 350 + 12 + 0
     * passes 362 to the label formatter. Every sensor listener calls this; the fused listener
     * posts it to the main thread.
     */
    private void updateHud() {
        sceneView.setViewMatrix(orientationAngles);

        if (sceneMode == com.dorrevan.scene.util.SceneUtils.ViewMode.Compass) {
            float bearing = orientationAngles[0] + magDeclination + calibrationYaw;
            compassBearingDisplay.setText(com.dorrevan.scene.util.SceneUtils.formatSunLabel(bearing));
        } else {
            sceneHud.updateWithDeclination(orientationAngles, calibrationYaw, calibrationText);
        }
    }

    /**
     * Drag states: Calibrating drags adjust the calibration offsets, ManualRotation drags replace
     * sensor motion, and None ignores drags.
     */
    private enum TouchMode { Calibrating, ManualRotation, None }
    /**
     * Turns single-finger drags into calibration or manual-rotation offsets, after first passing
     * every event to the optional pinch detector. Its own calibrationYaw and calibrationPitch hold
     * the drag totals and shadow the fragment's fields of the same names.
     */
    private class TouchHandler implements View.OnTouchListener {

        private ScaleGestureDetector scaleDetector;
        private TouchMode mode = TouchMode.None;
        /**
         * Drag totals in degrees; in AR the yaw is sent negated, so the fragment's calibrationYaw
         * then has the opposite sign to this one.
         */
        private float lastX, lastY, calibrationPitch = 0f, calibrationYaw = 0f;
        private boolean isScaling = false;

        public TouchHandler(ScaleGestureDetector detector) {
            super();
            this.scaleDetector = detector;
        }

        private TouchMode getMode() {
            return mode;
        }

        /**
         * Called on each configureViewElements so the detector follows the current scene mode.
         */
        private void setScaleDetector(ScaleGestureDetector detector) {
            this.scaleDetector = detector;
        }

        /**
         * Leaving ManualRotation zeroes the manual offsets and pushes them, so the scene snaps
         * back to the sensor heading. lastX and lastY are cleared; a drag only uses them after
         * ACTION_DOWN sets them.
         */
        private void setMode(TouchMode newMode) {
            TouchMode oldMode = mode;
            this.mode = newMode;

            // If we're ending manual mode, clear the manual offsets
            if (oldMode == TouchMode.ManualRotation) {
                manualYaw = 0f;
                manualPitch = 0f;
                applyManualRotation(manualYaw, manualPitch);
            }

            lastX = 0f;
            lastY = 0f;
        }

        /**
         * Zeroes this handler's drag totals, so the next calibrating drag starts again from zero.
         */
        public void resetCalibration() {
            calibrationYaw = 0f;
            calibrationPitch = 0f;
            applyCalibration(manualYaw, calibrationPitch);
        }

        /**
         * Returns true for every event, so sceneView consumes all touches. While a pinch is in
         * progress the event goes only to the detector, and in None mode drags are ignored.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (scaleDetector != null) {
                scaleDetector.onTouchEvent(event);
                if (scaleDetector.isInProgress()) {
                    isScaling = true;
                    return true;
                }
            }

            // In None mode the event has still reached the pinch detector above.
            if (mode == TouchMode.None) {
                return true;
            }

            float x = event.getX(), y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new gesture clears the scaling flag and anchors the drag.
                    isScaling = false;
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The first move after a pinch only re-anchors, so the finger jump between
                    // pinch and drag is not turned into rotation.
                    if (isScaling) {
                        // Skip rotation while scaling
                        isScaling = false;
                        lastX = x;
                        lastY = y;
                        return true;
                    }
                    float dx = x - lastX;
                    float dy = y - lastY;
                    lastX = x;
                    lastY = y;
                    // Manual rotation moves 0.25 degree per pixel, so a 40-pixel drag turns the
                    // view 10 degrees.
                    float speed = 0.25f;
                    // Adjust this multiplier for sensitivity
                    if (mode == TouchMode.ManualRotation) {
                        // Horizontal drag → heading; Vertical drag → pitch
                        manualYaw = (manualYaw + dx * speed) % 360f;
                        // The yaw line above uses Java's signed remainder, which keeps yaw
                        // strictly between -360 and 360; pitch is clamped to -90..90 degrees.
                        manualPitch = Math.max(-90f, Math.min(90f, manualPitch + dy * speed));
                        applyManualRotation(manualYaw, manualPitch);
                        return true;
                    } else if (mode == TouchMode.Calibrating) {
                        // Calibration is finer, at 0.1 degree per pixel, so 40 pixels move it 4
                        // degrees; pitch calibration applies only in AR, while Compass calibrates
                        // yaw alone and keeps the pitch it already has.
                        calibrationYaw = (calibrationYaw + dx * 0.1f) % 360f;
                        if (sceneMode == com.dorrevan.scene.util.SceneUtils.ViewMode.AR) {
                            calibrationPitch = Math.max(-90f, Math.min(90f, calibrationPitch + dy * 0.1f));
                            // AR sends the yaw negated.
                            applyCalibration(-calibrationYaw, calibrationPitch);
                        } else {
                            applyCalibration(calibrationYaw, calibrationPitch);
                        }
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Lifting or cancelling ends scaling; the next ACTION_DOWN re-anchors.
                    isScaling = false;
                    break;
            }

            return true;
        }
    }

    /**
     * Builds orientation from raw magnetometer and gravity (or accelerometer) samples. Both are
     * low-pass filtered, and on each magnetic sample a rotation matrix is built, remapped for the
     * display rotation and pushed to sceneView together with the shared angles.
     */
    private class ClassicSensorListener implements SensorEventListener {
        /**
         * The fast filter takes 10% of each new gravity sample: from a previous 0 and an input of
         * 10 the output is 1.0.
         */
        private final float FastAlpha = 0.1f;
        private final float FastDecayRate = 1 - FastAlpha;
        /**
         * Works in place when out is the prev array, as onSensorChanged uses it.
         */
        private void lowPassFast(float[] input, float[] prev, float[] out) {
            for (int i = 0; i < 3; i++) {
                out[i] = (FastAlpha * input[i] + (FastDecayRate * prev[i]));
            }
        }
        /**
         * The slow filter for the magnetometer takes 7.5%: a previous 0 and an input of 10 give
         * 0.75.
         */
        private final float SlowAlpha = 0.075f;
        private final float SlowDecayRate = 1 - SlowAlpha;
        private void lowPassSlow(float[] input, float[] prev, float[] out) {
            for (int i = 0; i < 3; i++) {
                out[i] = (SlowAlpha * input[i] + (SlowDecayRate * prev[i]));
            }
        }

        /**
         * Seeded non-zero, with gravity along +z as for a device lying face up and the field along
         * +x, so the first getRotationMatrix call has non-zero inputs before both filters have
         * samples.
         */
        private float[] gravity = { 0.0f, 0.0f, 9.8f };
        private float[] geomagnetic = { 0.5f, 0.0f, 0.0f };
        /**
         * Set on each magnetometer sample and cleared once the matrix is rebuilt, so gravity
         * samples alone never rebuild it.
         */
        private boolean updatedMag = false;

        /**
         * Second smoothing stage, applied to the already fast-filtered gravity to give the
         * calculator's gravity vector.
         */
        private static final float SMOOTHING = 0.05f; // lower = more lag, higher = more instant

        private OrientationCalculator calculator = new OrientationCalculator();

        // Your raw or low-pass filtered sensor input values,
        // each in the range of -9.81 (or -10) to +9.81 (or +10)
        private float filteredX = 0;
        /**
         * State of the second filter; it starts at 0, so the first values are 5% of the filtered
         * gravity.
         */
        private float filteredY = 0;
        private float filteredZ = 0;

        /**
         * Unit vector opposite to the smoothed gravity, passed to the calculator.
         */
        private float[] mGravityVector = new float[]{ 0.0f, 0.0f, 0.0f };//reference value

        /**
         * -1 matches no Surface rotation, so the first remapForRotation call always fills remap.
         */
        private int lastDisplayRotation = -1;
        private final float[] mRemappedMatrix = new float[16];
        private final int[] remap = new int[2]; // axis1, axis2

        /**
         * Axis pairs for SensorManager.remapCoordinateSystem, cached per display rotation.
         * ROTATION_180 inverts both axes.
         */
        private void remapForRotation(int rotation) {
            // Returns early when the rotation matches the cached one, keeping remap as it was set.
            if (rotation == lastDisplayRotation) return;
            lastDisplayRotation = rotation;
            switch (rotation) {
                case android.view.Surface.ROTATION_180:
                    remap[0] = SensorManager.AXIS_MINUS_X;
                    remap[1] = SensorManager.AXIS_MINUS_Y;
                    break;
                case android.view.Surface.ROTATION_0:
                    remap[0] = SensorManager.AXIS_X;
                    remap[1] = SensorManager.AXIS_Y;
                    break;
                case android.view.Surface.ROTATION_90:
                    remap[0] = SensorManager.AXIS_Y;
                    remap[1] = SensorManager.AXIS_MINUS_X;
                    break;
                case android.view.Surface.ROTATION_270:
                    remap[0] = SensorManager.AXIS_MINUS_Y;
                    remap[1] = SensorManager.AXIS_X;
                    break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * Accuracy changes reach the app through magneticListener instead.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ||
                    event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                // Updates gravity in place with the fast filter.
                lowPassFast(event.values.clone(), gravity, gravity);

                // first order low-pass filter
                // output = (p * new value) + (1 - p) * old value
                // lower value of p -> more smoothing (fewer changes)
                // value is in range [-10 to + 10]
                float newX = gravity[0];
                float newY = gravity[1];
                float newZ = gravity[2];

                // apply low-pass filter
                filteredX = newX * SMOOTHING + filteredX * (1.0f - SMOOTHING);
                filteredY = newY * SMOOTHING + filteredY * (1.0f - SMOOTHING);
                filteredZ = newZ * SMOOTHING + filteredZ * (1.0f - SMOOTHING);

                // normalize back to [-1..+1]
                float mag = (float) Math.sqrt((filteredX * filteredX) +
                                              (filteredY * filteredY) +
                                              (filteredZ * filteredZ));

                // Normalised and negated: a filtered gravity of (0, 0, 9.8) gives (0, 0, -1).
                mGravityVector[0] = -filteredX / mag;
                mGravityVector[1] = -filteredY / mag;
                mGravityVector[2] = -filteredZ / mag;
            } else {
                // Any other sensor type is treated as the magnetometer, the only other sensor this
                // listener is registered for.
                lowPassSlow(event.values.clone(), geomagnetic, geomagnetic);
                updatedMag = true;
            }

            if (updatedMag) {
                // Get the rotation matrix, using world bearing
                updatedMag = false;
                // Built from the fast-filtered gravity and the slow-filtered field, not from the
                // normalised mGravityVector.
                SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);

                // The display rotation is read on every update, so turning the screen takes effect
                // on the next sample; a null display counts as ROTATION_0.
                Display display = ((Activity) getContext()).getWindow().getDecorView().getDisplay();
                int rotation = 0;
                if (null != display) {
                    rotation = display.getRotation();
                }

                // The calculator gets the rotation and gravity vector first, then the unremapped
                // matrix.
                calculator.setDisplayRotation(rotation);
                calculator.setGravityVector(mGravityVector);
                calculator.updateFromRotationMatrix(rotationMatrix);

                // ROTATION_0 skips remapping, since its axis pair X, Y is the identity mapping.
                if (rotation != 0) {
                    remapForRotation(rotation);
                    SensorManager.remapCoordinateSystem(rotationMatrix, remap[0], remap[1], mRemappedMatrix);

                    sceneView.setProjectionMatrix(mRemappedMatrix);
                } else {
                    sceneView.setProjectionMatrix(rotationMatrix);
                }
                // Angles and HUD are updated only on magnetic samples.
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    orientationAngles[0] = (float) calculator.getCorrectedRoll();
                    // For example, a calculator pitch of -90 gives 0 and a pitch of -45 gives -45.
                    orientationAngles[1] = (float) -(calculator.getPitch() + 90); // Convert pitch to vertical angle from horizon
                    orientationAngles[2] = (float) calculator.getAzimuth();
                    updateHud();
                }

                // A redraw is requested whenever the matrix is rebuilt.
                sceneView.requestRender();
            }
        }
    }

    /**
     * Builds orientation from the rotation-vector sensor, smoothing gravity or accelerometer
     * samples only to give the calculator its gravity vector. Each rotation-vector event rebuilds
     * the matrix, remaps it for the display rotation, and updates the angles and the HUD.
     */
    private class RotationVectorListener implements SensorEventListener {
        /**
         * One smoothing stage on raw gravity: each sample moves the filter 5% of the way, so from
         * 0 toward 9.8 the first step reaches 0.49.
         */
        private static final float ALPHA = 0.05f; // lower = more lag, higher = more instant

        /**
         * -1 forces remap to be filled on the first non-zero rotation.
         */
        private int lastDisplayRotation = -1;
        private final float[] mRemappedMatrix = new float[16];
        private final int[] remap = new int[2]; // axis1, axis2

        private OrientationCalculator calculator = new OrientationCalculator();

        // Your raw or low-pass filtered sensor input values,
        // each in the range of -9.81 (or -10) to +9.81 (or +10)
        private float filteredX = 0;
        private float filteredY = 0;
        private float filteredZ = 0;

        /**
         * Unit vector opposite to the smoothed gravity; it stays zero until the first gravity or
         * accelerometer sample.
         */
        private float[] mGravityVector = new float[]{ 0.0f, 0.0f, 0.0f };//reference value

        private void remapForRotation(int rotation) {
            if (rotation == lastDisplayRotation) return;
            lastDisplayRotation = rotation;
            switch (rotation) {
                case android.view.Surface.ROTATION_180:
                    remap[0] = SensorManager.AXIS_MINUS_X;
                    remap[1] = SensorManager.AXIS_MINUS_Y;
                    break;
                case android.view.Surface.ROTATION_0:
                    remap[0] = SensorManager.AXIS_X;
                    remap[1] = SensorManager.AXIS_Y;
                    break;
                case android.view.Surface.ROTATION_90:
                    remap[0] = SensorManager.AXIS_Y;
                    remap[1] = SensorManager.AXIS_MINUS_X;
                    break;
                case android.view.Surface.ROTATION_270:
                    remap[0] = SensorManager.AXIS_MINUS_Y;
                    remap[1] = SensorManager.AXIS_X;
                    break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ||
                    event.sensor.getType() == Sensor.TYPE_GRAVITY) {

                // first order low-pass filter
                // output = (p * new value) + (1 - p) * old value
                // lower value of p -> more smoothing (fewer changes)
                // value is in range [-10 to + 10]
                float newX = event.values[0];
                float newY = event.values[1];
                float newZ = event.values[2];

                // apply low-pass filter
                filteredX = newX * ALPHA + filteredX * (1.0f - ALPHA);
                filteredY = newY * ALPHA + filteredY * (1.0f - ALPHA);
                filteredZ = newZ * ALPHA + filteredZ * (1.0f - ALPHA);

                // normalize back to [-1..+1]
                float mag = (float) Math.sqrt((filteredX * filteredX) +
                                              (filteredY * filteredY) +
                                              (filteredZ * filteredZ));

                // Normalised and negated, as in the classic listener: (0, 0, 9.8) becomes (0, 0,
                // -1).
                mGravityVector[0] = -filteredX / mag;
                mGravityVector[1] = -filteredY / mag;
                mGravityVector[2] = -filteredZ / mag;
            }

            // Only rotation-vector events rebuild the matrix; gravity events just refresh
            // mGravityVector.
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                // Get the rotation matrix, using world bearing
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

                // The rotation is read per event, and a null display counts as ROTATION_0.
                Display display = ((Activity) getContext()).getWindow().getDecorView().getDisplay();
                int rotation = 0;
                if (null != display) {
                    rotation = display.getRotation();
                }

                calculator.setDisplayRotation(rotation);
                calculator.setGravityVector(mGravityVector);
                calculator.updateFromRotationMatrix(rotationMatrix);

                // ROTATION_0 skips remapping because its axis pair is the identity.
                if (rotation != 0) {
                    remapForRotation(rotation);
                    SensorManager.remapCoordinateSystem(rotationMatrix, remap[0], remap[1], mRemappedMatrix);
                    sceneView.setProjectionMatrix(mRemappedMatrix);
                } else {
                    sceneView.setProjectionMatrix(rotationMatrix);
                }
                // Unlike the classic listener, angles and HUD update on every rotation-vector
                // event.
                orientationAngles[0] = (float) calculator.getCorrectedRoll();
                orientationAngles[1] = (float) -(calculator.getPitch() + 90); // Convert pitch to vertical angle from horizon
                orientationAngles[2] = (float) calculator.getAzimuth();
                updateHud();

                sceneView.requestRender();
            }
        }
    }

    private static final long LOG_INTERVAL_MS = 3000;

    /**
     * Takes attitude and heading from the fused provider and gravity from SensorManager.
     * onSensorChanged only smooths gravity, while onDeviceOrientationChanged runs on the executor
     * thread, builds the matrix from the attitude and posts the HUD refresh to the main thread.
     * isListening records whether fused updates were requested.
     */
    private class FusedOrientationListener implements DeviceOrientationListener, SensorEventListener {
        private static final float ALPHA = 0.05f; // lower = more lag, higher = more instant
        private OrientationCalculator calculator = new OrientationCalculator();

        private final float[] mRemappedMatrix = new float[16];
        private final int[] remap = new int[2]; // axis1, axis2

        /**
         * -1 forces remap to be filled on the first non-zero rotation.
         */
        private int lastDisplayRotation = -1;

        // Your raw or low-pass filtered sensor input values,
        // each in the range of -9.81 (or -10) to +9.81 (or +10)
        private float filteredX = 0;
        private float filteredY = 0;
        private float filteredZ = 0;

        private long lastUpdateMs = 0;
        private boolean loggedGravity = false;
        /**
         * Set true after a successful request and false in stopSceneMotion; startSceneMotion
         * checks it to avoid a second request.
         */
        private boolean isListening = false;

        /**
         * Logs the heading, the shared rotationMatrix and this listener's gravity as Java
         * float-array literals with six decimals and an f suffix.
         */
        private void logOrientationData(float heading) {
            StringBuilder matricesString = new StringBuilder();
            StringBuilder gravityString = new StringBuilder();
            matricesString.append("float[] mDeviceRotationMatrix = new float[] {");
            for(int i = 0; i < rotationMatrix.length; i++) {
                matricesString.append(String.format(Locale.US, "%.6ff", rotationMatrix[i]));
                if(i < rotationMatrix.length - 1) {
                    matricesString.append(", ");
                }
            }
            matricesString.append("};");

            gravityString.append("float[] gravityVector = new float[] {");
            for(int i = 0; i < gravity.length; i++) {
                gravityString.append(String.format(Locale.US, "%.6ff", gravity[i]));
                if(i < gravity.length - 1) {
                    gravityString.append(", ");
                }
            }
            gravityString.append("};");
            Logger.log("ORIENTATION_DATA: Heading=" + String.format(Locale.US,"%.2ff", heading));
            Logger.log("ORIENTATION_DATA: " +matricesString.toString());
            Logger.log("ORIENTATION_DATA: " +gravityString.toString());
        }

        /**
         * Unit vector opposite to the smoothed gravity; it is all zeros until the first gravity
         * sample, and the calculator receives it as it is.
         */
        private float[] gravity = { 0.0f, 0.0f, 0.0f };//reference value

        private void remapForRotation(int rotation) {
            if (rotation == lastDisplayRotation) return;
            lastDisplayRotation = rotation;
            switch (rotation) {
                case android.view.Surface.ROTATION_180:
                    remap[0] = SensorManager.AXIS_MINUS_X;
                    remap[1] = SensorManager.AXIS_MINUS_Y;
                    break;
                case android.view.Surface.ROTATION_0:
                    remap[0] = SensorManager.AXIS_X;
                    remap[1] = SensorManager.AXIS_Y;
                    break;
                case android.view.Surface.ROTATION_90:
                    remap[0] = SensorManager.AXIS_Y;
                    remap[1] = SensorManager.AXIS_MINUS_X;
                    break;
                case android.view.Surface.ROTATION_270:
                    remap[0] = SensorManager.AXIS_MINUS_Y;
                    remap[1] = SensorManager.AXIS_X;
                    break;
            }
        }

        public boolean isListening() {
            return isListening;
        }

        /**
         * Logs with the listener's hash code so instances can be told apart.
         */
        public void setListening(boolean isListening) {
            Logger.log("SceneViewFragment: fused orientation: setIsListening: " + isListening + " objID: " + this.hashCode());
            this.isListening = isListening;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Required by SensorEventListener
        }

        /**
         * Runs on the executor thread. The first event marks the provider as working and cancels
         * the pending timeout, so the fallback restart does not run for this start.
         */
        @Override
        public void onDeviceOrientationChanged(@NonNull DeviceOrientation orientation) {
            // Mark FusedOrientationProvider as active if this is the first event received
            if (!fusedOrientationTimedOut) {
                fusedOrientationTimedOut = true;
                uiHandler.removeCallbacks(fusedOrientationTimeoutRunnable);
            }

            // The attitude array is turned into the 4x4 matrix the same way a rotation-vector
            // sample is.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, orientation.getAttitude());

            Display display = ((Activity) getContext()).getWindow().getDecorView().getDisplay();
            int rotation = 0;
            if (null != display) {
                rotation = display.getRotation();
            }

            calculator.setDisplayRotation(rotation);
            calculator.setGravityVector(gravity);
            calculator.updateFromRotationMatrix(rotationMatrix);

            if (rotation != 0) {
                remapForRotation(rotation);
                SensorManager.remapCoordinateSystem(rotationMatrix, remap[0], remap[1], mRemappedMatrix);
                sceneView.setProjectionMatrix(mRemappedMatrix);
            } else {
                sceneView.setProjectionMatrix(rotationMatrix);
            }

            // Slot 0 takes the provider's heading in degrees directly, not the calculator's value.
            orientationAngles[0] = orientation.getHeadingDegrees();
            orientationAngles[1] = (float) -(calculator.getPitch() + 90); // Convert pitch to vertical angle from horizon
            orientationAngles[2] = (float) calculator.getAzimuth();
            // The HUD touches views, so it is posted to uiHandler instead of running on the
            // executor thread.
            uiHandler.post(() -> updateHud());

            sceneView.requestRender();
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only the gravity or accelerometer sensor is registered to this listener; other types
            // are ignored.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ||
                    event.sensor.getType() == Sensor.TYPE_GRAVITY) {

                float newX = event.values[0];
                float newY = event.values[1];
                float newZ = event.values[2];

                // apply low-pass filter
                filteredX = newX * ALPHA + filteredX * (1.0f - ALPHA);
                filteredY = newY * ALPHA + filteredY * (1.0f - ALPHA);
                filteredZ = newZ * ALPHA + filteredZ * (1.0f - ALPHA);

                // normalize back to [-1..+1]
                float mag = (float) Math.sqrt((filteredX * filteredX) +
                                    (filteredY * filteredY) +
                        (filteredZ * filteredZ));

                // Normalised and negated: (0, 0, 9.8) becomes (0, 0, -1).
                gravity[0] = -filteredX / mag;
                gravity[1] = -filteredY / mag;
                gravity[2] = -filteredZ / mag;
            }
        }
    }

    /**
     * Finds the overlay's views and wires the buttons for the current mode. It runs from
     * configureViewElements on every resume and mode switch, and each setOnClickListener call
     * replaces the listener set before.
     */
    private void configureButtons(View root) {
        // Load our UI elements
        compassBearingHolder = root.findViewById(com.pririlix.sunsurveyorlite.R.id.compass_bearing_holder);
        compassBearingDisplay = root.findViewById(com.pririlix.sunsurveyorlite.R.id.compass_bearing_display);
        compassCalibrationDisplay = root.findViewById(com.pririlix.sunsurveyorlite.R.id.compass_calibration_display);

        sceneHud = root.findViewById(com.pririlix.sunsurveyorlite.R.id.scene_ar_hud);

        ImageButton calibrateModeButton = root.findViewById(com.pririlix.sunsurveyorlite.R.id.live_calibrate_button);
        ImageButton skyButton = root.findViewById(com.pririlix.sunsurveyorlite.R.id.live_galaxy_button);
        ImageButton motionOffButton = root.findViewById(com.pririlix.sunsurveyorlite.R.id.scene_motion_off);
        ImageButton screenshotButton = root.findViewById(com.pririlix.sunsurveyorlite.R.id.live_screenshot_button);
        ImageButton shareButton = root.findViewById(com.pririlix.sunsurveyorlite.R.id.live_share_button);
        Button zoomBtn = root.findViewById(com.pririlix.sunsurveyorlite.R.id.live_zoom_button);
        Button noCameraSettings = root.findViewById(com.pririlix.sunsurveyorlite.R.id.no_camera_access_settings);
        // The calibration panel is looked up from the root view, while the buttons above come from
        // root itself.
        View calibrationView = root.getRootView().findViewById(com.pririlix.sunsurveyorlite.R.id.visual_calibration_dialog);
        Button calibrationOk = calibrationView.findViewById(com.pririlix.sunsurveyorlite.R.id.visual_calibration_ok);
        Button calibrationReset = calibrationView.findViewById(com.pririlix.sunsurveyorlite.R.id.visual_calibration_reset);
        if (calibrationView.getVisibility() == View.VISIBLE) {
            // In case our view gets hidden and then re-shown
            calibrationView.setVisibility(View.GONE);
        }
        // Compass and AR show different calibration instructions.
        TextView calibrationText = calibrationView.findViewById(com.pririlix.sunsurveyorlite.R.id.visual_calibration_text);
        calibrationText.setText(sceneMode == com.dorrevan.scene.util.SceneUtils.ViewMode.Compass ?
                com.pririlix.sunsurveyorlite.R.string.visual_calibration_on : com.pririlix.sunsurveyorlite.R.string.visual_calibration_on_horizon);


        // Load up all screenshot buttons
        if (sceneMode == com.dorrevan.scene.util.SceneUtils.ViewMode.Compass) {
            // Compass shows the motion toggle; AR shows the zoom and screenshot buttons instead.
            motionOffButton.setVisibility(View.VISIBLE);
            zoomBtn.setVisibility(View.GONE);
            screenshotButton.setVisibility(View.GONE);
        } else {
            motionOffButton.setVisibility(View.GONE);
            zoomBtn.setVisibility(View.VISIBLE);
            screenshotButton.setVisibility(View.VISIBLE);
        }

        // Screenshot and share both open the upgrade dialog; takeScreenshot is reached through the
        // TAKE_LIVE_SCREENSHOT event and the permission results.
        screenshotButton.setOnClickListener((v) -> {
            AppDialogs.showUpgradeDialog(getActivity());
        });
        shareButton.setOnClickListener((v) -> {
            AppDialogs.showUpgradeDialog(getActivity());
        });

        zoomBtn.setOnClickListener((v) -> {
            float origZoomRatio = currentZoomRatio;
            currentZoomRatio = nextZoom(currentZoomRatio);
            if (origZoomRatio != currentZoomRatio) {
                Logger.log(String.format("SceneViewFragment: zoom %f -> %f", origZoomRatio, currentZoomRatio));
                updateCameraZoom(currentZoomRatio);
                zoomBtn.setText(currentZoomRatio >= 1 ?
                        (int)currentZoomRatio + "x" : String.format(Locale.getDefault(),"%.1fx", currentZoomRatio));
            }
        });

        // Zoom cycle: from the starting ratio to midZoom (or maxZoom when there is no mid step),
        // then to maxZoom, then to minZoom when it is below 1, then back. With minZoom 0.6,
        // midZoom 2, maxZoom 5 and a start of 1 the label goes 2x, 5x, 0.6x, 1x; with limits 1 to
        // 3 it alternates between 3x and 1x.
        zoomBtn.setOnClickListener((v) -> {
            float origZoomRatio = currentZoomRatio;
            // The starting ratio is tested first, so if it equals minZoom or maxZoom this branch
            // wins.
            if (currentZoomRatio == zoomRatio) {
                currentZoomRatio = midZoom > 1 ? midZoom : maxZoom;
            } else if (currentZoomRatio == midZoom && midZoom > 1) {
                currentZoomRatio = maxZoom;
            } else if (currentZoomRatio == maxZoom) {
                currentZoomRatio = minZoom < 1 ? minZoom : zoomRatio;
            } else if (currentZoomRatio == minZoom) {
                currentZoomRatio = zoomRatio;
            }

            if (origZoomRatio != currentZoomRatio) {
                Logger.log(String.format("SceneViewFragment: zoom %f -> %f", origZoomRatio, currentZoomRatio));
                updateCameraZoom(currentZoomRatio);
                // Ratios of 1 or more are truncated for the label, so 2.5 shows 2x; below 1 one
                // decimal is shown, as in 0.6x.
                zoomBtn.setText(currentZoomRatio >= 1 ?
                        (int)currentZoomRatio + "x" : String.format("%.1fx", currentZoomRatio));
            }
        });

        // Motion toggle. Entering manual rotation stops all sensors and closes an open calibration
        // panel. Leaving it sets None first, which zeroes the manual offsets, then restarts the
        // sensors.
        View.OnClickListener listener = (v) -> {
            if (touchHandler.getMode() == TouchMode.ManualRotation) {
                touchHandler.setMode(TouchMode.None);
                motionOffButton.setColorFilter(ContextCompat.getColor(getContext(),com.pririlix.sunsurveyorlite.R.color.theme_brightest));
                startSceneMotion();
            } else {
                stopSceneMotion();
                if (touchHandler.getMode() == TouchMode.Calibrating) {
                    // Close the calibration dialog
                    root.findViewById(com.pririlix.sunsurveyorlite.R.id.visual_calibration_dialog).setVisibility(View.GONE);
                }
                touchHandler.setMode(TouchMode.ManualRotation);
                motionOffButton.setColorFilter(ContextCompat.getColor(getContext(),com.pririlix.sunsurveyorlite.R.color.theme_highlight));
            }
        };
        // The normal tint marks sensor motion as active.
        motionOffButton.setColorFilter(ContextCompat.getColor(getContext(),com.pririlix.sunsurveyorlite.R.color.theme_brightest));
        motionOffButton.setOnClickListener(listener);

        // The calibrate tint reflects the stored offsets; yaw 0 with pitch 0 gives the normal
        // colour.
        int resId = calibrationYaw != 0 || calibrationPitch != 0 ?
                com.pririlix.sunsurveyorlite.R.color.theme_highlight : com.pririlix.sunsurveyorlite.R.color.theme_brightest;
        calibrateModeButton.setColorFilter(ContextCompat.getColor(getContext(), resId));
        // Toggles the calibration panel. Coming from manual rotation it restarts the sensors, and
        // setMode(Calibrating) then clears the manual offsets because the old mode was
        // ManualRotation.
        calibrateModeButton.setOnClickListener(view -> {
            View dialog = root.findViewById(com.pririlix.sunsurveyorlite.R.id.visual_calibration_dialog);
            if (touchHandler.getMode() == TouchMode.Calibrating) {
                dialog.setVisibility(View.GONE);
                touchHandler.setMode(TouchMode.None);
            } else {
                // Leave manual rotation before calibrating
                if (touchHandler.getMode() == TouchMode.ManualRotation) {
                        motionOffButton.setColorFilter(ContextCompat.getColor(getContext(), com.pririlix.sunsurveyorlite.R.color.theme_brightest));
                        startSceneMotion();
                }
                dialog.setVisibility(View.VISIBLE);
                touchHandler.setMode(TouchMode.Calibrating);
            }
        });
        // OK keeps the offsets reached while dragging and only ends calibrating.
        calibrationOk.setOnClickListener(view -> {
            calibrationView.setVisibility(View.GONE);
            touchHandler.setMode(TouchMode.None);
        });
        // Reset zeroes the handler's drag totals through resetCalibration, then ends calibrating.
        calibrationReset.setOnClickListener(view -> {
            touchHandler.resetCalibration();
            touchHandler.setMode(TouchMode.None);
            calibrationView.setVisibility(View.GONE);
        });

        updateSkyButton(skyButton);
        // Sky button: reads the current state from RenderConfig, steps it with toggleSkyMode,
        // updates the icon at once and writes the preferences, which reach the renderer through
        // onSharedPreferenceChanged.
        skyButton.setOnClickListener(view -> {
            ImageButton button = (ImageButton)view;

            // Cycle through "sky display" modes
            boolean isCompass = RenderConfig.getInstance().isCompassMode();
            // A hidden ground maps to the "Half" variants, the horizontal sphere to the grid, and
            // the celestial sphere to the celestial modes.
            boolean trueNorth = RenderConfig.getInstance().isHideGround();
            boolean sphereHorizontal = RenderConfig.getInstance().getLayerEnabled("horizontal_sphere");
            boolean celestialSphere = RenderConfig.getInstance().getLayerEnabled("celestial_sphere");
            SkyMode originalSkyMode = computeSkyMode(isCompass, trueNorth, sphereHorizontal, celestialSphere);
            SkyMode newSkyMode = toggleSkyMode(originalSkyMode, isCompass);

            setSkyButtonIcon(button, newSkyMode, isCompass);

            applySkyModePrefs(newSkyMode, isCompass);
        });

        // Opens the app settings and marks a retry, so the next onResume asks for the camera
        // permission again if it is still missing.
        noCameraSettings.setOnClickListener((v) -> {
            ActivityLocationSettings.openAppSettings(getActivity());
            cameraRetryPending = true;
        });
    }

    /**
     * Binds a back-camera preview, an image analysis use case and an image capture use case to
     * this fragment's lifecycle. Zoom is set up only when the preview reports STREAMING, because
     * camera is assigned by bindToLifecycle and the zoom limits are read from it.
     */
    @OptIn(markerClass = ExperimentalCamera2Interop.class)
    private void bindPreview(@NonNull ProcessCameraProvider cameraProvider, PreviewView previewView) {
        Preview preview = new Preview.Builder().build();
        CameraSelector cameraSelector =
                new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build();
        ImageAnalysis extraUseCase =
                new ImageAnalysis.Builder().build();

        ImageCapture.Builder rotatedUseCaseBuilder = new ImageCapture.Builder();
        // Returns before binding when the fragment has no activity, because the capture rotation
        // is read from its display.
        if (null == getActivity()) {
            return;
        }
        // The capture rotation follows the display rotation at bind time.
        ImageCapture rotatedUseCase = rotatedUseCaseBuilder.setTargetRotation(getActivity().getWindowManager().getDefaultDisplay().getRotation()).build();

        // Show the camera stream in the preview view
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Get notified when the preview stream state changes
        previewView.getPreviewStreamState().observe(this, (streamState) -> {
            // Each new stream reapplies the zoom through setupZoom.
            if (streamState == PreviewView.StreamState.STREAMING) {
                Logger.log("SceneViewFragment: preview is now streaming");

                // NOW set up our camera
                setupZoom(camera);
            } else if (streamState == PreviewView.StreamState.IDLE) {
                Logger.log("SceneViewFragment: preview is now idle");
            }
        });

        // A failed bind is logged and leaves camera unchanged; setupZoom and updateCameraZoom
        // return early while it is null.
        try {
            // Bind the camera selector and use cases to this fragment's lifecycle
            camera = cameraProvider.bindToLifecycle(this,
                    cameraSelector, preview, extraUseCase, rotatedUseCase);
        } catch (Exception exc) {
            Logger.log("SceneViewFragment: couldn't bind to livecycle: " + exc);
        }
    }

    /**
     * Returns a vertical pan for the compass. The result is 0 unless root and the pager are laid
     * out; otherwise it is -0.3 of half the space left below the action bar and above the pager's
     * top. Example: root height 2000, pager top 1400 and action bar 150 give centerY 225 and a
     * result of -67.5.
     */
    private float computeCompassYTranslation(View root) {
        if (root != null && root.isLaidOut()) {
            TypedValue tv = new TypedValue();
            int actionBarHeight = 0;
            // The action bar height stays 0 if the theme does not resolve actionBarSize.
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
            View bottomUi = root.findViewById(com.pririlix.sunsurveyorlite.R.id.pager);
            if (bottomUi != null && bottomUi.isLaidOut()) {
                int[] loc = new int[2];
                bottomUi.getLocationOnScreen(loc);
                int handleTop = loc[1];

                // Translate compass toward the visible center between top (action bar) and handle
                float centerY = (root.getHeight() - handleTop - actionBarHeight) / 2f;
                return -0.3f * centerY;
            }
        }
        return 0f;
    }

    /**
     * Writes the preferences for a sky mode. None and NoneHalf turn off both the celestial compass
     * and the grid, Horizontal and HorizontalHalf turn on the grid, and Celestial and
     * CelestialHalf turn on the celestial compass. In Compass mode the "Half" variants also set
     * compass_show_below to false and the full ones set it to true; AR leaves that key untouched.
     */
    private void applySkyModePrefs(SkyMode newSkyMode, boolean isCompass) {
        // Save these new settings and flags
        switch (newSkyMode) {
            case None:
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .edit()
                        .putBoolean("camera_celestial_compass", false)
                        .putBoolean("camera_show_grid", false)
                        .apply();
                if (isCompass) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("compass_show_below", true)
                            .apply();
                }
                break;
            case NoneHalf:
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .edit()
                        .putBoolean("camera_celestial_compass", false)
                        .putBoolean("camera_show_grid", false)
                        .apply();
                if (isCompass) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("compass_show_below", false)
                            .apply();
                }
                break;
            case Horizontal:
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .edit()
                        .putBoolean("camera_celestial_compass", false)
                        .putBoolean("camera_show_grid", true)
                        .apply();
                if (isCompass) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("compass_show_below", true)
                            .apply();
                }
                break;
            case HorizontalHalf:
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .edit()
                        .putBoolean("camera_celestial_compass", false)
                        .putBoolean("camera_show_grid", true)
                        .apply();
                if (isCompass) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("compass_show_below", false)
                            .apply();
                }
                break;
            case Celestial:
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .edit()
                        .putBoolean("camera_celestial_compass", true)
                        .putBoolean("camera_show_grid", false)
                        .apply();
                if (isCompass) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("compass_show_below", true)
                            .apply();
                }
                // The celestial modes also show a notice anchored to the time slider.
                Snackbar.make(SceneViewFragment.this.getActivity().findViewById(android.R.id.content),
                        com.pririlix.sunsurveyorlite.R.string.celestial_mode_on,
                        Snackbar.LENGTH_LONG)
                        .setAnchorView(com.pririlix.sunsurveyorlite.R.id.time_machine_slider)
                        .show();
                break;
            case CelestialHalf:
            // Any value not matched above is treated as CelestialHalf.
            default:
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .edit()
                        .putBoolean("camera_celestial_compass", true)
                        .putBoolean("camera_show_grid", false)
                        .apply();
                if (isCompass) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("compass_show_below", false)
                            .apply();
                }
                Snackbar.make(SceneViewFragment.this.getActivity().findViewById(android.R.id.content),
                        com.pririlix.sunsurveyorlite.R.string.celestial_mode_on,
                        Snackbar.LENGTH_LONG)
                        .setAnchorView(com.pririlix.sunsurveyorlite.R.id.time_machine_slider)
                        .show();
                break;
        }
    }

    /**
     * Sky display states; the "Half" variants exist only in Compass mode and correspond to
     * compass_show_below being false.
     */
    private enum SkyMode { None, NoneHalf, Horizontal, HorizontalHalf, Celestial, CelestialHalf }

    /**
     * Rebuilds the icon from the saved settings rather than from RenderConfig; isAlt is the
     * inverse of compass_show_below, matching what applySkyModePrefs writes.
     */
    private void updateSkyButton(ImageButton skyButton) {
        boolean isCompass = sceneMode == com.dorrevan.scene.util.SceneUtils.ViewMode.Compass;
        SkyMode skyMode;
        boolean showGrid = SettingsManager.getInstance().isCameraShowGrid();
        boolean skyOnlyCompass = SettingsManager.getInstance().isCameraCelestialCompass();
        skyMode = computeSkyMode(isCompass, !SettingsManager.getInstance().isCompassShowBelow(), showGrid, skyOnlyCompass);
        setSkyButtonIcon(skyButton, skyMode, isCompass);
    }

    /**
     * In None the icon depends on the mode: Compass shows the circle icon highlighted, AR the
     * globe in the normal tint.
     */
    private void setSkyButtonIcon(ImageButton skyButton, SkyMode skyMode, boolean isCompass) {
        switch (skyMode) {
            case None: // No grid, compass only if isCompass
                skyButton.setImageResource(isCompass ? com.pririlix.sunsurveyorlite.R.drawable.circle_line : R.drawable.globe);
                skyButton.setColorFilter(ContextCompat.getColor(getContext(), isCompass ? com.pririlix.sunsurveyorlite.R.color.theme_highlight : com.pririlix.sunsurveyorlite.R.color.theme_brightest));
                break;
            case Horizontal: // Horizontal compass/grid
                skyButton.setImageResource(R.drawable.globe);
                skyButton.setColorFilter(ContextCompat.getColor(getContext(), com.pririlix.sunsurveyorlite.R.color.theme_highlight));
                break;
            case Celestial:
                skyButton.setImageResource(R.drawable.galaxy_filled);
                skyButton.setColorFilter(ContextCompat.getColor(getContext(), com.pririlix.sunsurveyorlite.R.color.theme_highlight));
                break;
            case NoneHalf:
                skyButton.setImageResource(R.drawable.globe_half);
                skyButton.setColorFilter(ContextCompat.getColor(getContext(), com.pririlix.sunsurveyorlite.R.color.theme_brightest));
                break;
            case HorizontalHalf:
                skyButton.setImageResource(R.drawable.globe_half);
                skyButton.setColorFilter(ContextCompat.getColor(getContext(), com.pririlix.sunsurveyorlite.R.color.theme_highlight));
                break;
            case CelestialHalf:
                skyButton.setImageResource(R.drawable.galaxy_filled_half);
                skyButton.setColorFilter(ContextCompat.getColor(getContext(), com.pririlix.sunsurveyorlite.R.color.theme_highlight));
                break;
        }
    }

    /**
     * Celestial outranks the grid, and isAlt picks a "Half" variant only in Compass mode. Example:
     * Compass with isAlt true, grid on and celestial off gives HorizontalHalf; the same flags in
     * AR give Horizontal.
     */
    private SkyMode computeSkyMode(boolean isCompass, boolean isAlt, boolean showGrid, boolean skyOnlyCompass) {
        SkyMode skyMode;
        if (isCompass) {
            if (skyOnlyCompass) { // celestial is on
                skyMode = isAlt ? SkyMode.CelestialHalf : SkyMode.Celestial;
            } else if (showGrid) {
                skyMode = isAlt ? SkyMode.HorizontalHalf : SkyMode.Horizontal;
            } else {
                skyMode = isAlt ? SkyMode.NoneHalf : SkyMode.None;
            }
        } else { // has no ALT version
            if (skyOnlyCompass) { // celestial is on
                skyMode = SkyMode.Celestial;
            } else if (showGrid) {
                skyMode = SkyMode.Horizontal;
            } else {
                skyMode = SkyMode.None;
            }
        }
        return skyMode;
    }

    /**
     * Step function for the zoom cycle: the start ratio goes to mid (or max), mid goes to max, and
     * max goes to min when min is below 1; anything else returns to the start ratio. Example with
     * start 1, mid 2, max 5 and min 1: 1, 2, 5, 1.
     */
    private float nextZoom(float currentZoomRatio) {
        if (currentZoomRatio == zoomRatio) {
            return midZoom > 1 ? midZoom : maxZoom;
        }
        if ((currentZoomRatio == midZoom) && (midZoom > 1)) {
            return maxZoom;
        }
        if ((currentZoomRatio == maxZoom) && (minZoom < 1)) {
            return minZoom;
        }
        return zoomRatio;
    }

    /**
     * Compass cycles all six modes: None, Horizontal, Celestial, NoneHalf, HorizontalHalf,
     * CelestialHalf, then None again. AR cycles three, and each "Half" mode moves to its full
     * mode's successor, so HorizontalHalf goes to Celestial.
     */
    private SkyMode toggleSkyMode(SkyMode skyMode, boolean isCompass) {
        SkyMode newSkyMode;
        if (isCompass) {
            switch(skyMode) {
                case None:
                    newSkyMode = SkyMode.Horizontal;
                    break;
                case Horizontal:
                    newSkyMode = SkyMode.Celestial;
                    break;
                case Celestial:
                    newSkyMode = SkyMode.NoneHalf;
                    break;
                case NoneHalf:
                    newSkyMode = SkyMode.HorizontalHalf;
                    break;
                case HorizontalHalf:
                    newSkyMode = SkyMode.CelestialHalf;
                    break;
                case CelestialHalf:
                default:
                    newSkyMode = SkyMode.None;
                    break;
            }
        } else {
            switch(skyMode) {
                case None:
                case NoneHalf:
                    newSkyMode = SkyMode.Horizontal;
                    break;
                case Horizontal:
                case HorizontalHalf:
                    newSkyMode = SkyMode.Celestial;
                    break;
                case Celestial:
                case CelestialHalf:
                default:
                    newSkyMode = SkyMode.None;
                    break;
            }
        }
        return newSkyMode;
    }

    /**
     * Switches between Compass and AR and does nothing for the mode already set. It ends any touch
     * mode, restarts the sensors, binds or unbinds the camera, updates RenderConfig and the
     * renderer's projection style, and rebuilds the view elements.
     */
    public void setSceneMode(com.dorrevan.scene.util.SceneUtils.ViewMode newMode) {
        Logger.log("SceneViewFragment: switchSceneMode: " + newMode.name());
        if (sceneMode != newMode) {
            // force user to stop doing manual adjustments, first
            resetTouchMode();

            // Switch to new mode
            sceneMode = newMode;

            // The sensors are started again here; the fused path skips a new request when it is
            // already listening.
            startSceneMotion();

            if (sceneMode == com.dorrevan.scene.util.SceneUtils.ViewMode.Compass) {
                unbindCamera();
                hideNoCameraWarning();
                // Stop feeding the HUD
                sceneView.getRenderer().getSceneInterpreter().removeListener(interpreterObserver);
            } else if (sceneMode == com.dorrevan.scene.util.SceneUtils.ViewMode.AR) {
                // Without the permission, the request goes out, and the grant branch of
                // onRequestPermissionsResult calls updateCameraState to bind.
                if (hasCameraPermission()) {
                    bindCamera();
                } else {
                    requestCameraPermission();
                }
            }

            // Here the renderer's isometric mode follows RenderConfig's compass flag, while
            // updateCameraState sets it from sceneMode directly.
            RenderConfig.getInstance().setCompassMode(sceneMode == com.dorrevan.scene.util.SceneUtils.ViewMode.Compass); // either iso or not
            RenderConfig.getInstance().notifyListeners();
            sceneView.getRenderer().setIsometric(RenderConfig.getInstance().isCompassMode());
            sceneView.requestRender();

            configureViewElements(getView().getRootView());
        }
    }

    /**
     * Only TAKE_LIVE_SCREENSHOT is handled; any other event type is ignored.
     */
    @Override
    public void onEvent(EventBus.EventType eventType, Object payload) {
        switch (eventType) {
            case TAKE_LIVE_SCREENSHOT:
                takeScreenshot(true);
                break;
        }
    }

    /**
     * Declination is applied only to non-fused sources; the world declination is always passed on
     * for drawing. Refreshes only when the world declination changed during the update.
     */
    @Override
    public void onDataChanged(SunMoonDataModel model) {
        // Example: a model declination of 12.5 gives magDeclination 12.5 with the classic or
        // rotation-vector sensors and 0 with fused orientation, while RenderConfig's world
        // declination is 12.5 either way.
        RenderConfig render = RenderConfig.getInstance();

        float worldDeclination = model.getResults().getMagneticDeclination(); // in degrees

        // Read before the update so the comparison below can tell whether it changed.
        float previousWorldDeclination = render.getWorldDeclination();
        // Effective declination is 0 when using the fused provider
        if (isUsingFusedOrientation) {
            this.magDeclination = 0f;
        } else {
            this.magDeclination = worldDeclination;
        }
        render.setWorldDeclination(worldDeclination);
        lastWorldDeclination = render.getWorldDeclination();
        // The renderer rotation takes the effective declination, not the world one.
        render.setRotation(magDeclination);

        sceneHud.setWorldMagneticDeclination(magDeclination);
        sceneHud.setTimezone(model.getTimeZone().getID());

        // Listeners are notified only when the world declination changed; 12.5 before and after
        // skips the notification.
        if(previousWorldDeclination != lastWorldDeclination) {
            render.notifyListeners();
        }

        // Time updates and a redraw happen on every data change.
        sceneView.getRenderer().updateTime(model);

        sceneView.requestRender();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.log("SceneViewFragment: onCreate() " + sceneMode.name());

        // An AR fragment asks for the camera before its view exists; the grant path then calls
        // updateCameraState.
        if (sceneMode == com.dorrevan.scene.util.SceneUtils.ViewMode.AR && !hasCameraPermission()) {
            requestCameraPermission();
        }

        // Create your scale gesture detector
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // A pinch scales the renderer's zoom multiplicatively: an effective scale of 1.5 and a
            // frame factor of 1.1 give 1.65.
            @Override
            public boolean onScale(@NonNull ScaleGestureDetector detector) {
                // How much to scale this frame
                float scaleFactor = detector.getScaleFactor();
                SceneRenderer renderer = sceneView.getRenderer();
                float newZoom = renderer.getEffectiveScale() * scaleFactor;
                renderer.setZoom(newZoom);
                sceneView.requestRender();
                return true; // we handled it
            }
        });

        // startSceneMotion and stopSceneMotion both use this, so it has to be set before either
        // runs.
        sensorManager = (SensorManager) this.getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Inflates the layout and keeps the preview and overlay views; buttons and HUD are wired later
     * in configureViewElements.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.log("SceneViewFragment: onCreateView() " + (container == null) + " " + sceneMode.name());
        View view = inflater.inflate(com.pririlix.sunsurveyorlite.R.layout.fragment_sceneview, container, false);

        previewView = view.findViewById(com.pririlix.sunsurveyorlite.R.id.camera_preview);
        sceneView = view.findViewById(com.pririlix.sunsurveyorlite.R.id.scene_overlay);

        // Apply system gesture exclusions once the view is laid out
        view.post(() -> SystemGestureExclusion.applyGestureExclusions(getContext(), view));
        return view;
    }

    /**
     * Stops the fused-callback executor and frees the shutter player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
        if (null != shutterSound) {
            shutterSound.release();
            shutterSound = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.log("SceneViewFragment.onDetach()");
        // Releases the renderer's resources when the fragment leaves its activity.
        sceneView.getRenderer().cleanup();
    }

    /**
     * Undoes onResume. It marks the fragment paused for late fused callbacks, drops pending
     * uiHandler work, removes observers and the preference listener, stops the sensors, clears the
     * touch mode, unbinds the camera and pauses the GL view.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
        // A null token removes every pending callback and message, including the fused timeout,
        // the delayed pan and queued HUD updates.
        uiHandler.removeCallbacksAndMessages(null);

        sceneView.setVisibility(View.GONE);

        Logger.log("SceneViewFragment.onPause()");

        EventBus.getInstance().removeObserver(this);
        SunMoonDataModel.getSharedInstance().removeListener(this);

        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);

        stopSceneMotion();

        // Stop touch events
        resetTouchMode();

        unbindCamera();

        // Stop the magic
        if (null != sceneView) {
            sceneView.onPause();
        }

        // The HUD cancels its own pending work.
        sceneHud.cancelPending();
        // A second sweep drops anything posted during teardown, such as HUD updates the fused
        // executor queued before it stopped.
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Routes permission answers by request code: the camera answer toggles the warning and binds,
     * and storage answers retry the matching screenshot or record the refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // An empty result array, as when the request is interrupted, is handled as a refusal.
            if (grantResults.length > 0) {
                switch(grantResults[0]) {
                    case PackageManager.PERMISSION_GRANTED:
                        hideNoCameraWarning();
                        updateCameraState();
                        break;
                    case PackageManager.PERMISSION_DENIED:
                        showNoCameraWarning();
                        break;
                }
            } else {
                showNoCameraWarning();
            }
        } else if (requestCode == WRITE_STORAGE_PERMISSION_REQUEST) {
            // Received permission result for write external storage permission.
            Logger.log("SceneViewFragment.onRequestPermissionResult(): Received response for WRITE EXTERNAL STORAGE permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.log("SceneViewFragment.onRequestPermissionResult(): WRITE EXTERNAL STORAGE permission has now been granted.");

                takeScreenshot(false);
            } else {
                Logger.log("SceneViewFragment.onRequestPermissionResult(): WRITE EXTERNAL STORAGE permission was NOT granted.");

                // Later screenshots go straight to the explanation dialog instead of requesting
                // again.
                this.storageDenied = true;

                DialogHelper.showScreenshotPermission(getContext(), null);
            }
        } else if (requestCode == SCREENSHOT_PERMISSION_REQUEST) {
            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.log("SceneViewFragment.onRequestPermissionResult(): WRITE EXTERNAL STORAGE permission has now been granted.");

                takeScreenshot(true);
            } else {
                Logger.log("SceneViewFragment.onRequestPermissionResult(): WRITE EXTERNAL STORAGE permission was NOT granted.");

                this.storageDenied = true;

                // The dialog callback still sends a null LIVE_SCREENSHOT_READY, so the requester
                // gets an answer.
                DialogHelper.showScreenshotPermission(getContext(), () ->
                        EventBus.getInstance().dispatch(EventBus.EventType.LIVE_SCREENSHOT_READY, null));
            }
        }
    }

    /**
     * Starts everything onPause stops, in an order the code relies on: configureViewElements
     * creates touchHandler before it is installed on sceneView, and the sensors and event bus
     * start last.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onResume() {
        super.onResume();

        this.paused = false;

        Logger.log("SceneViewFragment.onResume(): " + sceneMode.name());

        // Phones are locked to portrait unless the override setting is on or the device counts as
        // a tablet.
        if (SettingsManager.getInstance().isOverrideNeverLockOrientation() ||
                ActivityLocationSettings.isTablet(getContext(),
                        getResources().getConfiguration().screenLayout)) {
            // User has applied override to their settings or their device is large, use default orientation
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            // User has NOT overridden default settings and their device is phone-sized
            // -> lock phones / small screens to portrait mode
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Logger.log("SceneViewFragment: locking orientation to portrait");
        }

        // Bind our camera
        if (sceneMode == com.dorrevan.scene.util.SceneUtils.ViewMode.AR && !hasCameraPermission() && cameraRetryPending) {
            // Returning from the app settings retries the camera request once; the flag is cleared
            // so later resumes do not ask again.
            requestCameraPermission();

            cameraRetryPending = false;
        }

        // Binds the camera or shows the warning for the current mode.
        updateCameraState();

        // Start the magic
        if (null != sceneView) {
            sceneView.onResume();
            sceneView.setVisibility(View.VISIBLE);
        }

        // Reload preferences
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(this);

        // Must run before the touch listener is set, because it creates touchHandler on the first
        // resume.
        configureViewElements(getView().getRootView());

        // Allow touch events, set this after configuring elements
        sceneView.setOnTouchListener(touchHandler);

        // The data listener and the event bus observer added here are removed in onPause.
        SunMoonDataModel.getSharedInstance().addListener(this);

        startSceneMotion();

        EventBus.getInstance().addObserver(this);
    }

    /**
     * Forwards the change to SettingsManager first, then re-applies the view settings for the
     * current mode, notifies render listeners and redraws; preferences written by the sky button
     * arrive here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @Nullable String key) {
        Logger.log("SceneViewFragment: onSharedPreferenceChanged: " + key);

        SettingsManager.getInstance()
                .onSharedPreferenceChanged(sharedPreferences, key);

        // Take in newly changed settings
        com.dorrevan.scene.util.SceneUtils.applyViewSettings(sceneMode);

        RenderConfig.getInstance().notifyListeners();

        // Update data
        sceneView.requestRender();
    }

    /**
     * Set when write-storage permission is refused; takeScreenshot then shows the explanation
     * dialog instead of asking again.
     */
    private boolean storageDenied = false;
    /**
     * Set by the no-camera settings button and used up by the next onResume.
     */
    private boolean cameraRetryPending = false;

    /**
     * Configure the visibility of all UI elements based on the current SceneView mode
     */
    public void configureViewElements(View root) {
        // Runs on every resume and on every mode switch.
        Logger.log("SceneViewFragment.configureViewElements() " + sceneMode.name());

        configureButtons(root);

        // The HUD's observer and time prefixes are set up once and reused across mode switches.
        if (interpreterObserver == null) {
            String sunSuffix = getString(com.pririlix.sunsurveyorlite.R.string.act_details_sun) + ": ";
            String moonSuffix = getString(com.pririlix.sunsurveyorlite.R.string.act_details_moon) + ": ";
            sceneHud.setTimePrefixes(sunSuffix, moonSuffix);
            interpreterObserver = sceneHud.getInterpreterObserver();
        }
        if (this.sceneMode == com.dorrevan.scene.util.SceneUtils.ViewMode.AR) {
            // setSceneMode detaches this observer when switching to Compass.
            sceneView.getRenderer().runWhenInitialized(() -> // must happen after view init
                    sceneView.getRenderer().getSceneInterpreter().addListener(interpreterObserver));
        }


        // Do this after the view has been drawn
        this.uiHandler.postDelayed(() -> {
            // Runs 250 ms later so the layout has been measured; computeCompassYTranslation
            // returns 0 if it has not.
            View dataFragPager = getView().getRootView();
            float compassYTranslationFactor = computeCompassYTranslation(dataFragPager);
            Logger.log("SceneViewFragment: compassYTranslation: " + compassYTranslationFactor);

            sceneView.getRenderer().setPanOffset(compassYTranslationFactor);
        }, 250);

        // The pinch detector is attached only in Compass mode, so pinching does nothing in AR,
        // where the zoom button changes the camera ratio instead.
        if (this.touchHandler == null) {
            this.touchHandler = new TouchHandler(this.sceneMode == com.dorrevan.scene.util.SceneUtils.ViewMode.Compass ? scaleDetector : null);
        } else {
            this.touchHandler.setScaleDetector(this.sceneMode == com.dorrevan.scene.util.SceneUtils.ViewMode.Compass ? scaleDetector : null);
        }

        // Visibility changes wait for the renderer and then run through uiHandler; the loading
        // panel is hidden at the same moment.
        sceneView.getRenderer().runWhenInitialized(() -> {
            uiHandler.post(() -> {
                if (sceneMode == com.dorrevan.scene.util.SceneUtils.ViewMode.Compass) {
                    compassBearingHolder.setVisibility(View.VISIBLE);
                    // The calibration line shows when the yaw is non-zero, matching the yaw-only
                    // text that applyCalibration builds.
                    compassCalibrationDisplay.setVisibility(this.calibrationYaw != 0f ? View.VISIBLE : View.GONE);

                    sceneHud.setVisibility(View.GONE);
                } else {
                    compassBearingHolder.setVisibility(View.GONE);
                    compassCalibrationDisplay.setVisibility(View.GONE);

                    Logger.log("SceneViewFragment.configureViewElements(): setting HUD visible");
                    sceneHud.setVisibility(View.VISIBLE);
                }

                getView().getRootView().findViewById(com.pririlix.sunsurveyorlite.R.id.scene_loading_dialog).setVisibility(View.GONE);
            });
        });
    }
}

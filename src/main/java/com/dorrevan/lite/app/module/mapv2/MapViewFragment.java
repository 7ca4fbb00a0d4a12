/*
 * Hosts a Google map and draws the data model's path, track and text overlays around an observer
 * point A, and measures distance and bearing from A to a target point B, all held in the static
 * BearingCalculator locationState. Camera movement drives the updates: onMapMoved follows a drag
 * live, onTouchUp starts cameraSettleRunnable, which polls until the camera stops and then moves
 * the observer or pins the target, and onCameraIdle refreshes after other moves. While the
 * fragment animates the camera itself it raises ignoreCameraIdle so that refreshOverlays and
 * handleObserverMove skip intermediate positions, and each such animation has a callback that
 * clears the flag again. onResume and onPause add and remove the location, update, preference and
 * data-model observers. The map arrives asynchronously through mapReadyCallback, which configures
 * it and animates to the current location experience.
 */
package com.dorrevan.lite.app.module.mapv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.snackbar.Snackbar;
import com.pririlix.sunsurveyorcore.listeners.OrientationCallback;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.services.ElevationService;
import com.pririlix.sunsurveyorcore.services.StoredLocation;
import com.pririlix.sunsurveyorcore.services.LocationStorageException;
import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorcore.utility.MathUtil;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorcore.utility.SensorUtil;
import com.pririlix.sunsurveyorcore.view.TouchWrapperRelativeLayout;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.dialog.DialogHelper;
import com.dorrevan.app.services.LocationBroker;
import com.dorrevan.app.services.UpdateNotifier;
import com.dorrevan.experience.LocationExperience;
import com.dorrevan.experience.LocationExperienceManager;
import com.dorrevan.experience.PreferenceManagerProxy;
import com.dorrevan.experience.RichLocation;
import com.dorrevan.lite.app.dialog.AppDialogs;
import com.dorrevan.lite.app.module.InfoPaneFragment;
import com.dorrevan.lite.app.module.mapv2.overlay.CelestialOverlay;
import com.dorrevan.lite.app.module.mapv2.overlay.MapEventTextOverlay;
import com.dorrevan.lite.app.module.mapv2.overlay.MapLocationsOverlay;
import com.dorrevan.lite.app.module.mapv2.overlay.TrackingOverlay;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import geo.GeoUtil;
import app.placeholders.Placeholders;
import logging.Logger;
import app.prefs.AppPreferenceKeys;
import app.prefs.SettingsManager;

/**
 * A map fragment class that displays output from a GoogleMap object.
 */
public class MapViewFragment extends Fragment
        implements LocationBroker.LocationObserver, ElevationService.ElevationListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, TouchWrapperRelativeLayout.TouchObserver, UpdateNotifier.UpdateObserver,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Ceiling for the overlay draw radius when a lock stretches it to the A-B distance, and the
     * distance beyond which updateFromLastTarget returns after clearing the target elevation.
     */
    private static final float MAX_DISTANCE_METERS = 200000;
    private static final boolean LOGGING_ENABLED = true;
    private static final int DEFAULT_ZOOM = 16;
    private static final float DEFAULT_TILT = 0f;
    private static final float DEFAULT_BEARING = 0.0f;
    /**
     * Duration in ms of the camera animations started by moveToExperience and onMarkerClick.
     */
    private static final int ANIMATION_DURATION_MS = 800;
    /**
     * Cap on the draw radius that refreshOverlays derives from the visible span.
     */
    private static final int MAX_SPAN_METERS = 100000;
    /**
     * Ordered to match mapTypeIndex: normal 0, satellite 1, hybrid 2, terrain 3. Reordering breaks
     * both onMapReady and the map_type preference handler.
     */
    public static final int[] MAP_TYPES = new int[]{GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN};
    /**
     * Camera zoom, tilt and bearing last applied or seen. They are static, so they outlive the
     * fragment instance and ExperienceCancelRunnable can read them. refreshOverlays compares zoom
     * and tilt with the live camera to decide whether the view span must be recomputed.
     */
    static float currentZoom = DEFAULT_ZOOM;
    static float currentTilt = DEFAULT_TILT;
    static float currentBearing = DEFAULT_BEARING;
    private static boolean pendingRecenter = true;
    /**
     * Holds observer point A, target point B, their elevations, the distance (dx), the bearing
     * (dy) and the observer and target lock flags. Being static, it survives fragment recreation
     * and is shared through getLocationState().
     */
    private static BearingCalculator locationState = new BearingCalculator();

    private static Location lastPanoramaLocation = null;
    /**
     * Static, so compass-following mode survives recreation. While it is set, onPause unregisters
     * the sensors and onResume restarts tracking one second later.
     */
    private static boolean streetViewOrientationEnabled = false;
    private InfoPanelListener infoPanelListener;

    private StreetViewPanoramaView streetView;
    /**
     * Package-private so the experience runnables can re-add it after the initial move. It is
     * created in onCreateView and removed in onPause.
     */
    SunMoonDataModel.DataModelListener settingsListener;
    private List<SensorEventListener> orientationListeners;

    // -- map/overlays --//
    private SupportMapFragment mapFragment = null;
    /**
     * Null until mapReadyCallback runs; package-private so the experience runnables can reach it.
     */
    GoogleMap map = null;
    private TrackingOverlay overlayRenderer = new TrackingOverlay();
    private MapEventTextOverlay textOverlay = null;
    private CelestialOverlay routePathOverlay = null;
    private MapLocationsOverlay locationOverlay = null;
    private ElevationService locationService;
    /**
     * Reused output array for Location.distanceBetween: index 0 receives the distance in meters,
     * index 1 the initial bearing in degrees and index 2 the final bearing.
     */
    private float[] distanceResults = new float[]{0, 0, 0};
    private SettingsManager preferences = SettingsManager.getInstance();

    // -- handlers/tasks --//
    Handler mainHandler = new Handler();
    private SunMoonDataModel experienceManager = SunMoonDataModel.getSharedInstance();
    // -- vars to track touch mode, settled location, etc. -- //
    boolean firstCameraFix = true;
    private LatLng lastCameraTarget;
    /**
     * Start at -200, outside any valid coordinate, so the first refreshOverlays sees both
     * coordinates of A as changed.
     */
    private double lastLatitude = -200;
    private double lastLongitude = -200;
    /**
     * Set by onMapMoved when a gesture moves the camera and cleared once cameraSettleRunnable sees
     * the camera stop. refreshOverlays does nothing while it is set.
     */
    private boolean userTouching = false;
    private float lastTilt = 0;
    /**
     * Camera target sampled by the previous settle poll. A poll whose target lies within the
     * threshold of it counts as settled.
     */
    private LatLng settleTarget;
    /**
     * Set by onTouchUp and cleared after the first one-lock frame of onMapMoved. In that case
     * touch mode is entered and elevation values are invalidated only once per gesture.
     */
    private boolean pendingCameraSync = true;
    /**
     * Marks the first settle poll after a touch-up. If that poll finds the camera still moving,
     * all text is hidden once.
     */
    private boolean settlePending = false;
    private MapFragmentListener mapFragmentListener;
    /**
     * Data-model day and location keys, written by settingsListener, paired with the values seen
     * on the previous refreshOverlays call. The pairs start unequal, so a refresh that runs before
     * settingsListener writes the keys reports a change.
     */
    private String previousLatSign = "-";
    private String latSign = "+";
    private String previousLngSign = "-";
    private String lngSign = "+";
    /**
     * Draw radius from the last span computation; refreshOverlays reuses it while zoom, tilt and A
     * are unchanged.
     */
    private double lastDistance = 0;
    private double currentSpanMeters = 1000;
    /**
     * Read by onCameraIdle and settingsListener, which skip their refresh while it is true.
     */
    private volatile boolean initialAnimating = false;
    /**
     * Receives target elevation lookups from locationService. A result becomes the end value, an
     * error stores NaN, and the info panel is rebuilt either way.
     */
    private ElevationService.ElevationListener locationServiceListener = new ElevationService.ElevationListener() {
        @Override
        public void onError(ElevationService.ElevationError error) {
            locationState.setEndValue(Double.NaN);
            updateInfoPanel();
        }

        @Override
        public void onElevation(Double meters) {
            locationState.setEndValue(meters.floatValue());
            updateInfoPanel();
        }
    };
    // -- background thread -- //
    private Handler backgroundHandler = null;
    private HandlerThread backgroundThread = null;
    private volatile Location pendingStreetViewLocation = null;
    /**
     * Looks up Street View metadata for pendingStreetViewLocation. On status OK it records that
     * location as lastPanoramaLocation and posts to the main handler to slide in the Street View
     * button, checking getView() again there because the view may be gone by then. Any other
     * status, or any exception, is only logged.
     */
    private Runnable streetViewCheckRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject data = fetchStreetViewMetadata(pendingStreetViewLocation);
                // fetchStreetViewMetadata returns an empty object when the request or the parse
                // fails, so the status key is missing and the else branch logs.
                if (data.has("status") && data.get("status").toString().equals("OK")) {
                    logMessage("checkStreetView(): mStreetViewPanoramaCheck(): got non-null panorama location");
                    lastPanoramaLocation = pendingStreetViewLocation;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() != null) {
                                View streetButton = getView().findViewById(R.id.streetview_button);
                                streetButton.setVisibility(View.VISIBLE);
                                streetButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_in));
                            }
                        }
                    });
                } else {
                    logMessage("checkStreetView(): mStreetViewPanoramaCheck(): no panorama location");
                }
            } catch (Exception e) {
                logMessage("checkStreetView(): mStreetViewPanoramaCheck(): exception: " + e);
            }
        }
    };
    // -- pending request for post Activity results -- //
    private Runnable pendingRunnable = null;
    /**
     * Set in onResume from the display metrics. It selects the portrait span computation and the
     * 0.85 rather than 0.9 radius factor in refreshOverlays.
     */
    private boolean portraitMode = false;
    /**
     * onResume also calls this directly when the map already exists, so on every resume the map
     * settings are reapplied from preferences and the camera animates to the current experience
     * again.
     */
    private OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        @SuppressLint("MissingPermission")
        public void onMapReady(GoogleMap googleMap) {
            logMessage("OnMapReadyCallback.onMapReady()");

            map = googleMap;


            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setTiltGesturesEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setIndoorLevelPickerEnabled(false);
            map.setMyLocationEnabled(false);
            // mapTypeIndex turns the stored preference into a position in MAP_TYPES.
            map.setMapType(MapViewFragment.MAP_TYPES[mapTypeIndex(preferences.getMapType())]);
            map.setIndoorEnabled(false);
            map.setBuildingsEnabled(true);
            map.setTrafficEnabled(MapViewFragment.this.preferences.isMapShowTraffic());
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            logMessage("OnMapReadyCallback.onMapReady(): onMarkerClick() listener set");
            map.setOnMarkerClickListener(MapViewFragment.this);
            logMessage("OnMapReadyCallback.onMapReady(): onCameraIdle() listener set");
            map.setOnCameraIdleListener(MapViewFragment.this);
            // move to the current experience location
            moveToExperience(LocationExperienceManager.getInstance().getCurrentExperience().getMapLocation().getObserverLocation().toLocation(),
                    LocationExperienceManager.getInstance().getCurrentExperience());
        }
    };
    private boolean orientationTracking = false;
    /**
     * Raised while the fragment animates the camera itself, for the experience move, a marker pan
     * or a compass rotation. refreshOverlays, handleObserverMove and compass sampling do nothing
     * while it is set; onCameraIdle and the animation callbacks clear it.
     */
    boolean ignoreCameraIdle = false;
    /**
     * Marker whose pan onMarkerClick started. handleObserverMove takes its stored elevation if the
     * new observer is near it, then forgets it.
     */
    private Marker selectedMarker = null;
    /**
     * Polls the camera after a touch ends until it stops moving. When the target moved less than
     * threshold in both latitude and longitude since the last sample, the camera has settled. With
     * the observer fixed it then refreshes if the target is locked, or pins the target at the
     * center if not; with the observer free it moves the observer there. While the camera is still
     * moving it stores the new sample and checks again after 50 ms.
     */
    private Runnable cameraSettleRunnable = new Runnable() {
        // In degrees: 0.00005 of latitude is about 5.6 m (0.00005 x 111 000 m).
        private final double threshold = 0.00005;

        @Override
        public void run() {

            CameraPosition camPos = map.getCameraPosition();
            LatLng newTarget = camPos.target;
            // Both axes must be within threshold to count as settled.
            if (Math.abs(newTarget.latitude - settleTarget.latitude) < threshold &&
                    Math.abs(newTarget.longitude - settleTarget.longitude) < threshold) {
                userTouching = false;
                textOverlay.exitTouchMode();
                if (locationState.isStartFixed()) {
                    if (locationState.isBearingLocked()) {
                        refreshOverlays(locationState.isStartFixed());
                    } else {
                        lockTargetAt(newTarget);
                    }
                } else {
                    // With the observer free, a settle that GeoUtil.isNear places at the location
                    // the data model already calculated is dropped; touch mode has already been
                    // exited above.
                    if (experienceManager.isCalculated() &&
                            GeoUtil.isNear(newTarget.latitude, newTarget.longitude,
                                    experienceManager.getLocation().getLatitude(),
                                    experienceManager.getLocation().getLongitude())) {
                        return;
                    }
                    handleObserverMove(newTarget);
                }
            } else {
                // Only the first still-moving poll after a touch-up hides the text.
                if (settlePending) {
                    textOverlay.setHideAllText(true);
                    textOverlay.postInvalidate();
                    settlePending = false;
                }
                settleTarget = newTarget;
                mainHandler.postDelayed(this, 50);
            }
        }
    };

    /**
     * Pins target B at newTarget unless the target is locked. With elevation lookups on, it also
     * resets and rechecks the target elevation through updateFromLastTarget. The A-B distance and
     * bearing, the overlays and the labels are refreshed in both cases.
     */
    private void lockTargetAt(LatLng newTarget) {
        if (!locationState.isBearingLocked()) {
            locationState.setPointB(newTarget);
            if (preferences.isGenElevationLookups()) {
                updateFromLastTarget();
            }
        }
        updateDistances(locationState.getPointA(), locationState.getPointB());
        refreshOverlays(locationState.isStartFixed());
        updateDistanceLabels();
    }

    /**
     * Fallback for preference keys that onSharedPreferenceChanged does not handle itself.
     */
    private void onSettingsChanged() {
        if (locationOverlay != null) {
            locationOverlay.setLocationVisible(preferences.isMapShowMyLocation());
        }
        updateDistanceLabels();

        // -- only refresh the overlays once the map is ready -- //
        if (map != null) {
            refreshOverlays(true);
        }
    }

    /**
     * Builds the overlays and the elevation service before anything can move the camera. It hands
     * textOverlay the overlay points of routePathOverlay and registers this fragment as the touch
     * observer of the map wrapper so touch callbacks reach it.
     */
    private void initViews(View view, ViewGroup container) {
        locationOverlay = new MapLocationsOverlay(getActivity());
        locationService = new ElevationService(getActivity(), locationServiceListener, Placeholders.emptyStringA());
        routePathOverlay = new CelestialOverlay(getActivity());
        textOverlay = (MapEventTextOverlay) view.findViewById(R.id.overlay_view);
        textOverlay.setMapPoints(routePathOverlay.getOverlayPoints());
        TouchWrapperRelativeLayout touchWrapper = (TouchWrapperRelativeLayout) view.findViewById(R.id.map_wrapper);
        touchWrapper.setObserver(this);

    }

    /**
     * Redraws the path, track and text overlays around observer A. It returns without drawing
     * until the map and its view exist, while ignoreCameraIdle or userTouching is set, and while A
     * is unknown. The view span and draw radius are recomputed only on the first call, when
     * forced, or when zoom, tilt or A changed; otherwise lastDistance is reused.
     */
    final void refreshOverlays(boolean forceRelocate) {
        final LatLng centerLocation;
        CameraPosition cameraPos = null;
        if (map == null || mapFragment == null || mapFragment.getView() == null) {
            return;
        }

        if (ignoreCameraIdle) {
            return;
        }

        centerLocation = locationState.getPointA();
        cameraPos = map.getCameraPosition();
        if (userTouching || mapFragment == null || map == null || !locationState.hasPointA() || centerLocation == null || cameraPos == null) {
            return;
        }

        boolean relocate = forceRelocate;
        double maximumSpanDistance = lastDistance;

        // A move of A counts here only when both its latitude and its longitude differ from the
        // last call.
        if (firstCameraFix || forceRelocate || currentZoom != cameraPos.zoom ||
                (centerLocation.latitude != lastLatitude && centerLocation.longitude != lastLongitude) ||
                currentTilt != cameraPos.tilt) {

            relocate = true;

            // -- compute the max span in view for drawing -- //
            Projection proj = map.getProjection();
            int width = mapFragment.getView().getWidth();
            int height = mapFragment.getView().getHeight();

            // Span of the visible map in meters, computed from the projection and the size of the
            // map view.
            currentSpanMeters = (portraitMode) ? GeoUtil.computePortraitSpanMeters(proj, width, height) :
                    GeoUtil.computeViewSpanMeters(proj, width, height);
            currentZoom = cameraPos.zoom;
            currentTilt = cameraPos.tilt;
            // The radius is half the span, scaled by 0.85 in portrait or 0.9 in landscape and
            // capped at MAX_SPAN_METERS. A 4000 m landscape span gives 4000 / 2 x 0.9 = 1800 m; a
            // 300 000 m span gives 135 000, capped to 100 000.
            maximumSpanDistance = (Math.min(currentSpanMeters / 2.0 * ((portraitMode) ? 0.85 : 0.9), MAX_SPAN_METERS));
            overlayRenderer.setScale(maximumSpanDistance);
            firstCameraFix = false;
        }
        lastDistance = maximumSpanDistance;

        // Above 600 km of visible span every text label is hidden.
        boolean hideText = (currentSpanMeters > 600000);
        boolean latChanged = false, lngChanged = false;
        // -- track changes of the data model keys -- //
        if (!lngSign.equals(previousLngSign)) {
            lngChanged = true;
        } else if (!latSign.equals(previousLatSign)) {
            latChanged = true;
        }
        previousLatSign = latSign;
        previousLngSign = lngSign;

        lastLongitude = centerLocation.longitude;
        lastLatitude = centerLocation.latitude;
        // With either lock on and a known distance, the radius grows to at least the A-B distance
        // but stays within MAX_DISTANCE_METERS. A radius of 1800 with a distance of 50 000 gives
        // 50 000; a distance of 300 000 gives 200 000.
        if ((locationState.isStartFixed() || locationState.isBearingLocked()) && locationState.hasDx()) {
            maximumSpanDistance = Math.min(MAX_DISTANCE_METERS, Math.max(maximumSpanDistance, locationState.getDx()));
        }
        routePathOverlay.update(getActivity(), experienceManager, map, centerLocation, maximumSpanDistance, relocate || forceRelocate, latChanged, lngChanged);

        boolean bearingChanged = ((centerLocation.latitude != lastLatitude && centerLocation.longitude != lastLongitude) ||
                cameraPos.bearing != currentBearing);
        // Stored after the comparison, so the next call compares against this camera's bearing.
        currentBearing = cameraPos.bearing;

        overlayRenderer.updateTrack(map, locationState, true);
        if (hideText) {
            textOverlay.setHidePathText(true);
            textOverlay.setHideAllText(true);
            textOverlay.updateAllScreenPoints(map.getProjection(), false);
        } else {
            textOverlay.setHideAllText(false);
            textOverlay.setHidePathText(false);
            if (forceRelocate || bearingChanged || latChanged || lngChanged || relocate) {
                // -- position all of the points & text -- //
                textOverlay.updateAllScreenPoints(map.getProjection(), true);
            } else {
                textOverlay.updateAllScreenPoints(map.getProjection(), false);
            }
        }
    }

    /**
     * Every log line gets the MapV2 prefix.
     */
    private static void logMessage(String message) {
        Logger.log("MapV2: " + message);
    }

    /**
     * Position of the preference's map type in MAP_TYPES; any type not listed, normal included,
     * maps to 0.
     */
    public static int mapTypeIndex(AppPreferenceKeys.MapType mapType) {
        switch (mapType) {
            case HYBRID:
                return 2;
            case SATELLITE:
                return 1;
            case TERRAIN:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Formats the A-B distance and bearing for the host's labels, which are shown only when a
     * distance exists and at least one lock is on. Unless true north is chosen, the data model's
     * magnetic declination is subtracted before MathUtil.wrapDegrees: a bearing of 10 with a
     * declination of 15 gives -5 before wrapping. Nothing happens without an info panel listener.
     */
    private void updateDistanceLabels() {
        if (infoPanelListener != null) {
            boolean showDistanceLabels = (getLocationState().hasDx() && (getLocationState().isStartFixed() || getLocationState().isBearingLocked()));
            String rangeValue = formatDistance(getLocationState().getDx());
            String bearingText;
            if (preferences.isUseTrueNorth()) {
                bearingText = FormatUtil.formatDegrees(MathUtil.wrapDegrees(getLocationState().getDy()));
            } else {
                bearingText = FormatUtil.formatDegrees(MathUtil.wrapDegrees(getLocationState().getDy()
                        - experienceManager.getResults().getMagneticDeclination()));
            }
            infoPanelListener.showDistanceLabels((showDistanceLabels) ? View.VISIBLE : View.GONE,
                    rangeValue, bearingText);
        }
    }

    /**
     * Builds the elevation panel rows: start elevation, end elevation and a delta line from the
     * stored bearing value, with -- for unknown values. An asterisk marks a swapped start value or
     * a fixed end value. The end rows appear once a target elevation exists or the observer is
     * fixed. Without them the whole panel is hidden, as it is whenever elevation lookups are off.
     */
    private void updateInfoPanel() {
        if (infoPanelListener == null) {
            return;
        }
        int panelVisibility = (preferences.isGenElevationLookups()) ? View.VISIBLE : View.GONE;
        String startString;
        String endString = null;
        String deltaString = null;
        int endVisibility;

        // -- compute visibilities -- //
        startString = (locationState.hasStartValue())
                ? FormatUtil.formatLength(locationState.getStartValue(), preferences.getUnitSystem()) +
                ((locationState.isSwapped()) ? "*" : "")
                : "--";
        endVisibility = (locationState.hasEndValue() || locationState.isStartFixed()) ? View.VISIBLE : View.GONE;
        if (endVisibility == View.VISIBLE) {
            endString = (locationState.hasEndValue())
                    ? FormatUtil.formatLength(locationState.getEndValue(), preferences.getUnitSystem()) +
                    ((locationState.isEndValueFixed()) ? "*" : "")
                    : "--";
            deltaString = "\u0394 " + ((locationState.hasBearing())
                    ? FormatUtil.formatDegrees(locationState.getBearing())
                    : "--");
        } else {
            panelVisibility = View.GONE;
        }
        infoPanelListener.showInfoPanel(panelVisibility, startString, endVisibility, endString, deltaString);
    }

    /**
     * When either point is null, the previous distance and bearing stay; the labels are refreshed
     * regardless.
     */
    private void updateDistances(LatLng startPos, LatLng endPos) {
        if (startPos != null && endPos != null) {
            Location.distanceBetween(startPos.latitude, startPos.longitude,
                    endPos.latitude, endPos.longitude, distanceResults);
            getLocationState().setDx(distanceResults[0]);
            getLocationState().setDy(distanceResults[1]);
        }
        updateDistanceLabels();
    }

    /**
     * Registers orientation sensors through SensorUtil. Each accepted sample rotates the map to
     * the compass heading plus the magnetic declination while keeping zoom, tilt and target.
     * Rotate gestures are disabled while tracking.
     */
    private void startOrientationTracking() {
        // -- update the map orientation with compass headings -- //
        orientationListeners = SensorUtil.registerOrientationListeners(getActivity(), new OrientationCallback() {
            long lastSampleNanos = System.nanoTime();
            float lastBearing = 0;

            @Override
            public void onOrientationChanged(float[] orientation) {

                long nanos = System.nanoTime();
                // A sample is applied only after more than 100 ms and a heading change above 2
                // degrees, and not while another programmatic move runs; 150 000 000 ns since the
                // last accepted sample is 150 ms and passes. The timer and the heading reset only
                // on accepted samples, so rejected samples do not delay the next one.
                if ((nanos - lastSampleNanos) / 1000000L > 100L &&
                        Math.abs(orientation[0] - lastBearing) > 2 && !ignoreCameraIdle) {


                    if (map != null) {
                        CameraUpdate cu = CameraUpdateFactory.newCameraPosition(CameraPosition.builder()
                                .zoom(map.getCameraPosition().zoom)
                                .tilt(map.getCameraPosition().tilt)
                                .target(map.getCameraPosition().target)
                                .bearing(orientation[0] + SunMoonDataModel.getSharedInstance().getResults().getMagneticDeclination())
                                .build());
                        // Keeps further samples, handleObserverMove and refreshOverlays out until
                        // this 50 ms rotation ends.
                        ignoreCameraIdle = true;
                        map.animateCamera(cu, 50, new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                // Screen points are repositioned after the rotation because the
                                // projection changed.
                                textOverlay.updateAllScreenPoints(map.getProjection(), true);
                                // small delay before clearing the ignore flag
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ignoreCameraIdle = false;
                                    }
                                }, 25);
                            }

                            @Override
                            public void onCancel() {
                                ignoreCameraIdle = false;
                            }
                        });
                    }
                    lastSampleNanos = nanos;
                    lastBearing = orientation[0];
                }
            }
        }, null, 30000);
        if (map != null) {
            map.getUiSettings().setRotateGesturesEnabled(false);
        }
        orientationTracking = true;
    }

    /**
     * Makes location the observer: it becomes point A, with a start elevation from its altitude or
     * NaN. Camera tilt, zoom and heading come from the experience into the static camera fields,
     * and the labels, panel and location marker are updated. The camera then animates for
     * ANIMATION_DURATION_MS to the experience's camera target, or to location itself when there is
     * none. ignoreCameraIdle stays raised until ExperienceCameraCallback or its finish runnable
     * clears it.
     */
    private void moveToExperience(Location location, LocationExperience experience) {
        ignoreCameraIdle = true;

        textOverlay.invalidateProjection();
        if (location.hasAltitude()) {
            locationState.setStartValue(location.getAltitude());
        } else {
            locationState.setStartValue(Double.NaN);
        }
        RichLocation richLoc = experience.getMapLocation();
        currentTilt = richLoc.getCameraTilt();
        currentZoom = richLoc.getCameraZoom();
        currentBearing = richLoc.getCameraHeading();
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        locationState.setPointA(position);
        updateDistanceLabels();
        updateInfoPanel();
        locationOverlay.updateLocation(map, position, location.getAccuracy(),
                (location.hasAltitude()) ? location.getAltitude() : Double.NaN, true);
        if (richLoc.getCameraTarget() != null) {
            position = new LatLng(richLoc.getCameraTarget().getLatitude(), richLoc.getCameraTarget().getLongitude());
        }
        map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder()
                .target(position)
                .tilt(currentTilt)
                .bearing(currentBearing)
                .zoom(currentZoom)
                .build()), ANIMATION_DURATION_MS, new ExperienceCameraCallback(this, location, position));
    }

    /**
     * Shows the Street View button without the slide-in animation that streetViewCheckRunnable
     * uses; does nothing once the view is gone.
     */
    final void showStreetViewButton(Location location) {
        if (getView() == null) return;

        View streetButton = getView().findViewById(R.id.streetview_button);
        streetButton.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses startOrientationTracking: it unregisters and forgets the sensor listeners and
     * re-enables rotate gestures.
     */
    private void stopOrientationTracking() {
        SensorUtil.unregisterListeners(getActivity(), orientationListeners);
        orientationListeners.clear();
        if (map != null) {
            map.getUiSettings().setRotateGesturesEnabled(true);
        }
        orientationTracking = false;
    }

    /**
     * With either lock on, the A-B distance and bearing are recomputed; otherwise the labels are
     * hidden and distance and bearing are set to zero.
     */
    private void clearDistancesUnlessLocked(LatLng newStart, ElevationService service) {
        if (locationState.isStartFixed() || locationState.isBearingLocked()) {
            updateDistances(locationState.getPointA(), locationState.getPointB());
        } else {
            infoPanelListener.showDistanceLabels(View.GONE, "", "");
            locationState.setDx(0.0f);
            locationState.setDy(0.0f);
        }
    }

    /**
     * Resets the target elevation to NaN first, then stops if the known A-B distance exceeds
     * MAX_DISTANCE_METERS (250 000 m returns here); otherwise it recomputes or clears the
     * distances.
     */
    private void updateFromLastTarget() {
        LatLng newTarget = locationState.getPointB();
        locationState.setEndValue(Double.NaN);

        // -- check max range -- //
        if (locationState.hasDx() && locationState.getDx() > MAX_DISTANCE_METERS) {
            return;
        }

        clearDistancesUnlessLocked(newTarget, locationService);
    }

    /**
     * Imperial output converts meters to feet first, so 1000 m becomes about 3280.84 ft before
     * formatting.
     */
    private String formatDistance(double meters) {
        if (preferences.getUnitSystem() == AppPreferenceKeys.UnitSystem.METRIC) {
            return FormatUtil.formatMeters(meters);
        } else {
            return FormatUtil.formatImperialDistance(meters * 3.2808399200439453);
        }
    }

    public static BearingCalculator getLocationState() {
        return locationState;
    }

    /**
     * Each call from onStart creates a new thread and handler; onStop quits the thread.
     */
    public void startBackgroundThread() {
        backgroundThread = new HandlerThread("BackgroundHandlerThread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Returns the parsed JSON of the Street View metadata request for the given location.
     */
    public static JSONObject fetchStreetViewMetadata(Location location) {
        // The call is synchronous, so it blocks the calling thread, and Android throws
        // NetworkOnMainThreadException if it runs on the main thread. On an IOException the body
        // stays empty and its parse fails, so an empty object is returned, which callers see as
        // having no status.
        OkHttpClient client = new OkHttpClient();
        JSONObject parsed = new JSONObject();

        String url = "https://maps.googleapis.com/maps/api/streetview/metadata?location="
                + location.getLatitude() + "," + location.getLongitude() + "&key=YOUR_API_KEY";
        Request request = new Request.Builder().url(url).build();

        StringBuilder rawJson = new StringBuilder();
        try {
            Response response = client.newCall(request).execute();
            rawJson.append(response.body().string());
        } catch (IOException ioEx) {
            logMessage("MapViewFragment.getPanoramaInfoFromMapsAPI: IOException: " + ioEx);
        }
        try {
            parsed = new JSONObject(rawJson.toString());
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return parsed;
    }

    /**
     * Makes newLocation the observer A. When A is near the marker just clicked and that marker has
     * an elevation, that elevation becomes the start value; otherwise the start value is reset to
     * NaN. A matched marker is forgotten. The panel, the distance to B and the overlays are then
     * refreshed, forcing relocation only when the observer is fixed. The whole call is skipped
     * while ignoreCameraIdle is set, which is why the marker callbacks clear it first.
     */
    private void handleObserverMove(LatLng newLocation) {
        logMessage("handleNewObserverLocation");
        if (ignoreCameraIdle) {
            return;
        }
        locationState.setPointA(newLocation);
        Location transformedLoc = new Location("MapV2Activity");
        boolean needsUpdate = true;

        if (selectedMarker != null && GeoUtil.isNear(newLocation, selectedMarker.getPosition())) {
            double markerElevation = locationOverlay.getMarkerValue(selectedMarker);
            if (!Double.isNaN(markerElevation)) {
                transformedLoc.setAltitude(markerElevation);
                locationState.setStartValue(markerElevation);
                needsUpdate = false;
            }
            selectedMarker = null;
        }
        if (needsUpdate) {
            // -- invalidate -- //
            locationState.setStartValue(Double.NaN);
        }

        if (preferences.isGenElevationLookups()) {
            updateInfoPanel();
        }

        transformedLoc.setLatitude(newLocation.latitude);
        transformedLoc.setLongitude(newLocation.longitude);
        updateDistances(getLocationState().getPointA(), getLocationState().getPointB());

        refreshOverlays(locationState.isStartFixed());
    }

    /**
     * Flips the static compass-following mode, starts or stops the sensors, and recolors the
     * button passed in.
     */
    public void onStreetViewToggle(View v) {
        streetViewOrientationEnabled = !streetViewOrientationEnabled;
        if (streetViewOrientationEnabled) {
            startOrientationTracking();
        } else {
            stopOrientationTracking();
        }
        updateStreetViewButtonTint((ImageButton) v);
    }

    /**
     * Opens the elevation entry dialog only with lookups on and both locks set, prefilled with the
     * known elevations or with empty strings.
     */
    public void onLocationInfoClick(View v) {
        if (SettingsManager.getInstance().isGenElevationLookups() && locationState.isStartFixed()
                && locationState.isBearingLocked()) {
            String startAlt = (locationState.hasStartValue()) ? FormatUtil.formatLength(locationState.getStartValue(), preferences.getUnitSystem()) : "";
            String endAlt = (locationState.hasEndValue()) ? FormatUtil.formatLength(locationState.getEndValue(), preferences.getUnitSystem()) : "";
            DialogHelper.showElevationEntry(getActivity(), startAlt, endAlt);
        }
    }

    public void onShowInfoDialog() {
        AppDialogs.showMapTypeDialog(getActivity());
    }

    /**
     * Toggles the observer lock. Locking with the target free pins B at the camera center with a
     * distance of 0 and copies the start elevation to the end. Unlocking jumps the camera back to
     * A and, with the target free, sets distance and end elevation to NaN. A forced overlay
     * refresh follows either way.
     */
    public void onLockLocationClick(View v) {
        getLocationState().setStartFixed(!getLocationState().isStartFixed());
        int messageId = (getLocationState().isStartFixed()) ? R.string.map_location_locked : R.string.map_location_unlocked;
        Snackbar.make(getActivity().findViewById(android.R.id.content), messageId, Snackbar.LENGTH_LONG)
                .setAnchorView(R.id.time_machine_slider).show();
        if (getLocationState().isStartFixed()) {
            ((ImageView) v).setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_highlight));
            if (!getLocationState().isBearingLocked()) {
                getLocationState().setPointB(map.getCameraPosition().target);
                getLocationState().setDx(0.0f);
                getLocationState().setEndValue(getLocationState().getStartValue());
                updateInfoPanel();
            }
        } else {
            ((ImageView) v).setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_brightest));
            if (getLocationState().hasPointA()) {
                map.moveCamera(CameraUpdateFactory.newLatLng(getLocationState().getPointA()));
                if (!getLocationState().isBearingLocked()) {
                    getLocationState().setDx(Double.NaN);
                    getLocationState().setEndValue(Double.NaN);
                    updateDistanceLabels();
                    updateInfoPanel();
                }
            }
        }
        refreshOverlays(true);

    }

    /**
     * Toggles the target lock. Locking pins B at the camera center; with the observer free and a
     * known start elevation, the distance becomes 0 and the end copies the start. Unlocking with
     * the observer fixed redraws the track and jumps the camera to B; with the observer free,
     * distance and end elevation become NaN.
     */
    public void onLockTargetClick(View v) {
        getLocationState().setBearingLocked(!(getLocationState().isBearingLocked()));
        int messageId = (getLocationState().isBearingLocked()) ? R.string.map_target_locked : R.string.map_target_unlocked;
        Snackbar.make(getActivity().findViewById(android.R.id.content), messageId, Snackbar.LENGTH_SHORT)
                .setAnchorView(R.id.time_machine_slider).show();
        if (getLocationState().isBearingLocked()) {
            ((ImageView) v).setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_highlight));
            getLocationState().setPointB(map.getCameraPosition().target);
            if (!getLocationState().isStartFixed()) {
                if (getLocationState().hasStartValue()) {
                    getLocationState().setDx(0.0f);
                    getLocationState().setEndValue(getLocationState().getStartValue());
                    updateInfoPanel();
                }
            }
        } else {
            if (getLocationState().isStartFixed()) {
                ((ImageView) v).setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_brightest));
                overlayRenderer.updateTrack(map, locationState, true);
                map.moveCamera(CameraUpdateFactory.newLatLng(getLocationState().getPointB()));
            } else {
                ((ImageView) v).setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_brightest));
                getLocationState().setDx(Double.NaN);
                getLocationState().setEndValue(Double.NaN);
                updateDistanceLabels();
                updateInfoPanel();
                overlayRenderer.updateTrack(map, locationState, true);
            }
        }
        refreshOverlays(true);
    }

    /**
     * Text is hidden before the zoom animation, and the refresh that onCameraIdle runs shows it
     * again if the new span allows. Does nothing at the maximum zoom.
     */
    public void onZoomInClick() {
        if (map.getCameraPosition().zoom < map.getMaxZoomLevel()) {
            textOverlay.setHidePathText(true);
            textOverlay.setHideAllText(true);
            textOverlay.updateAllScreenPoints(map.getProjection(), false);
            map.animateCamera(CameraUpdateFactory.zoomIn());
        }
    }

    /**
     * Mirrors onZoomInClick, stopping at the minimum zoom.
     */
    public void onZoomOutClick() {
        if (map.getCameraPosition().zoom > map.getMinZoomLevel()) {
            textOverlay.setHidePathText(true);
            textOverlay.setHideAllText(true);
            textOverlay.updateAllScreenPoints(map.getProjection(), false);
            map.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    /**
     * With no listener set, updateInfoPanel and updateDistanceLabels do nothing.
     */
    public void setInfoPanelListener(InfoPanelListener listener) {
        this.infoPanelListener = listener;
    }

    public void updateStreetViewButtonTint(ImageButton imageButton) {
        if (streetViewOrientationEnabled) {
            imageButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_highlight));
        } else {
            imageButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_brightest));
        }
    }

    /**
     * Recolors both lock buttons from the shared static lock flags, then rebuilds the panel.
     */
    public void updateLockButtonTints(ImageButton locationButton, ImageButton targetButton) {
        if (locationState.isStartFixed()) {
            locationButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_highlight));
        } else {
            locationButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_brightest));
        }

        if (locationState.isBearingLocked()) {
            targetButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_highlight));
        } else {
            targetButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_brightest));
        }

        updateInfoPanel();
    }

    /**
     * Settle polling starts only if the gesture moved the camera, that is, if onMapMoved set
     * userTouching. Any earlier poll is cancelled so only one runs, and the first check comes
     * after 100 ms. pendingCameraSync is set again for the next gesture either way.
     */
    @Override
    public void onTouchUp() {
        if (userTouching) {
            mainHandler.removeCallbacks(cameraSettleRunnable);
            settleTarget = map.getCameraPosition().target;
            settlePending = true;
            mainHandler.postDelayed(cameraSettleRunnable, 100);
        }
        pendingCameraSync = true;
    }

    /**
     * Debounces layout changes: each one cancels the pending refresh and schedules it again 100 ms
     * later, so a burst of changes ends in one forced refresh.
     */
    @Override
    public void onLayoutChanged(int i, int i2, int i3, int i4) {
        if (map != null) {
            mainHandler.removeCallbacks(overlayRefreshRunnable);
            textOverlay.enterTouchMode();
            mainHandler.postDelayed(overlayRefreshRunnable, 100);
        }
    }

    private Runnable overlayRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            textOverlay.exitTouchMode();
            refreshOverlays(true);
        }
    };

    /**
     * Only the initial-experience and initial-location reasons are acted on; the others are logged
     * and ignored.
     */
    @Override
    public void onLocationUpdate(Location location, LocationBroker.LocationSource source,
                                 LocationBroker.LocationUpdateReason reason, String metadata) {
        logMessage("handleNewLocation(): map: " + source + " " + reason);
        switch (reason) {
            case INITIAL_EXPERIENCE:
                moveToExperience(location, LocationExperienceManager.getInstance().getCurrentExperience());
                break;
            case INITIAL:
                showStreetViewButton(location);
                break;
        }
    }

    /**
     * A new touch cancels settle polling, so the camera is not treated as settled mid-gesture.
     */
    @Override
    public void onTouchDown() {
        mainHandler.removeCallbacks(cameraSettleRunnable);
    }

    @Override
    public void onError(ElevationService.ElevationError elevationError) {

    }

    /**
     * mapFragment was created in onCreateView, which runs before this, so the map can be requested
     * here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mapFragment.getMapAsync(mapReadyCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The map request code needs no handling; code 0 with RESULT_OK carries a stored location.
        if (requestCode == InfoPaneFragment.MAP_REQUEST_CODE) {
            // -- nothing to do for this request -- //
        } else if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            try {
                // The stored location arrives as JSON in the LocationTime extra. A
                // LocationStorageException shows an error toast and leaves pendingRunnable unset.
                StoredLocation loc = StoredLocation.fromJsonString(data.getExtras().getString("LocationTime"));
                final String name = loc.name;
                final Location location = new Location("");
                location.setLatitude(loc.latitude);
                location.setLongitude(loc.longitude);
                location.setAltitude(loc.altitude);

                // Deferred to onResume, which runs it once and then clears it.
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        pendingRecenter = true;
                        Toast.makeText(getActivity(), getResources().getText(R.string.confirmation_location_open) + " " + name, Toast.LENGTH_SHORT).show();
                        LocationBroker.getInstance().updateLocation(location, LocationBroker.LocationSource.MANUAL,
                                LocationBroker.LocationUpdateReason.LOADED);
                    }
                };
            } catch (LocationStorageException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.error_location_open, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        logMessage("MapViewFragment.onAttach(): called");
        // Only a host that implements MapFragmentListener receives Street View requests from the
        // button.
        if (context instanceof MapFragmentListener) {
            logMessage("MapViewFragment.onAttach(): setting MapFragmentListener");
            mapFragmentListener = (MapFragmentListener) context;
        }
    }

    /**
     * Runs after every camera stop, including animations the fragment starts, and clears
     * ignoreCameraIdle before anything else so refreshOverlays can run. Overlays are refreshed
     * only once the data model is calculated and no touch or initial animation is active. With the
     * observer fixed, the target is first pinned at the camera center through lockTargetAt.
     */
    @Override
    public void onCameraIdle() {
        CameraPosition camPos = map.getCameraPosition();
        logMessage("onCameraIdle: tilt: " + camPos.tilt + " bearing: " + camPos.bearing + " zoom: " + camPos.zoom + " target:[" + camPos.target.latitude + "," + camPos.target.longitude + "]" +
                " touchMode: " + userTouching + " initialAnim: " + initialAnimating);
        logMessage("onCameraIdle: lat diff: " + Math.abs(camPos.target.latitude - locationState.getPointA().latitude) + " lon diff: " + Math.abs(camPos.target.longitude - locationState.getPointA().longitude));
        ignoreCameraIdle = false;
        if (experienceManager.isCalculated() && !userTouching && !initialAnimating) {
            LatLng locationA = map.getCameraPosition().target;
            if (locationState.isStartFixed()) {
                // -- update target location, keep refreshing delta -- //
                logMessage("onCameraIdle(): new target location");
                lockTargetAt(locationA);
                refreshOverlays(true);
            } else {
                // -- move the sun/path overlays -- //
                logMessage("onCameraIdle(): invalidating overlays");
                refreshOverlays(true);
            }
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -- enable hardware acceleration for the window -- //
        if (ActivityLocationSettings.useHardwareAcceleration())
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // -- reset the tilt the first time the map is shown -- //
        SharedPreferences sharedPrefs = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity());
        // The map_seen_tilt flag makes the tilt reset happen once per preference store; commit
        // writes it synchronously.
        if (!sharedPrefs.getBoolean("map_seen_tilt", false)) {
            currentTilt = DEFAULT_TILT;
            sharedPrefs.edit().putBoolean("map_seen_tilt", true).commit();
        }

        // -- check for google play services -- //
        GoogleApiAvailability gpa = GoogleApiAvailability.getInstance();
        final int gpaResult = gpa.isGooglePlayServicesAvailable(getActivity());
        // A resolvable Play services error passes silently; only an unresolvable one shows the
        // unavailable toast.
        if (gpaResult != ConnectionResult.SUCCESS) {
            if (!gpa.isUserResolvableError(gpaResult)) {
                Toast.makeText(getActivity(),
                        R.string.map_v2_not_available,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map, container, false);
        initViews(root, container);

        // -- setup the map -- //
        SupportMapFragment tmpMapFragment = SupportMapFragment.newInstance();
        // The map lives in a child fragment; getMapAsync is called on it later, in
        // onActivityCreated.
        FragmentTransaction fragTrans = getChildFragmentManager().beginTransaction();
        fragTrans.add(R.id.map, tmpMapFragment);
        fragTrans.commit();
        mapFragment = tmpMapFragment;

        // Copies the data model's day and location keys for refreshOverlays to compare, then
        // refreshes without forcing relocation.
        settingsListener = new SunMoonDataModel.DataModelListener() {
            @Override
            public void onDataChanged(SunMoonDataModel model) {
                latSign = experienceManager.getDayKey();
                lngSign = experienceManager.getLocationKey();
                if (!initialAnimating) {
                    refreshOverlays(false);
                }
            }
        };

        ImageButton imageButton = (ImageButton) root.findViewById(R.id.streetview_button);
        imageButton.setColorFilter(getResources().getColor(R.color.map_streetview_streetview_color));
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapFragmentListener.onStreetViewRequested();
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        if (streetView != null) {
            streetView.onDestroy();
        }
        super.onDestroyView();
    }

    /**
     * A marker away from the camera center starts a pan to it with ignoreCameraIdle raised.
     * Whether the pan finishes or is cancelled, the info window opens and handleObserverMove makes
     * the marker the observer, using its elevation because selectedMarker is set. A marker already
     * at the center only toggles its info window. Returning true consumes the click, so the map's
     * own centering and info window behavior does not run.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        logMessage("onMarkerClick(): ");
        if (!GeoUtil.isNear(marker.getPosition(), map.getCameraPosition().target)) {
            textOverlay.invalidateProjection();
            selectedMarker = marker;
            ignoreCameraIdle = true;
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()),
                    ANIMATION_DURATION_MS, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onCancel() {
                            logMessage("onMarkerClick(): cancelled animation.");
                            marker.showInfoWindow();
                            ignoreCameraIdle = false;
                            handleObserverMove(marker.getPosition());
                        }

                        @Override
                        public void onFinish() {
                            logMessage("onMarkerClick(): finished animating...");
                            marker.showInfoWindow();
                            ignoreCameraIdle = false;
                            handleObserverMove(marker.getPosition());
                        }
                    });
        } else {
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            } else {
                marker.showInfoWindow();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        logMessage("onPause(): map");
        // The sensors are released here while compass mode stays on, so onResume can restart them.
        if (streetViewOrientationEnabled) {
            SensorUtil.unregisterListeners(getActivity(), orientationListeners);
            orientationListeners.clear();
        }
        SharedPreferences sharedPreferences = PreferenceManagerProxy.getDemoSharedPreferences(getActivity());
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        LocationBroker.getInstance().removeObserver(this);
        UpdateNotifier.getInstance().removeObserver(this);
        SunMoonDataModel.getSharedInstance().removeListener(settingsListener);
        // Drops every pending post on mainHandler, including settle polling, the layout refresh,
        // the experience runnables and the delayed compass start.
        mainHandler.removeCallbacksAndMessages(null);

        // The zoom is saved for onResume to restore.
        sharedPreferences.edit().putFloat("map_zoom", currentZoom).commit();
        if (streetView != null) {
            streetView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        // Large screens, or the never-lock override, rotate freely. Otherwise the current
        // orientation is locked: landscape or portrait by display width against height at 90, 180
        // or 270 degrees, and SCREEN_ORIENTATION_NOSENSOR at 0.
        if (SettingsManager.getInstance().isOverrideNeverLockOrientation()) {
            // -- let the user rotate freely -- //
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            switch (screenSize) {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    break;

                default:
                    Display mDisplay = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    switch (mDisplay.getRotation()) {
                        case Surface.ROTATION_90:
                        case Surface.ROTATION_270:
                            // At 90/270 rotation the lock keeps the current orientation, as at
                            // 180.
                            if (mDisplay.getWidth() > mDisplay.getHeight()) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                            break;
                        case Surface.ROTATION_0:
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                            break;
                        case Surface.ROTATION_180:
                            if (mDisplay.getWidth() > mDisplay.getHeight()) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                            break;
                    }
            }
        }

        SharedPreferences sharedPrefs = PreferenceManagerProxy.getDemoSharedPreferences(getActivity());
        // Restores the zoom saved in onPause, or 16 when none was saved.
        currentZoom = sharedPrefs.getFloat("map_zoom", DEFAULT_ZOOM);
        logMessage("pulled last zoom from prefs: " + currentZoom);
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Portrait whenever the width does not exceed the height, square displays included.
        boolean landscape = metrics.widthPixels > metrics.heightPixels;
        portraitMode = !landscape;

        if (streetView != null) {
            streetView.onResume();
        }
        LocationBroker.getInstance().addObserver(this);
        UpdateNotifier.getInstance().addObserver(this);
        SunMoonDataModel.getSharedInstance().addListener(settingsListener);
        if (pendingRunnable != null) {
            pendingRunnable.run();
            pendingRunnable = null;
        }

        Location lastLoc = LocationBroker.getInstance().getLastLocation();
        LatLng lastLocation = new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude());
        // Without a map, getMapAsync delivers mapReadyCallback later. With a map, the callback is
        // rerun now to reapply settings and move to the current experience.
        if (map == null) {
            logMessage("onResume(): mMap is null, waiting for map.");
        } else {
            logMessage("onResume(): moving to initial location.");
            mapReadyCallback.onMapReady(map);
        }

        // Compass tracking restarts one second after resume.
        if (streetViewOrientationEnabled) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startOrientationTracking();
                }
            }, 1000);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (streetView != null) {
            streetView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // SettingsManager is updated first, so its getters already return the new value in the
        // branches below.
        SettingsManager.getInstance().onSharedPreferenceChanged(sharedPreferences, key);
        if ("map_show_my_location".equals(key)) {
            locationOverlay.setLocationVisible(SettingsManager.getInstance().isMapShowMyLocation());
        } else if ("map_show_saved_locations".equals(key)) {
            locationOverlay.updateSavedLocationMarkers(getContext(), map, SettingsManager.getInstance().isMapShowSavedLocations());
        } else if ("map_show_traffic".equals(key)) {
            map.setTrafficEnabled(SettingsManager.getInstance().isMapShowTraffic());
        } else if ("map_show_compass".equals(key)) {
            refreshOverlays(true);
        } else if ("map_type".equals(key)) {
            AppPreferenceKeys.MapType mapType = SettingsManager.getInstance().getMapType();
            // Holds the GoogleMap constant taken from MAP_TYPES, not the index; the map is changed
            // only when it differs.
            int typeIndex = MAP_TYPES[mapTypeIndex(mapType)];
            if (map.getMapType() != typeIndex) {
                map.setMapType(typeIndex);
                refreshOverlays(true);
                // -- refresh again shortly after switching to terrain -- //
                if (typeIndex == GoogleMap.MAP_TYPE_TERRAIN) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshOverlays(true);
                        }
                    }, 200);
                }
            }
        } else {
            onSettingsChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the quit in onStop.
        startBackgroundThread();
    }

    @Override
    public void onStop() {
        super.onStop();
        backgroundThread.quit();
    }

    @Override
    public void onUpdate() {
        // Saved-location markers are redrawn on update notifications once the map exists.
        if (map != null) {
            this.locationOverlay.updateSavedLocationMarkers(getContext(), map, preferences.isMapShowSavedLocations());
        }
    }

    /**
     * Stores an observer elevation result as the start value. The location marker is updated only
     * when A is near the overlay's location.
     */
    @Override
    public void onElevation(Double meters) {
        getLocationState().setStartValue(meters);
        if (locationOverlay != null && GeoUtil.isNear(getLocationState().getPointA(), locationOverlay.getLocation())) {
            locationOverlay.updateLocationMarker(map, meters, preferences.isMapShowMyLocation());
        }
        updateInfoPanel();
    }

    @Override
    public void onSourceUpdate(LocationBroker.LocationSource locationSource,
                               LocationBroker.LocationUpdateReason locationUpdateReason) {
        // no-op
    }

    /**
     * Applies elevations entered in the dialog through the swapped setters, so updateInfoPanel can
     * mark a swapped start value with an asterisk. A selection with neither value set changes
     * nothing.
     */
    public void applyDialogSelection(DialogHelper.ElevationValue elevation) {
        if (!elevation.isObserverSet() && !elevation.isTargetSet()) {
            return;
        }
        if (elevation.isObserverSet()) locationState.setStartValueSwapped(elevation.getObserverElevation());
        if (elevation.isTargetSet()) locationState.setEndValueSwapped(elevation.getTargetElevation());
        updateInfoPanel();
    }

    /**
     * Follows a drag frame by frame; callbacks with an unchanged target and tilt are ignored. With
     * both locks or neither, only compass text moves, and the rest waits for settling or idle.
     * With exactly one lock, the free end follows the camera center: a fixed observer moves B, a
     * locked target moves A, and the distance is recomputed on each frame.
     */
    @Override
    public void onMapMoved() {

        if (map != null) {
            CameraPosition camPos = map.getCameraPosition();
            LatLng newTarget = camPos.target;
            float newTilt = camPos.tilt;
            if (newTarget.equals(lastCameraTarget) && newTilt == lastTilt) {
                return;
            }
            lastTilt = newTilt;
            lastCameraTarget = newTarget;
            userTouching = true;
            if (pendingCameraSync) {
                textOverlay.enterTouchMode();
            }
            if ((locationState.isStartFixed() && locationState.isBearingLocked()) ||
                    (!locationState.isStartFixed() && !locationState.isBearingLocked())) {
                // -- onCameraIdle will handle the camera move and sun path updates -- //
                if (preferences.isMapShowCompass()) {
                    Projection proj = map.getProjection();
                    if (proj != null) {
                        textOverlay.updateScreenPoints(proj);
                    }
                }
                return;
            }
            LatLng location;
            LatLng target;
            if (locationState.isStartFixed()) {
                location = locationState.getPointA();
                target = newTarget;
                locationState.setPointB(newTarget);
            } else {
                location = newTarget;
                target = locationState.getPointB();
                locationState.setPointA(newTarget);
            }
            updateDistances(location, target);
            // On the first such frame of a gesture with lookups on, the moving end's elevation and
            // the bearing are reset to NaN and the panel is rebuilt.
            if (pendingCameraSync && preferences.isGenElevationLookups()) {
                if (locationState.isStartFixed()) {
                    locationState.setEndValue(Double.NaN);
                    locationState.setBearing(Double.NaN);
                } else {
                    locationState.setStartValue(Double.NaN);
                    locationState.setBearing(Double.NaN);
                }
                updateInfoPanel();
            }
            textOverlay.setHidePathText(true);
            if (preferences.isMapShowCompass()) {
                Projection proj = map.getProjection();
                if (proj != null) {
                    textOverlay.updateScreenPoints(proj);
                }
            }

            pendingCameraSync = false;
            overlayRenderer.updateTrack(map, locationState, false);
        }
    }

    /**
     * Implemented by the host activity (see onAttach), which opens Street View when the button is
     * clicked.
     */
    public interface MapFragmentListener {
        void onStreetViewRequested();
    }

    /**
     * Receives panel contents from updateInfoPanel and updateDistanceLabels; the visibility
     * arguments are View.VISIBLE or View.GONE.
     */
    public interface InfoPanelListener {
        void showInfoPanel(int panelVisibility, String startString, int endVisibility, String endString,
                           String deltaString);

        void showDistanceLabels(int visibility, String rangeValue, String bearingText);
    }
}

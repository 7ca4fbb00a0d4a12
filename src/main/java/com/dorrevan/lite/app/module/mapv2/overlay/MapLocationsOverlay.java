/*
 * Draws two kinds of Google Maps overlay: a marker for the current location fix with an optional
 * accuracy circle, and one marker per location held by LocationPersistenceService. A fix enters
 * through updateLocation, which stores position and accuracy and then redraws through
 * updateLocationMarker. setLocationVisible later shows or hides that same marker and circle
 * without a new fix. updateSavedLocationMarkers brings savedMarkers in line with the stored list
 * each time it is shown, adding markers for new entries and removing those whose position is gone,
 * while markerValues keeps each saved marker's altitude for getMarkerValue. Map objects are
 * created on first need and reused after that, so they stay on the GoogleMap that first created
 * them.
 */
package com.dorrevan.lite.app.module.mapv2.overlay;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pririlix.sunsurveyorcore.services.LocationPersistenceService;
import com.pririlix.sunsurveyorcore.services.LocationStorageException;
import com.pririlix.sunsurveyorcore.services.StoredLocation;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;

import geo.GeoUtil;
import logging.Logger;
import app.prefs.SettingsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapLocationsOverlay {

    /**
     * Latest fix set by updateLocation; null until the first fix, and while null the location
     * marker is hidden and setLocationVisible does nothing.
     */
    private LatLng location;
    /**
     * Accuracy radius passed straight to Circle.setRadius, which takes metres; values of 0.1 or
     * less hide the circle or skip creating it.
     */
    private float accuracy = 0;
    /**
     * Default title only; the constructor replaces it with a localized string before any marker is
     * built.
     */
    private String title = "Last Location Fix";

    /**
     * Shared builder for the accuracy circle; only center and radius are set per fix, and it is
     * used just once, for the first circle.
     */
    private CircleOptions circleOptions = new CircleOptions()
            .fillColor(0x66666699)
            .strokeColor(0xFF6666FF)
            .zIndex(0)
            .strokeWidth(2);
    /**
     * Created on the first visible fix with accuracy above 0.1 and reused afterwards; null until
     * then.
     */
    private Circle accuracyCircle;
    /**
     * Created on the first visible fix and then moved, shown or hidden, never removed.
     */
    private Marker locationMarker;
    /**
     * Saved-location markers, matched to the store by position rather than by object, so two
     * stored entries at the same spot share one marker.
     */
    private List<Marker> savedMarkers = new ArrayList<Marker>();
    private SettingsManager settings = SettingsManager.getInstance();

    /**
     * Altitude of each saved marker, keyed by the Marker object; entries are added and removed
     * together with savedMarkers.
     */
    private Map<Marker, Double> markerValues = new HashMap<>();

    public MapLocationsOverlay(Context context) {
        title = context.getResources().getString(R.string.map_layer_my_location);
    }

    /**
     * Linear scan that returns true as soon as any marker sits at the stored location by
     * GeoUtil.isSameLocation; an empty list gives false.
     */
    private static boolean hasMarkerAt(StoredLocation storedLocation, List<Marker> markers) {
        Iterator<Marker> it = markers.iterator();
        while (it.hasNext()) {
            final Marker marker = it.next();

            if (GeoUtil.isSameLocation(marker.getPosition().latitude, marker.getPosition().longitude, storedLocation.latitude, storedLocation.longitude)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null list counts as a match, so after a storage error no saved marker is treated as
     * deleted.
     */
    private static boolean matchesAnyLocation(Marker marker, List<StoredLocation> locations) {
        if (locations == null) return true;

        Iterator<StoredLocation> it = locations.iterator();
        while (it.hasNext()) {
            final StoredLocation storedLocation = it.next();

            if (GeoUtil.isSameLocation(marker.getPosition().latitude, marker.getPosition().longitude, storedLocation.latitude, storedLocation.longitude)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored altitude of a saved marker, or NaN for the location marker or any marker
     * not in markerValues.
     */
    public double getMarkerValue(Marker marker) {
        Double val = markerValues.get(marker);
        if (val == null) return Double.NaN;
        return val;
    }

    public LatLng getLocation() {
        return location;
    }

    /** Renders the fresh location marker when both visible and have a location value **/
    public void updateLocationMarker(GoogleMap googleMap, double altitude, boolean visible) {

        // Drawing needs both the visible flag and a known fix; otherwise the existing marker and
        // circle are only hidden.
        if (visible && location != null) {
            String altitudeStr = "";
            // A NaN altitude leaves the snippet with coordinates only, without the bracketed
            // altitude.
            if (!Double.isNaN(altitude)) {
                altitudeStr = " (" + FormatUtil.formatSignedLength(altitude, settings.getUnitSystem()) + ")";
            }

            if (locationMarker == null) {
                // defaultMarker takes a hue in degrees; 105 + 15 = 120 gives this marker a colour
                // different from the saved markers, which use 15.
                locationMarker = googleMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.defaultMarker(105 + 15))
                        .position(location).title(title).draggable(false));
                locationMarker.setSnippet(FormatUtil.formatDegreesPrecise(location.latitude) + "," + FormatUtil.formatDegreesPrecise(location.longitude) + altitudeStr);
            } else {
                // An existing marker is moved and shown again, because the hiding branch below may
                // have hidden it.
                locationMarker.setPosition(location);
                locationMarker.setSnippet(FormatUtil.formatDegreesPrecise(location.latitude) + "," + FormatUtil.formatDegreesPrecise(location.longitude) + altitudeStr);
                locationMarker.setDraggable(false);
                locationMarker.setVisible(true);
            }

            // Accuracy of 0.1 or less counts as none: an existing circle is hidden and no new
            // circle is made.
            if (accuracyCircle != null) {
                if (accuracy > 0.1f) {
                    accuracyCircle.setCenter(location);
                    accuracyCircle.setRadius(accuracy);
                    accuracyCircle.setVisible(true);
                } else {
                    accuracyCircle.setVisible(false);
                }
            } else if (accuracy > 0.1f) {
                // circleOptions keeps the center and radius of this first fix; later fixes update
                // the Circle directly.
                accuracyCircle = googleMap.addCircle(circleOptions
                        .center(location)
                        .radius(accuracy));
            }
        } else {
            // Hidden rather than removed so the next visible fix can reuse them.
            if (locationMarker != null) locationMarker.setVisible(false);
            if (accuracyCircle != null) accuracyCircle.setVisible(false);
        }
    }

    /**
     * Stores the fix and accuracy before redrawing, since updateLocationMarker reads both from
     * fields; a null latLng hides the marker.
     */
    public void updateLocation(GoogleMap googleMap,
                               LatLng latLng, float accuracy, double altitude, boolean enabled) {
        this.accuracy = accuracy;
        this.location = latLng;
        updateLocationMarker(googleMap, altitude, enabled);
    }

    /**
     * Toggles the marker and circle without touching the fix; nothing happens before a fix is
     * known and its marker exists.
     */
    public void setLocationVisible(boolean visible) {
        // only when a location is known
        if (location == null) return;

        if (locationMarker != null) {
            if (visible && location != null) {
                locationMarker.setVisible(true);
                if (accuracyCircle != null) {
                    accuracyCircle.setVisible(true);
                }
            } else if (location != null) {
                locationMarker.setVisible(false);
                if (accuracyCircle != null) {
                    accuracyCircle.setVisible(false);
                }
            }
        }
    }

    /**
     * When visible, loads stored locations, adds a marker for each one without one, then removes
     * markers that match no stored location; when not visible, markers are only hidden and kept.
     */
    public void updateSavedLocationMarkers(Context context, GoogleMap googleMap, boolean visible) {
        if (visible) {
            List<StoredLocation> locations = null;

            try {
                // If this throws, locations stays null and the removal pass below keeps and shows
                // every existing marker.
                locations = LocationPersistenceService.getLocations(context);

                Iterator<StoredLocation> it = locations.iterator();
                while (it.hasNext()) {
                    final StoredLocation storedLocation = it.next();

                    // Existing markers are reused, so repeated calls with an unchanged store add
                    // nothing.
                    if (!hasMarkerAt(storedLocation, savedMarkers)) {
                        //create a marker
                        Marker marker = googleMap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.defaultMarker(15))
                                .draggable(false)
                                .position(new LatLng(storedLocation.latitude, storedLocation.longitude))
                                .snippet(FormatUtil.formatDegreesPrecise(storedLocation.latitude) + ","
                                        + FormatUtil.formatDegreesPrecise(storedLocation.longitude)
                                        + " (" + FormatUtil.formatSignedLength(storedLocation.altitude, settings.getUnitSystem()) + ")")
                                .title(storedLocation.name));
                        // The altitude is boxed into the Double that getMarkerValue later reads.
                        markerValues.put(marker, storedLocation.altitude);
                        savedMarkers.add(marker);
                    }
                }
            } catch (LocationStorageException e) {
                Logger.log("MapLocationsOverlay.updateSavedLocationMarkers(): error: " + e.getMessage());
            }

            // Handle removal of markers which don't match persisted locations
            List<Marker> keepers = new ArrayList<>();
            Iterator<Marker> it2 = savedMarkers.iterator();
            while (it2.hasNext()) {
                final Marker marker = it2.next();

                // A marker that still matches is shown again, undoing an earlier call with visible
                // false.
                if (matchesAnyLocation(marker, locations)) {
                    marker.setVisible(true);
                    continue;
                } else {
                    keepers.add(marker);
                }
            }

            it2 = keepers.iterator();
            while (it2.hasNext()) {
                Marker removal = it2.next();
                // Removing from both collections and from the map keeps savedMarkers, markerValues
                // and the map in step.
                savedMarkers.remove(removal);
                markerValues.remove(removal);
                removal.setVisible(false);
                removal.remove();
            }
            keepers.clear();
        } else {
            Iterator<Marker> it = savedMarkers.iterator();
            while (it.hasNext()) {
                Marker marker = it.next();
                marker.setVisible(false);
            }
        }
    }
}

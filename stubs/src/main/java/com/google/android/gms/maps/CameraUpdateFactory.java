/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose map views render
 * only inside Google Play services, a host these machines lack. Only what the app's code uses.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition camera) {
        return new CameraUpdate(from -> camera);
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate(from -> CameraPosition.builder(from).target(target).build());
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(from -> CameraPosition.builder(from).zoom(from.zoom + 1).build());
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(from -> CameraPosition.builder(from).zoom(from.zoom - 1).build());
    }
}

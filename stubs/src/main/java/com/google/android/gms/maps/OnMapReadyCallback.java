/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose map views render
 * only inside Google Play services, a host these machines lack. Only what the app's code uses.
 */
package com.google.android.gms.maps;

/** Called on the main thread once the map asked for with getMapAsync is ready. */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}

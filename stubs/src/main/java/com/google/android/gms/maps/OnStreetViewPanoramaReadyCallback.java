/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose map views render
 * only inside Google Play services, a host these machines lack. Only what the app's code uses.
 */
package com.google.android.gms.maps;

/** Called on the main thread once the panorama asked for with getStreetViewPanoramaAsync is ready. */
public interface OnStreetViewPanoramaReadyCallback {

    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}

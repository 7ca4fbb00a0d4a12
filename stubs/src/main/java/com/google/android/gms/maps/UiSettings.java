/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose map views render
 * only inside Google Play services, a host these machines lack. Only what the app's code uses.
 */
package com.google.android.gms.maps;

/** The map's gesture and control switches; only kept (MapView pans with a drag either way). */
public final class UiSettings {

    private boolean rotateGestures = true;

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { }
    public void setZoomGesturesEnabled(boolean enabled) { }
    public void setZoomControlsEnabled(boolean enabled) { }
    public void setIndoorLevelPickerEnabled(boolean enabled) { }
    public void setMapToolbarEnabled(boolean enabled) { }
    public void setCompassEnabled(boolean enabled) { }
}

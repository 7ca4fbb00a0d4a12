/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose map views render
 * only inside Google Play services, a host these machines lack. Only what the app's code uses.
 */
package com.google.android.gms.maps.model;

/** Which panoramas a position request may pick from. */
public final class StreetViewSource {

    public static final StreetViewSource DEFAULT = new StreetViewSource();
    public static final StreetViewSource OUTDOOR = new StreetViewSource();

    private StreetViewSource() {
    }
}

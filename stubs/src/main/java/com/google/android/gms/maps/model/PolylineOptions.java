/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose map views render
 * only inside Google Play services, a host these machines lack. Only what the app's code uses.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings of a polyline to add to the map; each setter returns the options. */
public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();
    int color = 0xFF000000;
    float width = 10;
    float zIndex;

    public PolylineOptions add(LatLng... points) { this.points.addAll(Arrays.asList(points)); return this; }
    public PolylineOptions addAll(Iterable<LatLng> points) { for (LatLng p : points) this.points.add(p); return this; }
    public PolylineOptions color(int color) { this.color = color; return this; }
    public PolylineOptions width(float width) { this.width = width; return this; }
    public PolylineOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public PolylineOptions geodesic(boolean geodesic) { return this; }

    /** The options' own list, so callers may clear it and add again. */
    public List<LatLng> getPoints() { return points; }
}

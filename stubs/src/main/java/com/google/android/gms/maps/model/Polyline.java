/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose map views render
 * only inside Google Play services, a host these machines lack. Only what the app's code uses.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line through points on the map; it keeps a copy of the points it is given. */
public final class Polyline {

    private final Shapes owner;
    private List<LatLng> points;
    private final int color;
    private final float width;
    private final float zIndex;
    private boolean visible = true;

    public Polyline(PolylineOptions options, Shapes owner) {
        this.owner = owner;
        points = new ArrayList<>(options.getPoints());
        color = options.color;
        width = options.width;
        zIndex = options.zIndex;
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); owner.changed(); }
    public int getColor() { return color; }
    public float getWidth() { return width; }
    public float getZIndex() { return zIndex; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; owner.changed(); }

    public void remove() {
        owner.remove(this);
    }
}

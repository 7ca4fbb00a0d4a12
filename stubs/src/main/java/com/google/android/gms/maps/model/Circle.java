/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose map views render
 * only inside Google Play services, a host these machines lack. Only what the app's code uses.
 */
package com.google.android.gms.maps.model;

/** A circle on the map: a centre and a radius in metres. */
public final class Circle {

    private final Shapes owner;
    private LatLng center;
    private double radius;
    private final int strokeColor;
    private final int fillColor;
    private final float strokeWidth;
    private boolean visible = true;

    public Circle(CircleOptions options, Shapes owner) {
        this.owner = owner;
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        strokeWidth = options.strokeWidth;
    }

    public LatLng getCenter() { return center; }
    public void setCenter(LatLng center) { this.center = center; owner.changed(); }
    public double getRadius() { return radius; }
    public void setRadius(double radius) { this.radius = radius; owner.changed(); }
    public int getStrokeColor() { return strokeColor; }
    public int getFillColor() { return fillColor; }
    public float getStrokeWidth() { return strokeWidth; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; owner.changed(); }

    public void remove() {
        owner.remove(this);
    }
}

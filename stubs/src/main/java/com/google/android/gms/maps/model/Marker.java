/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose map views render
 * only inside Google Play services, a host these machines lack. Only what the app's code uses.
 */
package com.google.android.gms.maps.model;

/** A pin on the map with a title and a snippet shown in its info window. */
public final class Marker {

    private final Shapes owner;
    private LatLng position;
    private final String title;
    private String snippet;
    private final float hue;
    private boolean visible = true;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Shapes owner) {
        this.owner = owner;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        hue = options.icon != null ? options.icon.hue : 0;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; owner.changed(); }
    public String getTitle() { return title; }
    public void setSnippet(String snippet) { this.snippet = snippet; owner.changed(); }
    public float getHue() { return hue; }
    public void setDraggable(boolean draggable) { }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; owner.changed(); }
    public boolean isInfoWindowShown() { return infoWindowShown; }
    public void showInfoWindow() { infoWindowShown = true; owner.changed(); }
    public void hideInfoWindow() { infoWindowShown = false; owner.changed(); }

    public void remove() {
        owner.remove(this);
    }
}

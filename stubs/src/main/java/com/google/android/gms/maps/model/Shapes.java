/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose map views render
 * only inside Google Play services, a host these machines lack. Only what the app's code uses.
 */
package com.google.android.gms.maps.model;

/** What keeps the map's shapes (the stand-in's GoogleMap): told of changes and removals. */
public interface Shapes {

    void changed();

    void remove(Object shape);
}

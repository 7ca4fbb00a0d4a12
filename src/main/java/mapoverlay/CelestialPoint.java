package mapoverlay;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * One labelled point of the map overlays: its place on the map, its place on the screen once
 * projected, whether it is shown, and its index (the hour of a path point, the place of a Milky
 * Way point in its band). Points sort by index.
 */
public class CelestialPoint implements Comparable<CelestialPoint> {

    public int index;
    public LatLng position;
    public float altitude;
    public boolean visible;
    public Point screenPoint = new Point();

    public CelestialPoint() {
    }

    public CelestialPoint(int index, LatLng position, float altitude) {
        this.index = index;
        this.position = position;
        this.altitude = altitude;
        this.visible = true;
    }

    @Override
    public int compareTo(CelestialPoint other) {
        return Integer.compare(index, other.index);
    }
}

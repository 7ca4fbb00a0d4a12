/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose map views render
 * only inside Google Play services, a host these machines lack. Only what the app's code uses.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Web Mercator between the map and the screen for one camera position: the world is 256 dp wide
 * at zoom 0 and doubles with each zoom level; the camera target is at the centre of the view and
 * the map is turned so that the camera bearing points up. Tilt is not drawn (the view is flat).
 */
public final class Projection {

    private final double worldSize;
    private final double centerX, centerY;
    private final double cos, sin;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
        centerX = worldX(camera.target.longitude);
        centerY = worldY(camera.target.latitude);
        double bearing = Math.toRadians(camera.bearing);
        cos = Math.cos(bearing);
        sin = Math.sin(bearing);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double sinLat = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        // the shorter way round the world
        dx -= Math.rint(dx / worldSize) * worldSize;
        double dy = worldY(location.latitude) - centerY;
        double x = dx * cos + dy * sin;
        double y = -dx * sin + dy * cos;
        return new Point((int) Math.round(width / 2.0 + x), (int) Math.round(height / 2.0 + y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = point.x - width / 2.0;
        double y = point.y - height / 2.0;
        double dx = x * cos - y * sin;
        double dy = x * sin + y * cos;
        double longitude = (centerX + dx) / worldSize * 360.0 - 180.0;
        longitude -= Math.rint(longitude / 360.0) * 360.0;
        double n = Math.PI - 2.0 * Math.PI * (centerY + dy) / worldSize;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }
}

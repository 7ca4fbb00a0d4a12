/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose map views render
 * only inside Google Play services, a host these machines lack. Only what the app's code uses.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the map area without map tiles: a plain ground colour for the map type, with the map's
 * circles, polylines (in z order) and markers placed through the Web Mercator Projection. A drag
 * pans the camera; a tap on a marker is passed to the marker click listener.
 */
public class MapView extends View {

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY;
    private boolean dragged;

    /**
     * This view creates its GoogleMap in the constructor and hands it out through the
     * package-private getMap, whereas the library's MapView delivers the map asynchronously and
     * needs its lifecycle calls forwarded.
     */
    public MapView(Context context) {
        super(context);
        map = new GoogleMap(this);
    }

    GoogleMap getMap() {
        return map;
    }

    private static int groundColor(int mapType) {
        switch (mapType) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                return Color.rgb(40, 56, 40);
            case GoogleMap.MAP_TYPE_HYBRID:
                return Color.rgb(56, 64, 48);
            case GoogleMap.MAP_TYPE_TERRAIN:
                return Color.rgb(222, 214, 190);
            case GoogleMap.MAP_TYPE_NONE:
                return Color.rgb(250, 250, 250);
            default:
                return Color.rgb(232, 232, 226);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No map tiles are drawn here, only a ground colour for the map type, and markers below
        // are plain dots coloured by their hue instead of the real pin icons.
        canvas.drawColor(groundColor(map.getMapType()));
        Projection projection = map.getProjection();
        double metersPerPixel = metersPerPixel(projection);
        for (Circle circle : map.getCircles()) {
            if (!circle.isVisible() || circle.getCenter() == null) continue;
            Point c = projection.toScreenLocation(circle.getCenter());
            float r = (float) (circle.getRadius() / metersPerPixel);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(c.x, c.y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.getStrokeWidth());
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(c.x, c.y, r, paint);
        }
        List<Polyline> lines = new ArrayList<>(map.getPolylines());
        lines.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : lines) {
            if (!line.isVisible()) continue;
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            Point previous = null;
            for (LatLng p : line.getPoints()) {
                Point s = projection.toScreenLocation(p);
                if (previous != null) canvas.drawLine(previous.x, previous.y, s.x, s.y, paint);
                previous = s;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.getMarkers()) {
            if (!marker.isVisible()) continue;
            Point s = projection.toScreenLocation(marker.getPosition());
            paint.setColor(Color.HSVToColor(new float[]{marker.getHue(), 0.9f, 0.9f}));
            canvas.drawCircle(s.x, s.y, 12 * getResources().getDisplayMetrics().density, paint);
        }
    }

    /** Ground metres per screen pixel at the centre of the view. */
    private double metersPerPixel(Projection projection) {
        LatLng a = projection.fromScreenLocation(new Point(getWidth() / 2, getHeight() / 2));
        LatLng b = projection.fromScreenLocation(new Point(getWidth() / 2 + 100, getHeight() / 2));
        float[] results = new float[1];
        android.location.Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
        return Math.max(results[0], 1e-6) / 100.0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This stub handles only a one-finger drag, which pans, and a tap, which may hit a marker;
        // the real view's pinch zoom, rotate and tilt gestures are absent, and UiSettings is never
        // consulted.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                Projection projection = map.getProjection();
                Point centre = new Point(getWidth() / 2 - Math.round(event.getX() - lastX),
                        getHeight() / 2 - Math.round(event.getY() - lastY));
                map.setCamera(com.google.android.gms.maps.model.CameraPosition.builder(map.getCameraPosition())
                        .target(projection.fromScreenLocation(centre)).build());
                lastX = event.getX();
                lastY = event.getY();
                dragged = true;
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged) {
                    map.cameraIdle();
                } else {
                    clickMarkerAt(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    private void clickMarkerAt(float x, float y) {
        Projection projection = map.getProjection();
        float reach = 24 * getResources().getDisplayMetrics().density;
        for (Marker marker : map.getMarkers()) {
            Point s = projection.toScreenLocation(marker.getPosition());
            if (marker.isVisible() && Math.hypot(s.x - x, s.y - y) <= reach) {
                map.clickMarker(marker);
                return;
            }
        }
    }
}

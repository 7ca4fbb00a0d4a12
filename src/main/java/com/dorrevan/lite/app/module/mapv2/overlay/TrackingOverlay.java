/*
 * Draws the line between two points from a BearingCalculator, plus filled circles and hollow rings
 * at its ends, on a Google map. updateTrack is the single entry point: it reads both points and
 * the start-fixed and bearing-locked flags, then picks one of three cases (both fixed and
 * unchanged, neither fixed, or at least one fixed). Radii come from computeRadius, which scales
 * the value given to setScale, so setScale must be called before updateTrack. The polyline and
 * four circles are created on first use and afterwards only moved, resized, shown or hidden, and
 * lastStart and lastEnd keep the points of the previous call for comparison.
 */
package com.dorrevan.lite.app.module.mapv2.overlay;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dorrevan.lite.app.module.mapv2.BearingCalculator;

import geo.GeoUtil;

public class TrackingOverlay {

    /**
     * Widths are screen pixels, as PolylineOptions.width and CircleOptions.strokeWidth take them;
     * HALO_WIDTH is 12.
     */
    private static final float DOT_WIDTH = 6, HALO_WIDTH = DOT_WIDTH*2;

    private static final int GREEN = 0xFF00FF00;
    /**
     * Radius = RADIUS_FACTOR × scale; e.g. scale 2000 gives 0.025 × 2000 = 50 metres, and rings
     * use 2.5 × 50 = 125.
     */
    public static final float RADIUS_FACTOR = 0.025f;
    private static final int TRANSLUCENT_GREEN = Color.argb(140, 0, 255, 0);

    /**
     * Left at 0 until setScale runs, which yields zero-radius circles.
     */
    private double scale;

    private Polyline path;
    private Circle startCircle, startHalo, endCircle, endHalo;

    /**
     * Its point list is cleared and refilled on every path update, so it also serves as the point
     * buffer for path.setPoints.
     */
    private PolylineOptions pathOptions = new PolylineOptions()
            .color(TRANSLUCENT_GREEN)
            .width(HALO_WIDTH)
            .zIndex(10.8f);

    /**
     * Builder mutated by the update methods before each addCircle call, so its stroke, fill and
     * radius depend on the last circle built from it.
     */
    private CircleOptions startOptions = new CircleOptions()
            .fillColor(GREEN).strokeColor(Color.BLACK)
            .strokeWidth(0)
            .zIndex(11f);

    /**
     * Same reuse as startOptions; updateEndCircle and updateStartHalo both build from it.
     */
    private CircleOptions endOptions = new CircleOptions()
            .fillColor(GREEN)
            .strokeColor(Color.BLACK)
            .strokeWidth(0)
            .zIndex(11f);

    /**
     * Points seen by the previous updateTrack call; package-visible.
     */
    LatLng lastStart = null, lastEnd = null;

    private double computeRadius() {
        return RADIUS_FACTOR * scale;
    }

    private void resetPath() {
    }

    private void hideEndHalo() {
        if (endHalo != null) {
            endHalo.setVisible(false);
        }
    }

    private void hideEndCircle() {
        if (endCircle != null) {
            endCircle.setVisible(false);
        }
    }

    private void hideStartHalo() {
        if (startHalo != null) {
            startHalo.setVisible(false);
        }
    }

    private void hideStartCircle() {
        if (startCircle != null) {
            startCircle.setVisible(false);
        }
    }

    private void hidePath() {
        if (path != null) {
            path.setVisible(false);
            resetPath();
        }
    }

    /**
     * Filled circle at the given point, created on first call; later it is changed only when
     * hidden, when its radius differs by more than 0.1, or when its center moved. For example,
     * radius 50 against an existing 50.05 is left alone, against 50.2 it is reset.
     */
    private void updateStartCircle(GoogleMap googleMap, LatLng start, double radius) {
        if (startCircle == null) {
            startCircle = googleMap.addCircle(startOptions.strokeWidth(0).center(start).fillColor(GREEN).radius(radius));
        } else {
            if (!startCircle.isVisible() ||
                    Math.abs(startCircle.getRadius() - radius) > 0.1f ||
                    !start.equals(startCircle.getCenter())) {
                startCircle.setRadius(radius);
                startCircle.setCenter(start);
                startCircle.setVisible(true);
            }
        }
    }

    /**
     * Puts a filled circle at end through updateStartHalo, then a hollow ring of 2.5 × radius in
     * endCircle, touched again only when hidden, resized or moved.
     */
    private void updateEndCircle(GoogleMap googleMap, LatLng end, double radius) {
        updateStartHalo(googleMap, end, radius);
        if (endCircle == null) {
            endCircle = googleMap.addCircle(endOptions.zIndex(11f).strokeWidth(HALO_WIDTH).center(end).strokeColor(TRANSLUCENT_GREEN).fillColor(0).radius(2.5*radius));
            // Resets the builder's radius to the plain radius after the ring took 2.5 × radius.
            endOptions.radius(radius);
        } else {
            if (!endCircle.isVisible() ||
                    Math.abs(endCircle.getRadius() - radius * 2.5) > 0.1f ||
                    !end.equals(endCircle.getCenter())) {
                endCircle.setRadius(radius * 2.5);
                endCircle.setCenter(end);
                endCircle.setVisible(true);
            }
        }
    }

    /**
     * Filled circle held in startHalo, built from endOptions with zero stroke and green fill.
     */
    private void updateStartHalo(GoogleMap googleMap, LatLng start, double radius) {
        if (startHalo == null) {
            startHalo = googleMap.addCircle(endOptions.strokeWidth(0).center(start).fillColor(GREEN).radius(radius));
        } else {
            if (!startHalo.isVisible() ||
                    Math.abs(startHalo.getRadius() - radius) > 0.1f ||
                    !start.equals(startHalo.getCenter())) {
                startHalo.setRadius(radius);
                startHalo.setCenter(start);
                startHalo.setVisible(true);
            }
        }
    }

    /**
     * Puts a filled circle at end through updateStartCircle, then a hollow ring of 2.5 × radius in
     * endHalo; this ring is redrawn when its point differs from lastStart rather than from its own
     * center.
     */
    private void updateEndHalo(GoogleMap googleMap, LatLng end, double radius) {
        updateStartCircle(googleMap, end, radius);
        if (endHalo == null) {
            endHalo = googleMap.addCircle(startOptions.zIndex(11f).strokeWidth(HALO_WIDTH).center(end).strokeColor(TRANSLUCENT_GREEN).fillColor(0).radius(2.5*radius));
            startOptions.radius(radius);
        } else {
            if (!endHalo.isVisible() ||
                    !GeoUtil.isSameLocation(end, lastStart) ||
                    Math.abs(endHalo.getRadius() - radius * 2.5) > 0.1f) {
                endHalo.setRadius(radius * 2.5);
                endHalo.setCenter(end);
                endHalo.setVisible(true);
            }
        }
    }

    /* Scale must be set */
    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getScale() {
        return scale;
    }

    public void updateTrack(GoogleMap googleMap, BearingCalculator bearingCalculator, boolean isVisible) {
        // Returns without drawing when both points are null.
        if (bearingCalculator.getPointA() == null && bearingCalculator.getPointB() == null) return;

        LatLng start = bearingCalculator.getPointA(), end = bearingCalculator.getPointB();

        final boolean isStartFixed = bearingCalculator.isStartFixed();
        final boolean isBearingLocked = bearingCalculator.isBearingLocked();

        // Both markers fixed and neither has moved since the last update.
        if (isStartFixed && isBearingLocked && start.equals(lastStart) && end.equals(lastEnd)) {
            // Start gets a filled circle and ring, end a filled circle and ring; isVisible is not
            // consulted in this case and the path is left as it was.
            double radius = computeRadius();
            updateEndHalo(googleMap, start, radius);
            updateEndCircle(googleMap, end, radius);
        } // Minimal case. We have a "fresh" location fix but no bearing fix.
        else if (!isStartFixed && !isBearingLocked) {
            // Only the start circle stays; everything from an earlier fixed state is hidden.
            double radius = computeRadius();
            hidePath();
            hideEndCircle();
            hideStartHalo();
            hideEndHalo();
            updateStartCircle(googleMap, start, radius);
        } // Base cases. At least one of the markers is fixed.
        else {
            resetPath();
            // First pass builds the polyline from pathOptions; later passes reuse it and only
            // replace its two points.
            if(path == null) {
                // Cleared first so the options hold exactly start and end, not points from earlier
                // calls.
                pathOptions.getPoints().clear();
                pathOptions
                        .color(TRANSLUCENT_GREEN)
                        .width(HALO_WIDTH)
                        .zIndex(10.8f)
                        .add(start, end);
                path = googleMap.addPolyline(pathOptions);
            } else {
                pathOptions.getPoints().clear();
                pathOptions.add(start, end);
                path.setPoints(pathOptions.getPoints());
                path.setVisible(true);
            }

            // Show either location circle, halo, or both
            if (isVisible) {
                double radius = computeRadius();
                if (isStartFixed) {
                    updateEndHalo(googleMap, start, radius);
                } else {
                    updateStartCircle(googleMap, start, radius);
                    hideEndHalo();
                }

                if (isBearingLocked) {
                    updateEndCircle(googleMap, end, radius);
                } else {
                    hideEndCircle();
                    updateStartHalo(googleMap, end, radius);
                }
            } else {
                // With isVisible false only circles chosen by the flags are hidden; the path stays
                // drawn.
                if (isStartFixed) {
                    hideStartHalo();
                    hideEndCircle();
                } else if (isBearingLocked) {
                    hideStartCircle();
                    hideEndHalo();
                }
            }
        }
        // Saved after every drawing case so the next call can compare against these points.
        lastEnd = end;
        lastStart = start;
    }
}

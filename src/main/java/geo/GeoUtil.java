package geo;

import android.graphics.Point;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

/**
 * Great-circle helpers on a spherical earth: distance, destination point, same-place and near
 * tests, and the ground span of a map view.
 */
public class GeoUtil {

    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS = 6371008.8;
    /** Points closer than this (degrees, about 10 cm) are the same place. */
    private static final double SAME_DEGREES = 1e-6;
    /** Points closer than this (metres) are near each other. */
    private static final double NEAR_METERS = 10;

    /** Great-circle distance between two points, in kilometres. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * EARTH_RADIUS / 1000;
    }

    /** Distance between two points in metres. */
    private static double distanceMeters(LatLng a, LatLng b) {
        return distance(a.latitude, a.longitude, b.latitude, b.longitude) * 1000;
    }

    /** The point reached from (lat, lon) after the distance in metres along the initial bearing in degrees. */
    public static LatLng destination(double lat, double lon, double meters, double bearing) {
        double d = meters / EARTH_RADIUS;
        double t = Math.toRadians(bearing);
        double p1 = Math.toRadians(lat), l1 = Math.toRadians(lon);
        double p2 = Math.asin(Math.sin(p1) * Math.cos(d) + Math.cos(p1) * Math.sin(d) * Math.cos(t));
        double l2 = l1 + Math.atan2(Math.sin(t) * Math.sin(d) * Math.cos(p1), Math.cos(d) - Math.sin(p1) * Math.sin(p2));
        double lon2 = Math.toDegrees(l2);
        lon2 -= Math.rint(lon2 / 360.0) * 360.0;
        return new LatLng(Math.toDegrees(p2), lon2);
    }

    public static boolean isSameLocation(double lat1, double lon1, double lat2, double lon2) {
        return Math.abs(lat1 - lat2) < SAME_DEGREES && Math.abs(lon1 - lon2) < SAME_DEGREES;
    }

    /** False when either point is missing. */
    public static boolean isSameLocation(LatLng a, LatLng b) {
        return a != null && b != null && isSameLocation(a.latitude, a.longitude, b.latitude, b.longitude);
    }

    public static boolean isNear(double lat1, double lon1, double lat2, double lon2) {
        return distance(lat1, lon1, lat2, lon2) * 1000 < NEAR_METERS;
    }

    /** False when either point is missing. */
    public static boolean isNear(LatLng a, LatLng b) {
        return a != null && b != null && isNear(a.latitude, a.longitude, b.latitude, b.longitude);
    }

    /** Ground distance from the top to the bottom edge of the view, through its centre. */
    public static double computeViewSpanMeters(Projection projection, int width, int height) {
        return distanceMeters(projection.fromScreenLocation(new Point(width / 2, 0)),
                projection.fromScreenLocation(new Point(width / 2, height)));
    }

    /** Ground distance from the left to the right edge of the view, through its centre. */
    public static double computePortraitSpanMeters(Projection projection, int width, int height) {
        return distanceMeters(projection.fromScreenLocation(new Point(0, height / 2)),
                projection.fromScreenLocation(new Point(width, height / 2)));
    }
}

/*
 * Holds a direction vector together with its altitude, azimuth in degrees and a time in
 * milliseconds, and interpolates between two such samples. Angle-based constructors and setAngles
 * build a unit vector and store the angles exactly as given. Vector-based paths derive the angles
 * from the vector, so the azimuth lands in -180..180. Interpolation blends the vectors through
 * Vector3 and the times through lerpTime, returning new objects, except lerpInto, which writes
 * into an existing one.
 */
package com.dorrevan.scene.data;

public class TimedDirection {

    public Vector3 direction;
    public float altitude; // altitude in degrees
    public float azimuth; // azimuth in degrees
    public long time; // milliseconds

    public TimedDirection(final Vector3 position, final float altitude, final float azimuth,
                          long time) {
        this.direction = position;
        this.altitude = altitude;
        this.azimuth = azimuth;
        this.time = time;
    }

    public TimedDirection(final Vector3 position, long milliseconds) {
        // The angles are read from the vector, so a zero vector yields altitude 0 and azimuth 0.
        this(position, position.getAltitude(), position.getAzimuth(), milliseconds);
    }

    /**
     * Takes azimuth before altitude, the reverse of the four-argument constructor. Azimuth 270 is
     * stored as 270, while a vector-derived azimuth for the same direction would be -90.
     */
    public TimedDirection(float azimuth, float altitude, long time){
        this(Vector3.fromAzimuthAltitude(azimuth, altitude, 1.0f), altitude, azimuth, time);
    }
    public TimedDirection() {
        this.direction = new Vector3();
        this.azimuth = 0;
        this.altitude = 0;
        this.time = -1;
    }

    public TimedDirection(TimedDirection other) {
        // Copies the vector, so the new instance does not share direction with other.
        this.direction = new Vector3(other.direction);
        this.altitude = other.altitude;
        this.azimuth = other.azimuth;
        this.time = other.time;
    }

    private static TimedDirection fromVector(Vector3 v, long time){
        // Recomputes both angles from v instead of taking them as arguments.
        return new TimedDirection(v, v.getAltitude(), v.getAzimuth(), time);
    }

    public static TimedDirection fromSpherical(float azimuth, float altitude, float radius, long time){
        Vector3 v = Vector3.fromAzimuthAltitude(azimuth, altitude, radius);
        return new TimedDirection(v, time);
    }

    public static TimedDirection fromAzimuthAltitude(float azimuth, float altitude, long time){
        return new TimedDirection(azimuth, altitude, time);
    }

    public static TimedDirection lerp(final TimedDirection src, final TimedDirection dst,
                                      final float t) {

        // Blends the vector components in a straight line, so between equal-length, non-parallel
        // endpoints the result is shorter than either; the angles are then recomputed.
        return fromVector(Vector3.lerp(src.direction, dst.direction, t), lerpTime(src, dst, t));
    }

    private static long lerpTime(final TimedDirection src, final TimedDirection dst, final float t) {
        // The product is computed in float and truncated by the cast: times 1000 and 3000 with t =
        // 0.25 give 1000 + 500 = 1500.
        return src.time + (long) (t * (dst.time - src.time));
    }

    public static TimedDirection slerp(final TimedDirection src, final TimedDirection dst,
                                       final float t) {
        // The result's length follows src, because Vector3.slerp rescales by its first argument's
        // length.
        return fromVector(Vector3.slerp(src.direction, dst.direction, t), lerpTime(src, dst, t));
    }

    public static TimedDirection slerpScaled(final TimedDirection src, final TimedDirection dst,
                                             final float t, final float scalar) {

        // Copies are scaled, leaving src and dst untouched; both are divided by scalar before the
        // slerp, and the result is multiplied back afterwards.
        Vector3 a = new Vector3(src.direction).scaleInPlace(1f / scalar);

        Vector3 b = new Vector3(dst.direction).scaleInPlace(1f / scalar);

        Vector3 at = a;

        Vector3 c = Vector3.slerp(at, b, t).scaleInPlace(scalar);

        return fromVector(c , lerpTime(src, dst, t));
    }

    public static void lerpInto(final TimedDirection dst, final Vector3 a, final TimedDirection src,
                                final TimedDirection target, final float t) {
        // Although the name says lerp, this interpolates spherically. The vector a is scratch
        // space and is overwritten, then copied into dst.direction, so a can be reused across
        // calls.
        Vector3.slerpInto(a, src.direction, target.direction, t);
        dst.setFromVector(a, lerpTime(src, target, t));
    }

    public TimedDirection divide(float factor) {
        // Returns a new instance whose angles the two-argument constructor recomputes from the
        // scaled vector; time is kept.
        return new TimedDirection(new Vector3(direction).scaleInPlace(1f / factor), time);
    }

    public TimedDirection multiply(float factor) {
        return new TimedDirection(new Vector3(direction).scaleInPlace(factor), time);
    }

    public void setAngles(float azimuth, float altitude, long time){
        // Overwrites the existing vector as a unit vector instead of allocating, which
        // HourlyDataBuilder uses to update its list in place.
        direction.setAzimuthAltitude(azimuth,altitude,1.0f);
        this.azimuth = azimuth;
        this.altitude = altitude;
        this.time = time;
    }

    public void copyFrom(TimedDirection timedDirection) {
        // Copies components into the existing vector, so the two instances keep separate Vector3
        // objects.
        this.direction.copyFrom(timedDirection.direction);
        this.azimuth = timedDirection.azimuth;
        this.altitude = timedDirection.altitude;
        this.time = timedDirection.time;
    }

    public void setFromVector(Vector3 v, long timeMillis){
        // Copies v's components, so later changes to v do not reach this object.
        direction.copyFrom(v);
        this.azimuth = v.getAzimuth();
        this.altitude = v.getAltitude();
        this.time = timeMillis;
    }

}

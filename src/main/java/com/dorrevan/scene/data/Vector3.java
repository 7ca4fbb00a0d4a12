/*
 * Provides a mutable float 3-vector with spherical conversions in which azimuth runs from +y
 * toward +x and altitude is elevation above the x-y plane along z. Operations come in three forms:
 * some allocate and return a new vector, in-place forms modify this and return it for chaining,
 * and Into forms write into a caller-supplied vector. Interpolation is either linear (lerp) or
 * spherical (slerp, slerpInto), and the spherical result keeps the first vector's length.
 */
package com.dorrevan.scene.data;

/**
 * A simple three-component float vector.
 *
 */
public class Vector3 {
    public float x;
    public float y;
    public float z;

    /**
     * Default constructor - x,y, and z values are set to 0f.
     */
    public Vector3(){

    }

    /**
     * Constructor.
     * @param x
     *            x object space coordinate.
     * @param y
     *            y object space coordinate.
     * @param z
     *            z object space coordinate.
     */
    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Reads indices 0 to 2 only; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public Vector3(float[] coord) {
        this.x = coord[0];
        this.y = coord[1];
        this.z = coord[2];
    }

    public Vector3(Vector3 other){
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    public static Vector3 cross(Vector3 left, Vector3 right){
        // For example, (1,0,0) crossed with (0,1,0) gives 0*0-0*1 = 0, 0*0-1*0 = 0 and 1*1-0*0 =
        // 1, which is (0,0,1).
        return new Vector3((left.y*right.z - left.z*right.y),
                            (left.z*right.x - left.x*right.z),
                            (left.x*right.y - left.y*right.x));
    }

    public static Vector3 ofScaled(float x, float y, float z, float divisor){
        // Under float rules, a zero divisor produces infinite or NaN components.
        return new Vector3(x/divisor, y/divisor, z/divisor);
    }

    /**
     * Computes x = sin(az)cos(alt), y = cos(az)cos(alt) and z = sin(alt), each times distance.
     * Azimuth 90, altitude 0 and distance 1 give about (1, 0, 0), whose getAzimuth is 90.
     */
    public static Vector3 fromAzimuthAltitude(float lon, float lat, float distance){
        float lonRadians = (float) Math.toRadians(lon);
        float latRadians = (float) Math.toRadians(lat);

        float x = ((float) (Math.sin(lonRadians) * Math.cos(latRadians))) * distance;
        float y = ((float) (Math.cos(lonRadians) * Math.cos(latRadians))) * distance;
        float z = distance * ((float) Math.sin(latRadians));
        return new Vector3(x,y,z);
    }

    public static Vector3 lerp(final Vector3 a, final Vector3 b, float t) {
        // t is not clamped, so values outside 0..1 extrapolate beyond a or b.
        return new Vector3(a.x + (b.x - a.x) * t,
                            a.y + (b.y - a.y) * t,
                            a.z + (b.z - a.z) * t);
    }

    public static Vector3 slerp(final Vector3 a, final Vector3 b, float t) {

        // Works on normalized copies so a and b are unchanged; a zero vector stays zero under
        // normalize.
        Vector3 v0 = new Vector3(a).normalize();
        Vector3 v1 = new Vector3(b).normalize();
        float dp = v0.dot(v1);

        // dot product should be between [-1, 1] to be valid for inverse cosine
        dp = Math.min(1, Math.max(-1, dp));

        float theta = (float) Math.acos(dp); // Get angle in radians

        // Below about 0.001 radians sinTheta would be close to zero, so the division below is
        // avoided.
        if (Math.abs(theta) < 1e-3f) {
            return lerp(a, b, t); //dot is too close to one, fall back to linear
        }

        float sinTheta = (float) Math.sin(theta);
        // For a = (1,0,0), b = (0,1,0) and t = 0.5: theta is pi/2 and sinTheta is 1. Both weights
        // are sin(pi/4), about 0.7071, giving (0.7071, 0.7071, 0).
        float coeff0 = (float) Math.sin((1 - t) * theta) / sinTheta;
        float coeff1 = (float) Math.sin((t) * theta) / sinTheta;

        // Only a's length rescales the unit result, so b's length has no effect: with a of length
        // 2, the example above becomes (1.414, 1.414, 0).
        return new Vector3(((v0.x * coeff0) + (v1.x * coeff1)) * a.length(),
                            ((v0.y * coeff0) + (v1.y * coeff1)) * a.length(),
                            ((v0.z * coeff0) + (v1.z * coeff1)) * a.length()
        );
    }

    /**
     * Computes the same result as slerp without allocating. a and b are read into locals before
     * into is written, so into may be a or b. Both must be nonzero, because 1/length is taken
     * directly.
     */
    public static void slerpInto(final Vector3 into, final Vector3 a, final Vector3 b, float t) {

        float x0 = a.x;
        float y0 = a.y;
        float z0 = a.z;
        float x1 = b.x;
        float y1 = b.y;
        float z1 = b.z;

        float lengthA = (float) Math.sqrt(x0 * x0 + y0 * y0 + z0 * z0);
        float inverseLengthA = 1 / lengthA;
        x0 = x0 * inverseLengthA;
        y0 = y0 * inverseLengthA;
        z0 = z0 * inverseLengthA;

        float inverseLengthB = 1f / (float) Math.sqrt(x1 * x1 + y1 * y1 + z1 * z1);
        x1 = x1 * inverseLengthB;
        y1 = y1 * inverseLengthB;
        z1 = z1 * inverseLengthB;

        // dot product should be between [-1, 1] to be valid for inverse cosine
        float dp = Math.min(1, Math.max(-1, x0 * x1 + y0 * y1 + z0 * z1));
        float theta = (float) Math.acos(dp); // Get angle in radians

        if (Math.abs(theta) < 1e-3f) {
            // Each component reads only its own a and b fields, so aliasing into with a or b is
            // still fine here.
            into.x = a.x + (b.x - a.x) * t;
            into.y = a.y + (b.y - a.y) * t;
            into.z = a.z + (b.z - a.z) * t;
            return; //dot is too close to one, fall back to linear
        }

        float sinTheta = (float) Math.sin(theta);
        float coeff0 = (float) Math.sin((1 - t) * theta) / sinTheta;
        float coeff1 = (float) Math.sin((t) * theta) / sinTheta;

        // The result takes lengthA, as in slerp.
        into.x = ((x0 * coeff0) + (x1 * coeff1)) * lengthA;
        into.y = ((y0 * coeff0) + (y1 * coeff1)) * lengthA;
        into.z = ((z0 * coeff0) + (z1 * coeff1)) * lengthA;
    }

    public Vector3 subtractInPlace(Vector3 rhs){
        this.x -= rhs.x;
        this.y -= rhs.y;
        this.z -= rhs.z;
        return this;
    }

    public Vector3 subtractInto(Vector3 into, Vector3 rhs){
        // Components are independent, so into may be this or rhs.
        into.x = this.x - rhs.x;
        into.y = this.y - rhs.y;
        into.z = this.z - rhs.z;
        return into;
    }

    public float[] toArray(){
        return new float[]{x,y,z};
    }

    public Vector3 plus(Vector3 rhs){
        return new Vector3(x + rhs.x,
                            y + rhs.y,
                            z + rhs.z);
    }

    public Vector3 addInPlace(Vector3 rhs){
        this.x += rhs.x;
        this.y += rhs.y;
        this.z += rhs.z;
        return this;
    }

    public Vector3 addInto(Vector3 into, Vector3 rhs){
        // Same rule as subtractInto: into may be this or rhs.
        into.x = this.x + rhs.x;
        into.y = this.y + rhs.y;
        into.z = this.z + rhs.z;
        return into;
    }

    /**
     * Gives the same result as the static cross with this as left.
     */
    public Vector3 crossWith(Vector3 rhs) {
        return new Vector3((this.y*rhs.z - this.z*rhs.y),
                (this.z*rhs.x - this.x*rhs.z),
                (this.x*rhs.y - this.y*rhs.x));
    }

    public Vector3 crossInto(Vector3 into, Vector3 rhs) {
        // into must not be this or rhs: into.x is written first, and this.x and rhs.x are then
        // read for the y and z components.
        into.x = this.y * rhs.z - rhs.y * this.z;
        into.y = this.z * rhs.x - this.x * rhs.z;
        into.z = this.x * rhs.y - this.y * rhs.x;
        return into;
    }

    public float distance(Vector3 other) {
        float distanceX = this.x - other.x;
        float distanceY = this.y - other.y;
        float distanceZ = this.z - other.z;
        return (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY + distanceZ * distanceZ);
    }

    public float dot(Vector3 rhs){
        return this.x * rhs.x + this.y * rhs.y + this.z * rhs.z;
    }

    public float getAltitude(){
        // Uses atan2 against the horizontal length, so the result stays within -90..90 for any
        // vector length; the zero vector gives 0.
        float k = (float) Math.sqrt(x * x + y * y);
        return (float) Math.toDegrees(Math.atan2(z, k));
    }

    public float getAzimuth(){
        // atan2(x, y) returns -180..180 rather than 0..360: (-1, 0, 0) gives -90, even if it was
        // built from azimuth 270.
        return (float) Math.toDegrees(Math.atan2(x, y));
    }

    /**
     * Calculates the length/magnitude of the vector.
     *
     * @return The magnitude of the length vector.
     */
    public float length() {
        return (float) (Math.sqrt(x * x + y * y + z * z));
    }

    public Vector3 normalize(){
        float norm = length();
        // A zero vector is left unchanged instead of being divided by zero.
        if (norm != 0f) {
            this.x /= norm;
            this.y /= norm;
            this.z /= norm;
        }
        return this;
    }

    public void copyTo(float[] floatArray){
        // Unlike setFromArray and the array constructor, this method validates its argument and
        // throws IllegalArgumentException.
        if(floatArray == null || floatArray.length < 3){
            throw new IllegalArgumentException("floatArray must not be null and lenght must be >= 3");
        }
        floatArray[0] = this.x;
        floatArray[1] = this.y;
        floatArray[2] = this.z;
    }

    public Vector3 scaled(float scalar){
        return new Vector3(this.x * scalar, this.y * scalar, this.z * scalar);
    }

    public Vector3 scaleInPlace(float scalar){
        this.x *= scalar;
        this.y *= scalar;
        this.z *= scalar;
        return this;
    }

    public Vector3 scaleInto(Vector3 into, float scalar){
        // Components are independent, so into may be this.
        into.x = this.x * scalar;
        into.y = this.y * scalar;
        into.z = this.z * scalar;
        return into;
    }

    public Vector3 setXYZ(float otherX, float otherY, float otherZ){
        this.x = otherX;
        this.y = otherY;
        this.z = otherZ;
        return this;
    }

    public Vector3 copyFrom(Vector3 other){
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
        return this;
    }

    public Vector3 setFromArray(float[] floatArray){
        // Has no length check; a short array throws ArrayIndexOutOfBoundsException.
        this.x = floatArray[0];
        this.y = floatArray[1];
        this.z = floatArray[2];
        return this;
    }

    /**
     * Set x, y and z using spherical coordinates
     * @param azimuth - in degrees 0-360
     * @param altitude - in degrees -90 to 90
     * @param distance - relative distance from 0,0,0 to point expressed by altitudeAndAzimuth
     */
    public Vector3 setAzimuthAltitude(float azimuth, float altitude, float distance){
        // The 0-360 range is not enforced; sin and cos accept any degrees, so -90 and 270 give the
        // same vector.
        float azimuthRadians = (float) Math.toRadians(azimuth);
        float altitudeRadians = (float) Math.toRadians(altitude);

        float x = ((float) (Math.sin(azimuthRadians) * Math.cos(altitudeRadians))) * distance;
        float y = ((float) (Math.cos(azimuthRadians) * Math.cos(altitudeRadians))) * distance;
        float z = distance * ((float) Math.sin(altitudeRadians));

        setXYZ(x,y,z);
        return this;
    }

    public Vector3 minus(Vector3 other) {
        // Allocating counterpart of subtractInPlace; both operands are left unchanged.
        return new Vector3(this.x - other.x, this.y - other.y, this.z - other.z);
    }
}

/*
 * Float geometry helpers: the arcsine of a halved ratio, straight-line distances, a triangle's
 * circumradius from its side lengths, the shortest gap between two angles, and wrapping of degrees
 * into [0, 360).
 */
package com.pririlix.sunsurveyorcore.utility;

public class MathUtil {
    public static float arcsinOfRatio(float area, float side) {
        float val = area / (side * 2);
        // Returns radians, or NaN when the ratio falls outside [-1, 1]; for example, area 3 with
        // side 1 gives 1.5.
        return (float)Math.asin(val);
    }

    public static float clampedArcsin(float area, float side) {
        float val = area / (side * 2);
        // Clamping keeps asin defined: area 3 with side 1 gives 1.5, which is clamped to 1 and
        // returns π/2.
        val = Math.min(1, Math.max(-1, val));
        return (float)Math.asin(val);
    }

    public static float distance3D(float x1, float y1, float z1, float x2,
                                   float y2, float z2) {
        float xDiff = x1 - x2;
        float yDiff = y1 - y2;
        float zDiff = z1 - z2;
        return (float)Math.sqrt(xDiff*xDiff + yDiff*yDiff + zDiff*zDiff);
    }

    public static float distance2D(float x1, float y1, float x2, float y2) {
        float xDiff = x1 - x2;
        float yDiff = y1 - y2;
        return (float)Math.sqrt(xDiff*xDiff + yDiff*yDiff);
    }

    public static float triangleArea(float a, float b, float c) {
        // Circumradius of the triangle with side lengths a, b and c
        float sum = a + b;
        // Example 3, 4, 5: 12 × 4 × 2 × 6 = 576, root 24, and 60 / 24 = 2.5. A degenerate triangle
        // makes the root zero.
        return a * b * c / (float)Math.sqrt(
                (sum + c) * (a - b + c) * (sum - c) * (b + c - a));
    }

    public static float angularDifference(float angle1, float angle2) {
        float min;
        float max;
        if(angle1 > angle2) {
            max = angle1;
        } else {
            max = angle2;
        }
        if(angle1 < angle2) {
            min = angle1;
        } else {
            min = angle2;
        }

        // For inputs in [0, 360) the result lies in [0, 180]: 350 and 10 are 340 apart, so min
        // becomes 370 and 20 is returned.
        if(max >= 180 && min < 180) {
            if(max - min > 180) {
                min += 360;
                return min - max;
            }
        }
        return max - min;
    }

    public static float wrapDegrees(double degrees) {
        double d = degrees;
        // Subtracting whole turns with floor makes negative values wrap upward: -30 gives 330 and
        // 720 gives 0.
        d -= Math.floor(d / 360) * 360;
        return (float)d;
    }

    public static double wrapDegreesPrecise(double degrees) {
        double d = degrees;
        d -= Math.floor(d / 360) * 360;
        return d;
    }
}

/*
 * Rotates a direction given as two angles in degrees into another spherical frame using a fixed
 * 3x3 matrix, and returns both angles in radians. toHorizontal only converts units and passes the
 * pair to rotate, which does the vector math and the conversion back to angles.
 */
package app.astro;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class SkyCoordinates {

    /**
     * Row-major 3x3 matrix: each group of three multiplies the Cartesian vector to give one output
     * component.
     */
    private static final double[] coeff = {-0.054875539726, +0.494109453312, -0.867666135858,
                                           -0.873437108010, -0.444829589425, -0.198076386122,
                                           -0.483834985808, +0.746982251810, +0.455983795705};

    public static double[] toHorizontal(double[] RADec) {
        double RA = RADec[0];
        double Dec = RADec[1];

        // Put the coordinates into radians
        double[] scCoords = new double[]{Math.toRadians(RA), Math.toRadians(Dec)};

        // The result is not converted back to degrees: element 0 ends in [0, 2π) and element 1 in
        // [-π/2, π/2].
        return rotate(scCoords, coeff);
    }

    private static double[] rotate(double[] SkyCoords, double[] coeff) {
        double[] newCoords = {0.0, 0.0};

        // Convert polar coordinates to Cartesian coordinates
        double[] cc = {cos(SkyCoords[0]) * cos(SkyCoords[1]),
                       sin(SkyCoords[0]) * cos(SkyCoords[1]), sin(SkyCoords[1])};

        // A new array is built so each product uses the original components rather than ones
        // already overwritten.
        cc = new double[]{coeff[0] * cc[0] + coeff[1] * cc[1] + coeff[2] * cc[2],
                coeff[3] * cc[0] + coeff[4] * cc[1] + coeff[5] * cc[2],
                coeff[6] * cc[0] + coeff[7] * cc[1] + coeff[8] * cc[2]};

        double rho = sqrt(cc[0] * cc[0] + cc[1] * cc[1] + cc[2] * cc[2]);

        // Convert back to polar coordinates
        newCoords[1] = asin(cc[2] / rho);
        newCoords[0] = atan2(cc[1] / rho / cos(newCoords[1]), cc[0] / rho / cos(newCoords[1]));

        // Phi must be between 0 and 2Pi radians
        if (newCoords[0] < 0.0) newCoords[0] += (PI + PI);
        // Example: an atan2 result of -π/2 becomes 3π/2.
        return newCoords;
    }

}

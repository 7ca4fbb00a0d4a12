/*
 * Turns a sensor size and focal length into horizontal and vertical fields of view in degrees,
 * computed once at construction. create reads both values from Camera2 characteristics and uses a
 * fixed fallback when either is missing. The remaining methods derive per-axis scale factors for
 * fitting the camera frame into a view of another aspect ratio, and the narrower angles after a
 * zoom.
 */
package camera;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Log;
import android.util.SizeF;

import androidx.annotation.OptIn;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.camera2.interop.ExperimentalCamera2Interop;

public class FovCalculator {
    private static final String TAG = "FOVCalculator";

    private final SizeF sensorSizeMm;
    private final float focalLengthMm;
    private final float aspectRatio;
    /**
     * Degrees; written only by computeFov, so they match the final sensor and focal-length fields.
     */
    private float hFovDegrees;
    private float vFovDegrees;

    public FovCalculator(SizeF sensorSizeMm, float focalLengthMm) {
        this.sensorSizeMm = sensorSizeMm;
        this.focalLengthMm = focalLengthMm;
        this.aspectRatio = sensorSizeMm.getWidth() / sensorSizeMm.getHeight();
        // Must run after sensorSizeMm and focalLengthMm are assigned, since computeFov reads both.
        computeFov();
    }

    private void computeFov() {
        // The full angle is twice atan(half sensor side / focal length); the 4.8 x 3.6 mm, 35 mm
        // fallback gives about 7.85° horizontally and 5.89° vertically.
        hFovDegrees = (float) (2.0 * Math.toDegrees(Math.atan(sensorSizeMm.getWidth() / (2 * focalLengthMm))));
        vFovDegrees = (float) (2.0 * Math.toDegrees(Math.atan(sensorSizeMm.getHeight() / (2 * focalLengthMm))));
    }

    @OptIn(markerClass = ExperimentalCamera2Interop.class)
    public static FovCalculator create(Camera2CameraInfo characteristics) {
        SizeF sensorSize = characteristics.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] focalLengths = characteristics.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

        // Either value missing selects the fallback, whose aspect ratio is 4.8 / 3.6 ≈ 1.333.
        if (focalLengths == null || focalLengths.length == 0 || sensorSize == null) {
            return new FovCalculator(new SizeF(4.8f, 3.6f), 35f);
        }

        // Only the first listed focal length is used.
        return new FovCalculator(sensorSize, focalLengths[0]);
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    // Public horizontal/vertical scaling
    public float[] scaleAxes(float[] fov, float hScale, float vScale) {
        return new float[]{ scaleHorizontal(fov[0], hScale), scaleVertical(fov[1], vScale) };
    }

    public float scaleHorizontal(float hFov, float hScale) {
        return hFov * hScale;
    }

    public float scaleVertical(float vFov, float vScale) {
        return vFov * vScale;
    }

    // Letterbox fit: device aspect > camera aspect → vertical scale < 1
    public float getLetterboxScale(float deviceWidth, float deviceHeight) {
        float viewAspect = deviceWidth / deviceHeight;
        if (viewAspect > aspectRatio) {
            return aspectRatio / viewAspect;  // vertical squish
        }
        return 1f;
    }

    // Pillarbox fit: device aspect < camera aspect → horizontal scale < 1
    public float getPillarboxScale(float deviceWidth, float deviceHeight) {
        float viewAspect = deviceWidth / deviceHeight;
        if (viewAspect < aspectRatio) {
            return viewAspect / aspectRatio;  // horizontal squish
        }
        return 1f;
    }

    // Crop fit:
    public float[] getCropScale(float deviceAspect) {
        float hScale = 1f;
        float vScale = 1f;

        // Equal aspects leave both scales at 1; at most one axis is ever reduced.
        if (deviceAspect > aspectRatio) {
            // Device is wider than camera: crop vertically (letterbox case)
            vScale = aspectRatio / deviceAspect;
        } else if (deviceAspect < aspectRatio) {
            // Device is narrower: crop horizontally (pillarbox case)
            hScale = deviceAspect / aspectRatio;
        }

        return new float[]{hScale, vScale};
    }

    // Zoom perspective (not scaling, true crop effect)
    public float getZoomedHFov(float zoomFactor) {
        // Zoom divides the tangent of the half angle rather than the angle itself: a 60° view at
        // 2x becomes 2·atan(tan 30° / 2) ≈ 32.2°, not 30°.
        double hRad = Math.toRadians(hFovDegrees / 2f);
        double hZoomed = Math.atan(Math.tan(hRad) / zoomFactor);
        return (float) (2.0 * Math.toDegrees(hZoomed));
    }

    public float getZoomedVFov(float zoomFactor) {
        double vRad = Math.toRadians(vFovDegrees / 2f);
        double vZoomed = Math.atan(Math.tan(vRad) / zoomFactor);
        float result = (float) (2.0 * Math.toDegrees(vZoomed));
        Log.d(TAG, String.format("Zoomed VFOV: %.2f° (zoom=%.2fx)", result, zoomFactor));
        return result;
    }

    /**
     * Only the vertical half writes a debug log line.
     */
    public float[] getZoomedFov(float zoomFactor) {
        return new float[]{ getZoomedHFov(zoomFactor), getZoomedVFov(zoomFactor) };
    }

    public float getHorizontalFov() {
        return hFovDegrees;
    }

    public float getVerticalFov() {
        return vFovDegrees;
    }
}

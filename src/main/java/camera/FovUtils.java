/*
 * Static helpers that compute fields of view and the aspect ratio directly from Camera2
 * characteristics on each call, without caching; unlike FovCalculator, the angles come back in
 * radians.
 */
package camera;

import android.hardware.camera2.CameraCharacteristics;
import android.util.SizeF;

import androidx.annotation.OptIn;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.camera2.interop.ExperimentalCamera2Interop;

public class FovUtils {
    @OptIn(markerClass = ExperimentalCamera2Interop.class)
    public static float getHorizontalFov(Camera2CameraInfo characteristics) {
        SizeF sensorSize = characteristics.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] focalLengths = characteristics.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        // A missing or empty focal-length list returns the fixed 1.1 instead of a computed angle;
        // otherwise only the first focal length is used.
        if (focalLengths == null || focalLengths.length == 0) return 1.1f;
        // Same 2·atan(width / 2f) formula as FovCalculator but without the degree conversion.
        return (float)(2 * Math.atan(sensorSize.getWidth() / (2 * focalLengths[0])));
    }

    @OptIn(markerClass = ExperimentalCamera2Interop.class)
    public static float getAspectRatio(Camera2CameraInfo characteristics) {
        SizeF sensorSize = characteristics.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        return sensorSize.getWidth() / sensorSize.getHeight();
    }

    @OptIn(markerClass = ExperimentalCamera2Interop.class)
    public static float getVerticalFov(Camera2CameraInfo characteristics) {
        SizeF sensorSize = characteristics.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] focalLengths = characteristics.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (focalLengths == null || focalLengths.length == 0) return 1.1f;
        return (float)(2 * Math.atan(sensorSize.getHeight() / (2 * focalLengths[0])));
    }

    /**
     * Plain float division, so a zero denominator gives infinity or NaN rather than an exception.
     */
    public static float divide(float numerator, float denominator) {
        return numerator / denominator;
    }
}

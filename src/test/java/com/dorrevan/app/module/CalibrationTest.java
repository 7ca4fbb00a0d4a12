/*
 * Robolectric tests that drive the Calibration activity by handing synthetic sensor events
 * straight to every listener the shadow sensor manager holds, then reading the bearing text, the
 * compass image rotation and the accuracy label. setUp declares a compass, registers three sensor
 * types and commits preferences that select the rotation-vector source without the fused provider.
 * It then reloads the settings singleton so the activity built in each test reads them.
 * uprightFacing turns a heading into a rotation vector and send wraps it in an event with a chosen
 * timestamp, so a test sets both the orientation and the spacing between readings.
 */
package com.dorrevan.app.module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dorrevan.app.module.help.Help;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import app.prefs.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        // Declares the compass feature so the shadow package manager reports it as present.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        // Registers each of the three types so getDefaultSensor returns a sensor for it; the tests
        // look up the rotation vector and magnetic field sensors by type.
        for (int type : new int[] {Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        // rotation vector sensor, without the fused orientation provider of Play services
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("compass_sensor", "rotation_vector")
                .putBoolean("gen_orientation_use_google_fused_orientation_api", false).commit();
        // Runs after the commit so the settings singleton picks up the sensor choice before any
        // activity is built.
        SettingsManager.getInstance().reloadPreferences(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /** Rotation vector of a device held upright, its back facing the given heading. */
    private static float[] uprightFacing(double headingDeg) {
        // Both are half-angles: a is half of the 90° tilt about x, b half of minus the heading
        // about z; for heading 90, a = 45° and b = -45°.
        double a = Math.toRadians(90) / 2, b = Math.toRadians(-headingDeg) / 2;
        // q = qz(-heading) * qx(90)
        double w = Math.cos(b) * Math.cos(a), x = Math.cos(b) * Math.sin(a);
        // For heading 90 this gives w = 0.5, x = 0.5, y = -0.5, z = -0.5, i.e. the z rotation
        // applied after the x tilt.
        double y = Math.sin(b) * Math.sin(a), z = Math.sin(b) * Math.cos(a);
        // Android's rotation vector layout puts the vector part first and the scalar cos(θ/2) in
        // values[3].
        return new float[] {(float) x, (float) y, (float) z, (float) w};
    }

    private void send(Sensor sensor, float[] values, long timeNs) {
        // Every registered listener gets the event, whichever sensor it registered for.
        for (SensorEventListener l : sensors.getListeners()) {
            l.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(timeNs).build());
        }
    }

    @Test
    public void showsTheHeadingOfASensorReading() {
        Calibration activity = Robolectric.buildActivity(Calibration.class, new Intent(context, Calibration.class)).setup().get();
        Sensor rotation = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        TextView bearing = activity.findViewById(R.id.calibration_bearing);
        ImageView compass = activity.findViewById(R.id.calibration_compass_image);

        // The readings are one second apart, wide enough for the second one to be accepted and
        // shown.
        send(rotation, uprightFacing(0), 1_000_000_000L);
        send(rotation, uprightFacing(90), 2_000_000_000L);

        assertEquals(FormatUtil.formatDegrees(90), bearing.getText().toString());
        // The image turns by minus the heading, so a 90° bearing gives -90°.
        assertEquals(-90f, compass.getRotation(), 0.01f);

        // a reading sooner than the listener's minimum interval is dropped
        send(rotation, uprightFacing(200), 2_010_000_000L);
        // This reading came 10 ms after the last accepted one, so the shown bearing stays at 90.
        assertEquals(FormatUtil.formatDegrees(90), bearing.getText().toString());
        // One second after the last accepted reading, so 200 replaces 90.
        send(rotation, uprightFacing(200), 3_000_000_000L);
        assertEquals(FormatUtil.formatDegrees(200), bearing.getText().toString());

        // Robolectric records the launch instead of starting Help, so the started intent can be
        // inspected.
        activity.findViewById(R.id.mini_help_button).performClick();
        assertEquals(Help.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTheMagnetometerAccuracy() {
        Calibration activity = Robolectric.buildActivity(Calibration.class, new Intent(context, Calibration.class)).setup().get();
        Sensor magnetometer = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        TextView accuracy = activity.findViewById(R.id.calibration_sensor_accuracy);

        // Accuracy is reported for the magnetometer through onAccuracyChanged, not through a
        // sensor event.
        for (SensorEventListener l : sensors.getListeners()) {
            l.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        }
        // The label shows the string resource that matches the reported accuracy level.
        assertEquals(activity.getString(R.string.sensor_status_low), accuracy.getText().toString());

        for (SensorEventListener l : sensors.getListeners()) {
            l.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        }
        assertEquals(activity.getString(R.string.sensor_status_high), accuracy.getText().toString());
    }
}

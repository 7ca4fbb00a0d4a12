/*
 * Checks SceneViewFragment in compass mode under Robolectric. The test computes the shared
 * sun/moon model for Greenwich at NOON_SOLSTICE and registers a shadow rotation-vector sensor and
 * the compass feature. It hosts the fragment in a plain AppCompatActivity, draws one frame by
 * hand, and then feeds rotation quaternions and reads the bearing text. The controller field is
 * shared with tearDown, which ends the activity and restores the global RenderConfig compass mode,
 * so the next test starts from that mode.
 */
package com.dorrevan.app.module.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrevan.scene.util.SceneUtils;
import com.dorrevan.scene.view.SceneRenderer;
import com.dorrevan.scene.view.SceneTextureSurfaceWrapperView;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.TimeZone;

import sky.RenderConfig;

@RunWith(RobolectricTestRunner.class)
public class SceneViewFragmentTest {

    // 2024-06-21 12:00 UTC at Greenwich.
    private static final long NOON_SOLSTICE = 1718971200000L;

    /**
     * Kept as a field so that tearDown can end the activity the test built.
     */
    private ActivityController<AppCompatActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // RenderConfig is a process-wide singleton; setting compass mode back to true stops the
        // fragment's mode choice from carrying into later tests.
        RenderConfig.getInstance().setCompassMode(true);
    }

    @Test
    public void compassStartsWithItsBearingAndTurnsWithTheRotationVector() {
        Context context = RuntimeEnvironment.getApplication();
        Location greenwich = new Location("test");
        greenwich.setLatitude(51.4779);
        greenwich.setLongitude(0.0);
        // The model is a shared singleton. Fixing its zone to UTC makes the computed events
        // independent of the host's default time zone.
        SunMoonDataModel.getSharedInstance().setTimeZone(TimeZone.getTimeZone("UTC"));
        SunMoonDataModel.getSharedInstance().calculateFor(context, greenwich, NOON_SOLSTICE);

        // The compass feature flag and the rotation-vector sensor are registered before the
        // fragment is created, so they are in place when it queries the system services.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        ShadowSensorManager sensors = shadowOf(context.getSystemService(SensorManager.class));
        Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotationVector);

        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();
        activity.setContentView(R.layout.activity_sceneview_lite);
        // commitNow attaches the fragment synchronously, so its views exist for the lookups below.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_placeholder, new SceneViewFragment(SceneUtils.ViewMode.Compass))
                .commitNow();

        // No GL thread runs here: draw the first frame by hand (the GL calls are no-ops).
        SceneRenderer renderer = ((SceneTextureSurfaceWrapperView) activity.findViewById(R.id.scene_overlay)).getRenderer();
        // The calls run in the order a GL thread would make them: surface created, surface sized
        // 800x600, then one frame. The drawn frame is what the test expects to dismiss the loading
        // notice.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        renderer.onDrawFrame(null);
        // Idling runs anything the renderer posted back to the main thread, such as the visibility
        // changes checked next.
        shadowOf(Looper.getMainLooper()).idle();

        // The compass shows its bearing, not the live view's HUD, and the loading notice is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.compass_bearing_holder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scene_ar_hud).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scene_loading_dialog).getVisibility());

        // The phone lies flat with its top to the north.
        TextView bearing = activity.findViewById(R.id.compass_bearing_display);
        // Rotation-vector values are the quaternion x, y, z, w. (0, 0, 0, 1) is the identity, with
        // the device frame aligned to east-north-up, so the bearing is 0 degrees.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotationVector, new float[]{0f, 0f, 0f, 1f}).build());
        // The bearing text must start with the formatted degrees followed by a space; the rest of
        // the text is not checked.
        assertTrue(bearing.getText().toString(), bearing.getText().toString().startsWith(FormatUtil.formatDegrees(0f) + " "));
        // A quarter turn anticlockwise seen from above: the top of the phone points west.
        float s = (float) Math.sin(Math.toRadians(45)), c = (float) Math.cos(Math.toRadians(45));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotationVector, new float[]{0f, 0f, s, c}).build());
        assertTrue(bearing.getText().toString(), bearing.getText().toString().startsWith(FormatUtil.formatDegrees(270f) + " "));
    }
}

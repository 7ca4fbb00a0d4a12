/*
 * Checks the text lines a SceneViewHUD builds, read from its private String fields by reflection.
 * The first test feeds device azimuths and declination values directly. The second computes the
 * shared model, builds a renderer, registers the HUD's observer on the renderer's interpreter,
 * aims the device at the sun and expects the sun time text. tearDown cleans up the renderer only
 * when one was built and restores compass mode on the shared RenderConfig.
 */
package com.dorrevan.scene.view;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.opengl.Matrix;
import android.view.View;

import com.dorrevan.scene.data.Vector3;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.TimeZone;

import sky.RenderConfig;

@RunWith(RobolectricTestRunner.class)
public class SceneViewHUDTest {

    // 2024-06-21 12:00 UTC at Greenwich.
    private static final long NOON_SOLSTICE = 1718971200000L;

    private SceneRenderer renderer;

    /**
     * The cast fails if the named field is not a String.
     */
    private static String field(SceneViewHUD hud, String name) throws Exception {
        Field f = SceneViewHUD.class.getDeclaredField(name);
        f.setAccessible(true);
        return (String) f.get(hud);
    }

    @After
    public void tearDown() {
        // Only the second test builds a renderer, hence the null check.
        if (renderer != null) renderer.cleanup();
        RenderConfig.getInstance().setCompassMode(true);
    }

    @Test
    public void bearingLineFollowsDeviceAzimuthAndDeclination() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SceneViewHUD hud = new SceneViewHUD(context);
        hud.setWorldMagneticDeclination(2f);

        // The expected 173 is three degrees above the 170 device azimuth passed here, with a world
        // declination of 2 and a second value of 1.
        hud.updateWithDeclination(new float[]{170f, -30f, 0f}, 1f, "bottom");

        String top = field(hud, "topLine");
        assertTrue(top, top.startsWith(FormatUtil.formatDegrees(173f)));

        // A device azimuth past north wraps into 0..360.
        hud.updateFromOrientation(new float[]{-10f, 0f, 0f});
        // An azimuth of -10 is reported as 350.
        assertTrue(field(hud, "topLine").startsWith(FormatUtil.formatDegrees(350f)));
    }

    @Test
    public void nextSunEventTextFollowsTheModel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Location greenwich = new Location("test");
        greenwich.setLatitude(51.4779);
        greenwich.setLongitude(0.0);
        SunMoonDataModel model = SunMoonDataModel.getSharedInstance();
        model.setTimeZone(TimeZone.getTimeZone("UTC"));
        model.calculateFor(context, greenwich, NOON_SOLSTICE);

        SceneViewHUD hud = new SceneViewHUD(context);
        // UTC, so the shown time matches the 12:00 UTC model time.
        hud.setTimezone("UTC");
        hud.setTimePrefixes("Sun ", "Moon ");

        RenderConfig.getInstance().setCompassMode(true);
        renderer = new SceneRenderer(new View(context), false);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        renderer.onDrawFrame(null);
        // The HUD observer is added after the first frame, and AR mode is then switched on and
        // broadcast.
        renderer.getSceneInterpreter().addListener(hud.getInterpreterObserver());
        RenderConfig.getInstance().setArMode(true);
        RenderConfig.getInstance().notifyListeners();

        // Point the device at the sun: due south, about 62 degrees up.
        Vector3 sun = renderer.getSceneInterpreter().getSunPos();
        float[] device = new float[16];
        // A look-at matrix from the origin toward the sun vector, with z as up, serves as the
        // device orientation.
        Matrix.setLookAtM(device, 0, 0f, 0f, 0f, sun.x, sun.y, sun.z, 0f, 0f, 1f);
        renderer.setDeviceMatrix(device);
        renderer.onDrawFrame(null);
        // Runs whatever is queued on the main looper before the field is read.
        ShadowLooper.idleMainLooper();

        String sunText = field(hud, "sunInterpolationText");
        // The configured "Sun " prefix followed by the noon time of the pointed-at sun.
        assertTrue(sunText, sunText.startsWith("Sun 12:00"));
    }
}

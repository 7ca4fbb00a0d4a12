/*
 * Computes the shared model for Greenwich at noon on the June solstice, then drives a
 * SceneRenderer through surface creation, a resize to 800 by 600 and two frames, passing null for
 * every GL argument. The tests then read scene positions, the projection matrix and the view
 * direction. RenderConfig is a process-wide singleton: tests switch compass and AR modes on it,
 * and tearDown restores compass mode. The projection matrix is read from a private field by
 * reflection.
 */
package com.dorrevan.scene.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.location.Location;
import android.opengl.Matrix;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.dorrevan.scene.data.Vector3;
import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.TimeZone;

import sky.RenderConfig;

@RunWith(RobolectricTestRunner.class)
public class SceneRendererTest {

    // 2024-06-21 12:00 UTC at Greenwich: the sun stands due south, about 62 degrees up.
    private static final long NOON_SOLSTICE = 1718971200000L;

    private SunMoonDataModel model;
    private SceneRenderer renderer;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        Location greenwich = new Location("test");
        greenwich.setLatitude(51.4779);
        greenwich.setLongitude(0.0);
        // The model is a shared instance, so its zone and time are set here before each test
        // rather than relying on earlier state.
        model = SunMoonDataModel.getSharedInstance();
        model.setTimeZone(TimeZone.getTimeZone("UTC"));
        model.calculateFor(context, greenwich, NOON_SOLSTICE);

        RenderConfig.getInstance().setCompassMode(true);
        renderer = new SceneRenderer(new View(context), true);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
    }

    @After
    public void tearDown() {
        // Releases the renderer before the next test builds a new one.
        renderer.cleanup();
        RenderConfig.getInstance().setCompassMode(true);
    }

    /** Turns the renderer to first person with the AR (live view) settings. */
    private void toFirstPerson() {
        // AR mode is set and then broadcast with notifyListeners. setIsometric(false) picks first
        // person, and the frame that follows applies both.
        RenderConfig.getInstance().setArMode(true);
        RenderConfig.getInstance().notifyListeners();
        renderer.setIsometric(false);
        renderer.onDrawFrame(null);
    }

    /**
     * Returns the array held in the private field. Callers read it after a frame, since drawing is
     * what updates it.
     */
    private float[] projection() throws Exception {
        Field field = SceneRenderer.class.getDeclaredField("projectionMatrix");
        field.setAccessible(true);
        return (float[]) field.get(renderer);
    }

    @Test
    public void placesSunAndMoonWhereTheModelPutsThem() {
        Vector3 sun = renderer.getSceneInterpreter().getSunPos();
        CelestialEvent sunNow = model.getResults().getSunCurrentDay()
                .getEventByType(CelestialEvent.EventType.CurrentSun);
        // The vector's azimuth may be negative. Adding 360 and taking mod 360 maps it into 0..360,
        // so -180 becomes 180 to compare with the model's true azimuth.
        assertEquals(sunNow.getTrueAzimuth(), (sun.getAzimuth() + 360f) % 360f, 0.01f);
        assertEquals(sunNow.getDeltaAltitude(), sun.getAltitude(), 0.01f);
        // Within 2 degrees of due south, and 62 up within 1.5, as stated for this noon.
        assertEquals(180f, (sun.getAzimuth() + 360f) % 360f, 2f);
        assertEquals(62f, sun.getAltitude(), 1.5f);

        Vector3 moon = renderer.getSceneInterpreter().getMoonPos();
        CelestialEvent moonNow = model.getResults().getMoonCurrentDay()
                .getEventByType(CelestialEvent.EventType.CurrentMoon);
        assertNotNull(moonNow);
        assertEquals(moonNow.getTrueAzimuth(), (moon.getAzimuth() + 360f) % 360f, 0.01f);
        assertEquals(moonNow.getDeltaAltitude(), moon.getAltitude(), 0.01f);
    }

    @Test
    public void switchingToFirstPersonChangesTheProjection() throws Exception {
        // Orthographic: no perspective divide (w row is 0, 0, 0, 1).
        assertEquals(0f, projection()[11], 0f);
        assertEquals(1f, projection()[15], 0f);

        toFirstPerson();
        // In the column-major layout of android.opengl.Matrix, element 11 of -1 with element 15 of
        // 0 makes w equal to -z, the perspective divide.
        assertEquals(-1f, projection()[11], 0f);
        assertEquals(0f, projection()[15], 0f);

        // Switching back to isometric restores the orthographic w row on the next frame.
        renderer.setIsometric(true);
        renderer.onDrawFrame(null);
        assertEquals(1f, projection()[15], 0f);
    }

    @Test
    public void anOrientationChangeTurnsTheView() {
        toFirstPerson();
        // With the device flat the view looks straight down.
        assertEquals(-90f, renderer.getSceneInterpreter().getSkyOffset().getAltitude(), 0.5f);

        // Tipped up by 90 degrees about the device's x axis, it looks at the southern horizon.
        float[] device = new float[16];
        // A 90 degree turn about the x axis stands for the device tipped upright.
        Matrix.setRotateM(device, 0, 90f, 1f, 0f, 0f);
        renderer.setDeviceMatrix(device);
        renderer.onDrawFrame(null);
        Vector3 look = renderer.getSceneInterpreter().getSkyOffset();
        assertEquals(0f, look.getAltitude(), 0.5f);
        // abs accepts the south bearing whether it comes out as 180 or -180.
        assertEquals(180f, Math.abs(look.getAzimuth()), 0.5f);
    }
}

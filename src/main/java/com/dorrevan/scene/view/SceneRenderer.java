package com.dorrevan.scene.view;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.model.composite.CelestialGroup;
import com.dorrevan.scene.model.composite.CelestialSky;
import com.dorrevan.scene.model.composite.CompassNode;
import com.dorrevan.scene.model.composite.EquinoxNode;
import com.dorrevan.scene.model.composite.MoonComposite;
import com.dorrevan.scene.model.composite.PoleMarkers;
import com.dorrevan.scene.model.composite.SolsticeComposite;
import com.dorrevan.scene.model.composite.SolsticeNode;
import com.dorrevan.scene.model.composite.SunNode;
import com.dorrevan.scene.data.TimedDirection;
import com.dorrevan.scene.data.Vector3;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import logging.Logger;
import sky.Drawable2;
import sky.RenderConfig;

public class SceneRenderer implements GLSurfaceView.Renderer, Drawable2 {
    private float pitch = 0f;
    private float heading = 0f;
    private float rotationOffset = 0;

    private static final float SPHERE_RADIUS =  1000f;

    public static final float DEFAULT_SCALE = 3f;

    public static final float MIN_SCALE = 0.2f;
    public static final float MAX_SCALE = 5f;

    public static final float DEFAULT_ZOOM = 0.85f;

    private static final float NEAR_PLANE = 0.1f;
    private static final float FAR_PLANE = 5000f;

    private final float halfSize = SPHERE_RADIUS / 2;

    public static final float BLEND_FACTOR = 0.18f;

    private float fieldOfView = 67f;

    private boolean isometric = true;

    private float scale = DEFAULT_SCALE;

    private float panOffset = 0;

    private float deviceRotation = 0f;

    private float verticalPan = 0f;

    private float tiltAngle = 0;

    private final float[] rotationMatrix = new float[16];

    private final float[] modelViewMatrix = new float[16];
    private final float[] angles = new float[3];

    private final float[] deviceMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];

    private final float[] viewMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] tempMatrix = new float[16];

    private final List<SceneModel> sceneObjects = new CopyOnWriteArrayList<>();
    private final List<SceneModel> updatableObjects = new java.util.concurrent.CopyOnWriteArrayList<>();

    private final RenderConfig sceneState = RenderConfig.getInstance();

    private final Queue<Runnable> glTasks = new ConcurrentLinkedQueue<>();

    private final Queue<Runnable> initTasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    private final android.view.View view;

    private float viewportWidth = 1f;
    private float viewportHeight = 1f;

    private boolean initialized = false;
    private boolean celestialReady = false;
    private boolean horizontalReady = false;
    private boolean compassReady = false;
    private boolean milkyWayReady = false;
    private boolean moonReady = false;
    private boolean sunReady = false;

    private boolean solsticeReady = false;
    private boolean solarReady = false;
    private boolean interpreterReady = false;

    private boolean surfaceReady = false;

    private SunNode sunElements;
    private MoonComposite moonElements;
    private CelestialGroup milkyWayElements;
    private PoleMarkers celestialSphere;
    private SolsticeNode horizontalSphere;

    private CompassNode compassElements;
    private SolsticeComposite solsticeElements;
    private EquinoxNode solarElements;
    private CelestialSky sceneInterpreter;


    /**
     * Constructs a {@code SceneRenderer} that defaults to the isometric rendering mode.
     *
     * <p>Registers this renderer as a {@link RenderConfig} observer upon construction.
     *
     * @param view the {@link android.view.View} associated with the OpenGL surface; stored for
     *             use during lazy initialisation of GL resources
     */
    public SceneRenderer(android.view.View view) {
        this.view = view;
        Logger.log("SceneRenderer(): " + System.identityHashCode(this)+  ":  might add observers: " + sceneState.listenerCount());
        sceneState.addListener(this);

    }

    /**
     * Constructs a {@code SceneRenderer} with an explicit projection mode.
     *
     * <p>Registers this renderer as a {@link RenderConfig} observer upon construction.
     *
     * @param view        the {@link android.view.View} associated with the OpenGL surface
     * @param isometric   {@code true} to render in orthographic/isometric mode;
     *                    {@code false} for a perspective (first-person) projection
     */
    public SceneRenderer(android.view.View view, boolean isometric) {
        this.isometric = isometric;
        this.view = view;
        Logger.log("SceneRenderer(v,iso) " + System.identityHashCode(this) + ": might add observers: " + sceneState.listenerCount());
        sceneState.addListener(this);
    }

    /**
     * Sorts the scene-object list by ascending depth value, so objects with a smaller
     * depth value are drawn first.
     */
    private void sortSceneObjects() {
        // The comparator returns 0 for equal depths, so elements with the same depth keep the
        // order in which collectNodes added them.
        this.sceneObjects.sort((a, b) -> {
            if (a.getRenderOrder() == b.getRenderOrder()) {
                return 0;
            } else {
                return (a.getRenderOrder() < b.getRenderOrder()) ? -1 : 1;
            }
        });
    }

    /**
     * Rebuilds {@code modelViewMatrix} from the current pan, pitch, heading, and device-rotation
     * state.
     *
     * <p>In isometric mode the method applies a total rotation angle
     * ({@code deviceRotation + rotationOffset + heading + angles[0]}) in addition to
     * pan and tilt transforms. In first-person mode it applies only the device rotation
     * and rotation offset, then premultiplies with the view matrix and device matrix to
     * produce the final model-view transform.
     */
    private void updateModelMatrix() {
        // rotationMatrix is reset on every call, so no rotation builds up across calls;
        // applyRotation also writes this matrix and its result is lost on the next rebuild.
        Matrix.setIdentityM(rotationMatrix, 0);

        if (isometric) {
            float panY = 0f;

            if(this.panOffset != 0){
                // panOffset is scaled by the viewport height and the ortho extent; for example
                // panOffset 100, height 1000 and scale 3 gives 0.1 * 3000 = 300 units up.
                panY = (panOffset / viewportHeight) * (scale * SPHERE_RADIUS);
                Matrix.translateM(rotationMatrix, 0, 0f, panY, 0f);
            }

            float clampedTilt = getClampedTilt();
            // The tilt about X is applied before the heading about Z, so the heading turns the
            // model about its own vertical axis and the tilt then leans the result toward the
            // camera.
            Matrix.rotateM(rotationMatrix, 0, clampedTilt, 1f, 0f, 0f);

            // This sum must stay the same as totalRotation in notifyOrientation, or the labels
            // drift away from the meshes they belong to.
            float totalModelRotation = deviceRotation + rotationOffset + heading + angles[0];
            Matrix.rotateM(rotationMatrix, 0, totalModelRotation, 0f, 0f, 1f);

            Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, rotationMatrix, 0);

        } else {
            Matrix.rotateM(rotationMatrix, 0, deviceRotation + rotationOffset, 0f, 0f, 1f);
            Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, rotationMatrix, 0);
            // The device matrix is multiplied in last, on the left, so the sensor pose acts on the
            // already offset and rotated view.
            Matrix.multiplyMM(modelViewMatrix, 0, deviceMatrix, 0, tempMatrix, 0);
        }
    }

    /**
     * Propagates the current orientation parameters to every {@link SceneModel} in
     * {@code updatableObjects} via {@link SceneModel#onAnglesChanged(float, float)}.
     *
     * <p>Calculates {@code totalRotation} as the sum of the current heading, horizontal rotation
     * input, rotation offset, and device rotation, and resolves {@code tilt} from
     * {@link #getClampedTilt()} in isometric mode or from {@code -tiltAngle} in
     * first-person mode. The method is a no-op until initialization is complete.
     */
    private void notifyOrientation() {
        if (!initialized) return;
        // The order of terms differs from updateModelMatrix, but the sum is the same angle.
        float totalRotation = heading + angles[0] + rotationOffset + deviceRotation;
        // First-person tilt is the negative of tiltAngle, which updateViewMatrix derives from the
        // vertical pan.
        float tilt = isometric ? getClampedTilt() : -tiltAngle;
        for (SceneModel model : updatableObjects) {
            model.onAnglesChanged(totalRotation, tilt);
        }
    }

    /**
     * Configures the {@code projectionMatrix} using the current projection mode and {@code scale}.
     *
     * <p>In isometric mode an orthographic projection is set whose half-width is
     * {@code aspect * halfSize * scale} and half-height is {@code halfSize * scale}. In
     * first-person mode a perspective projection is set using the current
     * {@code fieldOfView}.
     *
     * @param width the viewport aspect ratio (width / height); passed as {@code aspect}
     */
    private void updateProjection(float width) {
        if (isometric) {
            // With aspect 1.5, halfSize 500 and scale 3, the frustum spans ±2250 by ±1500 units.
            float right = width * halfSize * scale;
            float top = halfSize * scale;
            Matrix.orthoM(projectionMatrix, 0,
                    -right, right,
                    -top, top,
                    NEAR_PLANE, FAR_PLANE);
        } else {
            // The same parameter is the aspect ratio here, not a pixel width.
            Matrix.perspectiveM(projectionMatrix, 0, fieldOfView, width, NEAR_PLANE, FAR_PLANE);
        }
    }

    /**
     * Updates the {@code viewMatrix} according to the current projection mode and vertical pan.
     *
     * <p>In isometric mode the camera is placed at {@code (0, 0, 2000)} looking at the origin
     * with up-vector ({@code 0, 1, 0}). In first-person mode the camera is placed
     * at {@code (0, 0, eyeZ)} looking toward {@code (0, 0, -1000)}, and {@code tiltAngle} is
     * recomputed from the vertical pan as {@code -atan(eyeZ / 1000)} in degrees.
     */
    private void updateViewMatrix() {
        if (isometric) {
            // The camera sits at 2000 units, twice the sphere radius, which is inside FAR_PLANE
            // 5000 for the whole sphere.
            Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, SPHERE_RADIUS * 2, 0f, 0f, 0f, 0f, 1f, 0f);
        } else {


            // verticalPan is a percentage of halfSize; for example 20 gives eyeZ = 0.2 * 500 =
            // 100.
            float eyeZ = (verticalPan / 100f) * halfSize;

            final float viewDistance = 1000f;

            // For eyeZ 100 the tilt is -atan(0.1), about -5.7 degrees, toward the look target at
            // depth -1000.
            this.tiltAngle = (float) -Math.toDegrees(Math.atan(eyeZ / viewDistance));


            Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, eyeZ, 0f, 0f, -viewDistance, 0f, 1f, 0f);
        }
    }

    /**
     * Lazily initialises and returns the celestial sphere mesh node.
     *
     * <p>On first call the node is constructed on the GL thread, its nodes are collected into
     * {@code sceneObjects}, and it is registered as a scene-state observer. Subsequent calls
     * return the cached instance without re-initialising. After initialisation the scene-object
     * list is sorted and {@link #updateTime(SunMoonDataModel)} is called.
     *
     * @return the {@link PoleMarkers} instance, or {@code null} if the
     * GL-thread initialisation task has not yet completed
     */
    private PoleMarkers  getCelestialSphere() {
        // The getter returns before the queued task runs, so the first call returns null; repeated
        // calls before the frame queue extra tasks, and the readiness check inside the task stops
        // duplicate creation.
        if (this.celestialSphere == null || !celestialReady) {

            queueGlTask(() -> {
                // Readiness is checked again on the GL thread because several queued copies of
                // this task can be pending at once.
                if (!celestialReady) {
                    Logger.log("SceneRenderer: Initializing CelestialSphere") ;
                    this.celestialSphere = new PoleMarkers(view.getContext(), "celestial_sphere", SPHERE_RADIUS);
                    this.celestialSphere.collectAllModels(sceneObjects);
                    Logger.log("SceneRenderer.getCelestialSphere(): adding observer: " + sceneState.listenerCount());
                    sceneState.addListener(celestialSphere);
                    this.celestialSphere.update(sceneState);
                    celestialReady = true;
                    sortSceneObjects();
                    // updateTime is called after the ready flag is set, because it skips every
                    // element whose flag is still false.
                    updateTime(SunMoonDataModel.getSharedInstance());
                }
            });
        }
        return this.celestialSphere;
    }

    /**
     * Lazily initialises and returns the compass-elements mesh node.
     *
     * <p>On first call the node is constructed, its nodes are collected into {@code sceneObjects},
     * its labels are collected into {@code updatableObjects} so they can receive
     * orientation updates, and it is registered as a scene-state observer. The scene-object
     * list is sorted after initialisation.
     *
     * @return the {@link CompassNode} instance
     */
    private CompassNode getCompassElements() {
        // The whole condition reduces to !compassReady; the node is created at once on the calling
        // thread, which is the GL thread when called from onSurfaceCreated.
        if ((this.compassElements == null || !compassReady) && !compassReady) {
            Logger.log("SceneRenderer: Initializing CompassElements") ;
            this.compassElements = new CompassNode(view.getContext(), SPHERE_RADIUS);
            this.compassElements.collectAllModels(sceneObjects);
            this.compassElements.collectModels(updatableObjects);
            Logger.log("SceneRenderer.getCompassElements(): adding observer: " + sceneState.listenerCount());
            sceneState.addListener(this.compassElements);
            this.compassElements.update(sceneState);
            this.compassReady = true;
            sortSceneObjects();
        }
        return this.compassElements;
    }

    /**
     * Lazily initialises and returns the equinox-elements mesh node.
     *
     * <p>On first call the node is constructed on the GL thread, its nodes and labels are
     * collected into {@code sceneObjects} and {@code updatableObjects} respectively, it is
     * registered as a scene-state observer, and the scene-object list is sorted. After
     * initialisation, {@link #updateTime(SunMoonDataModel)} is called with the shared
     * {@link SunMoonDataModel}.
     *
     * @return the {@link EquinoxNode} instance, or {@code null} if the
     * GL-thread initialisation task has not yet completed
     */
    private EquinoxNode getSolarElements() {

        // Like the other queued getters, this returns the current field, which is null until the
        // GL task has run.
        if (this.solarElements == null || !solarReady) {
            queueGlTask( () -> {
                if (!solarReady) {
                    Logger.log("SceneRenderer: Initializing SolarElements") ;
                    this.solarElements = new EquinoxNode(view.getContext(), SPHERE_RADIUS);
                    this.solarElements.collectAllModels(sceneObjects);
                    this.solarElements.collectModels(updatableObjects);
                    Logger.log("SceneRenderer.getEquinoxElements(): adding observer: " + sceneState.listenerCount());
                    sceneState.addListener(this.solarElements);
                    this.solarElements.update(sceneState);
                    solarReady = true;
                    sortSceneObjects();
                    updateTime(SunMoonDataModel.getSharedInstance());
                }
            });

        }
        return this.solarElements;
    }

    /**
     * Lazily initialises and returns the horizontal-sphere mesh node.
     *
     * <p>On first call the node is constructed, its nodes are collected into {@code sceneObjects},
     * and it is registered as a scene-state observer. The scene-object list is sorted after
     * initialisation.
     *
     * @return the {@link SolsticeNode} instance
     */
    private SolsticeNode getHorizontalSphere() {
        // Only the ready flag decides here; once it is set, later surface creations reuse the same
        // node.
        if ((this.horizontalSphere == null || !horizontalReady) && !horizontalReady) {
            Logger.log("SceneRenderer: Initializing HorizontalSphere") ;
            this.horizontalSphere = new SolsticeNode(view.getContext(), "horizontal_sphere", SPHERE_RADIUS);
            this.horizontalSphere.collectAllModels(sceneObjects);
            Logger.log("SceneRenderer.getHorizontalSphere(): adding observer: " + sceneState.listenerCount());
            sceneState.addListener(this.horizontalSphere);
            this.horizontalSphere.update(sceneState);
            this.horizontalReady = true;
            sortSceneObjects();
        }
        return this.horizontalSphere;
    }

    /**
     * Lazily initialises and returns the Milky Way celestial-group node.
     *
     * <p>On first call the node is constructed on the GL thread, its nodes are collected into
     * {@code sceneObjects}, and it is registered as a scene-state observer. The scene-object
     * list is sorted, and {@link #updateTime(SunMoonDataModel)} is called with the shared
     * {@link SunMoonDataModel}.
     *
     * @return the {@link CelestialGroup} instance, or {@code null} if the
     * GL-thread initialisation task has not yet completed
     */
    private CelestialGroup getMilkyWayElements() {
        if (this.milkyWayElements == null || !milkyWayReady) {
            queueGlTask( () -> {
                if (!milkyWayReady) {
                    Logger.log("SceneRenderer: Initializing MilkyWayElements") ;
                    this.milkyWayElements = new CelestialGroup(view.getContext(), "mw_band", SPHERE_RADIUS);
                    this.milkyWayElements.collectAllModels(sceneObjects);
                    Logger.log("SceneRenderer.getMilkyWayElements(): adding observer: " + sceneState.listenerCount());
                    sceneState.addListener(this.milkyWayElements);
                    this.milkyWayElements.update(sceneState);
                    this.milkyWayReady = true;
                    sortSceneObjects();
                    updateTime(SunMoonDataModel.getSharedInstance());
                }
            });

        }
        return this.milkyWayElements;
    }

    /**
     * Lazily initialises and returns the moon-elements composite node.
     *
     * <p>On first call the node is constructed on the GL thread, its nodes and labels are
     * collected into {@code sceneObjects} and {@code updatableObjects}, and it is registered
     * as a scene-state observer. The scene-object list is sorted, and
     * {@link #updateTime(SunMoonDataModel)} is called with the shared {@link SunMoonDataModel}.
     *
     * @return the {@link MoonComposite} instance, or {@code null} if the
     * GL-thread initialisation task has not yet completed
     */
    private MoonComposite getMoonElements() {
        if (this.moonElements == null || !moonReady) {
            queueGlTask( () -> {
                if (!moonReady) {
                    Logger.log("SceneRenderer: Initializing MoonElements") ;
                    this.moonElements = new MoonComposite(view.getContext(), SPHERE_RADIUS);
                    this.moonElements.collectAllModels(sceneObjects);
                    this.moonElements.collectModels(updatableObjects);
                    Logger.log("SceneRenderer.getMoonElements(): adding observer: " + sceneState.listenerCount());
                    sceneState.addListener(this.moonElements);
                    this.moonElements.update(sceneState);
                    moonReady = true;
                    sortSceneObjects();
                    updateTime(SunMoonDataModel.getSharedInstance());
                }
            });

        }
        return this.moonElements;
    }

    /**
     * Returns the effective vertical-tilt angle (degrees) for model matrix construction.
     *
     * <p>When {@link RenderConfig#isFlipped()} is set, the tilt is returned without clamping.
     * Otherwise the tilt is clamped to {@code [-85°, 0°]}.
     *
     * @return the clamped or unclamped pitch-plus-{@code angles[1]} value in degrees
     */
    private float getClampedTilt() {

        // With the scene flipped the tilt is passed through unclamped and may leave the [-85, 0]
        // range.
        if( sceneState.isHideGround()){
            return pitch + angles[1];
        }

        final float MIN_TILT = -85f;
        final float MAX_TILT = 0f;
        // In the other case tilt runs from -85 to 0 degrees, so the view never goes past
        // horizontal or fully reaches the zenith.
        return Math.min(MAX_TILT, Math.max(MIN_TILT, (pitch + angles[1])));
    }

    /**
     * Lazily initialises and returns the {@link CelestialSky} scene-interpreter node.
     *
     * <p>On first call the interpreter is created at position {@code (0, 0, -SPHERE_RADIUS)},
     * its nodes and labels are collected into the node lists, it is
     * registered as a scene-state observer, and the scene-object list is sorted.
     *
     * @return the {@link CelestialSky} instance
     */
    private CelestialSky initSceneInterpreter() {

        // This is called from onSurfaceCreated before initializeRequiredModels, so the interpreter
        // exists before any updateTime reads interpreterReady.
        if (this.sceneInterpreter == null || !interpreterReady) {
            // The interpreter is placed at -SPHERE_RADIUS on Z, which is the first-person look
            // direction set in updateViewMatrix.
            this.sceneInterpreter = new CelestialSky(view.getContext(), 0f, 0f, -SPHERE_RADIUS);
            this.sceneInterpreter.collectAllModels(sceneObjects);
            this.sceneInterpreter.collectModels(updatableObjects);
            Logger.log("SceneRenderer.getSceneInterpreter(): adding observer: " + sceneState.listenerCount());
            sceneState.addListener(this.sceneInterpreter);
            this.sceneInterpreter.update(sceneState);

            this.interpreterReady = true;

            sortSceneObjects();
        }
        return this.sceneInterpreter;
    }

    /**
     * Lazily initialises and returns the solstice-elements composite node.
     *
     * <p>On first call the node is constructed on the GL thread, its nodes and labels are
     * collected into {@code sceneObjects} and {@code updatableObjects}, it is registered
     * as a scene-state observer, and the scene-object list is sorted. After initialisation,
     * {@link #updateTime(SunMoonDataModel)} is called with the shared {@link SunMoonDataModel}.
     *
     * @return the {@link SolsticeComposite} instance, or {@code null} if the
     * GL-thread initialisation task has not yet completed
     */
    private SolsticeComposite getSolsticeElements() {
        if (this.solsticeElements == null || !solsticeReady) {
            queueGlTask( () -> {
                if (!solsticeReady) {
                    Logger.log("SceneRenderer: Initializing SolsticeElements");
                    this.solsticeElements = new SolsticeComposite(view.getContext(), SPHERE_RADIUS);
                    this.solsticeElements.collectAllModels(sceneObjects);
                    this.solsticeElements.collectModels(updatableObjects);
                    Logger.log("SceneRenderer.getSolsticeElements(): adding observer: " + sceneState.listenerCount());
                    sceneState.addListener(this.solsticeElements);
                    this.solsticeElements.update(sceneState);
                    solsticeReady = true;
                    sortSceneObjects();
                    updateTime(SunMoonDataModel.getSharedInstance());
                }
            });

        }
        return this.solsticeElements;
    }

    /**
     * Lazily initialises and returns the sun-elements mesh node.
     *
     * <p>On first call the node is constructed, its nodes are collected into {@code sceneObjects},
     * its labels are collected into {@code updatableObjects}, and it is registered as a
     * scene-state observer. The scene-object list is sorted after initialisation and
     * {@link #updateTime(SunMoonDataModel)} is called.
     *
     * @return the {@link SunNode} instance
     */
    private SunNode getSunElements() {
        // The sun is built at once, not queued, so its updateTime call below runs right away; the
        // interpreter is already ready by then.
        if ((this.sunElements == null || !sunReady) && !sunReady) {
            Logger.log("SceneRenderer: Initializing SolarElements") ;
            this.sunElements = new SunNode(view.getContext(), SPHERE_RADIUS);
            this.sunElements.collectAllModels(sceneObjects);
            this.sunElements.collectModels(updatableObjects);
            Logger.log("SceneRenderer.getSunElements(): adding observer: " + sceneState.listenerCount());
            sceneState.addListener(this.sunElements);
            this.sunElements.update(sceneState);
            this.sunReady = true;
            sortSceneObjects();

            updateTime(SunMoonDataModel.getSharedInstance());
        }
        return this.sunElements;
    }

    /**
     * Initialises all scene-element sub-systems that are required by the scene state.
     *
     * <p>Each sub-system is initialised only if its key is present in the current scene-state
     * model configuration.
     */
    private void initializeRequiredModels() {
        // This local copy shadows the field, but the checks below read this.sceneState; both come
        // from the same RenderConfig.getInstance().
        RenderConfig sceneState = RenderConfig.getInstance();
        Logger.log("SceneRenderer.initializeRequiredModels(): might add observers: " + sceneState.listenerCount());

        if (this.sceneState.getLayerEnabled("celestial_sphere")) getCelestialSphere();
        if (this.sceneState.getLayerEnabled("solstices")) getSolsticeElements();
        if (this.sceneState.getLayerEnabled("equinoxes")) getSolarElements();

        // One moon composite serves both the path and the rise/set models.
        if (this.sceneState.getLayerEnabled("moon_path") || this.sceneState.getLayerEnabled("moon_rise_set")){
            getMoonElements();
        }

        if (this.sceneState.getLayerEnabled("mw_band")) getMilkyWayElements();
        Logger.log("SceneRenderer.initializeRequiredModels(): end: " + sceneState.listenerCount());

    }

    /**
     * Re-attaches all observers to {@link #sceneState} so this renderer and its sub-systems
     * continue to receive state updates.
     */
    public void onResume() {
        Logger.log("SceneRenderer.onResume(): reattaching..");
        reattach();
    }

    /**
     * Enqueues a {@link Runnable} for execution on the OpenGL thread during the next frame.
     *
     * <p>Use this method to safely create GPU resources or modify OpenGL state from any
     * thread outside the render loop.
     *
     * @param task the work to perform on the GL thread
     */
    public void queueGlTask(Runnable task) {
        glTasks.offer(task);
    }

    /**
     * Runs {@code task} immediately if the first frame has already been drawn, or defers
     * it to the next {@link #onDrawFrame} call otherwise.
     *
     * @param task the initialisation work to execute
     */
    public void runWhenInitialized(Runnable task) {
        if (initialized) {
            task.run();
        } else {
            initTasks.offer(task);
        }
    }

    /**
     * Re-registers this renderer and all sub-systems as observers on {@link #sceneState}.
     *
     * <p>Each sub-system is re-added only if its {@code ready} flag is {@code true}, meaning
     * it has been previously initialised.
     */
    public void reattach() {
        Logger.log("SceneRenderer.reattach(): adding back observers: " + sceneState.listenerCount());

        // Registration depends on the observer list; whether adding an observer twice creates a
        // duplicate is decided by RenderConfig.
        sceneState.addListener(this);
        // Only elements already built are added back, so no null observer is registered.
        if (sunReady)           sceneState.addListener(sunElements);
        if (moonReady)          sceneState.addListener(moonElements);
        if (milkyWayReady)      sceneState.addListener(milkyWayElements);
        if (solsticeReady)      sceneState.addListener(solsticeElements);
        if (solarReady)         sceneState.addListener(solarElements);
        if (interpreterReady)   sceneState.addListener(sceneInterpreter);
        if (compassReady)       sceneState.addListener(compassElements);
        if (celestialReady)     sceneState.addListener(celestialSphere);
        if (horizontalReady)    sceneState.addListener(horizontalSphere);

        Logger.log("SceneRenderer.reattach(): done adding back observers: " + sceneState.listenerCount());
    }

    /**
     * Unregisters this renderer and all sub-system observers from {@link #sceneState}.
     */
    public void cleanup() {

        Logger.log("SceneRenderer.cleanup(): removing scene state observers" + "... new observers: "  + sceneState.listenerCount());
        sceneState.removeListener(this);

        // Elements that were never built are passed here as null; the result depends on how
        // RenderConfig.removeObserver handles null.
        sceneState.removeListener(sunElements);
        sceneState.removeListener(moonElements);
        sceneState.removeListener(milkyWayElements);
        sceneState.removeListener(celestialSphere);
        sceneState.removeListener(horizontalSphere);
        sceneState.removeListener(compassElements);
        sceneState.removeListener(solsticeElements);
        sceneState.removeListener(solarElements);
        sceneState.removeListener(sceneInterpreter);

        Logger.log("SceneRenderer.cleanup(): (done) removing scene state observers" + "... new observers:" + sceneState.listenerCount());
    }

    /**
     * Sets an extra rotation applied to the model.
     *
     * Applied in updateModelMatrix for both isometric and first-person modes.
     *
     * @param angle in degrees
     */
    public void setRotationOffset(float angle) {
        this.rotationOffset = angle;

    }


    /**
     * Sets the vertical camera offset used in first-person mode and
     * rebuilds the view matrix.  In isometric mode only zero is accepted.
     *
     * @param centerOffsetPercent offset as a percentage of the half-size
     */
    public void setVerticalPan(float centerOffsetPercent) {

        // In isometric mode only zero is accepted; other values are dropped without any change.
        if (isometric && centerOffsetPercent != 0f) {
            return;
        }

        this.verticalPan = centerOffsetPercent;
        updateViewMatrix();
    }

    /**
     * To be used with perspective projections,
     * total field of view.
     *
     * @param degrees perspective field of view
     */
    public void setFieldOfView(float degrees) {
        // The field of view is clamped to [2, 120] degrees before it is stored or published.
        this.fieldOfView = Math.max(2f, Math.min(120f, degrees));

        if (!isometric) {
            // update projection
            //
            float aspect = viewportWidth / viewportHeight;
            updateProjection(aspect);
        }

        // The clamped value is written to the shared config and refreshed, so observers see the
        // value actually used.
        sceneState.setViewAngle(fieldOfView);
        sceneState.notifyListeners();
    }

    /**
     * Sets the heading and pitch, rebuilds the model matrix
     * and notifies the orientation listeners.
     *
     * @param roll heading in degrees
     * @param pitch in degrees
     */
    public void setHeadingAndPitch(float roll, float pitch) {
        // The roll argument is stored as the heading.
        this.heading = roll;

        this.pitch = pitch;

        this.updateModelMatrix();

        notifyOrientation();
    }

    /**
     * Call externally to switch between isometric
     * mode and first-person mode.
     *
     * All the work for this is performed on
     * the GL thread.
     *
     * @param newIsoValue isometric mode
     */
    public void setIsometric(boolean newIsoValue) {

        // The mode switch is deferred to the GL thread so the projection, view and sort happen
        // together between frames.
        this.queueGlTask(() -> {

            isometric = newIsoValue;

            float aspect = viewportWidth / viewportHeight;

            updateProjection(aspect);

            updateViewMatrix();

            sortSceneObjects();
        });

    }

    /**
     * Translates the scene content along the vertical screen axis by the given offset.
     *
     * @param centerOffsetPercent offset relative to the viewport height used to pan the view up or down
     */
    public void setPanOffset(float centerOffsetPercent) {
        this.panOffset = centerOffsetPercent;
    }

    /**
     * Sets the absolute zoom level for the isometric view by adjusting the projection scale.
     *
     * @param newValue dimensionless zoom factor; greater values zoom out
     */
    public void setScale(float newValue) {

        scale = newValue;
        // Uses the last known viewport; before onSurfaceChanged both values are 1, so the aspect
        // ratio is 1.
        updateProjection(viewportWidth/viewportHeight);
    }

    /**
     * Zooms the view using a value clamped to [{@link #MIN_SCALE}, {@link #MAX_SCALE}].
     *
     * <p>The scale is set to {@code SPHERE_RADIUS / (value * halfSize)}; in portrait
     * orientation the denominator is additionally multiplied by the aspect ratio.
     *
     * @param value zoom value; greater values zoom in
     */
    public void setZoom(float value) {
        // The zoom value is clamped to [0.2, 5], so the scale stays between 1000/(5*500) = 0.4 and
        // 10 in landscape.
        value = Math.max(MIN_SCALE, Math.min(MAX_SCALE, value));

        float width = this.viewportWidth;
        float height = this.viewportHeight;

        // In landscape, zoom 0.85 gives 1000 / (0.85 * 500) ≈ 2.35. In portrait the aspect ratio
        // below 1 is added to the divisor, which makes the scale larger so the full width stays in
        // view.
        setScale(SPHERE_RADIUS / (width <= height ? value * halfSize * (width / height) : value * halfSize));
    }

    /**
     * Stores the latest rotation angles received from the sensor or touch-input layer.
     *
     * @param angles an array of at least three floats; index 0 is added to the heading
     *               and index 1 to the pitch
     */
    public void setRotationAngles(float[] angles) {
        // Only the first three entries are copied; a shorter array throws.
        System.arraycopy(angles, 0, this.angles, 0, 3);
        notifyOrientation();
    }

    /**
     * Stores the current device rotation matrix and immediately triggers a model-matrix rebuild.
     *
     * @param deviceMatrix a 16-element 4x4 transformation matrix
     */
    public void setDeviceMatrix(float[] deviceMatrix) {
        // Exactly 16 entries are copied in column-major OpenGL order.
        System.arraycopy(deviceMatrix, 0, this.deviceMatrix, 0, 16);
        updateModelMatrix();
    }

    /**
     * Applies an azimuth-and-pitch rotation directly to {@code modelViewMatrix} without
     * using the device matrix.
     *
     * @param xDegrees horizontal (azimuth) rotation angle in degrees
     * @param yDegrees vertical (pitch) rotation angle in degrees
     */
    public void applyRotation(float xDegrees, float yDegrees) {
        Matrix.setIdentityM(rotationMatrix, 0);
        Matrix.rotateM(rotationMatrix, 0, yDegrees, 1f, 0f, 0f);
        Matrix.rotateM(rotationMatrix, 0, xDegrees, 0f, 0f, 1f);
        Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, rotationMatrix, 0);
    }

    /**
     * Responds to a {@link RenderConfig} change notification by storing the rotation and
     * lazily initialising any sub-system that is newly enabled in the scene-state model
     * configuration.
     *
     * @param sceneState the updated {@link RenderConfig} instance to read model-visibility
     *                   flags from
     */
    @Override
    public void update(RenderConfig sceneState) {
        // The rotation is stored but the model matrix is not rebuilt here; it takes effect on the
        // next setter that calls updateModelMatrix.
        deviceRotation = sceneState.getRotation();

        // Elements disabled later are not removed; they stay built and keep their observers.
        if (sceneState.getLayerEnabled("celestial_sphere") && !celestialReady) getCelestialSphere();
        if (sceneState.getLayerEnabled("solstices") && !solsticeReady) getSolsticeElements();
        if (sceneState.getLayerEnabled("equinoxes") && !solarReady) getSolarElements();

        if ( (sceneState.getLayerEnabled("moon_path")||
              sceneState.getLayerEnabled("moon_rise_set")) && !moonReady) getMoonElements();

        if (sceneState.getLayerEnabled("mw_band") && !milkyWayReady) getMilkyWayElements();
    }

    /**
     * Converts a percentage value to its equivalent quantity in model-world units.
     *
     * <p>The constant {@code 500f} represents the half-extent of the isometric sphere.
     *
     * @param lengthInPercentage value expressed as a percentage
     * @return the equivalent length in world units
     */
    public float percentToUnits(float lengthInPercentage) {
        // 500 equals halfSize, matching the eyeZ mapping in updateViewMatrix.
        return (lengthInPercentage / 100f) * 500f;
    }

    /**
     * Converts the current scale back to the zoom value that {@link #setZoom(float)}
     * would need to produce it, taking the aspect ratio into account in portrait orientation.
     *
     * @return the zoom value matching the current scale
     */
    public float getEffectiveScale() {

        float currentScale = getScale();

        float width = this.viewportWidth;
        float height = this.viewportHeight;

        // This is the inverse of setZoom: with scale 2.35 in landscape it returns about 1000 /
        // 1175 ≈ 0.85.
        return SPHERE_RADIUS / (width <= height ? currentScale * halfSize * (width / height) : currentScale * halfSize);
    }

    /**
     * Called once per frame by the OpenGL rendering thread.
     *
     * <p>Executes the following steps in order:
     * <ol>
     *   <li>Drains {@code glTasks} to perform any pending GL resource operations.</li>
     *   <li>Runs {@code initTasks} once, on the first frame.</li>
     *   <li>Clears the colour and depth buffers and rebuilds {@code mvpMatrix}.</li>
     *   <li>In first-person mode with active paths or any visible sky elements, enables the
     *       sky interpreter and pushes the current sun/moon events to it.</li>
     *   <li>Iterates over {@code sceneObjects} and draws each node.</li>
     * </ol>
     *
     * @param gl the {@code GL10} interface supplied by the GLSurfaceView
     */
    @Override
    public void onDrawFrame(GL10 gl) {

        // glTasks is drained before initTasks, so GL-thread element creation queued from
        // onSurfaceCreated runs before any deferred init task sees the scene lists.
        Runnable task;

        // The poll loop also runs tasks that a running task adds, so a lazy getter queued from
        // inside a GL task still runs in this frame.
        while ((task = glTasks.poll()) != null) {
            task.run();
        }

        //  Run queued initialization tasks once
        if (!initialized) {
            while ((task = initTasks.poll()) != null) {
                task.run();
            }
            // notifyOrientation returns early until this flag is set, so orientation input from
            // before the first frame reaches no label.
            initialized = true;
        }

        GLES20.glViewport(0,0,(int)viewportWidth,(int)viewportHeight);

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);		// Enable Depth Testing

        GLES20.glDepthFunc(GLES20.GL_LEQUAL);		// The Type Of Depth Testing To Do

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glClearColor(0f, 0f, 0f, 0f);

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT| GLES20.GL_DEPTH_BUFFER_BIT);


        // mvpMatrix is rebuilt every frame from whatever modelViewMatrix holds, so setters that
        // rebuild the model-view take effect on the next frame.
        Matrix.multiplyMM(mvpMatrix, 0,
                projectionMatrix, 0,
                modelViewMatrix, 0);



        //  Check if the interpreter will be needed
        //  while in first-person mode.
        //
        if ((!isometric) && (sceneInterpreter.isAnyPathEnabled()
                || sceneInterpreter.isAnyVisible())) {

            // The interpreter is switched on only in first-person mode and only when it has a path
            // or a visible element to show.
            sceneInterpreter.setEnabled(true);

            // give the interpreter the latest mvp matrix and
            // the other matrices
            //
            sceneInterpreter.setMatrices(mvpMatrix, deviceMatrix,
                    rotationMatrix, viewMatrix);

            //  give it the sun position
            if (sceneInterpreter.isSunPathEnabled() && sunReady) {
                // The sun and moon events both read the same sky offset, so one slider value
                // places both bodies.
                Vector3 currentTimeSliderSunAlt = sceneInterpreter.getSkyOffset();
                TimedDirection points = sunElements.computeSunPath(currentTimeSliderSunAlt, BLEND_FACTOR);
                sceneInterpreter.setSunEvent(points);
            }

            //  give it the moon position
            if (sceneInterpreter.isMoonPathEnabled() && moonReady) {
                Vector3 currentTimeSliderMoonAlt = sceneInterpreter.getSkyOffset();
                TimedDirection points = moonElements.getEventAt(currentTimeSliderMoonAlt, BLEND_FACTOR);
                sceneInterpreter.setMoonEvent(points);
            }
            sceneInterpreter.notifyListeners();
        }
        else {
            sceneInterpreter.setEnabled(false);
        }

        // Drawing follows list order, which sortSceneObjects keeps in ascending depth, with
        // blending on and depth test at LEQUAL.
        for (SceneModel model : sceneObjects) {
            model.draw(mvpMatrix, modelViewMatrix);
        }

    }

    /**
     * Called by the GLSurfaceView when the drawing surface is created or resized.
     *
     * <p>Updates {@link #viewportWidth} and {@link #viewportHeight}, calls {@code glViewport}
     * immediately and again on the GL-thread queue, recalculates the view matrix, and
     * re-applies {@link #setZoom(float)} with {@link #DEFAULT_ZOOM}.
     *
     * @param gl     the {@code GL10} interface supplied by the GLSurfaceView
     * @param width  the new surface width in pixels
     * @param height the new surface height in pixels
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.log("SceneRenderer.onSurfaceChanged(): " + width + " x " + height);
        // The second call is queued so that the viewport is set again at the start of the next
        // frame.
        GLES20.glViewport(0, 0, width, height);

        queueGlTask( () -> {
            GLES20.glViewport(0, 0, width, height);
        });

        // The size is stored before setZoom, which reads it to work out the aspect ratio.
        this.viewportWidth = width;
        this.viewportHeight = height;

        // The view matrix does not depend on the size, but a new surface rebuilds it here from the
        // current pan.
        updateViewMatrix();

        // Each resize resets the zoom to the default, dropping any earlier user zoom.
        setZoom(DEFAULT_ZOOM);
    }

    /**
     * Called by the GLSurfaceView when the OpenGL context is created or recreated.
     *
     * <p>Resets all transform matrices to the identity matrix and initialises the
     * core scene elements:
     * {@link #getCompassElements()}, {@link #getHorizontalSphere()},
     * {@link #initSceneInterpreter()}, {@link #getSunElements()}, and
     * {@link #initializeRequiredModels()}.
     *
     * @param gl     the {@code GL10} interface supplied by the GLSurfaceView
     * @param config the EGL configuration chosen for this surface
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Logger.log("SceneRenderer.onSurfaceCreated()" );
        // All matrices are reset because a new context may follow a lost one; the scene elements
        // stay built because of their ready flags.
        Matrix.setIdentityM(deviceMatrix, 0);
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(rotationMatrix, 0);
        Matrix.setIdentityM(modelViewMatrix, 0);

        // The compass, horizontal sphere, interpreter and sun are built at once; the optional
        // models are queued for the first frame.
        getCompassElements();

        getHorizontalSphere();

        initSceneInterpreter();

        getSunElements();

        initializeRequiredModels();

        surfaceReady = true;
    }

    /**
     * Returns the {@link CelestialSky} instance.
     *
     * @return the current {@link CelestialSky} scene-interpreter node, or {@code null}
     * if it has not been initialised yet
     */
    public CelestialSky getSceneInterpreter() {
        return this.sceneInterpreter;
    }

    /**
     * Returns the current zoom scale value.
     *
     * @return dimensionless zoom factor; larger values mean zoomed-out
     */
    public float getScale() {
        return this.scale;
    }

    /**
     * Propagates the supplied {@link SunMoonDataModel} to all initialised
     * sub-systems so their positions reflect the selected date and time.
     *
     * @param currentTime the current sun- and moon-position data
     */
    public void updateTime(SunMoonDataModel currentTime) {

        // Each element is updated only after it is ready, so calls made before the GL tasks run
        // are ignored for those elements.
        if (sunReady) {
            sunElements.updateSunPosition(currentTime);
            // The interpreter is updated only when it exists, because the sun can be updated from
            // queued tasks.
            if (interpreterReady) {
                sceneInterpreter.setSunPosition(sunElements.getSunPathVertices());
            }
        }

        if (solsticeReady) {
            solsticeElements.updateFromSnapshot(currentTime);
        }

        if (solarReady) {
            solarElements.updateEquinoxes(currentTime);
        }

        if (moonReady) {
            moonElements.updateFromSnapshot(currentTime);
            if (interpreterReady) {
                sceneInterpreter.setMoonPosition(moonElements.getModelMatrix());
            }
        }

        if (celestialReady) {
            celestialSphere.updateFromSnapshot(currentTime);
        }

        if (milkyWayReady) {
            milkyWayElements.updateFromState(currentTime);
            if (interpreterReady) {
                sceneInterpreter.setMwBandPosition(milkyWayElements.getVectorBuffer());
            }
        }

    }

    /**
     * Delegates to {@link #cleanup()} to unregister observers.
     */
    public void onPause() {

        Logger.log("SceneRenderer.onPause(): cleaning up..");
        cleanup();
    }
}

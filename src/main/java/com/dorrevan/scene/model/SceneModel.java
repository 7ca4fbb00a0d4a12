package com.dorrevan.scene.model;

import android.opengl.Matrix;
import android.util.Log;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import sky.Drawable2;
import sky.RenderConfig;

/**
 * A single renderable object in the scene.
 *
 * Supports coordinate translation, rotation, scale and lit/unlit state.
 */
public abstract class SceneModel implements Drawable2 {
    /**
     * Rotation angles in degrees about X, Y and Z. A zero angle is skipped when the matrix is
     * rebuilt.
     */
    private final float[] rotation = new float[]{0, 0, 0};
    private final float[] translation = new float[]{0, 0, 0};
    private final float[] scale = new float[]{1, 1, 1};

    private final float[] modelMatrix = new float[16];  // this model matrix is used to display the object in space.
    /**
     * Holds the caller's array by reference, not a copy, so its contents follow whatever the
     * caller writes into it later.
     */
    private float[] viewMatrix = new float[16];         // view matrix passed to the last draw()

    private boolean lit = true;         // if light applies to this object.
    private boolean visible = true;     // if the model is visible at all.
    private boolean enabled = true;     // if the model is enabled.
    private int renderOrder = 0;        // default

    private float uniformScale = 1.0f;  // multiplied into the per-axis scale
    private String key = null;          // identifies this object; used to look up its layer setting.
    private float lineWidth;
    private boolean dirty = false;      // if model matrix needs rebuilt

    // set by onDraw() to ensure subclasses called super.onDraw().
    private boolean drawn = false;

    private final Queue<Runnable> glTasks
            = new ConcurrentLinkedQueue<>();    // thread-safe first-in-first-out queue

    private Runnable mGLThreadTask;       // last task polled from the queue


    /**
     * Starts at identity so getModelMatrix() is usable before the first rebuild. Since dirty
     * starts false, an untouched model keeps the identity.
     */
    public SceneModel() {
        Matrix.setIdentityM(modelMatrix, 0);
    }

    public SceneModel(int renderOrder) {
        this();
        setRenderOrder(renderOrder);
    }

    public SceneModel(String key) {
        this();
        setKey(key);
    }

    public SceneModel(String key, float lineWidth) {
        this();
        setKey(key);
        setLineWidth(lineWidth);
    }

    public SceneModel(float lineWidth) {
        this();
        setLineWidth(lineWidth);
    }

    public SceneModel(String key, int renderOrder) {
        this();
        setRenderOrder(renderOrder);
        setKey(key);
    }

    public SceneModel(int renderOrder, float lineWidth) {
        this();
        setRenderOrder(renderOrder);
        setLineWidth(lineWidth);
    }

    public SceneModel(String key, int renderOrder, float lineWidth) {
        this();
        setRenderOrder(renderOrder);
        setKey(key);
        setLineWidth(lineWidth);
    }

    public void setTranslation(float[] translation) {
        // Marks dirty only on a real change, so unchanged frames skip the rebuild. A NaN component
        // never compares equal, so it marks dirty on every call.
        if (this.translation[0] != translation[0]
                || this.translation[1] != translation[1]
                || this.translation[2] != translation[2]) {
            this.translation[0] = translation[0];
            this.translation[1] = translation[1];
            this.translation[2] = translation[2];
            dirty = true;
        }
    }

    public void setTranslation(float x, float y, float z) {
        if (translation[0] != x
                || translation[1] != y
                || translation[2] != z) {
            translation[0] = x;
            translation[1] = y;
            translation[2] = z;
            dirty = true;
        }
    }

    /**
     * Set the translation using polar coordinate (heads forward) on the horizontal plane, in degrees, clockwise
     * @param polarAzimuth     clockwise angle from North
     * @param mag            magnitude away from pole
     * @param z               z vertical position
     */
    public void setTranslationPolar(float polarAzimuth, float mag, float z) {
        // North is +Y and angles grow clockwise toward +X, so azimuth 90 with mag 10 gives (10,
        // ~0, z). Dirty is set even when the result is unchanged.
        final float azRad = (float) Math.toRadians(polarAzimuth);

        // Polar coordinates with North pointing forward
        this.translation[0] = (float) Math.sin(azRad) * mag;
        this.translation[1] = (float) Math.cos(azRad) * mag;
        this.translation[2] = z;

        dirty = true;
    }

    /**
     * Set the translation using spherical coordinates (heads forward)
     * @param az           horizontal clockwise angle from North
     * @param alt          vertical angle from horizon
     * @param radius       magnitude away from origin
     */
    public void setTranslationSpherical(float az, float alt, float radius) {
        // The third argument is the radius, not a height. For example az 0, alt 0, radius 5 gives (0,
        // 5, 0), and alt 90 gives (~0, ~0, 5).
        final float azRad = (float) Math.toRadians(az);
        final float altRad = (float) Math.toRadians(alt);

        // Spherical position
        this.translation[0] = (float) (Math.sin(azRad) * Math.cos(altRad)) * radius;
        this.translation[1] = (float) (Math.cos(azRad) * Math.cos(altRad)) * radius;
        this.translation[2] = (float) Math.sin(altRad) * radius;

        dirty = true;
    }

    public void setUniformScale(float newScale) {
        if (newScale != this.uniformScale) {
            this.uniformScale = newScale;
            dirty = true;
        }
    }

    public void setRenderOrder(int order) {
        this.renderOrder = order;
    }

    public void setRotation(float x, float y, float z) {
        rotation[0] = x;
        rotation[1] = y;
        rotation[2] = z;
        dirty = true;
    }

    public void setScale(float s) {
        setScale(s, s, s);
    }

    public void setScale(float sx, float sy, float sz) {
        if (scale[0] != sx || scale[1] != sy || scale[2] != sz) {
            scale[0] = sx;
            scale[1] = sy;
            scale[2] = sz;
            dirty = true;
        }
    }

    /**
     * The visible width at distance 1 for the field of view, times distance, divided by diameter.
     * A fov of 90 gives 2.0, so distance 10 with diameter 4 gives 10 * 2 / 4 = 5. A zero diameter
     * gives infinity or NaN.
     */
    public static float computeScaleAtDistance(float diameter, float fovDegrees, float distance) {
        // Visible width at unit distance
        float widthAtDistance = (float) (2.0f * Math.tan(Math.toRadians(fovDegrees / 2.0f)));

        return distance * widthAtDistance / diameter;
    }

    /**
     * Set a uniform scale computed by {@link #computeScaleAtDistance(float, float, float)}.
     */
    public void setScaleAtDistance(float diameter, float fovDegrees, float distance) {
        float scale = computeScaleAtDistance(diameter, fovDegrees, distance);

        setScale(scale, scale, scale);
    }

    /**
     * Angle and fov are in radians, but the minimum is in degrees and clamps the computed angle.
     * Desired 0.1 with fov 1.0 gives y ≈ 5.72 degrees, and at distance 10 the scale is 10 * 2 *
     * tan(2.86°) ≈ 1.0.
     */
    public void setScaleForAngle(float desiredAngleRadians, float fovRadians, float distance, float minAngleDegrees) {
        float y = (float) Math.toDegrees(Math.atan2(desiredAngleRadians / 2.0f, fovRadians) * 2.0f);

        // Clamp to minimum angular size
        y = Math.max(y, minAngleDegrees);

        final float scale = distance * 2.0f * (float) Math.tan(Math.toRadians(y / 2.0f));

        setScale(scale, scale, scale);
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLit(boolean lit) {
        this.lit = lit;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * This method is called when model matrix needs updated.
     * It will update the model matrix to incorporate the new transform.
     */
    protected void updateModelMatrix() {
        // Reset to identity
        Matrix.setIdentityM(modelMatrix, 0);

        // Apply translation
        Matrix.translateM(modelMatrix, 0, translation[0], translation[1], translation[2]);

        // Apply rotations if necessary
        if (rotation[0] != 0) {
            // Each Matrix call multiplies on the right, so the last call acts first on vertices:
            // scale, then the Z, Y and X rotations, then translation.
            Matrix.rotateM(modelMatrix, 0, rotation[0], 1, 0, 0);
        }
        if (rotation[1] != 0) {
            Matrix.rotateM(modelMatrix, 0, rotation[1], 0, 1, 0);
        }
        if (rotation[2] != 0) {
            Matrix.rotateM(modelMatrix, 0, rotation[2], 0, 0, 1);
        }

        // Apply scale
        Matrix.scaleM(modelMatrix, 0,
                scale[0] * uniformScale,
                scale[1] * uniformScale,
                scale[2] * uniformScale
        );
    }

    /**
     * Update this model with the given config settings.
     *
     * @param config the current render configuration
     */
    @Override
    public void update(RenderConfig config) {
        // Only keyed models follow the layer settings. A model with a null key keeps whatever
        // visibility and lit state were set on it directly.
        if (this.key != null) {
            this.setVisible(config.getLayerEnabled(getKey()));
            this.setLit(config.isArModeOrDisabled());
        }
    }

    /**
     * Adds this model to the given list.
     */
    public void collectModels(List<SceneModel> models) {
        // A single model contributes only itself.
        models.add(this);
    }

    /**
     * Adds this model to the given list.
     */
    public void collectAllModels(List<SceneModel> models) {
        models.add(this);
    }

    /**
     * Responsible for updating the {@link #modelMatrix}.
     * Child classes must call super.onDraw() to update the {@link #modelMatrix}.
     * @param mvpMatrix - the view-projection matrix.
     */
    protected void onDraw(float[] mvpMatrix) {
        drawn = true;
        // The matrix is rebuilt at most once per draw, and only after a setter or markDirty()
        // flagged a change. The setters here never touch modelMatrix themselves.
        if (dirty) {
            updateModelMatrix();
            dirty = false;
        }
    }

    /**
     * Marks the model matrix to be rebuilt on the next draw.
     */
    protected void markDirty() {
        dirty = true;
    }

    public void onAnglesChanged(float angleAzimuth, float angleAltitude) {
        // no-op
    }


    /**
     * Enqueuing OpenGL calls from the UI thread for the next frame draw
     */
    public void runOnGlThread(Runnable r) {
        // Logs when more than one task is already waiting between frames. The new task is still
        // queued.
        if (glTasks.size() > 1) {
            Log.d("SceneModel", "mGLThreadTasksSize: " + glTasks.size() + " key: " + getKey());
        }
        glTasks.offer(r);
    }

    public final void draw(float[] mvpMatrix, float[] viewMatrix) {
        // Queued tasks run on the drawing thread before the visibility check, so they run even
        // while the model is hidden or disabled. A task queued during this loop runs in the same
        // pass.
        while ((mGLThreadTask = glTasks.poll()) != null) {
            mGLThreadTask.run();
        }

        if (!isHidden() && !isDisabled()) {
            this.viewMatrix = viewMatrix;
            // Cleared before onDraw so an override that skips super.onDraw() is caught by the
            // check below.
            drawn = false;
            onDraw(mvpMatrix);

            if (!drawn) {
                throw new IllegalStateException("Must call super.draw()");
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isUnlit() {
        return !lit;
    }

    /**
     * Returns the live array. Writes to it, or to the translation, rotation or scale arrays, do
     * not mark the model dirty; call markDirty() after such writes.
     */
    public float[] getModelMatrix() {
        return modelMatrix;
    }

    public float[] getTranslation() {
        return translation;
    }

    public float getUniformScale() {
        return uniformScale;
    }

    public int getRenderOrder() {
        return renderOrder;
    }

    public float[] getRotation() {
        return rotation;
    }

    public float[] getScale() {
        return scale;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public String getKey() {
        return key;
    }

    public boolean isLit() {
        return lit;
    }

    public float[] getViewMatrix() {
        return viewMatrix;
    }

    public boolean isHidden() {
        return !visible;
    }

    public boolean isDisabled() {
        return !enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }
}

/*
 * Presents the scene through a GLSurfaceView using OpenGL ES 3, with a SceneRenderer that draws
 * only on request and an EGL context that is asked to survive pauses. As a SceneHost it passes
 * field-of-view changes and the view and device matrices straight to the renderer. It also
 * forwards pause and resume around the GLSurfaceView lifecycle. The surface pixel format depends
 * on a check of the device identity strings.
 */
package com.dorrevan.scene.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;

import logging.Logger;

import camera.SceneHost;

/**
 * SceneGLSurfaceView provides a surface using OpenGL to draw the scene.
 */
public class SceneGLSurfaceView extends GLSurfaceView implements SceneHost {

    private SceneRenderer renderer;

    public SceneGLSurfaceView(Context context) {
        super(context);
        init();
    }

    public SceneGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Setup the view.
     */
    private void init() {
        Logger.d("SceneGLSurfaceView: init()");

        // Use OpenGL ES 3.0
        setEGLContextClientVersion(3);
        // Where the device honors it, keeping the context avoids recreating GL resources on
        // resume.
        setPreserveEGLContextOnPause(true);
        setZOrderMediaOverlay(true); // Ensure GL view is above regular views but below top-most layers

        // 8 bits per RGBA channel, 16-bit depth and no stencil; the alpha channel lets the
        // translucent format show content beneath.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        // Devices with known transparency bugs get an opaque format, all others a translucent one.
        int pixelFormat = isTransparencyBugDevice() ? PixelFormat.RGBA_8888 : PixelFormat.TRANSLUCENT;
        getHolder().setFormat(pixelFormat);

        // Create and assign the scene renderer.
        renderer = new SceneRenderer(this);
        // Render mode is set afterwards, because GLSurfaceView needs a renderer before a render
        // mode can be set.
        setRenderer(renderer);

        // Set the render mode to only render when dirty
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Helper detection for devices with known transparency bugs.
     * @return True if this device is known to have transparency problems.
     */
    private boolean isTransparencyBugDevice() {
        // All three identity strings are lowercased and tested with contains, so a match on either
        // the model name or the device codename is enough, and longer variant names that contain
        // them also match.
        String brand = Build.BRAND.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        String device = Build.DEVICE.toLowerCase();

        // Xiaomi Redmi Note 5 (whyred)
        if (brand.contains("xiaomi") && (model.contains("redmi note 5") || device.contains("whyred"))) {
            return true;
        }

        // Xiaomi Mi A2 Lite (daisy_sprout)
        //noinspection RedundantIfStatement
        if (brand.contains("xiaomi") && (model.contains("mi a2 lite") || device.contains("daisy_sprout"))) {
            return true;
        }

        return false;
    }

    /**
     * The field of view for our camera FOV has changed.
     *
     * @param w         the display width
     * @param h         the display height
     * @param hFov      the horizontal FOV
     * @param vFov      the vertical FOV
     * @param adjHFov   the adjusted horizontal FOV
     * @param adjVFov   the adjusted vertical FOV, applied to the renderer
     */
    @Override
    public void onFovChanged(int w, int h, float hFov, float vFov, float adjHFov, float adjVFov) {
        Logger.d("SceneGLSurfaceView: setAdjustedFOV: w:" + w + " h:" + h + " hFOV:" + hFov + " vFOV:" + vFov + " adjHFOV: " + adjHFov + " adjVFOV: " + adjVFov);
        // Only the adjusted vertical value reaches the renderer; the other values are just logged.
        renderer.setFieldOfView(adjVFov);
    }

    /**
     * Passes the given view matrix to the renderer.
     *
     * @param viewMatrix    the matrix that gets applied to the model
     */
    public void setViewMatrix(float[] viewMatrix) {
        // The view matrix goes to setRotationAngles and the device matrix to setDeviceMatrix, and
        // neither method requests a render.
        renderer.setRotationAngles(viewMatrix);
    }

    /**
     * Passes the given device matrix to the renderer.
     *
     * @param viewMatrix    the device orientation matrix
     */
    public void setProjectionMatrix(float[] viewMatrix) {
        renderer.setDeviceMatrix(viewMatrix);
    }

    /**
     * The current scene renderer that's actually doing work.
     *
     * @return the scene renderer for this scene host
     */
    public SceneRenderer getRenderer() {
        return renderer;
    }

    @Override
    public void onPause() {
        // The GL thread is paused before the renderer, and on resume the renderer resumes before
        // the GL thread restarts.
        super.onPause();
        Logger.d("SceneGLSurfaceView.onPause()");
        renderer.onPause();
    }

    @Override
    public void onResume() {
        Logger.d("SceneGLSurfaceView.onResume()");
        renderer.onResume();
        super.onResume();
    }
}

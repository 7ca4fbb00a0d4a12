/*
 * Hosts a MoonRenderer on a translucent OpenGL ES 3 surface, layered as a media overlay, that
 * renders only on request. Camera state and background color reach the renderer on the GL thread
 * through queueEvent, and each is followed by a render request. Pause and resume are forwarded to
 * the renderer around the GLSurfaceView's own lifecycle.
 */
package com.dorrevan.scene.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import logging.Logger;

public class MoonGLSurfaceView extends GLSurfaceView {

    private MoonRenderer moonRenderer;

    public MoonGLSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public MoonGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setEGLContextClientVersion(3);
        setZOrderMediaOverlay(true);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        moonRenderer = new MoonRenderer(context);
        setRenderer(moonRenderer);
        // Must come after setRenderer; frames are drawn only when requestRender is called.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void updateCamera(float fov, float hFov, boolean isPortrait, float width, boolean isEnabled, double currentTimeMs) {
        // The renderer state is changed only on the GL thread, because the queued task runs there.
        queueEvent(() -> {
            if (moonRenderer != null) {
                moonRenderer.setState(fov, hFov, width, isPortrait, isEnabled, currentTimeMs);
            }
        });
        // Ensure a frame is requested after updating camera
        requestRender();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d("SceneGLSurfaceView.onPause()");
        moonRenderer.onPause();
    }

    @Override
    public void onResume() {
        Logger.d("SceneGLSurfaceView.onResume()");
        // Runs before super.onResume, so it happens before the GL thread is resumed.
        moonRenderer.applyToModel();
        super.onResume();
    }

    public void setClearColor(int color) {
        queueEvent(() -> {
            if (moonRenderer != null) {
                moonRenderer.setBackgroundColor(color);
            }
        });
        requestRender();
    }
}

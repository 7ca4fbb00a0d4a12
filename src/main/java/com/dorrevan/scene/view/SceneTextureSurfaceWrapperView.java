/*
 * Chooses one of two scene hosts once, at construction, from a setting: a TextureView-based one or
 * a GLSurfaceView-based one. It adds the chosen host to fill the frame and routes every SceneHost
 * and control call to it. Only one child is ever created, so the other field stays null and each
 * method branches on useTextureView. The backends differ: the texture view runs its own render
 * thread and frame-request method, while the GL view uses GLSurfaceView queueing and render modes,
 * so some calls add a render request on one side only.
 */
package com.dorrevan.scene.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.prefs.SettingsManager;

import camera.SceneHost;

/**
 * A wrapper view that holds either a SceneTextureView or a SceneGLSurfaceView.
 * The held view is chosen by a setting.
 */
public class SceneTextureSurfaceWrapperView extends FrameLayout implements SceneHost {
    private SceneGLSurfaceView glView;
    private SceneTextureView textureView;

    /**
     * Whether a SceneTextureView is used instead of a SceneGLSurfaceView.
     */
    private final boolean useTextureView;

    public SceneTextureSurfaceWrapperView(Context context) {
        super(context);
        // Assigned before init because init picks the child from it; being final, the choice
        // cannot change later.
        useTextureView = supportsTextureView();
        init(context);
    }

    public SceneTextureSurfaceWrapperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        useTextureView = supportsTextureView();
        init(context);
    }

    public SceneTextureSurfaceWrapperView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        useTextureView = supportsTextureView();
        init(context);
    }

    /**
     * In both branches the child fills the parent in both dimensions.
     */
    private void init(Context context) {
        if (useTextureView) {
            textureView = new SceneTextureView(context);
            addView(textureView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        } else {
            glView = new SceneGLSurfaceView(context);
            addView(glView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }
    }

    /**
     * Reads whether the TextureView-based view should be used.
     * @return true if the TextureView-based view should be used.
     */
    private boolean supportsTextureView() {
        // Read once per construction, so changing the setting later does not affect an existing
        // instance.
        return SettingsManager.getInstance().isCameraForceTextureView();
    }

    @Override
    public void onFovChanged(int w, int h, float hFOV, float vFOV, float adjHFOV, float adjVFOV) {
        if (useTextureView) {
            textureView.onFovChanged(w, h, hFOV, vFOV, adjHFOV, adjVFOV);
        } else {
            glView.onFovChanged(w, h, hFOV, vFOV, adjHFOV, adjVFOV);
        }
    }

    public void onPause() {
        if (useTextureView) {
            textureView.onPause();
        } else {
            glView.onPause();
        }
    }

    public void onResume() {
        if (useTextureView) {
            textureView.onResume();
        } else {
            glView.onResume();
        }
    }

    public void queueEvent(Runnable r) {
        if (useTextureView) {
            // On the texture path the task goes to the renderer's own queue, since there is no
            // GLSurfaceView.
            getRenderer().queueGlTask(r);
        } else {
            glView.queueEvent(r);
        }
    }

    public void requestRender() {
        if (useTextureView) {
            textureView.requestRenderFrame();
        } else {
            glView.requestRender();
        }
    }

    public SceneRenderer getRenderer() {
        if (useTextureView) {
            return textureView.getRenderer();
        } else {
            return glView.getRenderer();
        }
    }

    public void setViewMatrix(float[] matrix) {
        if (useTextureView) {
            // On the texture path the matrix is set on the renderer and a frame is requested here;
            // the GL path delegates to glView, which sets it without requesting a render.
            getRenderer().setRotationAngles(matrix);
            requestRender();
        } else {
            glView.setViewMatrix(matrix);
        }
    }

    public void setProjectionMatrix(float[] matrix) {
        if (useTextureView) {
            getRenderer().setDeviceMatrix(matrix);
            requestRender();
        } else {
            glView.setProjectionMatrix(matrix);
        }
    }

    public void setScrollOffset(float dsx, float dsy) {
        if (useTextureView) {
            textureView.setScrollOffset(dsx, dsy);
        } else {
            // Here the GL path applies the rotation and requests a render, while the texture view
            // does both itself.
            getRenderer().applyRotation(dsx, dsy);
            requestRender();
        }
    }

    public void setRenderContinuously(boolean continuous) {
        if (useTextureView) {
            textureView.setRenderContinuously(continuous);
        } else {
            // Maps the flag onto the two GLSurfaceView render modes.
            glView.setRenderMode(continuous ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }

    public void setVerticalFieldOfView(float vFOV) {
        if (useTextureView) {
            textureView.setVerticalFieldOfView(vFOV);
        } else {
            getRenderer().setFieldOfView(vFOV);
        }
        requestRender();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The null checks let this run while no child exists yet; otherwise the chosen child gets
        // the same visibility as the wrapper.
        if (useTextureView && textureView != null) {
            textureView.setVisibility(visibility);
        } else if (glView != null) {
            glView.setVisibility(visibility);
        }
    }
}

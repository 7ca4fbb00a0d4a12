/*
 * Draws the scene into a non-opaque TextureView with its own render thread. That thread sets up
 * EGL on the view's SurfaceTexture and calls the SceneRenderer's surface and draw callbacks in the
 * order GLSurfaceView would. The thread starts when the texture becomes available and is stopped
 * and joined when the texture is destroyed. Size changes, frame requests and the continuous flag
 * are passed to it, and they wake it by interrupting its sleep. Renderer setters such as the field
 * of view are called on the caller's thread, and the thread draws only when a frame was requested
 * or continuous mode is on.
 */
package com.dorrevan.scene.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import logging.Logger;

import camera.SceneHost;

/**
 * Custom TextureView implementation that uses an internal RenderThread
 * to drive a SceneRenderer, mimicking GLSurfaceView RENDERMODE_WHEN_DIRTY behavior.
 */
public class SceneTextureView extends TextureView implements TextureView.SurfaceTextureListener, SceneHost {

    private SceneRenderer renderer;
    private RenderThread renderThread;
    /**
     * Set and cleared by the texture callbacks; the render thread is started only while it is
     * true.
     */
    private boolean surfaceAvailable = false;
    /**
     * Kept for initEgl, which wraps it in a Surface to create the EGL window surface.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Defaults to true, and the value is kept so that a thread started later picks up the last
     * setting.
     */
    private boolean renderContinuously = true;

    public SceneTextureView(Context context) {
        super(context);
        init();
    }

    public SceneTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        Logger.d("SceneTextureView: init()");
        setSurfaceTextureListener(this);
        setOpaque(false); // Required for transparency

        // Initialize renderer
        renderer = new SceneRenderer(this, false);
    }

    /**
     * Starts the rendering thread if the surface is available.
     * Called when the surface becomes available.
     */
    private void startRenderThread() {
        // A repeated availability callback while a thread is running does not start a second one.
        if (renderThread == null && surfaceAvailable) {
            renderThread = new RenderThread("SceneRenderThread");
            renderThread.setContinuous(renderContinuously);
            renderThread.start();
        }
    }

    /**
     * Stops the rendering thread safely.
     * Called when the surface is destroyed.
     */
    private void stopRenderThread() {
        if (renderThread != null) {
            // quit clears the running flag and interrupts; join then waits for the thread's
            // finally block to tear down EGL before the destroyed callback returns.
            renderThread.quit();
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                Logger.d("SceneTextureView: stopRenderThread - Interrupted while waiting for render thread");
            }
            renderThread = null;
        }
    }

    /**
     * The field of view for our camera FOV has changed.
     *
     * @param w       the display width
     * @param h       the display height
     * @param hFov    the horizontal FOV
     * @param vFov    the vertical FOV
     * @param adjHFov the adjusted horizontal FOV
     * @param adjVFov the adjusted vertical FOV, applied to the renderer
     */
    @Override
    public void onFovChanged(int w, int h, float hFov, float vFov, float adjHFov, float adjVFov) {
        Logger.d("SceneTextureView: setAdjustedFOV: w:" + w + " h:" + h + " hFOV:" + hFov + " vFOV:" + vFov + " adjHFOV: " + adjHFov + " adjVFOV: " + adjVFov);
        if (renderer != null) {
            // This runs on the caller's thread, and the new value is drawn on the next frame.
            renderer.setFieldOfView(adjVFov);
            // Request a render pass to apply the new FOV
            requestRenderFrame();
        }
    }

    public void onPause() {
        Logger.d("SceneTextureView.onPause()");
        // Only the renderer is paused; the render thread keeps running until the texture is
        // destroyed.
        renderer.onPause();
    }

    public void onResume() {
        Logger.d("SceneTextureView.onResume()");
        renderer.onResume();
    }

    /**
     * Requests a single frame to be drawn.
     * Mimics RENDERMODE_WHEN_DIRTY.
     */
    public void requestRenderFrame() {
        // Requests made with no thread are dropped; a new thread still draws once because its
        // frameRequested flag starts true.
        if (renderThread != null) {
            renderThread.requestFrame();
        }
    }

    public SceneRenderer getRenderer() {
        return renderer;
    }

    public void setScrollOffset(float dsx, float dsy) {
        if (renderer != null) {
            renderer.applyRotation(dsx, dsy);
            requestRenderFrame();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger.d("SceneTextureView: onSurfaceTextureAvailable");
        this.surfaceTexture = surface;
        this.surfaceAvailable = true;
        startRenderThread();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.d("SceneTextureView: onSurfaceTextureDestroyed");
        surfaceAvailable = false;
        stopRenderThread();
        // Returning true lets TextureView release the SurfaceTexture; the render thread has
        // already been joined at this point.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger.d("SceneTextureView: onSurfaceTextureSizeChanged");
        if (renderThread != null) {
            // The renderer's onSurfaceChanged is called later on the render thread, not on this
            // UI thread.
            renderThread.onSizeChanged(width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // No-op
    }

    public void setRenderContinuously(boolean continuous) {
        this.renderContinuously = continuous;
        // The flag is stored above as well, so a thread started later uses it too.
        if (renderThread != null) {
            renderThread.setContinuous(continuous);
        }
    }

    public void setVerticalFieldOfView(float vFOV) {
        if (renderer != null) {
            renderer.setFieldOfView(vFOV);
        }
    }

    private class RenderThread extends Thread {
        /**
         * These flags are written from the UI thread and read by the render loop, which is why
         * they are volatile.
         */
        private volatile boolean running = true;
        /**
         * Starts true, so the first loop pass draws a frame without any request.
         */
        private volatile boolean frameRequested = true;
        private volatile boolean continuous = false;
        private EGL10 egl;
        private EGLDisplay eglDisplay;
        private EGLSurface eglSurface;
        private Surface windowSurface;
        private EGLContext eglContext;
        private volatile int viewWidth, viewHeight;
        private volatile boolean sizeChanged = false;

        public RenderThread(String name) {
            super(name);
        }

        private void initEgl() {
            // Runs on the render thread, so the context becomes current there, and all later
            // renderer drawing happens on this thread.
            egl = (EGL10) EGLContext.getEGL();
            eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            int[] version = new int[2];
            egl.eglInitialize(eglDisplay, version);

            int[] configAttribs = {
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_STENCIL_SIZE, 0,
                    EGL10.EGL_RENDERABLE_TYPE, 4, // EGL_OPENGL_ES2_BIT
                    EGL10.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // Only one config is requested, and configs[0] is used for both the context and the
            // window surface.
            egl.eglChooseConfig(eglDisplay, configAttribs, configs, 1, numConfigs);

            int[] contextAttribs = {
                    0x3098, 3, // EGL_CONTEXT_CLIENT_VERSION
                    EGL10.EGL_NONE
            };
            eglContext = egl.eglCreateContext(eglDisplay, configs[0], EGL10.EGL_NO_CONTEXT, contextAttribs);

            // Wraps the texture saved by onSurfaceTextureAvailable, which is set before this
            // thread starts.
            windowSurface = new Surface(surfaceTexture);
            eglSurface = egl.eglCreateWindowSurface(eglDisplay, configs[0], windowSurface, null);

            egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

            // Takes the view's size at start; onSizeChanged updates it later.
            viewWidth = getWidth();
            viewHeight = getHeight();

            // Initialize renderer GL state
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, viewWidth, viewHeight);
        }

        public void onSizeChanged(int view_width, int view_height) {
            this.viewWidth = view_width;
            this.viewHeight = view_height;
            sizeChanged = true;
            // Force a frame render
            frameRequested = true;
            // The interrupt ends the sleep so the resized frame is drawn without waiting up to 100
            // ms. If it arrives during a draw, the next sleep throws at once and the loop simply
            // runs again.
            interrupt();
        }

        public void requestFrame() {
            frameRequested = true;
            interrupt(); // Wake up from sleep
        }

        public void quit() {
            running = false;
            interrupt();
        }

        public void setContinuous(boolean continuous) {
            this.continuous = continuous;
            // Switching continuous mode off needs no wake-up, because the current sleep just ends
            // at its timeout.
            if (continuous) {
                interrupt();
            }
        }

        @Override
        public void run() {
            initEgl();

            try {
                while (running) {
                    if (sizeChanged) {
                        sizeChanged = false;
                        renderer.onSurfaceChanged(null, viewWidth, viewHeight);
                    }
                    if (frameRequested || continuous) {
                        // The flag is cleared before drawing, so a request that arrives during the
                        // draw sets it again and is not lost.
                        frameRequested = false;
                        if (renderer != null) {
                            renderer.onDrawFrame(null);
                            egl.eglSwapBuffers(eglDisplay, eglSurface);
                        }
                    }

                    try {
                        // Wait for the next frame request, or wake up every 100ms to check the running flag
                        // In continuous mode, we render at ~60Hz
                        Thread.sleep(continuous ? 16 : 100);
                    } catch (InterruptedException e) {
                        // Woke up by requestFrame or quit
                    }
                }
            } finally {
                // Runs even if drawing throws: it unbinds the context, destroys the surface and
                // context, then terminates the display.
                egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(eglDisplay, eglSurface);
                windowSurface.release();
                egl.eglDestroyContext(eglDisplay, eglContext);
                egl.eglTerminate(eglDisplay);
            }
        }
    }
}

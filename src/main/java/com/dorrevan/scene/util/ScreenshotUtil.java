/*
 * Captures the activity window into one bitmap, including SurfaceView, TextureView and PreviewView
 * content that View.draw alone leaves out. captureScreenshot walks the visible view tree for such
 * views; with none it draws the decor view at once, otherwise it starts one capture per view and
 * counts them down. PixelCopy results arrive through a main-looper Handler while TextureView
 * captures finish synchronously, and whichever finishes last composes the result: captured bitmaps
 * at their window positions, then the drawn view tree over them. A capture that yields null is
 * left out rather than failing the screenshot.
 */
package com.dorrevan.scene.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.view.PreviewView;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ScreenshotUtil {

    /**
     * onSuccess receives the composed bitmap; onError receives a message built from the caught
     * exception.
     */
    public interface ScreenshotCallback {
        void onSuccess(Bitmap bitmap);
        void onError(String error);
    }

    /**
     * Result of one view's capture; null marks a view that could not be captured and is skipped
     * when composing.
     */
    private interface BitmapCallback {
        void onResult(Bitmap bitmap);
    }

    /**
     * Pairs a special view with window bounds fixed before capture and the bitmap the capture
     * callback fills in later.
     */
    private static class CapturedView {
        View view;
        Bitmap bitmap;
        Rect bounds;

        CapturedView(View view, Rect bounds) {
            this.view = view;
            this.bounds = bounds;
        }
    }

    public static void captureScreenshot(Activity activity, ScreenshotCallback callback) {
        try {
            View rootView = activity.getWindow().getDecorView();
            // Sized to the decor view; createBitmap throws IllegalArgumentException for a zero
            // width or height, which reaches the catch below.
            Bitmap finalBitmap = createBitmapFor(rootView);

            // Find all views that need special capture (SurfaceView, PreviewView, TextureView)
            List<View> specialViews = new ArrayList<>();
            collectCaptureViews(rootView, specialViews);

            if (specialViews.isEmpty()) {
                // No special views, use simple draw
                Canvas canvas = new Canvas(finalBitmap);
                rootView.draw(canvas);
                callback.onSuccess(finalBitmap);
                return;
            }

            // Capture each special view
            List<CapturedView> capturedViews = new ArrayList<>();
            // Each capture callback decrements this, and the callback that brings it to zero
            // composes the screenshot.
            AtomicInteger pendingCaptures = new AtomicInteger(specialViews.size());
            // PixelCopy delivers results on this handler, so those callbacks run on the main
            // thread.
            Handler handler = new Handler(Looper.getMainLooper());

            for (View view : specialViews) {
                Rect bounds = getViewRectInWindow(view);
                CapturedView capturedView = new CapturedView(view, bounds);
                // Added before capturing because a TextureView calls back synchronously; on the
                // last view the list must already be complete when composing starts.
                capturedViews.add(capturedView);

                captureView(view, bitmap -> {
                    capturedView.bitmap = bitmap;
                    if (pendingCaptures.decrementAndGet() == 0) {
                        // All captures complete, compose final bitmap
                        composeWindowBitmap(activity, rootView, finalBitmap, capturedViews, callback);
                    }
                }, handler);
            }

        } catch (Exception e) {
            Logger.log("ScreenshotUtil: Error capturing screenshot " + e);
            callback.onError("Error capturing screenshot: " + e.getMessage());
        }
    }

    /**
     * Chooses by runtime type; each branch ends in one callback call, passing null when nothing
     * could be captured.
     */
    private static void captureView(View view, BitmapCallback callback, Handler handler) {
        if (view instanceof SurfaceView) {
            captureSurfaceView((SurfaceView) view, callback, handler);
        } else if (view instanceof PreviewView) {
            dispatchPreviewCapture((PreviewView) view, callback, handler);
        } else if (view instanceof TextureView) {
            captureTextureView((TextureView) view, callback);
        } else {
            callback.onResult(null);
        }
    }

    private static void captureSurfaceView(SurfaceView surfaceView, BitmapCallback callback, Handler handler) {
        Bitmap bitmap = createBitmapFor(surfaceView);
        // Asynchronous copy of the surface's current content; any result other than SUCCESS is
        // logged and reported as null.
        PixelCopy.request(surfaceView, bitmap, copyResult -> {
            if (copyResult == PixelCopy.SUCCESS) {
                callback.onResult(bitmap);
            } else {
                Logger.log("ScreenshotUtil: Failed to copy pixels from SurfaceView: " + copyResult);
                callback.onResult(null);
            }
        }, handler);
    }

    private static void dispatchPreviewCapture(PreviewView previewView, BitmapCallback callback, Handler handler) {
        // The preview renders through a SurfaceView or a TextureView child; the first of either
        // found is used.
        View previewChild = findCaptureChild(previewView);
        if (previewChild == null) {
            callback.onResult(null);
            return;
        }
        if (previewChild instanceof SurfaceView) {
            captureSurfaceViewWithPreview((SurfaceView) previewChild, previewView, callback, handler);
        } else if (previewChild instanceof TextureView) {
            captureTextureViewWithPreview((TextureView) previewChild, previewView, callback);
        } else {
            callback.onResult(null);
        }
    }

    private static void captureSurfaceViewWithPreview(SurfaceView previewChild, PreviewView previewView, BitmapCallback callback, Handler handler) {
        Surface surface = previewChild.getHolder().getSurface();
        // A surface that is not yet valid has no frame to copy, so it is reported missing without
        // calling PixelCopy.
        if (!surface.isValid()) {
            callback.onResult(null);
            return;
        }

        Bitmap bitmap = createBitmapFor(previewChild);
        PixelCopy.request(previewChild, bitmap, copyResult -> {
            if (copyResult == PixelCopy.SUCCESS) {
                Bitmap result = overlayPreviewBitmap(bitmap, previewView);
                callback.onResult(result);
            } else {
                Logger.log("ScreenshotUtil: Failed to copy pixels from PreviewView: " + copyResult);
                callback.onResult(null);
            }
        }, handler);
    }

    private static void captureTextureView(TextureView textureView, BitmapCallback callback) {
        // getBitmap returns the current frame synchronously, so this callback fires before
        // captureView returns.
        callback.onResult(textureView.getBitmap());
    }

    private static void captureTextureViewWithPreview(TextureView previewChild, PreviewView previewView, BitmapCallback callback) {
        Bitmap bitmap = previewChild.getBitmap();
        if (bitmap != null) {
            Bitmap result = overlayPreviewBitmap(bitmap, previewView);
            callback.onResult(result);
        } else {
            callback.onResult(null);
        }
    }

    /**
     * Stretches the frame over a new bitmap the size of the PreviewView, so it fills the preview's
     * bounds when composed.
     */
    private static Bitmap overlayPreviewBitmap(Bitmap sourceBitmap, PreviewView previewView) {
        Bitmap targetBitmap = createBitmapFor(previewView);
        Canvas canvas = new Canvas(targetBitmap);
        canvas.drawBitmap(sourceBitmap, null, new Rect(0, 0, targetBitmap.getWidth(), targetBitmap.getHeight()), null);
        return targetBitmap;
    }

    private static Bitmap createBitmapFor(View view) {
        return Bitmap.createBitmap(
                view.getWidth(),
                view.getHeight(),
                Bitmap.Config.ARGB_8888
        );
    }

    private static void composeWindowBitmap(Activity activity, View rootView, Bitmap finalBitmap,
                                            List<CapturedView> capturedViews, ScreenshotCallback callback) {
        Canvas canvas = new Canvas(finalBitmap);
        // Filled first so regions no capture covers get the decor view's drawing-cache background
        // color.
        int bgColor = activity.getWindow().getDecorView().getDrawingCacheBackgroundColor();
        canvas.drawColor(bgColor);

        // Draw captured special views at their positions
        for (CapturedView cv : capturedViews) {
            if (cv.bitmap != null) {
                // Scaled into the view's window rectangle; null bitmaps from failed captures leave
                // the background showing.
                canvas.drawBitmap(cv.bitmap, null, cv.bounds, null);
            }
        }

        // Draw the rest of the hierarchy (regular views)
        Bitmap viewBitmap = createBitmapFor(rootView);
        Canvas viewCanvas = new Canvas(viewBitmap);
        rootView.draw(viewCanvas);

        // Draw the view bitmap onto the final composed bitmap
        Paint paint = new Paint();
        paint.setAlpha(0xFF); // fully opaque
        canvas.drawBitmap(viewBitmap, 0, 0, paint);

        callback.onSuccess(finalBitmap);
    }

    private static void collectCaptureViews(View view, List<View> result) {
        // An invisible view and its whole subtree are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof SurfaceView || view instanceof PreviewView || view instanceof TextureView) {
            result.add(view);
        }
        // PreviewView is not descended into, so its inner SurfaceView or TextureView is not
        // collected twice; dispatchPreviewCapture reaches it instead.
        if (view instanceof ViewGroup && !(view instanceof PreviewView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectCaptureViews(group.getChildAt(i), result);
            }
        }
    }

    private static View findCaptureChild(PreviewView previewView) {
        if (previewView == null) {
            return null;
        }
        for (int i = 0; i < previewView.getChildCount(); i++) {
            View child = previewView.getChildAt(i);
            if (child instanceof SurfaceView || child instanceof TextureView) {
                return child;
            }
        }
        return null;
    }

    /**
     * composeWindowBitmap draws at these coordinates on the decor-sized bitmap; a 1080x1920 view
     * at (0, 120) gives Rect(0, 120, 1080, 2040).
     */
    private static Rect getViewRectInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Rect(
                location[0],
                location[1],
                location[0] + view.getWidth(),
                location[1] + view.getHeight()
        );
    }
}

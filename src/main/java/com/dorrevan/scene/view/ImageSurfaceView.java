/*
 * Draws a single bitmap onto this view's surface, scaled and positioned by one of three modes, and
 * redraws when the surface is created or resized or when the bitmap or mode changes. A resource id
 * set before the surface exists is remembered and decoded on the first surfaceCreated. Each draw
 * locks the canvas, fills it with opaque black, rebuilds the matrix from the current view and
 * bitmap sizes, draws, and posts.
 */
package com.dorrevan.scene.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ImageSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public enum ScaleType {
        CENTER,
        CENTER_CROP,
        FIT_CENTER
    }

    private Bitmap bitmap;
    private final Paint paint;
    /**
     * Reused for every frame; updateMatrix resets and rebuilds it from scratch on each draw.
     */
    private Matrix matrix;
    private ScaleType scaleType = ScaleType.CENTER_CROP;
    /**
     * -1 means no resource has been set, so surfaceCreated only decodes when this is not -1 and no
     * bitmap exists yet.
     */
    private int imageResId = -1;

    public ImageSurfaceView(Context context) {
        this(context, null);
    }

    public ImageSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        paint.setFilterBitmap(true);
        matrix = new Matrix();
        // Drawing is driven by these callbacks; nothing is drawn before surfaceCreated.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The decode path goes through setBitmap, which draws because the surface is now valid, so
        // the else branch only redraws a bitmap that is already present.
        if (imageResId != -1 && bitmap == null) {
            setImageResource(imageResId);
        } else {
            drawFrame();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        drawFrame();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Nothing is drawn without a bitmap, and nothing is posted if lockCanvas returns null; the
     * finally block posts a locked canvas even if drawing throws.
     */
    private void drawFrame() {
        if (bitmap != null) {
            Canvas canvas = null;
            try {
                canvas = getHolder().lockCanvas();
                if (canvas != null) {
                    // Clear the canvas to ensure a clean start
                    canvas.drawARGB(255, 0, 0, 0);
                    updateMatrix();
                    canvas.drawBitmap(bitmap, matrix, paint);
                }
            } finally {
                if (canvas != null) {
                    getHolder().unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    private void updateMatrix() {
        // Before layout gives the view a size, the matrix keeps its previous transform.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;

        matrix.reset();
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();

        switch (scaleType) {
            case CENTER:
                // No scaling here: a 100x50 bitmap in a 200x200 view is shifted by (50, 75), and a
                // bitmap larger than the view gets negative offsets and is clipped.
                matrix.setTranslate((viewWidth - bitmapWidth) * 0.5f, (viewHeight - bitmapHeight) * 0.5f);
                break;
            case CENTER_CROP:
                // The larger ratio makes the bitmap cover the whole view: 100x50 in 200x200 gives
                // ratios 2 and 4, so scale 4, size 400x200, and offset (-100, 0).
                float scale = Math.max(viewWidth / bitmapWidth, viewHeight / bitmapHeight);
                matrix.setScale(scale, scale);
                matrix.postTranslate((viewWidth - (bitmapWidth * scale)) * 0.5f, (viewHeight - (bitmapHeight * scale)) * 0.5f);
                break;
            case FIT_CENTER:
                // The smaller ratio fits the whole bitmap inside: the same 100x50 in 200x200 gives
                // scale 2, size 200x100, and offset (0, 50), leaving black bands.
                scale = Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight);
                matrix.setScale(scale, scale);
                matrix.postTranslate((viewWidth - (bitmapWidth * scale)) * 0.5f, (viewHeight - (bitmapHeight * scale)) * 0.5f);
                break;
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Without a valid surface the bitmap is only stored, and surfaceCreated draws it later.
        if (getHolder().getSurface().isValid()) {
            drawFrame();
        }
    }

    public void setImageResource(int resId) {
        this.imageResId = resId;
        // An id of 0 is stored but nothing is decoded, so the current bitmap stays.
        if (resId != 0) {
            setBitmap(BitmapFactory.decodeResource(getContext().getResources(), resId));
        }
    }

    public void setScaleType(ScaleType type) {
        this.scaleType = type;
        if (getHolder().getSurface().isValid() && bitmap != null) {
            drawFrame();
        }
    }
}

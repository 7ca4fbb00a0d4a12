/*
 * Rasterises a string into a square premultiplied RGBA byte buffer for texture upload: text is
 * drawn centred with a black outline of eight offset copies, pixels are read back and converted,
 * and the bitmap is recycled. createTextPaint supplies a default paint.
 */
package com.dorrevan.scene.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TextRenderer {

    /**
     * The bitmap is textSize pixels square regardless of the paint's text size, so larger text is
     * cut at the edges; textSize must be positive for createBitmap.
     */
    public static TextTexture renderTextBitmap(String text, int textSize, Paint paint) {
        // Measure text
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // Create offscreen bitmap
        int width = textSize;
        int height = textSize;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // Clear background

        // Draw outline first
        Paint outlinePaint = new Paint(paint);
        outlinePaint.setColor(Color.BLACK); // Stroke color

        // Example: width 64 and bounds width 40 give x = 12.
        float x = (width - bounds.width()) / 2.0f;
        // Puts the baseline so the glyph box is vertically centred; bounds.top is negative above
        // the baseline, so subtracting it moves the baseline down to below the glyph top.
        float y = (height - bounds.height()) / 2.0f - bounds.top;

        // Shifted 3 px in all eight directions including diagonals; the fill drawn afterwards
        // covers their centre.
        int outlineOffset = 3;
        canvas.drawText(text, x - outlineOffset, y, outlinePaint);
        canvas.drawText(text, x + outlineOffset, y, outlinePaint);
        canvas.drawText(text, x, y - outlineOffset, outlinePaint);
        canvas.drawText(text, x, y + outlineOffset, outlinePaint);
        canvas.drawText(text, x - outlineOffset, y - outlineOffset, outlinePaint);
        canvas.drawText(text, x + outlineOffset, y - outlineOffset, outlinePaint);
        canvas.drawText(text, x - outlineOffset, y + outlineOffset, outlinePaint);
        canvas.drawText(text, x + outlineOffset, y + outlineOffset, outlinePaint);

        // Draw fill color in the center
        canvas.drawText(text, x, y, paint);

        // Extract ARGB
        int[] pixels = new int[width * height];
        // getPixels yields unpremultiplied ARGB ints row by row from the top, and the buffer keeps
        // that order.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Convert to premultiplied alpha RGBA buffer
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(width * height * 4); // RGBA
        byteBuffer.order(ByteOrder.nativeOrder());

        for (int pixel : pixels) {
            int a = Color.alpha(pixel);
            int r = Color.red(pixel);
            int g = Color.green(pixel);
            int b = Color.blue(pixel);

            // Premultiply
            float alpha = a / 255f;
            byteBuffer.put((byte) (r * alpha));  // R
            byteBuffer.put((byte) (g * alpha));  // G
            byteBuffer.put((byte) (b * alpha));  // B
            byteBuffer.put((byte) a);           // A
        }

        // Rewound so the reader starts at the first pixel; the bitmap is freed since only the byte
        // copy is returned.
        byteBuffer.position(0);
        bitmap.recycle();

        return new TextTexture(width, height, byteBuffer);
    }

    public static Paint createTextPaint(int textColor) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Fixed 48 px, independent of the square size passed to renderTextBitmap.
        paint.setTextSize(48f);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        return paint;
    }

    /**
     * pixels holds width * height * 4 bytes, R, G, B, A per pixel, premultiplied.
     */
    public static class TextTexture {
        public final int width;
        public final int height;
        public final ByteBuffer pixels; // RGBA format

        public TextTexture(int width, int height, ByteBuffer pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }
    }
}

/*
 * Draws each shape twice with one caller-supplied Paint: first 3 px wider in black or a given
 * outline color, then at its own width and color on top, so a thin halo shows around it. Each
 * method adds and later subtracts 3 from the stroke width and restores the color. Several leave
 * the Paint's style different from what it was on entry, so callers should set the style they need
 * before each use.
 */
package com.pririlix.sunsurveyorcore.utility;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Convenience functions for drawing shapes and text with a thicker outline (shadow)
 * drawn underneath in black or a given color.
 */
public class ShadowDrawer {
    /**
     * 10 on, 10 off dash pattern with phase 1, shared by both passes of drawDashedLine so the wide
     * and narrow dashes line up.
     */
    private static final DashPathEffect DASH_EFFECT = new DashPathEffect(new float[]{10, 10}, 1);

    /**
     * Keeps the Paint's style, so with a fill style the black sector is fully covered by the
     * second pass; only a stroked style shows the shadow as a border.
     */
    public static void drawArcWithShadow(Canvas canvas, RectF rect, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        int oldColor = paint.getColor();

        // Shadow pass: 3 px wider than the caller's stroke, so 1.5 px of black shows on each side
        // of the second pass.
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(paint.getStrokeWidth() + 3);
        canvas.drawArc(rect, startAngle, sweepAngle, useCenter, paint);

        // Subtracting the same 3 returns the stroke width to the caller's value.
        paint.setStrokeWidth(paint.getStrokeWidth() - 3);
        paint.setColor(oldColor);
        canvas.drawArc(rect, startAngle, sweepAngle, useCenter, paint);
    }

    public static void drawCircleOutline(Canvas canvas, float pointX, float pointY, float radius, int outlineColor, Paint paint) {
        int oldColor = paint.getColor();
        paint.setColor(outlineColor);
        // The outline pass is stroke-only so the interior stays clear; the second pass fills with
        // the Paint's own color and leaves the style at FILL_AND_STROKE.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(paint.getStrokeWidth() + 3);
        canvas.drawCircle(pointX, pointY, radius, paint);

        paint.setStrokeWidth(paint.getStrokeWidth() - 3);
        paint.setColor(oldColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawCircle(pointX, pointY, radius, paint);
    }

    public static void drawShadowedCircle(Canvas canvas, float pointX, float pointY, float radius, Paint paint) {
        // Filled variant of drawCircleWithShadow.
        ShadowDrawer.drawCircleWithShadow(canvas, pointX, pointY, radius, paint, true);
    }

    /** Draws a shadowed circle, filled if fill is true. */
    public static void drawCircleWithShadow(Canvas canvas, float pointX, float pointY, float radius, Paint paint, boolean fill) {
        // Draw the shadow circle as a big fat black line
        int oldColor = paint.getColor();

        paint.setColor(Color.BLACK);  //border for ring
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(paint.getStrokeWidth() + 3);
        canvas.drawCircle(pointX, pointY, radius, paint);

        // Draw the inside circle
        paint.setStrokeWidth(paint.getStrokeWidth() - 3);
        paint.setColor(oldColor);
        // Without fill the style stays STROKE, giving a ring with black showing on both its inner
        // and outer edges.
        if (fill) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        canvas.drawCircle(pointX, pointY, radius, paint);
    }

    public static void drawDashedLine(Canvas canvas, float startX, float startY, float endX, float endY, Paint paint) {
        // Draw the shadow line as a big fat black line
        int oldColor = paint.getColor();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(paint.getStrokeWidth() + 3);
        // The dash effect is set on both passes so the shadow follows the dashes; it is cleared at
        // the end so later draws with this Paint are solid.
        paint.setPathEffect(DASH_EFFECT);
        canvas.drawLine(startX, startY, endX, endY, paint);

        // Draw the inside line
        paint.setStrokeWidth(paint.getStrokeWidth() - 3);
        paint.setColor(oldColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setPathEffect(DASH_EFFECT);
        canvas.drawLine(startX, startY, endX, endY, paint);
        paint.setPathEffect(null);
    }

    public static void drawColoredLineOutline(Canvas canvas, float startX, float startY, float endX, float endY, int outlineColor, Paint paint) {
        int oldColor = paint.getColor();
        paint.setColor(outlineColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(paint.getStrokeWidth() + 3);
        canvas.drawLine(startX, startY, endX, endY, paint);

        paint.setStrokeWidth(paint.getStrokeWidth() - 3);
        paint.setColor(oldColor);
        // Canvas ignores style for lines, so FILL here only sets the style the Paint is left with.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    public static void drawLineWithShadow(Canvas canvas, float startX, float startY, float endX, float endY, Paint paint) {
        // Draw the shadow line as a big fat black line
        int oldColor = paint.getColor();
        // Same two-pass scheme as drawColoredLineOutline, with black as the outline color.
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(paint.getStrokeWidth() + 3);
        canvas.drawLine(startX, startY, endX, endY, paint);

        // Draw the inside line
        paint.setStrokeWidth(paint.getStrokeWidth() - 3);
        paint.setColor(oldColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    public static void drawPathWithShadow(Canvas canvas, Path path, Paint paint) {
        int oldAlpha = paint.getAlpha();
        int oldColor = paint.getColor();
        // setColor also replaces alpha with the color's own alpha, so the caller's alpha is
        // re-applied after each setColor to keep the shadow as translucent as the path.
        paint.setColor(Color.BLACK);
        paint.setAlpha(oldAlpha);
        paint.setStrokeWidth(paint.getStrokeWidth() + 3);
        canvas.drawPath(path, paint);

        paint.setStrokeWidth(paint.getStrokeWidth() - 3);
        paint.setColor(oldColor);
        paint.setAlpha(oldAlpha);
        canvas.drawPath(path, paint);
    }

    public static void drawTextWithShadow(Canvas canvas, String text, float x, float y, Paint paint) {
        // draw text in black with thick outline to make a shadow
        int oldColor = paint.getColor();
        paint.setColor(Color.BLACK);
        // With FILL_AND_STROKE the wider stroke thickens each glyph, so the black copy shows
        // around the text drawn over it in FILL.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(paint.getStrokeWidth() + 3.f);
        canvas.drawText(text, x, y, paint);

        paint.setStrokeWidth(paint.getStrokeWidth() - 3.f);
        paint.setColor(oldColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, x, y, paint);
    }

    public static void drawColoredTextWithShadow(Canvas canvas, String text, float x, float y, Paint paint, int shadowColor) {
        // draw text in the shadow color with thick outline to make a shadow
        int oldColor = paint.getColor();
        // Same as drawTextWithShadow but the halo uses shadowColor.
        paint.setColor(shadowColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(paint.getStrokeWidth() + 3.f);
        canvas.drawText(text, x, y, paint);

        paint.setStrokeWidth(paint.getStrokeWidth() - 3.f);
        paint.setColor(oldColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, x, y, paint);
    }
}

package com.dorrevan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

/**
 * A view that renders a moon phase icon with:
 *  - The moon bitmap as the image
 *  - A dynamic mask (black shadow) that darkens the unlit portion
 *  - Optional rotation for apparent tilt
 *  - Optional waxing/waning orientation (flips the lit half)
 *
 * The moon phase value controls the terminator position:
 *   0.0 = new moon (entirely dark)
 *   0.5 = half moon (half lit)
 *   1.0 = full moon (entirely lit)
 */
public class MoonPhaseView extends AppCompatImageView {

    private Paint moonPaint;        // used to draw the mask
    private Paint borderPaint;      // used to draw border circle
    private Path shapePath;         // reused path object

    /**
     * Values under 0.01 render as new and values over 0.99 as full. Values within 0.01 of 0.5
     * render as an exact half. Nothing clamps the range, so a negative phase draws as new and
     * anything above 1 draws as full.
     */
    private float phase;            // 0.0 = new, 0.5 = half, 1.0 = full
    private float rotation;         // rotation in degrees
    private boolean waxing;         // orientation
    private boolean showBorder;

    public MoonPhaseView(Context context) {
        super(context);
        initPaints(null, 0);
    }

    public MoonPhaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(attrs, 0);
    }

    public MoonPhaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(attrs, defStyle);
    }

    /**
     * Generates a BitmapDrawable of the moon.
     */
    public static BitmapDrawable createMoonDrawable(Context context, float phase, float rotation, boolean waxing, boolean showBorder, int moon_drawable)
    {
        // Returns null when the resource cannot be loaded, so callers must handle a null drawable.
        Drawable moonDrawable = ContextCompat.getDrawable(context, moon_drawable);
        if (moonDrawable == null) {
            return null;
        }

        // Uses the smaller intrinsic side, so a 200x300 drawable becomes a 200x200 bitmap and is
        // squeezed into square bounds. Drawables that report no intrinsic size fall back to a 256
        // px square.
        int size = Math.min(moonDrawable.getIntrinsicWidth(), moonDrawable.getIntrinsicHeight());
        if (size <= 0)
            size = 256;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        moonDrawable.setBounds(0, 0, size, size);
        moonDrawable.draw(canvas);

        // The disc fills the whole square, e.g. size 256 gives radius 128 centred at (128, 128).
        float radius = size / 2.0f;
        float cx = radius;
        float cy = radius;

        Paint moonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        moonPaint.setColor(Color.BLACK);
        moonPaint.setStyle(Paint.Style.FILL);

        // This mirrors what we do onDraw{}.
        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStyle(Paint.Style.FILL);
        // setColor also sets alpha, so this must come after it. 100 of 255 is about 39% opacity.
        borderPaint.setAlpha(100);

        // The mask goes on before the border fill, so the border darkens lit and shadowed parts
        // alike.
        drawMoonOnCanvas(canvas, cx, cy, radius, phase, rotation, waxing, moonPaint);

        // Also apply shadow around the border.
        if (showBorder)
            canvas.drawCircle(cx, cy, radius, borderPaint);

        return new BitmapDrawable(context.getResources(), output);
    }

    /**
     * Builds a moon-phase mask path (black area covering unlit portion).
     */
    private void buildPhasePath(float cx, float cy, float radius) {
        shapePath.reset();

        // Phases within 0.01 of 0.5 are drawn as a straight-edged half. Waxing shades the left
        // half and waning shades the right half.
        if (Math.abs(phase - 0.5f) < 0.01f) {
            // Half moon — use a simple rectangle
            if (!waxing)
                shapePath.addRect(cx, cy - radius, cx + radius, cy + radius, Path.Direction.CW);
            else
                shapePath.addRect(cx - radius, cy - radius, cx, cy + radius, Path.Direction.CW);
        }
        else if (phase < 0.5f) {
            // Crescent (< half): dark area extends beyond center to the left/right
            float ovalWidth = radius * 2f * (1f - phase / 0.5f);
            // The oval is full height and ovalWidth wide, centred on cx. For the crescent, radius
            // 100 and phase 0.25 give a width of 200 * (1 - 0.5) = 100, so it spans cx - 50 to cx
            // + 50. Phase near 0 widens it to the full diameter, and phase near 0.5 shrinks it to
            // nothing.
            RectF ovalRect = new RectF(cx - ovalWidth / 2f, cy - radius, cx + ovalWidth / 2f, cy + radius);

            if (!waxing) {
                // Waning: dark fills right half + bulge extends left of center
                // Right half rectangle
                shapePath.addRect(cx, cy - radius, cx + radius, cy + radius, Path.Direction.CW);
                // Terminator bulge: oval clipped to left half
                Path bulge = new Path();
                bulge.addOval(ovalRect, Path.Direction.CW);
                Path rightHalf = new Path();
                rightHalf.addRect(cx - radius, cy - radius, cx, cy + radius, Path.Direction.CW);
                // This rectangle lies left of centre, so only the left part of the oval survives.
                // The union then pushes the shadow past the centre line.
                bulge.op(rightHalf, Path.Op.INTERSECT);
                shapePath.op(bulge, Path.Op.UNION);
            } else {
                // Waxing: dark fills left half + bulge extends right of center
                shapePath.addRect(cx - radius, cy - radius, cx, cy + radius, Path.Direction.CW);
                Path bulge = new Path();
                bulge.addOval(ovalRect, Path.Direction.CW);
                Path leftHalf = new Path();
                leftHalf.addRect(cx, cy - radius, cx + radius, cy + radius, Path.Direction.CW);
                // This rectangle lies right of centre, so only the right part of the oval is added
                // to the left-half shadow.
                bulge.op(leftHalf, Path.Op.INTERSECT);
                shapePath.op(bulge, Path.Op.UNION);
            }
        }
        else {
            // Gibbous (> half): dark area is a sliver near one edge
            float ovalWidth = radius * 2f * ((phase - 0.5f) / 0.5f);
            // For gibbous phases the width grows with phase: radius 100 and phase 0.75 give 200 *
            // 0.5 = 100. Subtracting the oval from the half leaves a sliver near the edge, and
            // that sliver vanishes as phase nears 1.
            RectF ovalRect = new RectF(cx - ovalWidth / 2f, cy - radius, cx + ovalWidth / 2f, cy + radius);

            if (!waxing) {
                // Waning gibbous: dark covers right half, minus bulge extending left
                shapePath.addRect(cx, cy - radius, cx + radius, cy + radius, Path.Direction.CW);
                Path lensPath = new Path();
                lensPath.addOval(ovalRect, Path.Direction.CW);
                shapePath.op(lensPath, Path.Op.DIFFERENCE);
            } else {
                // Waxing gibbous: dark covers left half, minus bulge extending right
                shapePath.addRect(cx - radius, cy - radius, cx, cy + radius, Path.Direction.CW);
                Path lensPath = new Path();
                lensPath.addOval(ovalRect, Path.Direction.CW);
                shapePath.op(lensPath, Path.Op.DIFFERENCE);
            }
        }
    }

    /**
     * Static version of buildPhasePath for use in createMoonDrawable.
     */
    private static void buildPhasePathInto(Path shapePath, float cx, float cy, float radius,
                                            float phase, boolean waxing) {
        // Same geometry as buildPhasePath, but phase and waxing come in as arguments and the
        // output goes into the caller's path. Both must be changed together, or the view and the
        // generated drawable will disagree.
        shapePath.reset();

        if (Math.abs(phase - 0.5f) < 0.01f) {
            if (!waxing)
                shapePath.addRect(cx, cy - radius, cx + radius, cy + radius, Path.Direction.CW);
            else
                shapePath.addRect(cx - radius, cy - radius, cx, cy + radius, Path.Direction.CW);
        }
        else if (phase < 0.5f) {
            float ovalWidth = radius * 2f * (1f - phase / 0.5f);
            RectF ovalRect = new RectF(cx - ovalWidth / 2f, cy - radius, cx + ovalWidth / 2f, cy + radius);

            if (!waxing) {
                shapePath.addRect(cx, cy - radius, cx + radius, cy + radius, Path.Direction.CW);
                Path bulge = new Path();
                bulge.addOval(ovalRect, Path.Direction.CW);
                Path rightHalf = new Path();
                rightHalf.addRect(cx - radius, cy - radius, cx, cy + radius, Path.Direction.CW);
                bulge.op(rightHalf, Path.Op.INTERSECT);
                shapePath.op(bulge, Path.Op.UNION);
            } else {
                shapePath.addRect(cx - radius, cy - radius, cx, cy + radius, Path.Direction.CW);
                Path bulge = new Path();
                bulge.addOval(ovalRect, Path.Direction.CW);
                Path leftHalf = new Path();
                leftHalf.addRect(cx, cy - radius, cx + radius, cy + radius, Path.Direction.CW);
                bulge.op(leftHalf, Path.Op.INTERSECT);
                shapePath.op(bulge, Path.Op.UNION);
            }
        }
        else {
            float ovalWidth = radius * 2f * ((phase - 0.5f) / 0.5f);
            RectF ovalRect = new RectF(cx - ovalWidth / 2f, cy - radius, cx + ovalWidth / 2f, cy + radius);

            if (!waxing) {
                shapePath.addRect(cx, cy - radius, cx + radius, cy + radius, Path.Direction.CW);
                Path lensPath = new Path();
                lensPath.addOval(ovalRect, Path.Direction.CW);
                shapePath.op(lensPath, Path.Op.DIFFERENCE);
            } else {
                shapePath.addRect(cx - radius, cy - radius, cx, cy + radius, Path.Direction.CW);
                Path lensPath = new Path();
                lensPath.addOval(ovalRect, Path.Direction.CW);
                shapePath.op(lensPath, Path.Op.DIFFERENCE);
            }
        }
    }

    /**
     * Draws the moon phase mask on the canvas, reusing the shape path.
     */
    private void drawMoon(Canvas canvas, float cx, float cy, float radius) {
        // Below 0.01 the whole disc is masked, and above 0.99 nothing is drawn.
        if (phase < 0.01f) {
            // New moon — entirely dark, mask the whole circle
            shapePath.reset();
            shapePath.addCircle(cx, cy, radius, Path.Direction.CW);
        }
        else if (phase > 0.99f) {
            // Full moon — entirely lit, draw nothing
            return;
        }
        else {
            buildPhasePath(cx, cy, radius);
        }

        // Clip the mask to the moon circle
        Path circlePath = new Path();
        circlePath.addCircle(cx, cy, radius, Path.Direction.CW);
        // The half rectangles extend to square corners. Intersecting with the disc keeps the
        // shadow from blackening image pixels outside the circle.
        shapePath.op(circlePath, Path.Op.INTERSECT);

        // Apply rotation on canvas
        canvas.save();
        // Rotates about the disc centre so the terminator tilts without shifting the moon.
        // save/restore keeps the rotation from affecting later drawing on this canvas.
        canvas.rotate(rotation, cx, cy);
        canvas.drawPath(shapePath, moonPaint);
        canvas.restore();
    }

    /**
     * Standalone draw method that can render onto any canvas.
     * Handles the full moon (phase=1) case for createMoonDrawable.
     */
    private static void drawMoonOnCanvas(Canvas canvas, float cx, float cy, float radius, float phase, float rotation, boolean waxing, Paint moonPaint) {
        // A fresh path per call, so this static method shares no state with any view instance.
        Path shapePath = new Path();

        if (phase < 0.01f) {
            // New moon — entirely dark
            shapePath.reset();
            shapePath.addCircle(cx, cy, radius, Path.Direction.CW);
        }
        else if (phase > 0.99f) {
            // Full moon — entirely lit, draw nothing
            return;
        }
        else {
            buildPhasePathInto(shapePath, cx, cy, radius, phase, waxing);
        }

        Path circlePath = new Path();
        circlePath.addCircle(cx, cy, radius, Path.Direction.CW);
        shapePath.op(circlePath, Path.Op.INTERSECT);

        canvas.save();
        canvas.rotate(rotation, cx, cy);
        canvas.drawPath(shapePath, moonPaint);
        canvas.restore();
    }

    private void initPaints(AttributeSet attrs, int defStyle) {
        // Mask paint: black
        moonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        moonPaint.setColor(Color.BLACK);
        moonPaint.setStyle(Paint.Style.FILL);

        // Border paint
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setAlpha(100);

        shapePath = new Path();

        // Defaults
        phase = 0.5f;   // half moon
        // With these defaults, a view that never receives setMoonPhase shows its left half shaded.
        rotation = 0f;
        waxing = true;
        showBorder = false;
    }

    /**
     * Updates the moon phase parameters and triggers a redraw.
     *
     * @param phase       0 (new) to 1 (full)
     * @param rotation    rotation in degrees
     * @param waxing      true = waxing, false = waning
     * @param showBorder  draw a border around the moon shape
     */
    public void setMoonPhase(float phase, float rotation, boolean waxing, boolean showBorder) {
        this.phase = phase;
        this.rotation = rotation;
        this.waxing = waxing;
        this.showBorder = showBorder;
        // invalidate is needed because the new values are only read during onDraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image must be drawn first, so the mask and border land on top of it.
        super.onDraw(canvas);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The smaller view side sets the radius so the disc fits inside the view, centred on it.
        float radius = Math.min(getWidth(), getHeight()) / 2f;

        drawMoon(canvas, cx, cy, radius);

        // borderPaint is a translucent fill, so this darkens the whole disc, not just an outline.
        if (showBorder)
            canvas.drawCircle(cx, cy, radius, borderPaint);
    }
}

package com.dorrevan.scene.util;

import static android.graphics.Bitmap.Config.ARGB_8888;
import static com.dorrevan.scene.util.ColorUtils.argb;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.TypedValue;

import androidx.annotation.ColorInt;

/**
 * Utility methods to draw compass face bitmaps with 24 direction labels.
 */
public class CompassBitmaps
{
    private static final float outerRatio = 0.9f;
    private static final float innerRatio = 0.25f;
    private static final float needleRatio = 0.735f;
    private static final float spacing = 5f;
    private static final float textScale = 1.7f;
    private static final int labelCount = 24;

    public static Bitmap createCompassBitmap(final Context context, final int size, final String north, final String south, final String west, final String east)
    {
        // Generate an ARGB bitmap
        int off_black = argb(1f, 30f / 255f, 30f / 255f, 30f / 255f);
        // There are 24 labels at 15 degree steps. The intercardinal labels join two cardinal
        // strings, e.g. north+east at 45 degrees.
        final String[] labels = {north, "15\u00B0", "30\u00B0", north+east, "60\u00B0", "75\u00B0", east,
                "105\u00B0", "120\u00B0", south+east, "150\u00B0", "165\u00B0", south, "195\u00B0", "210\u00B0", south+west,
                "240\u00B0", "255\u00B0", west, "285\u00B0", "300\u00B0", north+west, "330\u00B0", "345\u00B0"};
        return drawCompass(context, size, off_black, labels, true, false);
    }

    /**
     * Create a compass face with a grey or orange background.
     * @param context   The Context from which to retrieve recourses.
     * @param size      The width and height in pixels of the compass
     * @param darker    True for the grey background and reversed label order
     * @param north     Label for North
     * @param south     Label for South
     * @param west      Label for West
     * @param east      Label for East
     * @return      A new Bitmap for the compass face.
     */
    public static Bitmap createCompassBitmapByMode(final Context context, final int size, final boolean darker,
                                                   final String north, final String south, final String west, final String east)
    {
        // Generate an ARGB bitmap
        final String[] labels = {north, "15\u00B0", "30\u00B0", north + east, "60\u00B0", "75\u00B0", east,
                "105\u00B0", "120\u00B0", south + east, "150\u00B0", "165\u00B0", south, "195\u00B0", "210\u00B0", south + west,
                "240\u00B0", "255\u00B0", west, "285\u00B0", "300\u00B0", north + west, "330\u00B0", "345\u00B0"};
        final int background = darker ? argb(.8f, 0.47058824f, 0.47058824f, 0.47058824f) : argb(.8f, 0.9411765f, 0.3529412f, 0.15686275f);
        return drawCompass(context, size, background, labels, true, darker);
    }

    /**
     * Create a compass bitmap without the compass rose points.
     * @param context The application context for retrieving resources
     * @param size The width and height in pixels of the bitmap
     * @param north Label for North
     * @param south Label for South
     * @param west Label for West
     * @param east Label for East
     * @return A new Bitmap for the compass face.
     */
    public static Bitmap createPlainCompassBitmap(final Context context, final int size, final String north, final String south, final String west, final String east)
    {
        final String[] labels = {north, "15\u00B0", "30\u00B0", north + east, "60\u00B0", "75\u00B0", east,
                "105\u00B0", "120\u00B0", south + east, "150\u00B0", "165\u00B0", south, "195\u00B0", "210\u00B0", south + west,
                "240\u00B0", "255\u00B0", west, "285\u00B0", "300\u00B0", north + west, "330\u00B0", "345\u00B0"};
        return drawCompass(context, size, ColorUtils.argb(.8f, 0, 0, 0), labels, false, false);
    }
    /**
     *
     * @param context           Context from which to retrieve resources.
     * @param size          The width and height of the compass face bitmap in pixels
     * @param background    The ARGB color for the background of the face
     * @param labels        An array of text labels, one for each of the 24 directions
     * @param drawRose      If true, draw the compass rose points
     * @param reversed      If true, place labels counter-clockwise, otherwise clockwise
     * @return  A bitmap of the compass
     */
    public static Bitmap drawCompass(final Context context, final int size, @ColorInt final int background, final String[] labels,
                                      final boolean drawRose, final boolean reversed)
    {
        // Labels are drawn in groups of six, so exactly 24 are needed for the groups to line up
        // with the 24 directions.
        if (labels.length != labelCount) throw new IllegalArgumentException("Labels array must contain exactly 24 items");
        // Initialize a new Bitmap object
        final Bitmap out = Bitmap.createBitmap(size, size, ARGB_8888);
        out.setHasAlpha(true);

        // Set Canvas for drawing bitmap
        final Canvas canvas = new Canvas(out);
        float c = size / 2f;
        final Paint inner = new Paint();
        inner.setAntiAlias(true);
        inner.setColor(background);
        // The face fills the whole square, radius size/2, and the corners stay transparent.
        canvas.drawCircle(c, c, c, inner);
        final Path wedge = new Path();

        if (drawRose)
        {
            float r = size / 2f;
            float outer = outerRatio * r;
            float inner2 = innerRatio * r;
            // Each cardinal point is two triangles: the clockwise half is red for north (-65536 is
            // opaque red) and grey elsewhere, and the other half is white.
            int segments = 4;
            for (int i = 0; i < segments; i++)
            {
                float direction = i * (float) Math.PI / 2f;
                wedge.reset();
                wedge.moveTo(c, c);
                PointF is = polarToPoint(direction, outer, c, c);
                wedge.lineTo(is.x, is.y);
                PointF os = polarToPoint(direction + (float) Math.PI / 6f, inner2, c, c);
                wedge.lineTo(os.x, os.y);
                wedge.lineTo(c, c);
                if (i == 0)
                {
                    inner.setColor(-65536);
                }
                else
                {
                    inner.setColor(Color.rgb(102, 102, 102));
                }
                canvas.drawPath(wedge, inner);
                wedge.reset();
                wedge.moveTo(c, c);
                is = polarToPoint(direction, outer, c, c);
                wedge.lineTo(is.x, is.y);
                os = polarToPoint(direction - (float) Math.PI / 6f, inner2, c, c);
                wedge.lineTo(os.x, os.y);
                wedge.lineTo(c, c);
                inner.setColor(-1);
                canvas.drawPath(wedge, inner);
            }

            // Diagonal points
            float outer2 = needleRatio * r;
            segments = 4;
            for (int i = 0; i < segments; i++)
            {
                // The diagonal points are offset by 45 degrees and are shorter than the cardinal
                // ones.
                float direction = (float) i * (float) Math.PI / 2f + (float) Math.PI / 4f;
                wedge.reset();
                wedge.moveTo(c, c);
                PointF is = polarToPoint(direction, outer2, c, c);
                wedge.lineTo(is.x, is.y);
                PointF os = polarToPoint(direction + ((float) Math.PI / 12f), inner2, c, c);
                wedge.lineTo(os.x, os.y);
                wedge.close();
                inner.setColor(Color.rgb(102,102,102));
                canvas.drawPath(wedge, inner);
                wedge.reset();
                wedge.moveTo(c, c);
                is = polarToPoint(direction, outer2, c, c);
                wedge.lineTo(is.x, is.y);
                os = polarToPoint(direction - ((float) Math.PI / 12f), inner2, c, c);
                wedge.lineTo(os.x, os.y);
                wedge.close();
                inner.setColor(-1);
                canvas.drawPath(wedge, inner);
            }
        }
        // Draw tick marks around the edge
        inner.setColor(Color.rgb(217, 217, 217));
        inner.setStyle(Paint.Style.STROKE);
        inner.setStrokeWidth(1f);
        // One tick every 5 degrees, skipping 0 where the red marker goes; every third tick, i.e.
        // every 15 degrees, is longer.
        for (int i = 1; i < 360 / spacing; i++)
        {
            float alpha = i * spacing * (float) Math.PI / 180f;
            float r2 = i % 3 == 0 ? 0.95f * c : c * 0.97f;
            PointF p1 = polarToPoint(alpha, r2, c, c);
            PointF p2 = polarToPoint(alpha, size / 2f, c, c);
            canvas.drawLine(p1.x, p1.y, p2.x, p2.y, inner);
        }
        // Red marker at the top edge
        inner.setStyle(Paint.Style.FILL);
        inner.setColor(Color.rgb(255, 25, 25));
        wedge.reset();
        float r2 = 0.97f * c;
        // A small triangle spanning plus and minus 0.0297 radians (about 1.7 degrees) on each side
        // of north, pointing out to the rim.
        float alpha = -0.029670598f;
        PointF p1 = polarToPoint(alpha, r2, c, c);
        wedge.moveTo(p1.x, p1.y);
        alpha = 0.029670598f;
        PointF p2 = polarToPoint(alpha, r2, c, c);
        wedge.lineTo(p2.x, p2.y);
        alpha = 0f;
        PointF p3 = polarToPoint(alpha, size / 2f, c, c);
        wedge.lineTo(p3.x, p3.y);
        wedge.close();
        canvas.drawPath(wedge, inner);
        // The translate is undone by restore at line 777; rotations inside the loop build up
        // around the center.
        canvas.save();
        canvas.translate(c, c);

        inner.setTextAlign(Align.CENTER);
        final Resources r = context.getResources();
        float primarySize = 16f;
        float secondarySize = 12f;
        int primaryColor = Color.WHITE;
        int secondaryColor = Color.rgb(200, 200, 200);
        float cardinalEnlarge = 4f;
        float scaledSP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, primarySize + cardinalEnlarge, r.getDisplayMetrics());
        float cardinalScaledSP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 20f + cardinalEnlarge, r.getDisplayMetrics());
        // Each label step turns the canvas by 15 degrees, with a negative turn when reversed.
        float rot = reversed ? -(float) Math.PI/12f : (float) Math.PI/12f;
        for(int i = 0; i < labels.length / 6; i++)
        {
            final int base = i*6;
            // Draw compass face text above
            inner.setColor(primaryColor);
            // Only the first label, north, gets the larger cardinal size.
            if (base == 0)
            {
                inner.setTextSize(cardinalScaledSP);
                inner.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                canvas.drawText(labels[base], 0, -c*0.88f, inner);
            }
            else
            {
                inner.setTextSize(scaledSP);
                inner.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                canvas.drawText(labels[base], 0, -c*0.88f, inner);
            }
            inner.setColor(secondaryColor);
            inner.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, secondarySize + cardinalEnlarge, r.getDisplayMetrics()));
            inner.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            canvas.rotate((float) Math.toDegrees(rot));
            canvas.drawText(labels[base + 1], 0, -c*0.9f, inner);
            canvas.rotate((float) Math.toDegrees(rot));
            canvas.drawText(labels[base + 2], 0, -c*0.9f, inner);
            canvas.rotate((float) Math.toDegrees(rot));
            inner.setColor(primaryColor);
            // The label at base + 3 is the one on a 45 degree multiple, so it is drawn in the
            // primary color.
            canvas.drawText(labels[base + 3], 0, -c*0.9f, inner);
            canvas.rotate((float) Math.toDegrees(rot));
            inner.setColor(secondaryColor);
            canvas.drawText(labels[base + 4], 0, -c*0.9f, inner);
            canvas.rotate((float) Math.toDegrees(rot));
            canvas.drawText(labels[base + 5], 0, -c*0.9f, inner);
            // Six turns of 15 degrees per group give 90 degrees, leaving the canvas at the next
            // group's base direction.
            canvas.rotate((float) Math.toDegrees(rot));
        }
        canvas.restore();
        return out;
    }



    /**
     * Utility method to convert a polar coordinate to an x-y point in canvas coordinates,
     * where an angle of 0 points up and angles grow clockwise on screen.
     * @param direction The angle in radians
     * @param normalizedRadius The radial distance from the origin
     * @param centerX   The horizontal coordinate of the origin
     * @param centerY   The vertical coordinate of the origin
     * @return A PointF object containing the coordinates.
     */
    private static PointF polarToPoint(float direction, final float normalizedRadius,
                                       final float centerX, final float centerY)
    {
        // Subtracting 90 degrees makes angle 0 point up; since canvas y grows downward, angles run
        // clockwise.
        double shifted = direction - Math.PI/2.0;
        return new PointF(normalizedRadius * (float) Math.cos(shifted) + centerX,
                normalizedRadius * (float) Math.sin(shifted) + centerY);
    }
}

package com.dorrevan.scene.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class ColorUtils
{
    /**
     * Return a 32-bit integer representing a color in ARGB format (alpha in the most
     * significant byte, then all three color components RGB in descending order of
     * significance)
     * @param A     The alpha value of the color between 0.0 and 1.0
     * @param R     The red component of the color between 0.0 and 1.0
     * @param G     The green component of the color between 0.0 and 1.0
     * @param B     The blue component of the color between 0.0 and 1.0
     * @return  32-bit integer color for ARGB format.
     */
    public static int argb(final float A, final float R, final float G, final float B)
    {
        // Rounds each channel to the nearest of 0 to 255, e.g. 0.8 becomes 204. Inputs outside 0
        // to 1 spill into the neighbouring bytes.
        int a = (int) (A * 255 + 0.5f);
        int r = (int) (R * 255 + 0.5f);
        int g = (int) (G * 255 + 0.5f);
        int b = (int) (B * 255 + 0.5f);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Returns RGBA order, not the ARGB order that argb expects.
     */
    public static float[] colorResourceToFloats(final Context context, final int resource_id)
    {
        final int compoundColor = ContextCompat.getColor(context, resource_id);
        final int r = (compoundColor >> 16) & 0xff;
        final int g = (compoundColor >> 8) & 0xff;
        final int b = compoundColor & 0xff;
        final int a = (compoundColor >> 24) & 0xff;
        final float R = r / 255f;
        final float G = g / 255f;
        final float B = b / 255f;
        final float A = a / 255f;
        return new float[]{R, G, B, A};
    }

    /**
     * The resource's own alpha is dropped and replaced by the alpha argument.
     */
    public static float[] colorResourceWithAlpha(Context context, int resource_id, float alpha)
    {
        final int compoundColor = ContextCompat.getColor(context, resource_id);
        final int r = (compoundColor >> 16) & 0xff;
        final int g = (compoundColor >> 8) & 0xff;
        final int b = compoundColor & 0xff;
        final float R = r / 255f;
        final float G = g / 255f;
        final float B = b / 255f;
        return new float[]{R, G, B, alpha};
    }
}

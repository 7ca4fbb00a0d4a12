/*
 * Draws square ARGB bitmaps with centred text, either over an optional filled square or inside a
 * filled circle, and wraps the circle versions into BitmapSprite markers. createLabelBitmap is a
 * shorthand for createCircleLabelBitmap with no screen fill and a full-size circle. The two marker
 * factories choose the colours and text size, build the bitmap, pass it to a new sprite and then
 * recycle it. A text colour whose alpha byte is zero switches the text paint to PorterDuff CLEAR,
 * so the glyphs erase pixels instead of painting them.
 */
package com.dorrevan.scene.util;

import static android.graphics.Bitmap.Config.ARGB_8888;
import static com.dorrevan.scene.util.ColorUtils.argb;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import com.dorrevan.scene.model.component.BitmapSprite;
import com.dorrevan.scene.util.GlUtils.BlendMode;

/**
 * Set of utility methods to create text and label bitmaps and sprites.
 */
public class TextBitmaps
{
	public static Bitmap createTextBitmap(final Context context, final int size, final String text,
									   final int bg_color, final int text_color, final float text_size_dp)
	{
		// Initialize a new Bitmap object
		final Bitmap out = Bitmap.createBitmap(size, size, ARGB_8888);
		// Set Canvas for drawing bitmap
		final Canvas canvas = new Canvas(out);
		// Draw background canvas as rect, -1 meaning no background
		if (bg_color != -1) {
			final Paint background = new Paint();
			background.setColor(bg_color);
			canvas.drawRect(0, 0, size, size, background);
		}
		Paint black_fill = new Paint();
		black_fill.setAntiAlias(true);
		final Resources r = context.getResources();
		// COMPLEX_UNIT_PX returns the value unscaled, so text_size_dp is used directly as a pixel
		// size.
		float scaledSP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, text_size_dp, r.getDisplayMetrics());
		black_fill.setTextSize(scaledSP);
		black_fill.setColor(text_color);
		// Tests the alpha byte of the ARGB colour; an alpha of zero makes later drawText calls
		// clear pixels.
		if (text_color >>> 24 == 0)
		{
			black_fill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
		black_fill.setTextAlign(Align.CENTER);
		// Places the baseline so the glyph box is centred vertically; with ascent -30, descent 10
		// and size 128 the result is 20 - 10 + 64 = 74. It is measured before the size bump below,
		// so both passes share one baseline.
		float textBaseYBlack = ((black_fill.descent() - black_fill.ascent()) / 2) - black_fill.descent()
						+ size / 2;
		// The first pass draws the text filled and stroked in black at 1.1 times the size, then
		// the second pass draws it in text_color on top, which leaves a dark outline.
		black_fill.setStyle(Paint.Style.FILL_AND_STROKE);
		black_fill.setTextSize(scaledSP * 1.1f);
		black_fill.setColor(argb(1f, 0, 0, 0));
		float centerX = size / 2;
		canvas.drawText(text, centerX, textBaseYBlack, black_fill);
		black_fill.setTextSize(scaledSP);
		black_fill.setColor(text_color);
		canvas.drawText(text, centerX, textBaseYBlack, black_fill);
		return out;
	}

	public static Bitmap createLabelBitmap(final Context context, final int size, final String text1,
		final String text2, final int bg_color, final int text_color, final float text1_size_dp)
	{
		return createCircleLabelBitmap(context, size, text1, text2, bg_color, text_color, -1,
				text1_size_dp, 1f);
	}


	public static Bitmap createCircleLabelBitmap(final Context context, final int size, final String text1,
			final String text2, final int bg_color, final int text_color, final int screenBackground,
			final float text1_size_dp, final float diaScale)
	{
		// Initialize a new Bitmap object
		final Bitmap out = Bitmap.createBitmap(size, size, ARGB_8888);
		// Const Canvas for drawing bitmap
		final Canvas canvas = new Canvas(out);
		// Fill the background, -1 meaning no background
		if ((screenBackground != -1))
		{
			canvas.drawColor(screenBackground);
		}
		// Draw circle as background
		final Paint black_bg = new Paint();
		black_bg.setColor(bg_color);
		black_bg.setAntiAlias(true);
		float centerX = size / 2f;
		float centerY = centerX;
		// The circle radius is diaScale times half the bitmap size, so a diaScale of 1 touches the
		// edges.
		canvas.drawCircle(centerX, centerY, diaScale* size/2f, black_bg);
		Paint black_fill = new Paint();
		black_fill.setColor(text_color);
		black_fill.setAntiAlias(true);
		black_fill.setTextAlign(Align.CENTER);
		final Resources r = context.getResources();
		float scaledSP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, text1_size_dp, r.getDisplayMetrics());
		black_fill.setTextSize(scaledSP);
		if (text_color >>> 24 == 0)
		{
			black_fill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
		float primeHeight = black_fill.descent()-black_fill.ascent();
		float totalHeight = primeHeight;
		Paint secondaryPaint = null;
		if (text2 != null)
		{
			// Copies the primary paint, including its colour, alignment and any CLEAR mode, and
			// only halves the text size.
			secondaryPaint = new Paint(black_fill);
			secondaryPaint.setTextSize(scaledSP/2f);
			totalHeight = (secondaryPaint.descent()-secondaryPaint.ascent()) + primeHeight;
		}
		// Centres the block made of the primary line and the optional half-size second line. With
		// size 128, primeHeight 40, descent 10 and no second line, the baseline is 64 - 20 + 40 -
		// 10 = 74.
		float textBaseYBlack = (size / 2f) - (totalHeight / 2.0f) + primeHeight - black_fill.descent();
		canvas.drawText(text1, size/2, textBaseYBlack, black_fill);
		if (text2 != null && secondaryPaint != null)
		{
			// The second line's baseline sits one secondary line height below the first.
			textBaseYBlack += (secondaryPaint.descent()-secondaryPaint.ascent());
			canvas.drawText(text2, size/2, textBaseYBlack, secondaryPaint);
		}
		return out;
	}

	public static BitmapSprite createMarkerSprite(final Context context, final int zLevel, final int size, final String text1, final String text2)
	{
		float red = 0.8f;
		float transparency = 0.8f;
		float text_size_dp = 56f;
		int color = argb(transparency, red, 0.2f, 0.2f);
		// An all-zero colour has a zero alpha byte, so the text is cut out of the red circle
		// rather than painted.
		int text_color = argb(0f, 0f, 0f, 0f);
		final Bitmap markerBitmap = createLabelBitmap(context, size, text1, text2, color, text_color, text_size_dp);
		BitmapSprite markerSprite = new BitmapSprite(zLevel, size/2, BlendMode.REPLACE, markerBitmap, true);
		markerSprite.setVisible(true);
		markerBitmap.recycle();
		return markerSprite;
	}

	@NonNull
	public static BitmapSprite createSmallMarkerSprite(final Context context, final int zLevel, final int size, final String text1, final String text2)
	{
		float grey = 0.7f;
		float transparency = 0.8f;
		float text_size_dp = 36f;
		int color = argb(transparency, grey, grey, grey);
		// Opaque black text is drawn normally on a grey circle at 0.85 of the full diameter.
		int text_color = argb(1f, 0f, 0f, 0f);
		final Bitmap markerBitmap = createCircleLabelBitmap(context, size, text1, text2, color, text_color,
				-1, text_size_dp, 0.85f);
		BitmapSprite markerSprite = new BitmapSprite(zLevel, size/2, BlendMode.REPLACE, markerBitmap);
		markerSprite.setVisible(true);
		markerBitmap.recycle();
		return markerSprite;
	}

}

/*
 * Draws the sun, moon, twilight, rise/set, solstice, equinox and Milky Way markers, the compass
 * letters and a touch crosshair as a view layered over a Google map. A caller first supplies the
 * shared OverlayPoints with setMapPoints. It then passes the map's Projection to
 * updateAllScreenPoints, or to the lighter updateScreenPoints, which convert each point's
 * geographic position into a screenPoint stored on that same point object, set dirty flags and
 * request a redraw. onDraw reads those stored screen points together with the live SettingsManager
 * toggles. invalidateProjection blocks drawing until the next update, and touch mode or the hide
 * flags reduce the output to the crosshair.
 */
package com.dorrevan.lite.app.module.mapv2.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.Projection;
import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.utility.ShadowDrawer;
import com.dorrevan.app.util.MoonPhaseIcons;
import com.dorrevan.app.util.SystemGestureExclusion;

import mapoverlay.CelestialPoint;
import mapoverlay.OverlayPoints;
import app.prefs.SettingsManager;

import java.util.List;

/* 
 * Display all events and sun paths
 * 
 */
public class MapEventTextOverlay extends View {
    
	/**
	 * Multiplied by the radius worked out in onSizeChanged to give the dot radius for every event,
	 * path and position point.
	 */
	private static final float LABEL_SIZE_RATIO = 0.020f;
	/**
	 * Fraction of the smaller view dimension used as the half-width of the square sun and moon
	 * icons.
	 */
	private static final float CROSSHAIR_SIZE_RATIO = 0.037f;
	
	/**
	 * Assigned once in the static block and used only as the outline colour around the nadir
	 * point.
	 */
	private static final int grayColor;

	/**
	 * Static, so it is decoded by the first instance's initResources and then shared by every
	 * later instance.
	 */
	private static Bitmap sunBitmap;
    
	/**
	 * These four colours are static but are overwritten by each constructor through initResources,
	 * so all instances draw with whatever the most recently built instance read.
	 */
	private static int juneSolsticeColor = Color.rgb(0, 204, 32);
	private static int decemberSolsticeColor = Color.rgb(0, 128, 0);
    private static int marchEquinoxColor = Color.rgb(153, 102, 153);
	private static int septemberEquinoxColor = Color.rgb(204, 51, 153);

	/**
	 * Toggles are queried afresh on every update and every draw rather than cached, so a setting
	 * change shows up on the next pass.
	 */
	private SettingsManager displayOptions = SettingsManager.getInstance();
    
    /**
     * Must be supplied through setMapPoints before either update method runs, because both call
     * isReady on it right after the projection null check.
     */
    private OverlayPoints sunMoonData;
    
    private boolean use24HourFormat = false;
    
	private Paint iconPaint = new Paint();
	private Paint textPaint = new Paint();
	/**
	 * When true, onDraw draws the crosshair instead of the event markers, and
	 * updateAllScreenPoints stops posting redraws.
	 */
	private boolean touchModeActive;
	
	private Rect sunSourceRect;
	/**
	 * Filled in place by CelestialEvent.setMoonIconBounds on each full update and used as the
	 * source region of the moon phase bitmap.
	 */
	private Rect moonSourceRect = new Rect();
	
	/**
	 * Destination squares for the sun and moon icons, recomputed around the icon screen points on
	 * every full update.
	 */
	private RectF sunDestRect;
	private RectF moonDestRect;
	
	static {
		// bitmapOptions is declared further down, but it has no initializer there, so the value
		// set here in the static block is kept.
		bitmapOptions = new BitmapFactory.Options();
		
        // turn off automatic scaling
        MapEventTextOverlay.bitmapOptions.inScaled = false;
        
        // grayColor is final with no initializer, so it must be assigned exactly once, here in the
        // static block.
        grayColor = Color.rgb(160, 160, 160);
	}
	
	/**
	 * Snapshots of the sun and moon display toggles, taken in updateAllScreenPoints and reused by
	 * onDraw for the icon bitmaps and the nadir point.
	 */
	private boolean sunVisible;
	private boolean moonVisible;
	private boolean hidePathText;
	private boolean hideAllText;
	private boolean sunPointVisible;
	/**
	 * Set to true by the update methods and never reset by any method of this class, so once set
	 * they mean the points have been projected at least once.
	 */
	private boolean pathsDirty;
	private boolean pointsDirty;
	
	/**
	 * Stays 0 until onSizeChanged sees a non-zero size, so dots drawn before the first layout have
	 * no radius.
	 */
	private float pointRadius = 0.f;
	private float labelOffset = 3.f;
	
	/**
	 * Base label size in pixels; the constructors replace it with the theme dimension.
	 */
	private float textSize = 25f;
	private Typeface labelTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
	
	/**
	 * While true, onDraw returns at once so markers are not drawn at screen positions computed for
	 * an old camera.
	 */
	private boolean projectionStale;
	/**
	 * Vertical shift applied to the crosshair centre; half of it, with integer division, is
	 * subtracted from the centre y.
	 */
	private int centerOffset = 0;

	// Various colors used by the sun and moon rendering
	private int sunCurrentColor;
	private int moonCurrentColor;
	private int moonCurrentLineColor;
	private int sunCurrentLineColor;
	private int twilightDawnColor;
	private int twilightDuskColor;
	private int sunRiseColor;
	private int sunSetColor;
	private int moonRiseColor;
	private int moonSetColor;
	private int milkyWayCenterColor;
	private int blackColor;

	/**
	 * Localised compass abbreviations loaded once in initResources.
	 */
	private String northLabel;
	private String southLabel;
	private String eastLabel;
	private String westLabel;

	static BitmapFactory.Options bitmapOptions;
    
	/**
	 * Each of the three standard View constructors ends in initResources, so bitmaps, colours,
	 * labels and paints are ready before the first draw.
	 */
	public MapEventTextOverlay(Context context)
	{
		super(context);
		
    	initResources(context);
	}
	
	public MapEventTextOverlay(Context context, AttributeSet attributes)
	{
		super(context, attributes);
		
		initResources(context);
	}
	
	public MapEventTextOverlay(Context context, AttributeSet attributes, int defStyle)
	{
		super(context, attributes, defStyle);
		
		initResources(context);
	}
	
	/**
	 * Resets the paint to the base textSize and centre alignment, because the path labels in
	 * onDraw leave textPaint left-aligned. drawLabel then scales each letter by 1.5, so a textSize
	 * of 30 draws 45-pixel compass letters. The final reset removes any rounding drift from that
	 * multiply and divide.
	 */
	private void drawLabels(Canvas canvas)
	{		
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Align.CENTER);
		
		drawLabel(northLabel, Color.RED, sunMoonData.getNorthPoint().screenPoint, textPaint, canvas);
		drawLabel(southLabel, Color.WHITE, sunMoonData.getSouthPoint().screenPoint, textPaint, canvas);
		drawLabel(westLabel, Color.WHITE, sunMoonData.getWestPoint().screenPoint, textPaint, canvas);
		drawLabel(eastLabel, Color.WHITE, sunMoonData.getEastPoint().screenPoint, textPaint, canvas);
		
		textPaint.setTextSize(textSize);
	}
	
	/**
	 * With a 1080x1920 view and centerOffset 200, the centre is (540, 860) and the radius is
	 * int(min(540, 860) × 0.08) = 43, giving two red 86-pixel strokes.
	 */
	private void drawCrosshair(Canvas canvas)
	{
		iconPaint.setColor(Color.RED);
		iconPaint.setStrokeWidth(5);
		
		float centerX = ((float)getWidth()) / 2.f;
		float centerY = (((float)getHeight()) / 2.f) - (centerOffset / 2);
			
		int radius = (int) (Math.min(centerX, centerY) * 0.08);
		
		canvas.drawLine(centerX - radius, centerY, centerX + radius, centerY, iconPaint);
		canvas.drawLine(centerX, centerY - radius, centerX, centerY + radius, iconPaint);
	}
	
	/**
	 * Changes textPaint directly while drawing with the paint that is passed in; drawLabels passes
	 * textPaint, so the colour and the temporary 1.5× size apply to the text drawn.
	 */
	private void drawLabel(String text, int color, Point point, Paint paint, Canvas canvas)
	{
		textPaint.setColor(color);
		textPaint.setTextAlign(Align.CENTER);
		// Scales by 1.5 and divides back afterwards, so labels drawn from drawLabels appear at
		// 1.5 times the base size during the draw.
		textPaint.setTextSize(textPaint.getTextSize() * 1.5f);
		
		ShadowDrawer.drawTextWithShadow(canvas, text, point.x, point.y, paint);
		
		textPaint.setTextSize(textPaint.getTextSize() / 1.5f);
	}
	
	/**
	 * Loads the shared sun bitmap, theme text size, 24-hour preference, all theme colours, compass
	 * labels and paint defaults; called from every constructor.
	 */
	private void initResources(Context context)
	{
		// inScaled is false in bitmapOptions, so the bitmap keeps its stored pixel size instead of
		// being scaled for screen density.
		if (sunBitmap == null) {
            sunBitmap = BitmapFactory.decodeResource(getResources(), com.pririlix.sunsurveyorlite.R.drawable.sun_projection, bitmapOptions);
		}
		
		float size = context.getResources().getDimension(com.pririlix.sunsurveyorlite.R.dimen.theme_text_medium);
		
		// The dimension resource is returned in pixels and is applied to both paints through
		// setTextSize.
		this.setTextSize(size);
		// Read only once at construction, so a later change to the system clock format is not seen
		// by this view.
		this.use24HourFormat = DateFormat.is24HourFormat(context);
		this.sunDestRect  = new RectF();
		this.moonDestRect = new RectF();
		
		// The source rectangle covers the whole sun bitmap, so the entire image is stretched into
		// sunDestRect.
		this.sunSourceRect = new Rect();
		sunSourceRect.left = 0;
		sunSourceRect.right = sunBitmap.getWidth();
		sunSourceRect.top = 0;
		sunSourceRect.bottom = sunBitmap.getHeight();
		
		this.juneSolsticeColor = ContextCompat.getColor(context, com.pririlix.sunsurveyorlite.R.color.june_solstice);
		this.decemberSolsticeColor = ContextCompat.getColor(context, com.pririlix.sunsurveyorlite.R.color.december_solstice);
		this.marchEquinoxColor = ContextCompat.getColor(context, com.pririlix.sunsurveyorlite.R.color.march_equinox);
		this.septemberEquinoxColor = ContextCompat.getColor(context, com.pririlix.sunsurveyorlite.R.color.september_equinox);

		// path rise/set colors
		this.sunSetColor     = ContextCompat.getColor(context, com.pririlix.sunsurveyorlite.R.color.sun_set);
		this.sunRiseColor    = ContextCompat.getColor(context, com.pririlix.sunsurveyorlite.R.color.sun_rise);
		this.moonSetColor    = ContextCompat.getColor(context, com.pririlix.sunsurveyorlite.R.color.moon_set);
		this.moonRiseColor   = ContextCompat.getColor(context, com.pririlix.sunsurveyorlite.R.color.moon_rise);
		this.sunCurrentColor = ContextCompat.getColor(context, com.pririlix.sunsurveyorlite.R.color.sun_current);
		this.moonCurrentColor = ContextCompat.getColor(context, com.pririlix.sunsurveyorlite.R.color.moon_current);
		this.twilightDawnColor= ContextCompat.getColor(context, com.pririlix.sunsurveyorlite.R.color.twi_dawn);
		this.twilightDuskColor= ContextCompat.getColor(context, com.pririlix.sunsurveyorlite.R.color.twi_dusk);
		this.milkyWayCenterColor = ContextCompat.getColor(context, com.pririlix.sunsurveyorlite.R.color.milky_way_center);
		
		// Path lines use the same colours as the current sun and moon dots.
		this.sunCurrentLineColor  = sunCurrentColor;
		this.moonCurrentLineColor = moonCurrentColor;
		
		this.blackColor = Color.BLACK;
		
		this.northLabel = context.getResources().getString(com.pririlix.sunsurveyorlite.R.string.compass_n_abbrev);
		this.southLabel = context.getResources().getString(com.pririlix.sunsurveyorlite.R.string.compass_s_abbrev);
		this.westLabel  = context.getResources().getString(com.pririlix.sunsurveyorlite.R.string.compass_w_abbrev);
		this.eastLabel  = context.getResources().getString(com.pririlix.sunsurveyorlite.R.string.compass_e_abbrev);

		// Anti-aliased paints; iconPaint's colour is replaced before every shape onDraw draws with
		// it.
		iconPaint.setColor(Color.GREEN);
		iconPaint.setStrokeWidth(2);
		iconPaint.setAntiAlias(true);
		iconPaint.setTextAlign(Align.CENTER);
		
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTypeface(labelTypeface);
	}
	
	/**
	 * Writes the projected screen position back onto each point object, so the lists held by
	 * OverlayPoints are updated in place for onDraw to read.
	 */
	private void projectPoints(Projection projection, List<CelestialPoint> points)
	{
		for (CelestialPoint point : points) 
		{
			point.screenPoint = projection.toScreenLocation(point.position);
		}
	}
	
	/**
	 * Keeps the field and both paints in step so the label and icon text share one size.
	 */
	private void setTextSize(float textSize)
	{
		this.textSize = textSize;
		this.textPaint.setTextSize(this.textSize);
		this.iconPaint.setTextSize(this.textSize);
	}
	
	/*
	 * Disable all drawing and show crosshair overlay
	 */
	public void enterTouchMode()
	{
		// Only the change from off to on requests a redraw; calling it again while already in
		// touch mode does nothing.
		if (!touchModeActive)
		{
			touchModeActive = true;
			postInvalidate();
		}
	}
	
	/**
	 * Drawing stays blocked until updateScreenPoints or updateAllScreenPoints clears
	 * projectionStale.
	 */
	public void invalidateProjection() {
		// the projected markers must be recomputed before drawing again
		projectionStale = true;

		postInvalidate();
	}

	/*
	 * Re-enable drawing and hide crosshair overlay
	 */
	public void exitTouchMode() 
	{
		// Unlike enterTouchMode, this always requests a redraw, even when touch mode was already
		// off.
		this.touchModeActive = false;
		postInvalidate();
	}
	
	/**
	 * Only the offset is stored; the left, top and right arguments are not used.
	 */
	public void setCenterOffset(int left, int top, int right, int offset) {
		this.centerOffset = offset;
	}
	
	/**
	 * Reports this overlay's own crosshair mode in place of the framework's touch-mode state.
	 */
	@Override
	public boolean isInTouchMode() 
	{
		return this.touchModeActive;
	}
	
	/**
	 * Light update that reprojects only the four compass points and marks only pathsDirty. Event,
	 * path and icon positions keep their previous screen coordinates, and a redraw is requested
	 * even in touch mode. It returns without changes if the projection is null or the data is not
	 * ready.
	 */
	public void updateScreenPoints(Projection projection)
	{
		if (projection == null || !sunMoonData.isReady()) {
			return;
		}

		// update the compass points
		if (displayOptions.isMapShowCompass())
		{
			sunMoonData.getNorthPoint().screenPoint = projection.toScreenLocation(sunMoonData.getNorthPoint().position);
			sunMoonData.getSouthPoint().screenPoint = projection.toScreenLocation(sunMoonData.getSouthPoint().position);
			sunMoonData.getWestPoint().screenPoint = projection.toScreenLocation(sunMoonData.getWestPoint().position);
			sunMoonData.getEastPoint().screenPoint = projection.toScreenLocation(sunMoonData.getEastPoint().position);
		}

		this.pathsDirty  = true;

		// reset the flag
		projectionStale = false;

		// trigger the onDraw
		postInvalidate();

	}

	/**
	 * Full reprojection. When update is false, the event and path points keep their old screen
	 * coordinates, while the compass, Milky Way, current sun and moon, and icon rectangles are
	 * always recomputed. The method also snapshots the sun and moon visibility flags and sets both
	 * dirty flags.
	 */
	public void updateAllScreenPoints(Projection projection, boolean update)
	{
		if (projection == null || !sunMoonData.isReady()) {
			return;
		}

		// update the compass points
		if (displayOptions.isMapShowCompass())
		{
			sunMoonData.getNorthPoint().screenPoint = projection.toScreenLocation(sunMoonData.getNorthPoint().position);
			sunMoonData.getSouthPoint().screenPoint = projection.toScreenLocation(sunMoonData.getSouthPoint().position);
			sunMoonData.getWestPoint().screenPoint = projection.toScreenLocation(sunMoonData.getWestPoint().position);
			sunMoonData.getEastPoint().screenPoint = projection.toScreenLocation(sunMoonData.getEastPoint().position);
		}

		// update the event and path screen points
		if (update)
		{
			// Only points flagged visible are projected; onDraw checks the same visible flags, so
			// hidden points with old coordinates are never drawn.
			if (displayOptions.isDisplayDawn())
			{
				if (sunMoonData.getDawnPoint().visible)
				{
					sunMoonData.getDawnPoint().screenPoint = projection.toScreenLocation(sunMoonData.getDawnPoint().position);
				}
				if (sunMoonData.getDuskPoint().visible)
				{
					sunMoonData.getDuskPoint().screenPoint = projection.toScreenLocation(sunMoonData.getDuskPoint().position);
				}
			}
			if (displayOptions.isDisplaySunrise())
			{
				if (sunMoonData.getSunrisePoint().visible)
				{
					sunMoonData.getSunrisePoint().screenPoint = projection.toScreenLocation(sunMoonData.getSunrisePoint().position);
				}
				if (sunMoonData.getSunsetPoint().visible)
				{
					sunMoonData.getSunsetPoint().screenPoint = projection.toScreenLocation(sunMoonData.getSunsetPoint().position);
				}
			}
			if (displayOptions.isDisplayMoonrise())
			{
				if (sunMoonData.getMoonrisePoint().visible)
				{
					sunMoonData.getMoonrisePoint().screenPoint = projection.toScreenLocation(sunMoonData.getMoonrisePoint().position);
				}
				if (sunMoonData.getMoonsetPoint().visible)
				{
					sunMoonData.getMoonsetPoint().screenPoint = projection.toScreenLocation(sunMoonData.getMoonsetPoint().position);
				}
			}

			// These conditions match those that draw the sun and moon paths in onDraw, so any path
			// that is drawn has been projected.
			if (displayOptions.isAlwaysEnabled() && displayOptions.isDisplaySun())
			{
				projectPoints(projection, sunMoonData.getSunPathPoints());
			}
			if (displayOptions.isAlwaysTrue() && displayOptions.isDisplayMoon())
			{
				projectPoints(projection, sunMoonData.getMoonPathPoints());
			}

			// The June toggle controls both solstice lists, and the March toggle below controls
			// both equinox lists, as in onDraw.
			if (displayOptions.isDisplaySolsticeJune())
			{
				projectPoints(projection, sunMoonData.getJuneSolsticePoints());
				projectPoints(projection, sunMoonData.getDecemberSolsticePoints());
			}
			if (displayOptions.isDisplayEquinoxMarch())
			{
				projectPoints(projection, sunMoonData.getMarchEquinoxPoints());
				projectPoints(projection, sunMoonData.getSeptemberEquinoxPoints());
			}
		}

		this.sunVisible = displayOptions.isDisplaySun();
		// The nadir is drawn only when the sun is enabled and its nadir point is flagged visible.
		this.sunPointVisible = this.sunVisible && (sunMoonData.getSunNadirPoint().visible);
		// Projected outside the update branch, so Milky Way markers follow the map even on updates
		// without event and path reprojection.
		if (displayOptions.isDisplayMilkyWay())
		{
			projectPoints(projection, sunMoonData.getMilkyWayPoints());
		}

		// update the current sun points
		if (displayOptions.isDisplaySun())
		{
			sunMoonData.getSunPoint().screenPoint = projection.toScreenLocation(sunMoonData.getSunPoint().position);

			sunMoonData.getSunNadirPoint().screenPoint = projection.toScreenLocation(sunMoonData.getSunNadirPoint().position);
		}
		if (sunVisible && sunMoonData.getSunIconPoint().visible)
		{
			sunMoonData.getSunIconPoint().screenPoint = projection.toScreenLocation(sunMoonData.getSunIconPoint().position);
			// On a 1080x1920 view, symbolRadius = int(1080 × 0.037) = 39, making the sun icon a
			// 78-pixel square centred on its screen point.
			int symbolRadius = (int) (Math.min(getWidth(), getHeight()) * CROSSHAIR_SIZE_RATIO);

			sunDestRect.bottom = sunMoonData.getSunIconPoint().screenPoint.y + symbolRadius;
			sunDestRect.top = sunMoonData.getSunIconPoint().screenPoint.y - symbolRadius;
			sunDestRect.left = sunMoonData.getSunIconPoint().screenPoint.x - symbolRadius;
			sunDestRect.right = sunMoonData.getSunIconPoint().screenPoint.x + symbolRadius;
		}

		this.moonVisible = displayOptions.isDisplayMoon();
		if (displayOptions.isDisplayMoon())
		{
			sunMoonData.getMoonPoint().screenPoint = projection.toScreenLocation(sunMoonData.getMoonPoint().position);
		}
		if (moonVisible && sunMoonData.getMoonIconPoint().visible)
		{
			sunMoonData.getMoonIconPoint().screenPoint = projection.toScreenLocation(sunMoonData.getMoonIconPoint().position);
			// Updates moonSourceRect from the current illumination and phase before the
			// destination square is placed.
			CelestialEvent.setMoonIconBounds(sunMoonData.getMoonIllumination(), sunMoonData.getMoonPhase(), moonSourceRect);

			// move the destination rect to the location on the screen
			int symbolRadius = (int) (Math.min(getWidth(), getHeight()) * CROSSHAIR_SIZE_RATIO);

			moonDestRect.bottom = sunMoonData.getMoonIconPoint().screenPoint.y + symbolRadius;
			moonDestRect.top = sunMoonData.getMoonIconPoint().screenPoint.y - symbolRadius;
			moonDestRect.left = sunMoonData.getMoonIconPoint().screenPoint.x - symbolRadius;
			moonDestRect.right = sunMoonData.getMoonIconPoint().screenPoint.x + symbolRadius;
		}

		// dirty flags
		this.pathsDirty  = true;
		// pointsDirty is set only here, so the markers section of onDraw needs at least one full
		// update first.
		this.pointsDirty = true;

		// reset the flag
		projectionStale = false;

		// only post invalidate if not in touch mode
		if (!touchModeActive) {
			// trigger the onDraw
			postInvalidate();
		}
	}
	
	/**
	 * Steps, in order: skip everything while the projection is stale; with hideAllText, show only
	 * the crosshair and only in touch mode; draw the compass letters; in touch mode or with
	 * hidePathText, draw the crosshair and stop; otherwise draw points, Milky Way, hour paths and,
	 * last, the icons on top.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		// If the projection is stale, don't draw.
		if (projectionStale) {
			return;
		}

		// hide everything except the crosshair
		if (hideAllText)
		{
			// still allow crosshair to draw
			if (touchModeActive)
			{
				// shift center based on offset
				this.drawCrosshair(canvas);
			}

			return;
		}

		// draw the compass N, S, E, W labels
		if (displayOptions.isMapShowCompass() && this.pathsDirty)
		{
			this.drawLabels(canvas);
		}

		// disable drawing path text, points and icons if flag set
		if (touchModeActive || this.hidePathText)
		{
			// shift center based on offset
			this.drawCrosshair(canvas);

			return;
		}

		if (pointsDirty)
		{
			// Outlines select a shadowed circle instead of a plain circle for every path dot
			// below.
			final boolean outlines = displayOptions.isMapShowOutlines();

			// draw the current event points
			if (displayOptions.isMapShowCompass())
			{
				// current dawn/dusk points
				if (displayOptions.isDisplayDawn())
				{
					if (sunMoonData.getDawnPoint().visible)
					{
						iconPaint.setColor(twilightDawnColor);
						ShadowDrawer.drawShadowedCircle(canvas, sunMoonData.getDawnPoint().screenPoint.x, sunMoonData.getDawnPoint().screenPoint.y, pointRadius, iconPaint);
					}
					if (sunMoonData.getDuskPoint().visible)
					{
						iconPaint.setColor(twilightDuskColor);
						ShadowDrawer.drawShadowedCircle(canvas, sunMoonData.getDuskPoint().screenPoint.x, sunMoonData.getDuskPoint().screenPoint.y, pointRadius, iconPaint);
					}
				}

				// current sun rise, set points
				if (displayOptions.isDisplaySunrise())
				{
					if (sunMoonData.getSunrisePoint().visible)
					{
						iconPaint.setColor(sunRiseColor);
						ShadowDrawer.drawShadowedCircle(canvas, sunMoonData.getSunrisePoint().screenPoint.x, sunMoonData.getSunrisePoint().screenPoint.y, pointRadius, iconPaint);
					}

					if (sunMoonData.getSunsetPoint().visible)
					{
						iconPaint.setColor(sunSetColor);
						ShadowDrawer.drawShadowedCircle(canvas, sunMoonData.getSunsetPoint().screenPoint.x, sunMoonData.getSunsetPoint().screenPoint.y, pointRadius, iconPaint);
					}
				}

				// current moon rise, set points
				if (displayOptions.isDisplayMoonrise())
				{
					if (sunMoonData.getMoonrisePoint().visible)
					{
						iconPaint.setColor(moonRiseColor);
						ShadowDrawer.drawShadowedCircle(canvas, sunMoonData.getMoonrisePoint().screenPoint.x, sunMoonData.getMoonrisePoint().screenPoint.y, pointRadius, iconPaint);
					}
					if (sunMoonData.getMoonsetPoint().visible)
					{
						iconPaint.setColor(moonSetColor);
						ShadowDrawer.drawShadowedCircle(canvas, sunMoonData.getMoonsetPoint().screenPoint.x, sunMoonData.getMoonsetPoint().screenPoint.y, pointRadius, iconPaint);
					}
				}
			}

			// current moon position
			if (displayOptions.isDisplayMoon())
			{
				iconPaint.setColor(moonCurrentColor);
				ShadowDrawer.drawShadowedCircle(canvas, sunMoonData.getMoonPoint().screenPoint.x, sunMoonData.getMoonPoint().screenPoint.y, pointRadius, iconPaint);
			}

			// draw the sun
			if (displayOptions.isDisplaySun())
			{
				iconPaint.setColor(sunCurrentColor);
				ShadowDrawer.drawShadowedCircle(canvas, sunMoonData.getSunPoint().screenPoint.x, sunMoonData.getSunPoint().screenPoint.y, pointRadius, iconPaint);
			}

			// draw the black nadir point
			if (sunPointVisible) 
			{
				iconPaint.setColor(blackColor);
				// The nadir is a black circle outlined in grayColor, which keeps it separate from
				// the filled sun and moon dots.
				ShadowDrawer.drawCircleOutline(canvas, sunMoonData.getSunNadirPoint().screenPoint.x, sunMoonData.getSunNadirPoint().screenPoint.y, pointRadius, grayColor, iconPaint);
			}

			// left-align the path hour labels
			this.textPaint.setTextAlign(Align.LEFT);

			if (displayOptions.isDisplayMilkyWay()) 
			{
				iconPaint.setColor(milkyWayCenterColor);

				for (CelestialPoint point : sunMoonData.getMilkyWayPoints()) 
				{
					// Sizes grow toward both ends of an index range assumed to be 0 to 72. With
					// base b = 0.4 × pointRadius, index 0 gives 8b, index 4 gives b + 6 × b × 0.5
					// = 4b, index 70 gives b + 8 × b × 0.5 = 5b, and indices 10 to 62 stay at b.
					float prad = pointRadius * 0.4f;
					// add more visual weight to the center point and the edge points
					if (point.index == 0) 
					{
						prad = prad * 8;
						iconPaint.setColor(sunMoonData.isMilkyWayVisible() ? milkyWayCenterColor : 0xFF666666);
					}
					else if (point.index < 10)
					{
						// distance from the first point
						float maxDist = 10;
						float diff = maxDist - point.index;
						prad += (diff * prad * 0.5f);
					}
					else if (point.index > 62) // last edge points
					{

						// distance from the last point
						float maxDist = 10;
						float diff = maxDist - (72 - point.index); // flip it
						prad += (diff * prad * 0.5f);
					}

					// Brightness is the distance from index 36 scaled to 0..1 and clamped below at
					// 0.5. Index 0 gives 1.0, a grey of int(0.9 × 255) = 229; index 36 gives 0.5,
					// a grey of 114. When the Milky Way is not visible, a fixed grey is used.
					float max = 72;
					float t = (float)point.index;
					float middle = max / 2.0f;
					float dist = Math.abs((t - middle) / middle);
					float brightness = Math.max(0.5f, dist);

					// gray level grows with the distance from the middle
					iconPaint.setColor(sunMoonData.isMilkyWayVisible() ? Color.argb(0xff, (int)(brightness * 0.9 * 255.0), (int)(brightness * 0.9 * 255.0), (int)(brightness * 0.9 * 255.0)) : 0xFF666666);

					ShadowDrawer.drawShadowedCircle(canvas, point.screenPoint.x, point.screenPoint.y, prad, iconPaint);
				}
			}

			// draw the current moon path
			if (displayOptions.isDisplayMoon() && displayOptions.isAlwaysTrue())
			{
				// Hour dots and labels are drawn only when path hours are enabled; otherwise this
				// path draws nothing.
				if (displayOptions.isDisplayPathHours())
				{
					textPaint.setColor(moonCurrentLineColor);
					iconPaint.setColor(moonCurrentLineColor);

					for (CelestialPoint point : sunMoonData.getMoonPathPoints())
					{
						if (outlines)
						{
							ShadowDrawer.drawShadowedCircle(canvas, point.screenPoint.x, point.screenPoint.y, pointRadius, iconPaint);
						}
						else
						{
							canvas.drawCircle(point.screenPoint.x, point.screenPoint.y, pointRadius, iconPaint);
						}

						// point.index selects the hour label, so it must be a valid position in
						// the 24-hour or AM/PM label array, whichever use24HourFormat picks.
						String label = use24HourFormat ? CelestialEvent.HOUR_INDEX_LABELS[point.index] : CelestialEvent.HOUR_LABELS_AMPM[point.index];

						ShadowDrawer.drawTextWithShadow(canvas, label, point.screenPoint.x + labelOffset, point.screenPoint.y, textPaint);
					}
				}
			}

			// draw the current sun path
			if (displayOptions.isDisplaySun() && displayOptions.isAlwaysEnabled())
			{
				if (displayOptions.isDisplayPathHours())
				{
					textPaint.setColor(sunCurrentColor);
					iconPaint.setColor(sunCurrentLineColor);

					for (CelestialPoint point : sunMoonData.getSunPathPoints())
					{
						if (outlines)
						{
							ShadowDrawer.drawShadowedCircle(canvas, point.screenPoint.x, point.screenPoint.y, pointRadius, iconPaint);
						}
						else
						{
							canvas.drawCircle(point.screenPoint.x, point.screenPoint.y, pointRadius, iconPaint);
						}

						String label = use24HourFormat ? CelestialEvent.HOUR_INDEX_LABELS[point.index] : CelestialEvent.HOUR_LABELS_AMPM[point.index];

						ShadowDrawer.drawTextWithShadow(canvas, label, point.screenPoint.x + labelOffset, point.screenPoint.y, textPaint);
					}
				}
			}

			// draw the June and December solstice paths
			if (displayOptions.isDisplaySolsticeJune())
			{
				// draw the june points
				if (displayOptions.isDisplayPathHours()) 
				{
					// The text and dot paints take the same colour, so each path's labels match
					// its dots; the December loop then switches both paints.
					textPaint.setColor(juneSolsticeColor);
					iconPaint.setColor(juneSolsticeColor);

					for (CelestialPoint point : sunMoonData.getJuneSolsticePoints())
					{
						if (outlines)
						{
							ShadowDrawer.drawShadowedCircle(canvas, point.screenPoint.x, point.screenPoint.y, pointRadius, iconPaint);
						}
						else
						{
							canvas.drawCircle(point.screenPoint.x, point.screenPoint.y, pointRadius, iconPaint);
						}

						String label = use24HourFormat ? CelestialEvent.HOUR_INDEX_LABELS[point.index] : CelestialEvent.HOUR_LABELS_AMPM[point.index];

						ShadowDrawer.drawTextWithShadow(canvas, label, point.screenPoint.x + labelOffset, point.screenPoint.y, textPaint);
					}

					// decembers
					textPaint.setColor(decemberSolsticeColor);
					iconPaint.setColor(decemberSolsticeColor);

					for (CelestialPoint point : sunMoonData.getDecemberSolsticePoints())
					{
						if (outlines)
						{
							ShadowDrawer.drawShadowedCircle(canvas, point.screenPoint.x, point.screenPoint.y, pointRadius, iconPaint);
						}
						else
						{
							canvas.drawCircle(point.screenPoint.x, point.screenPoint.y, pointRadius, iconPaint);
						}

						String label = use24HourFormat ? CelestialEvent.HOUR_INDEX_LABELS[point.index] : CelestialEvent.HOUR_LABELS_AMPM[point.index];

						ShadowDrawer.drawTextWithShadow(canvas, label, point.screenPoint.x + labelOffset, point.screenPoint.y, textPaint);
					}
				}
			}

			// draw the March and September equinox paths
			if (displayOptions.isDisplayEquinoxMarch())
			{
				// draw the march points
				if (displayOptions.isDisplayPathHours()) 
				{
					// Same pattern as the solstices: the March path in one colour, then the
					// September path in another.
					textPaint.setColor(marchEquinoxColor);
					iconPaint.setColor(marchEquinoxColor);

					for (CelestialPoint point : sunMoonData.getMarchEquinoxPoints())
					{
						if (outlines)
						{
							ShadowDrawer.drawShadowedCircle(canvas, point.screenPoint.x, point.screenPoint.y, pointRadius, iconPaint);
						}
						else
						{
							canvas.drawCircle(point.screenPoint.x, point.screenPoint.y, pointRadius, iconPaint);
						}

						String label = use24HourFormat ? CelestialEvent.HOUR_INDEX_LABELS[point.index] : CelestialEvent.HOUR_LABELS_AMPM[point.index];

						ShadowDrawer.drawTextWithShadow(canvas, label, point.screenPoint.x + labelOffset, point.screenPoint.y, textPaint);
					}

					// septembers
					textPaint.setColor(septemberEquinoxColor);
					iconPaint.setColor(septemberEquinoxColor);

					for (CelestialPoint point : sunMoonData.getSeptemberEquinoxPoints())
					{
						if (outlines)
						{
							ShadowDrawer.drawShadowedCircle(canvas, point.screenPoint.x, point.screenPoint.y, pointRadius, iconPaint);
						}
						else
						{
							canvas.drawCircle(point.screenPoint.x, point.screenPoint.y, pointRadius, iconPaint);
						}

						String label = use24HourFormat ? CelestialEvent.HOUR_INDEX_LABELS[point.index] : CelestialEvent.HOUR_LABELS_AMPM[point.index];

						ShadowDrawer.drawTextWithShadow(canvas, label, point.screenPoint.x + labelOffset, point.screenPoint.y, textPaint);
					}
				}
			}

			if (moonVisible && sunMoonData.getMoonIconPoint().visible) 
			{
				// If no phase bitmap is available, the moon icon is skipped for this frame without
				// error.
				Bitmap phaseBitmap = MoonPhaseIcons.getMoonPhasesBitmap(getContext());

				if (phaseBitmap != null)
				{
					// draw the bitmap
					if (sunMoonData.getMoonRotation() != 0) 
					{				
						// The canvas rotation is wrapped in save/restore so it turns only the moon
						// icon around its own centre and does not affect the sun icon drawn next.
						canvas.save();
						canvas.rotate(sunMoonData.getMoonRotation(), moonDestRect.centerX(), moonDestRect.centerY());

						canvas.drawBitmap(phaseBitmap, moonSourceRect, moonDestRect, iconPaint);
						canvas.restore();
					}
					else 
					{
						canvas.drawBitmap(phaseBitmap, moonSourceRect, moonDestRect, iconPaint);
					}
				}
			}

			if (sunVisible && sunMoonData.getSunIconPoint().visible)
			{
				if (sunBitmap != null) 
				{
					// Drawn last so the sun icon sits above every dot and label.
					canvas.drawBitmap(sunBitmap, sunSourceRect, sunDestRect, iconPaint);
				}
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The gesture exclusions are applied after the superclass has laid out the view, on every
		// layout pass.
		super.onLayout(changed, l, t, r, b);

		SystemGestureExclusion.applyGestureExclusions(getContext(), this);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		// A zero width or height is skipped, keeping the earlier sizes. For 1080x1920, horDif 540
		// is not greater than verDif 960, so frac = 540 × 0.92 = 496.8, pointRadius = 9.936 and
		// labelOffset = 4.968.
		if (w != 0 && h != 0) 
		{
			int horDif = w / 2;
			int verDif = h / 2;
			double frac = 0;
			if (horDif > verDif) 
			{
				frac = verDif * 0.85;
			}
			else 
			{
				frac = horDif * 0.92;
			}

		    float radius = (float)frac;
            this.pointRadius = radius * LABEL_SIZE_RATIO;
            this.labelOffset = pointRadius / 2.0f;
		}
	}

	/**
	 * Read on the next onDraw; this setter does not request a redraw itself.
	 */
	public void setHideAllText(boolean hideAllText) {
		this.hideAllText = hideAllText;
	}
	
	public void setHidePathText(boolean hide) {
		this.hidePathText = hide;
	}
	
	/**
	 * Must be called before the first update, since both update methods read this object right
	 * after the projection check.
	 */
	public void setMapPoints(OverlayPoints points) {
		this.sunMoonData = points;
	}
}

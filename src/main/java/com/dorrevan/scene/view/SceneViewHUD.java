/*
 * Draws a heads-up overlay: a reticle at the view's center, a triangular marker for each shown
 * body pointing toward where it lies relative to the device's aim, and text labels to the right of
 * the reticle. Orientation arrives through updateFromOrientation or updateWithDeclination, which
 * copy the angles, rebuild the header text and invalidate. Body positions, interpolation times and
 * visibility flags are pushed in by InterpreterObserver on the view's Handler. onDraw moves the
 * origin to the view's center and rotates it by the device roll, then draws the reticle, the
 * markers, the header and the interpolation labels in that order. All of these steps share two
 * Paint objects whose settings carry over from one step to the next.
 */
package com.dorrevan.scene.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.pririlix.sunsurveyorcore.utility.ShadowDrawer;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.scene.model.composite.CelestialSky;
import com.dorrevan.scene.util.SceneUtils;
import com.pririlix.sunsurveyorlite.R;

/**
 * A View that draws the reticle, the direction markers for the sun, moon and milky way center,
 * and the header and interpolation text labels.
 */
public class SceneViewHUD extends View
{
    //The reticle size is a percentage of the View's short side, rather than an absolute size.
    final private static float reticleScale = .045f;

    /**
     * Shared by the reticle and the markers; drawReticle leaves it in stroke style and
     * drawTriangle switches it back to fill on every call, so each step sets the style it needs.
     */
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Text size and alignment are set only in drawHeaderText, so the interpolation labels depend
     * on the header being drawn first.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int reticleColor;
    private int highlightColor;
    private int sunColor;
    private int moonColor;
    private int milkyWayColor;
    private float textSize;
    private String topLine = "";
    private String middleLine = "";
    private String bottomLine = "";
    private String sunInterpolationText = "";
    private String moonInterpolationText = "";
    /**
     * Both default to shown until InterpreterObserver reports whether each next event exists.
     */
    private boolean showSunInterpolation = true;
    private boolean showMoonInterpolation = true;

    private final float[] deviceOrientation = {0, 0, 0};        //azimuth, pitch and roll

    private final float[] sunPosition = {0,0};          //azimuth and altitude
    private final float[] moonPosition = {0,0};         //azimuth and altitude
    private final float[] milkyWayPosition = {0,0};    //azimuth and altitude

    /**
     * Which markers onDraw draws; written by setShownBodies and all false until then.
     */
    boolean showSun;
    boolean showMoon;
    boolean showMilkyWay;

    /**
     * Created on the thread that constructs the view, so runnables posted by InterpreterObserver
     * run on that thread's looper.
     */
    Handler handler = new Handler();
    /**
     * Scratch Time reused by InterpreterObserver to format both event times; setTimezone changes
     * its zone.
     */
    final Time time = new Time(Time.getCurrentTimezone());
    String sunTimePrefix = "";
    String moonTimePrefix = "";

    /**
     * Added to the raw device azimuth to turn it into a world azimuth, both for the markers and
     * for updateWithDeclination's top label.
     */
    private float magneticDeclination;

    /**
     * Extra azimuth correction; updateFromOrientation resets it to zero and updateWithDeclination
     * sets it from its argument.
     */
    private float calibrationAzOffset = 0;

    /**
     * One Path reused for every triangle; drawTriangle resets it before building each marker.
     */
    private Path path = new Path();

    public SceneViewHUD(Context context) {
        super(context);
        loadResources(context);
    }

    public SceneViewHUD(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        loadResources(context);
    }

    /**
     * Removes every queued runnable and message, including sky updates posted by
     * InterpreterObserver that have not run yet.
     */
    public void cancelPending() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Calculate the angle at which the marker for the object at coordinate {azimuth,altitude} is drawn, given the
     * device's current azimuth and pitch.
     *
     * @param objectOrientation  {azimuth, altitude}
     * @param deviceAz   The device azimuth in degrees
     * @param devicePitch The device pitch in degrees
     * @return The angle, in radians.
     */
    private float computeArcAngle(float[] objectOrientation, float deviceAz, float devicePitch) {
        float objectAz = objectOrientation[0];
        float objectAlt  = objectOrientation[1];

        //At an extreme pitch only the azimuth difference is used
        if (devicePitch < -45 || devicePitch > 45)
        {
            // Here the azimuth difference alone gives the angle; a result beyond a full turn still
            // works, because drawTriangle only takes its sine and cosine.
            return (float) Math.toRadians(objectAz - deviceAz);
        }

        //flatten the azimuth difference onto a scale where 1 = 180 degrees
        float azimuthScale = Math.min(Math.abs(deviceAz + 360 - objectAz),
                Math.min(Math.min(Math.abs(deviceAz - objectAz),
                        Math.abs(objectAz - deviceAz)),
                        Math.abs(objectAz + 360 - deviceAz))) / 180.0f;

        // Squaring makes the extra turn grow slowly near the aim and quickly far from it. For
        // angles within 0–360, device 350 and object 10 wrap to a 20° gap: the scale is 20/180 ≈
        // 0.111, squared ≈ 0.0123, which adds about 0.56°.
        azimuthScale *= azimuthScale;

        double angleBetweenUpAndObject = Math.toRadians(objectAz - deviceAz + 90.0f);

        //the object altitude relative to the device pitch
        double angleBetweenDeviceAxisAndObject = Math.toRadians(objectAlt - devicePitch + 90.0f);

        float dy = (float)(Math.cos(angleBetweenDeviceAxisAndObject));
        // Since cos(a + 90°) = −sin a, dx is the sine of the azimuth difference and dy the negated
        // sine of the altitude difference; only their ratio matters below.
        float dx = -(float)(Math.cos(angleBetweenUpAndObject));

        float vectorLength = (float)Math.sqrt((dx*dx) + (dy*dy));

        float deltaAngle;       //arc angle in 2D space

        if (vectorLength != 0) {
            // asin keeps the result within ±π/2. Example: an object straight ahead at 30° altitude
            // with the flipped pitch at 0 gives dx = 0, dy = −0.5 and angle 0, which drawTriangle
            // turns into a marker straight above the reticle.
            deltaAngle = (float)Math.asin(dx / vectorLength);
        } else {
            // The object coincides with the aim on both axes, so no direction exists and the
            // marker lies on the vertical axis.
            deltaAngle = 0;
        }

        //turn the angle further, by up to 45 degrees, the further away the object is in azimuth
        return deltaAngle + (float)Math.toRadians((Math.toDegrees(deltaAngle) < 0 ? -azimuthScale : azimuthScale) * 45.0f);
    }

    /**
     * Get the rotation angle of the screen from the phone's roll
     * @return The rotation angle of the screen.
     */
    private float getAppliedRoll()
    {
        //no roll is applied once the flipped pitch reaches -60 degrees
        if (-(deviceOrientation[1] + 90.0f) <= -60.0f) {
            // The test reduces to raw pitch ≥ −30°: raw −90 flips to 0 and keeps the roll, while
            // raw −20 flips to −70 and returns 0.
            return 0.0f;
        }

        // Negated so that canvas.rotate, which takes degrees, turns the overlay opposite to the
        // device roll.
        return -deviceOrientation[2];
    }

    private void drawInterpolationLabels(Canvas canvas, float shortSide)
    {
        // Labels start at the reticle offset. The sun's baseline sits two font spacings below the
        // header's top line and the moon's three, and the moon moves up to two when the sun label
        // is hidden.
        if (showSunInterpolation)
        {
            textPaint.setColor(sunColor);
            ShadowDrawer.drawTextWithShadow(canvas, this.sunInterpolationText, 0 + shortSide, 0 + (float) textPaint.getFontSpacing() * 2f, textPaint);
        }

        if (showMoonInterpolation)
        {
            textPaint.setColor(moonColor);
            ShadowDrawer.drawTextWithShadow(canvas, this.moonInterpolationText, 0 + shortSide, 0 + (float) textPaint.getFontSpacing() * (showSunInterpolation ? 3 : 2), textPaint);
        }
    }

    private void drawHeaderText(Canvas canvas, float shortSide)
    {
        // Sets the alignment and size that drawInterpolationLabels reuses afterward.
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);

        // The top baseline lies on the reticle's center line, the middle line one font spacing
        // below it, and the highlighted bottom line one spacing above it.
        ShadowDrawer.drawTextWithShadow(canvas, this.topLine, 0 + shortSide, 0, textPaint);
        ShadowDrawer.drawTextWithShadow(canvas, this.middleLine, 0 + shortSide, 0 + (float) textPaint.getFontSpacing(), textPaint);
        if (!this.bottomLine.isEmpty())
        {
            textPaint.setColor(highlightColor);
            ShadowDrawer.drawTextWithShadow(canvas, this.bottomLine, 0 + shortSide, 0 - (float) textPaint.getFontSpacing(), textPaint);
            textPaint.setColor(Color.WHITE);
        }
    }

    private void drawBodyMarker(final Canvas canvas, float[] objectCoordinate, int colorInt, float markerOffset)
    {
        //translate the device azimuth from magnetic to world coordinates, and flip the pitch
        float deviceAz = (float) AstronomyUtil.normalizeDegrees(deviceOrientation[0] + calibrationAzOffset + magneticDeclination);
        // Flipped pitch: raw −90 becomes 0 and raw 0 becomes −90, so it can be compared directly
        // with the body altitude.
        float devicePitch = -(deviceOrientation[1] + 90.0f);

        float rotationAngle = computeArcAngle(objectCoordinate, deviceAz, devicePitch);

        //flip the marker vertically depending on whether the object lies below or above the device pitch
        float yScale = (objectCoordinate[1] < devicePitch ? 1.0f : -1.0f);

        drawTriangle(canvas, rotationAngle, yScale, markerOffset, colorInt);
    }

    /**
     *
     * @param canvas The canvas to draw the polygon on
     * @param rotationAngle The rotation angle to display the polygon at
     * @param yScale The scale of the y axis, 1 or -1, to flip the polygon up or down
     * @param originOffset The offset from the center; the polygon is drawn at twice this distance
     * @param color The fill color of the polygon
     */
    private void drawTriangle(final Canvas canvas, float rotationAngle, float yScale, float originOffset, int color)
    {
        final float size = 50.0f;
        // The triangle's center sits at twice the offset along the rotation direction; with a
        // 1080-pixel short side that is 2 × 73.6 = 147.2 pixels from the reticle center.
        float distance = originOffset * 2.0f;
        float cos = (float)Math.cos(rotationAngle);
        float sin = (float)Math.sin(rotationAngle);

        float xOffset = distance * sin;
        float yOffset = distance * cos * yScale;

        //half of the base, perpendicular to the direction the triangle points in
        float baseX = -cos * size / 2.0f;
        float baseY = sin * yScale * size / 2.0f;

        path.reset();
        // The apex lies half a size farther out along the same direction and the base is
        // perpendicular to it, so the 50-pixel triangle points away from the reticle toward the
        // body.
        path.moveTo(xOffset + sin * (size / 2.0f), yOffset + cos * yScale * (size / 2.0f));
        path.lineTo(xOffset + baseX, yOffset + baseY);
        path.lineTo(xOffset - baseX, yOffset - baseY);
        path.close();

        // Fill must be set here because drawReticle leaves the shared paint in stroke style.
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(color);
        canvas.drawPath(path, shapePaint);
    }

    private void drawReticle(final Canvas canvas, float shortSide)
    {
        shapePaint.setColor(this.reticleColor);
        shapePaint.setStrokeWidth(3.0f);
        // The radius scales with the short side: 1080 pixels gives 48.6-pixel arms and a circle
        // radius of about 34 pixels.
        float scaledReticleRadius = reticleScale * shortSide;
        canvas.drawLine(0, -scaledReticleRadius, 0, scaledReticleRadius, shapePaint);
        canvas.drawLine(-scaledReticleRadius, 0, scaledReticleRadius, 0, shapePaint);
        shapePaint.setStrokeCap(Paint.Cap.ROUND);
        shapePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(0, 0, scaledReticleRadius * 0.7f, shapePaint);
    }

    private void loadResources(Context c)
    {
        // Colors and text size are read once at construction and never refreshed.
        textSize = getResources().getDimension(R.dimen.reticle_text_size);
        reticleColor = ContextCompat.getColor(c, R.color.reticle_color);
        highlightColor = ContextCompat.getColor(c, R.color.theme_highlight);
        sunColor = ContextCompat.getColor(c, R.color.sun_current);
        moonColor = ContextCompat.getColor(c, R.color.moon_current);
        milkyWayColor = ContextCompat.getColor(c, R.color.milky_way_center);
    }

    public CelestialSky.SkyListener getInterpreterObserver()
    {
        // Each call creates a new observer with its own suppressed flag, and every observer posts
        // into this view's Handler.
        return new InterpreterObserver(this);
    }

    /**
     * Set the three lines of text to display at the top. If bottomLine is an empty string, it is hidden. Calling this immediately
     * invalidates the view.
     *
     * @param topLine The top string of text to display.
     * @param middleLine The second line of text to display.
     * @param bottomLine The third line of text to display. This line is highlighted.
     */
    public void setHeaderText(String topLine, String middleLine, String bottomLine)
    {
        this.topLine = topLine;
        this.middleLine = middleLine;
        this.bottomLine = bottomLine;

        invalidate();
    }

    /**
     * Set the interpolation time labels of the sun and the moon.
     *
     * @param sun
     * @param moon
     */
    public void setInterpolationText(String sun, String moon)
    {
        // No invalidate here; the text appears on the next draw requested elsewhere, such as an
        // orientation update.
        this.sunInterpolationText = sun;
        this.moonInterpolationText = moon;
    }

    public void setShownBodies(boolean sun, boolean moon, boolean milkyWay)
    {
        // Like the other sky setters, this does not invalidate; the change shows on the next draw.
        this.showSun = sun;
        this.showMoon = moon;
        this.showMilkyWay = milkyWay;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        float w = getWidth();
        float h = getHeight();

        // Moving the origin to the center lets the reticle, the markers and the roll rotation all
        // work around the same point.
        canvas.translate(w / 2.0f, h / 2.0f);

        float screenRotation = getAppliedRoll();
        if (screenRotation != 0)
            canvas.rotate(screenRotation, 0, 0);

        final float shortSide = Math.min(w,h);
        // Example: a 1080×1920 view gives shortSide 1080, labelOffset 1080 × 0.045 + 5 = 53.6 and
        // markerOffset 73.6.
        float labelOffset = shortSide * reticleScale + 5;
        float markerOffset = 20.0f + labelOffset;

        drawReticle(canvas, shortSide);

        if (showSun)
            drawBodyMarker(canvas, sunPosition, sunColor, markerOffset);

        if (showMoon)
            drawBodyMarker(canvas, moonPosition, moonColor, markerOffset);

        if (showMilkyWay)
            drawBodyMarker(canvas, milkyWayPosition, milkyWayColor, markerOffset);

        // The header must come before the interpolation labels, which reuse its text size and
        // alignment.
        drawHeaderText(canvas, labelOffset);
        drawInterpolationLabels(canvas, labelOffset);
    }

    public void setTimePrefixes(String sunTimePrefix, String moonTimePrefix)
    {
        // Read by InterpreterObserver, which puts these in front of the formatted next-event
        // times.
        this.sunTimePrefix = sunTimePrefix;
        this.moonTimePrefix = moonTimePrefix;
    }

    /**
     * Positions are in world coordinates
     * @param sunAzimuth
     * @param sunAltitude
     * @param moonAzimuth
     * @param moonAltitude
     * @param milkyWayAzimuth
     * @param milkyWayAltitude
     */
    public void setBodyPositions(float sunAzimuth, float sunAltitude, float moonAzimuth, float moonAltitude, float milkyWayAzimuth, float milkyWayAltitude)
    {
        // The new positions are used by drawBodyMarker on the next draw; nothing is invalidated
        // here.
        sunPosition[0] = sunAzimuth;      //sun az
        sunPosition[1] = sunAltitude;

        moonPosition[0] = moonAzimuth;     //moon az
        moonPosition[1] = moonAltitude;    //moon altitude

        milkyWayPosition[0] = milkyWayAzimuth;    //gal center az
        milkyWayPosition[1] = milkyWayAltitude;   //gal center altitude
    }

    public void setTimezone(String timezone)
    {
        // Affects only how InterpreterObserver formats event times through the shared Time.
        this.time.switchTimezone(timezone);
    }

    /**
     * Updates the UI with the most recent orientation measurements
     *
     *
     * @param deviceOrientation The {azimuth, pitch, roll} orientation of the device.
     * @param calibrationAzOffset the azimuth offset added to the displayed azimuth and used as the calibration offset
     * @param bottomLabel the bottom label to display in the UI
     */
    public void updateWithDeclination(float[] deviceOrientation, float calibrationAzOffset, String bottomLabel)
    {
        // The top label uses the same world azimuth as drawBodyMarker (raw + declination +
        // calibration); the middle label formats the pitch.
        String topLabel = SceneUtils.formatSunLabel(deviceOrientation[0] + this.magneticDeclination + calibrationAzOffset);
        String middleLabel = SceneUtils.formatAzimuth(deviceOrientation[1]);

        setDeviceOrientationAngles(deviceOrientation);
        setHeaderText(topLabel, middleLabel, bottomLabel);
        setCalibrationAzOffset(calibrationAzOffset);

        invalidate();
    }

    /**
     * Updates the UI with the most recent orientation measurements
     *
     *
     * @param deviceOrientation The {azimuth, pitch, roll} orientation of the device.
     */
    public void updateFromOrientation(float[] deviceOrientation)
    {
        //-- Update reticle
        String topLabel = SceneUtils.formatSunLabel(deviceOrientation[0]);
        String middleLabel = SceneUtils.formatAzimuth(deviceOrientation[1]);

        setDeviceOrientationAngles(deviceOrientation);
        // Keeps the current bottom line and clears the calibration offset. The top label shows the
        // raw azimuth, while drawBodyMarker still adds magneticDeclination when placing the
        // markers.
        setHeaderText(topLabel, middleLabel, bottomLine);
        setCalibrationAzOffset(0);

        invalidate();
    }

    public void setCalibrationAzOffset(float calibrationAzOffset)
    {
        this.calibrationAzOffset = calibrationAzOffset;
    }

    public void setDeviceOrientationAngles(float[] deviceOrientation)
    {
        // Copies only the first three values, so the caller may reuse its array; a shorter array
        // makes arraycopy throw.
        System.arraycopy(deviceOrientation, 0, this.deviceOrientation, 0, 3);
    }

    public void setShowMoonInterpolation(boolean show)
    {
        this.showMoonInterpolation = show;
    }

    public void setShowSunInterpolation(boolean show)
    {
        this.showSunInterpolation = show;
    }

    public void setWorldMagneticDeclination(float value)
    {
        magneticDeclination = value;
    }
}

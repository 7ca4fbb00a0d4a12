/*
 * Wraps a CompassDelegate2 in an Android View and forwards drawing, measuring, size changes, touch
 * input and every compass setting to it. The delegate must be installed with setDelegate before
 * most setters run, because only the layout, draw, touch and rotation-matrix paths check it for
 * null. The view also keeps a primary flag, a sensor-enabled flag and its own Handler for callers
 * to read back.
 */
package com.dorrevan.lite.app.module.compass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorrevan.lite.app.util.LayoutHelper;

/**
 * Custom View class to provide a visual representation of the compass.
 */
public class CompassView extends View {
    /**
     * Receives all forwarded calls and stays null until setDelegate runs. Setters without a null
     * check throw NullPointerException if called before that.
     */
    private CompassDelegate2 delegate;
    /**
     * Only stored and returned here. Nothing in this class changes its behaviour based on this
     * flag.
     */
    private boolean sensorEnabled = true;
    public boolean primary = true;

    protected boolean enabled = true;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the view.
     */
    private Handler handler = new Handler();

    public CompassView(Context context) {
        super(context);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Needs a delegate already set. The same holds for pause, resume, reset and the other
     * unguarded setters below.
     */
    public void setBearing(float bearing) {
        delegate.setBearing(bearing);
    }

    public void pause() {
        delegate.pause();
    }

    public void resume() {
        delegate.resume();
    }

    /**
     * Unlike the neighbouring setters, this one tolerates a missing delegate, so rotation updates
     * that arrive before setDelegate are silently dropped.
     */
    public void setRotationMatrix(float[] r) {
        if (delegate != null)
            delegate.setRotationMatrix(r);
    }

    public void reset() {
        delegate.reset();
    }

    public void setSunMoonVectors(float[] sunVector, float[] moonVector, float[] milkyWayCenterVector) {
        delegate.setSunMoonVectors(sunVector, moonVector, milkyWayCenterVector);
    }

    public boolean isSensorEnabled() {
        return sensorEnabled;
    }

    public CompassDelegate2 getCompassDelegate() {
        return delegate;
    }

    /**
     * Overrides View.getHandler, so callers get this view's own Handler rather than the one the
     * view receives when attached to a window.
     */
    public Handler getHandler() {
        return handler;
    }

    @SuppressLint("WrongCall")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawing is skipped unless the view is VISIBLE, even if the framework still calls onDraw.
        if (getVisibility() == View.VISIBLE) {
            if (delegate != null)
                delegate.onDraw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LayoutHelper.onViewLayout(getContext(), this, left, top, right, bottom);
    }

    /**
     * Takes the size from each spec without looking at its mode, so the view claims all space
     * offered. An UNSPECIFIED spec of size 0 yields 0. The delegate is told only after the
     * dimensions are set.
     */
    @SuppressLint("WrongCall")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
        if (delegate != null)
            delegate.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        if (delegate != null)
            delegate.onSizeChanged(w, h, oldW, oldH);
    }

    /**
     * With no delegate this returns false, so the view does not take the gesture and receives no
     * further events for it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        if (delegate != null)
            result = delegate.onTouchEvent(event);

        return result;
    }

    public void setDelegate(CompassDelegate2 delegate) {
        this.delegate = delegate;
    }

    public void setFieldOfView(float fov) {
        delegate.setFieldOfView(fov);
    }

    public void setFillCompass(boolean flagFillCompass) {
        delegate.setFillCompass(flagFillCompass);
    }

    public void setFlagAllowPitch(boolean flagAllowPitch) {
        delegate.setFlagAllowPitch(flagAllowPitch);
    }

    public void setFlagAllowSizePlacementChange(boolean flagAllowChange) {
        delegate.setFlagAllowSizePlacementChange(flagAllowChange);
    }

    public void setFlagDisplayBearing(boolean flagDisplayBearing) {
        delegate.setFlagDisplayBearing(flagDisplayBearing);
    }

    public void setFlagDisplaySunData(boolean flagDisplaySunData) {
        delegate.setFlagDisplaySunData(flagDisplaySunData);
    }

    public void setFlagShowSWE(boolean flagShowSWE) {
        delegate.setFlagShowSWE(flagShowSWE);
    }

    public void setFlagShowSunMoonText(boolean flagShowSunMoonText) {
        delegate.setFlagShowSunMoonText(flagShowSunMoonText);
    }

    public void setFlagUseBitmaps(boolean flagUseBitmaps) {
        delegate.setFlagUseBitmaps(flagUseBitmaps);
    }

    public void setFlagUseTrueNorth(boolean flagUseTrueNorth) {
        delegate.setFlagUseTrueNorth(flagUseTrueNorth);
    }

    public void setIsPrimary(boolean isPrimary) {
        primary = isPrimary;
    }

    public void setIsSensorEnabled(boolean sensorEnabled) {
        this.sensorEnabled = sensorEnabled;
    }

    /**
     * Hands another CompassView to the delegate. This view only passes the reference along and
     * does not keep it.
     */
    public void setSecondaryDisplay(CompassView secondaryDisplay) {
        delegate.setSecondaryDisplay(secondaryDisplay);
    }

    public void setZoomEnabled(boolean zoomModeEnabled) {
        delegate.setZoomEnabled(zoomModeEnabled);
    }
}

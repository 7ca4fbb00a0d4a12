/*
 * Draws a compass and handles its input by handing every drawing, sizing, touch, data and
 * lifecycle call to a CompassController that is supplied through setController. Only
 * onDataChanged, onDraw, onSizeChanged and onTouchEvent check for a missing controller. The other
 * delegating methods dereference it directly, so setController must run before any of them. The
 * view keeps its own Handler and returns it from getHandler.
 */
package com.pririlix.sunsurveyorlite.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pririlix.sunsurveyorcore.model.SurveyData;
import com.pririlix.sunsurveyorcore.view.SurveyorView;
import com.pririlix.sunsurveyorcore.view.ViewUpdate;

public class CompassView extends View implements SurveyorView {
    protected boolean active = true;
    CompassController controller;
    /**
     * Created when the view is constructed, so it is bound to the constructing thread's Looper;
     * getHandler returns it even before the view is attached to a window, when View's own
     * getHandler would have none.
     */
    private Handler handler = new Handler();

    public CompassView(Context context) {
        super(context);
    }

    public CompassView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CompassView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    public final void disable() {
        this.active = false;
    }

    @Override
    public final void onDataChanged(SurveyData data) {
        // Data can arrive before setController has run; in that case it is silently dropped rather
        // than queued.
        if (this.controller != null) {
            this.controller.update(data);
        }
    }

    @Override
    public final void onViewUpdate(ViewUpdate update) {
    }

    /**
     * Like every delegating method below without a null check, this throws NullPointerException if
     * setController has not been called.
     */
    public final void attachView(CompassView compassView) {
        this.controller.attachView(compassView);
    }

    public final void setController(CompassController compassController) {
        this.controller = compassController;
    }

    public final void setCompassEnabled(boolean z) {
        this.controller.setCompassEnabled(z);
    }

    public final void reset() {
        this.controller.reset();
    }

    public final void setAnimated(boolean z) {
        this.controller.setAnimated(z);
    }

    @Override
    public final void refresh() {
    }

    public final void setShowSun(boolean z) {
        this.controller.setShowSun(z);
    }

    public final void start() {
        this.controller.start();
    }

    public final void stop() {
        this.controller.stop();
    }

    public final void pause() {
        this.controller.pause();
    }

    public final void resume() {
        this.controller.resume();
    }

    @Override
    public Handler getHandler() {
        return this.handler;
    }

    public final void stopUpdates() {
        this.controller.stopUpdates();
    }

    public final void startUpdates() {
        this.controller.startUpdates();
    }

    public final void unsetView() {
        this.controller.unsetView();
    }

    @Override
    @SuppressLint("WrongCall")
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 0 is View.VISIBLE, so the controller draws only while the view is visible and has a
        // controller; otherwise only the base View draws.
        if (getVisibility() == 0 && this.controller != null) {
            this.controller.draw(canvas);
        }
    }

    @Override
    @SuppressLint("WrongCall")
    protected void onMeasure(int i, int i2) {
        // Uses the spec sizes whatever their mode, so the view claims the full space offered: an
        // AT_MOST spec of 800 measures as 800, not as a smaller preferred size.
        setMeasuredDimension(MeasureSpec.getSize(i), MeasureSpec.getSize(i2));
        if (this.controller != null) {
            CompassController current = this.controller;
        }
    }

    @Override
    public void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        if (this.controller != null) {
            // Only the new width and height go to the controller; the old size arguments are not
            // passed on.
            this.controller.sizeChanged(i, i2);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Without a controller this returns false, so the touch is not consumed and the rest of
        // that gesture goes elsewhere.
        return this.controller != null ? this.controller.onTouch(motionEvent) : false;
    }
}

/*
 * Turns raw touch events into a press, drag and release gesture for a delegate. A press records
 * the screen position and starts a velocity tracker. Each move reports the view-local point plus
 * the screen offset from the press. Lifting the finger reports a fling velocity and then the
 * release, while a cancel drops the tracker and reports only the cancel. Without a delegate the
 * view handles touches as a plain View.
 */
package com.pririlix.sunsurveyorcore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

/**
 * A drag handle: reports press, drag (offsets from the press point), fling, release and cancel
 * of a touch to its delegate.
 */
public class DraggableView extends View {

    public interface Delegate {
        void onPress();

        /**
         * x and y are in the view's own coordinates; xDiff and yDiff are screen-coordinate offsets
         * from the point where the press began.
         */
        void onDrag(float x, float y, float xDiff, float yDiff);

        void onFling(float x, float y, float xVel, float yVel);

        void onRelease();

        void onCancel();
    }

    private Delegate delegate;
    private float startX;
    private float startY;
    /**
     * Obtained on ACTION_DOWN and recycled on ACTION_UP or ACTION_CANCEL, so it is null outside a
     * gesture.
     */
    private VelocityTracker velocityTracker;

    public DraggableView(Context context) {
        this(context, null);
    }

    public DraggableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no delegate set, no gesture is claimed and the default View handling applies.
        if (delegate == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates keep the drag offsets steady even if the view itself
                // moves under the finger.
                startX = event.getRawX();
                startY = event.getRawY();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                delegate.onPress();
                // Returning true on the down event is what makes Android send this view the rest
                // of the gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }
                delegate.onDrag(event.getX(), event.getY(), event.getRawX() - startX, event.getRawY() - startY);
                return true;
            case MotionEvent.ACTION_UP:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    // 1000 makes getXVelocity and getYVelocity return pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    // Sent on every lift, however slow, and always before onRelease.
                    delegate.onFling(event.getX(), event.getY(), velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                    velocityTracker.recycle();
                    // A recycled tracker must not be touched again, so the reference is dropped.
                    velocityTracker = null;
                }
                delegate.onRelease();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                delegate.onCancel();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}

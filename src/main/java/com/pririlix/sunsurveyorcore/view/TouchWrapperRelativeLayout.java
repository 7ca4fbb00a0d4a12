/*
 * Lets an observer watch touches on a layout without taking them away from its children. Each
 * event is first dispatched to the children as usual, then down, move, and up or cancel are
 * reported to the observer. After a layout pass that really changed the bounds, the new bounds are
 * reported too.
 */
package com.pririlix.sunsurveyorcore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells its observer when a touch on it starts, moves and ends, and when its
 * layout changes, while its children still get every touch.
 */
public class TouchWrapperRelativeLayout extends RelativeLayout {

    public interface TouchObserver {
        void onTouchDown();

        void onMapMoved();

        void onTouchUp();

        void onLayoutChanged(int left, int top, int right, int bottom);
    }

    private TouchObserver observer;

    public TouchWrapperRelativeLayout(Context context) {
        super(context);
    }

    public TouchWrapperRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchWrapperRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setObserver(TouchObserver observer) {
        this.observer = observer;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The children see the event first and their result is returned unchanged, so the observer
        // never changes which view handles the touch.
        boolean handled = super.dispatchTouchEvent(event);
        if (observer != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    observer.onTouchDown();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Called for every move event, however small the movement.
                    observer.onMapMoved();
                    break;
                case MotionEvent.ACTION_UP:
                // A cancelled gesture is reported the same way as a lifted finger, so the observer
                // sees the gesture end either way.
                case MotionEvent.ACTION_CANCEL:
                    observer.onTouchUp();
                    break;
            }
        }
        return handled;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Skipped when layout ran without any change of size or position.
        if (changed && observer != null) {
            observer.onLayoutChanged(left, top, right, bottom);
        }
    }
}

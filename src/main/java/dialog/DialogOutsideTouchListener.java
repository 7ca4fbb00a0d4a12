/*
 * Touch listener that hands touches landing outside a dialog's content area to the dialog as
 * outside touches, leaving touches inside for normal handling.
 */
package dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class DialogOutsideTouchListener implements View.OnTouchListener {

    @NonNull
    private final Dialog dialog;
    private final int touchSlop;
    private final int insetLeft;
    private final int insetTop;

    public DialogOutsideTouchListener(@NonNull Dialog dialog, @NonNull Rect inset) {
        this.dialog = dialog;
        this.insetLeft = inset.left;
        this.insetTop = inset.top;
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(@NonNull View v, @NonNull MotionEvent event) {
        View contentView = v.findViewById(android.R.id.content);
        // Content bounds are offset by the left and top insets only; width and height come from
        // the view unchanged.
        int left = contentView.getLeft() + insetLeft;
        int right = left + contentView.getWidth();
        int top = contentView.getTop() + insetTop;
        int bottom = top + contentView.getHeight();
        RectF contentRect = new RectF(left, top, right, bottom);
        // Returning false lets touches inside the content reach the views as usual.
        if (contentRect.contains(event.getX(), event.getY())) return false;
        MotionEvent copyEvent = MotionEvent.obtain(event);
        // A release becomes ACTION_OUTSIDE so the dialog treats the gesture as an outside touch.
        if (event.getAction() == MotionEvent.ACTION_UP) copyEvent.setAction(MotionEvent.ACTION_OUTSIDE);
        // Before Android P the copy instead becomes an ACTION_DOWN placed more than the touch slop
        // beyond the top-left corner, overriding the change above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            copyEvent.setAction(MotionEvent.ACTION_DOWN);
            copyEvent.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        v.performClick();
        return dialog.onTouchEvent(copyEvent);
    }
}

/*
 * Static pass-throughs to Canvas.saveLayerAlpha; each returns the save count to pass to
 * restoreToCount when the layer is done.
 */
package graphics;

import android.graphics.Canvas;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class CanvasCompat {

    /**
     * Private so the class serves only its static members.
     */
    private CanvasCompat() {
    }

    /**
     * Callback for code that draws onto a supplied canvas.
     */
    public interface DrawAction {
        void draw(@NonNull Canvas canvas);
    }

    public static int saveLayerAlpha(@NonNull Canvas canvas, float left, float top, float right, float bottom, int alpha) {
        return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
    }

    public static int saveLayerAlphaRect(@NonNull Canvas canvas, @Nullable RectF bounds, int alpha) {
        return canvas.saveLayerAlpha(bounds, alpha);
    }
}

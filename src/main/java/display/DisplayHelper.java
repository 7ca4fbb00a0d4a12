/*
 * Thin wrapper that looks up the platform DisplayManager from the stored context on each call and
 * returns single displays or the full display list.
 */
package display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class DisplayHelper {

    /**
     * Same string as the platform's presentation display category name.
     */
    public static final String PRESENTATION_CATEGORY = "android.hardware.display.category.PRESENTATION";

    private final Context context;
    
    private DisplayHelper(Context context) {
        this.context = context;
    }
    
    /**
     * Each instance keeps the given context for its lifetime.
     */
    public static @NonNull DisplayHelper create(@NonNull Context context) {
        return new DisplayHelper(context);
    }
    
    // Getting a Display object by ID
    public @Nullable Display getDisplay2(int displayId) {
        DisplayManager dm = (DisplayManager) context
            .getSystemService(Context.DISPLAY_SERVICE);
        // Null when no display has that ID.
        return dm.getDisplay(displayId);
    }
    
    // Getting all displays
    public @NonNull Display[] getDisplays2() {
        // Returns every display DisplayManager currently knows, including the default one.
        DisplayManager dm = (DisplayManager) context
            .getSystemService(Context.DISPLAY_SERVICE);
        return dm.getDisplays();
    }
    
    // The category is not applied; all displays are returned
    public @NonNull Display[] getDisplaysByCategory(@Nullable String category) {
        DisplayManager dm = (DisplayManager) context
            .getSystemService(Context.DISPLAY_SERVICE);
        return dm.getDisplays();
    }
}

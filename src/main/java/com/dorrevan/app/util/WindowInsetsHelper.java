package com.dorrevan.app.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Helper class for applying window insets to views for edge-to-edge support.
 */
public class WindowInsetsHelper {
    
    /**
     * Applies bottom inset as padding to a ViewGroup.
     * This prevents content from being obscured by the gesture bar/nav buttons.
     * 
     * @param view The ViewGroup to apply bottom padding to
     * @param insets The window insets
     */
    public static void applyBottomInsetToGroup(ViewGroup view, WindowInsetsCompat insets) {
        // A null view is skipped silently, but a null insets object is not checked and would
        // throw.
        if (view == null) {
            return;
        }
        
        // Get the bottom system inset
        int bottomInset = insets.getInsets(
            WindowInsetsCompat.Type.systemBars()
        ).bottom;
        
        // Apply bottom padding to give clearance from gesture bar
        view.setPadding(
            view.getPaddingLeft(),
            view.getPaddingTop(),
            view.getPaddingRight(),
            bottomInset
        );
        
        // Prevent clipping to padding for scrollable content
        view.setClipToPadding(false);
    }
    
    /**
     * Applies bottom inset as padding to a View.
     * 
     * @param view The View to apply bottom padding to
     * @param insets The window insets
     */
    public static void applyBottomInsetToView(View view, WindowInsetsCompat insets) {
        if (view == null) {
            return;
        }
        
        // Only the bottom value is read; left, top and right insets are ignored here.
        int bottomInset = insets.getInsets(
            WindowInsetsCompat.Type.systemBars()
        ).bottom;
        
        // The bottom padding is replaced, not added to, so calling this again with new insets does
        // not accumulate padding.
        view.setPadding(
            view.getPaddingLeft(),
            view.getPaddingTop(),
            view.getPaddingRight(),
            bottomInset
        );
    }
    
    /**
     * Applies top inset as padding to a Toolbar.
     * 
     * @param toolbar The Toolbar to apply top padding to
     * @param insets The window insets
     */
    public static void applyTopInsetToToolbar(Toolbar toolbar, WindowInsetsCompat insets) {
        if (toolbar == null) {
            return;
        }
        
        int topInset = insets.getInsets(
            WindowInsetsCompat.Type.systemBars()
        ).top;
        
        // Adjust height to include status bar
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        // The minimum height is used as the base so that repeated calls do not keep adding the
        // inset to an already grown height.
        int originalHeight = toolbar.getMinimumHeight();
        // Example: a 56 px minimum height with a 24 px top inset gives a 80 px toolbar.
        layoutParams.height = originalHeight + topInset;
        toolbar.setLayoutParams(layoutParams);
        // The top padding pushes the toolbar content below the status bar inside the enlarged
        // height.
        toolbar.setPadding(
            toolbar.getPaddingLeft(),
            topInset,
            toolbar.getPaddingRight(),
            toolbar.getPaddingBottom()
        );
    }
    
    /**
     * Sets the default system bar colors.
     * Uses a dark gray status bar and a translucent black navigation bar.
     * 
     * @param activity The activity to set colors for
     */
    public static void applyDefaultBarColors(Activity activity) {
        // Define colors (ARGB format)
        final int statusBarColor = 0xFF1C1C1C;    // Dark gray
        // An alpha of 0x33 is 51 of 255, about 20 percent opacity.
        final int navBarColor = 0x33000000;       // Black with 20% alpha
        setSystemBarColors(activity, statusBarColor, navBarColor);
    }
    
    /**
     * Sets custom system bar colors.
     * 
     * @param activity The activity to set colors for
     * @param statusBarColor The color for the status bar
     * @param navBarColor The color for the navigation bar
     */
    public static void setSystemBarColors(Activity activity, int statusBarColor, int navBarColor) {
        Window window = activity.getWindow();
        
        window.setStatusBarColor(statusBarColor);
        window.setNavigationBarColor(navBarColor);
        
        // The decor view is passed together with the window; the flag set here is always false for
        // these bars.
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(false);
    }
}

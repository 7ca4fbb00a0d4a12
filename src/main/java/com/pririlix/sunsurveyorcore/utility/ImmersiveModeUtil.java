/*
 * Switches an activity's window between full-screen modes and the normal system bars by setting
 * system UI visibility flags on the decor view and layout flags on the window. enableFullscreen
 * and restoreSystemUi act as a pair: the first sets FLAG_LAYOUT_NO_LIMITS and the second clears
 * it.
 */
package com.pririlix.sunsurveyorcore.utility;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

public class ImmersiveModeUtil {
    @android.annotation.SuppressLint( { "NewApi", "InlinedApi" } )
    public static void enableImmersiveMode(Activity activity) {
        // Hides the status bar and lays content out behind it; the navigation bar is left as it
        // is.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }


    @android.annotation.SuppressLint( { "NewApi" } )
    public static void enableFullscreen(Activity activity) {
        int visibilityFlags =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        int currentFlags = activity.getWindow().getDecorView()
                .getSystemUiVisibility();
        // Skips everything when the full-screen bit is already set, so repeated calls do not
        // reapply the sticky immersive flags.
        if ((currentFlags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            activity.getWindow().getDecorView()
                    .setSystemUiVisibility(visibilityFlags);
        }
    }

    @android.annotation.SuppressLint( { "NewApi" } )
    public static void clearSystemUiFlags(Activity activity) {
        // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears every system UI flag at once.
        int flags = View.SYSTEM_UI_FLAG_VISIBLE;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public static void restoreSystemUi(Activity activity) {
        activity.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        View decorView = activity.getWindow().getDecorView();
        // setDecorFitsSystemWindows exists only from API 30, hence the version guard.
        if (Build.VERSION.SDK_INT >= 30) {
            activity.getWindow().setDecorFitsSystemWindows(true);
        }
        // Content keeps a stable layout that still extends behind the status and navigation areas.
        int flags =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(flags);
    }
}

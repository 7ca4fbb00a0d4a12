package com.dorrevan.app.util;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for handling system gesture exclusion.
 * Excludes areas on the left and right screen edges from system gestures.
 */
public class SystemGestureExclusion {

    /**
     * Rebuilt on every call, so the rects follow the current display metrics after rotation.
     */
    static List<Rect> gestureExclusionRects = new ArrayList<>();

    public static void applyGestureExclusions(Context context, View appTabsView) {

        // Gesture exclusion exists only from Android Q; earlier versions do nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context != null) {

            // the rects are recomputed for the current screen size
            gestureExclusionRects = new ArrayList<>();
            if(gestureExclusionRects.isEmpty()) {

                DisplayMetrics metrics = context.getResources().getDisplayMetrics();

                float deviceHeight = metrics.heightPixels;
                float density = metrics.density;
                int padding = 16;
                float pxExclusionVerticalRange = 100;
                float height = 80;
                int appTabsStartDp = 64;
                int exclusionWidthPx = (int) (appTabsStartDp * density);
                // vertical screen center in dp
                float centerDp = deviceHeight / density / 2.0f;
                // Values are in dp until multiplied by density; with the example, start is
                // (400-100-80)*3 = 660 px and end (400+100-80)*3 = 1260 px.
                int centerStartPx = (int) ((centerDp - pxExclusionVerticalRange - height) * density);
                int centerEndPx = (int) ((centerDp + pxExclusionVerticalRange - height) * density);

                // Left side exclusion
                Rect leftExclusionRect = new Rect(0,
                        centerStartPx,
                        exclusionWidthPx,
                        centerEndPx);

                gestureExclusionRects.add(leftExclusionRect);

                // Right side exclusion, shifted up by 32 px
                int deviceWidth = metrics.widthPixels;
                // The padding is added in raw pixels, not scaled by density, unlike the width.
                Rect rightExclusionRect = new Rect(deviceWidth - (exclusionWidthPx + padding),
                        centerStartPx - 32,
                        deviceWidth,
                        centerEndPx - 32);

                gestureExclusionRects.add(rightExclusionRect);
            }

            appTabsView.setSystemGestureExclusionRects(gestureExclusionRects);
        }
    }

}

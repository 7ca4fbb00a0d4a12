/*
 * Keeps a Material TabLayout's behaviour and, after every layout pass, hands the view to the
 * SystemGestureExclusion helper along with its context.
 */
package com.dorrevan.app.module.ephemeris;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.dorrevan.app.util.SystemGestureExclusion;

public class EdgeSwipeableTabLayout extends TabLayout {

    public EdgeSwipeableTabLayout(@NonNull Context context) {
        super(context);
    }

    public EdgeSwipeableTabLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EdgeSwipeableTabLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Runs after super.onLayout on every pass, so the helper always gets the view at the size
        // and position it was just given.
        SystemGestureExclusion.applyGestureExclusions(this.getContext(), this);
    }
}

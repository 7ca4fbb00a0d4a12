/*
 * A Material TabLayout that reports every layout pass to LayoutHelper.onViewLayout along with its
 * own bounds. Otherwise it behaves exactly like TabLayout.
 */
package com.dorrevan.lite.app.module.ephemeris;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.dorrevan.lite.app.util.LayoutHelper;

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
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after the superclass has positioned the tabs, so the helper sees the final bounds
        // of this pass.
        LayoutHelper.onViewLayout(getContext(), this, left, top, right, bottom);
    }
}

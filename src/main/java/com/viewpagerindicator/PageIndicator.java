package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * Indicators extend OnPageChangeListener, so any implementation can be passed wherever a
 * ViewPager.OnPageChangeListener is expected.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view The ViewPager to bind this indicator to
     */
    void setViewPager(ViewPager view);

    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view        The {@link ViewPager} to bind this indicator to.
     * @param initialPosition The position the binder should force to.
     */
    void bindViewPager(ViewPager view, int initialPosition);

    /**
     * <p>Set the current page of both the ViewPager and indicator.</p>
     *
     * <p>This <strong>must</strong> be used if you need to set the page before
     * the views are drawn on screen (e.g., default start page).</p>
     *
     * @param item The item to set the current page of.
     */
    void setCurrentItem(int item);

    /**
     * Set a page change listener.
     *
     * @param listener The new {@link ViewPager.OnPageChangeListener}.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Notify the indicator that the fragment list has changed.
     */
    void notifyDataSetChanged();
}

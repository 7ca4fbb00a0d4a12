/*
 * Paints a bar one page wide along the view, placed at the page index plus the scroll fraction
 * reported by the bound pager. The indicator installs itself as the pager's page-change listener
 * and forwards each callback to its own optional listener. When fading is on, scrolling cancels
 * any pending fade and restores full opacity. A page selection or the pager going idle restarts a
 * 300 ms wait before a 400 ms fade to transparent.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Draws a line under the part of its width that stands for the pager's current page, moving with
 * the scroll. With fading on, the line fades out a while after the pager comes to rest.
 */
public class UnderlinePageIndicator extends View implements PageIndicator {
    private static final int FADE_DELAY_MS = 300;
    private static final int FADE_LENGTH_MS = 400;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    private float positionOffset;
    /**
     * Nothing fades until the first page selection or idle state, so a freshly bound indicator
     * stays visible.
     */
    private boolean fades = true;

    private final Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!fades) {
                return;
            }
            animate().alpha(0f).setDuration(FADE_LENGTH_MS);
        }
    };

    public UnderlinePageIndicator(Context context) {
        this(context, null);
    }

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF33B5E5);
    }

    /**
     * Toggling either way cancels any pending or running fade and restores full opacity; turning
     * fading on then schedules a new fade.
     */
    public void setFades(boolean fades) {
        if (fades != this.fades) {
            this.fades = fades;
            removeCallbacks(fadeRunnable);
            animate().cancel();
            setAlpha(1f);
            if (fades) {
                postDelayed(fadeRunnable, FADE_DELAY_MS);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        final int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // Example: width 320 with padding 10 on each side and 3 pages gives 100 per page; at page
        // 1 scrolled halfway (offset 0.5) the bar spans 160 to 260.
        final float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        final float left = getPaddingLeft() + pageWidth * (currentPage + positionOffset);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), paint);
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            // Stops listening to the previous pager.
            viewPager.setOnPageChangeListener(null);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        // The pager keeps only one listener set this way, so other code that wants page callbacks
        // must register through this indicator's setOnPageChangeListener.
        viewPager.setOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void bindViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        // The pager must be bound first, because setCurrentItem throws while none is bound.
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item);
        // Set here as well so the bar jumps at once instead of waiting for a scroll callback.
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // The page count is read on each draw, so a redraw is all a data change needs.
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        this.positionOffset = positionOffset;
        // While the pager scrolls, the bar is kept fully opaque and any pending or running fade is
        // stopped.
        if (fades) {
            removeCallbacks(fadeRunnable);
            animate().cancel();
            setAlpha(1f);
        }
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        positionOffset = 0;
        invalidate();
        // A new selection restarts the wait, so the fade begins 300 ms after the last selection.
        if (fades) {
            removeCallbacks(fadeRunnable);
            postDelayed(fadeRunnable, FADE_DELAY_MS);
        }
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only the idle state restarts the fade; dragging and settling leave it to onPageScrolled.
        if (state == ViewPager.SCROLL_STATE_IDLE && fades) {
            removeCallbacks(fadeRunnable);
            postDelayed(fadeRunnable, FADE_DELAY_MS);
        }
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}

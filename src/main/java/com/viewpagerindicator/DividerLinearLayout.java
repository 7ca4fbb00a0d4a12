/*
 * Draws a divider drawable between the visible children of a LinearLayout. During measurement it
 * reserves room by setting a child's leading margin to the divider's size, and onDraw paints the
 * drawable into that gap. A vertical layout gets horizontal strips and a horizontal layout gets
 * vertical ones. The divider, its mode and its padding are read from the platform divider
 * attributes through the style attribute passed to the constructor.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

class DividerLinearLayout extends LinearLayout {
    /**
     * Typed-array reads use positions in this array (0 divider, 1 showDividers, 2 dividerPadding),
     * so reordering it breaks the constructor's lookups.
     */
    private static final int[] DIVIDER_ATTRS = new int[]{
            android.R.attr.divider,
            android.R.attr.showDividers,
            android.R.attr.dividerPadding
    };

    /**
     * Don't show any dividers.
     */
    private static final int SHOW_NONE = 0;
    /**
     * Show a divider at the beginning of the group.
     */
    private static final int SHOW_BEGINNING = 1;
    /**
     * Show dividers between each item in the group.
     */
    private static final int SHOW_MIDDLE = 2;

    private Drawable mDivider;
    private int mShowDividers;
    private int mDividerPadding;
    private int mDividerWidth;
    private int mDividerHeight;

    public DividerLinearLayout(Context context, int defStyleAttr) {
        super(context);

        // With a null AttributeSet, only the theme style named by defStyleAttr supplies values,
        // and the mode defaults to SHOW_NONE, so no dividers appear unless that style sets
        // showDividers.
        TypedArray typedArray = context.obtainStyledAttributes(null, DIVIDER_ATTRS, defStyleAttr, 0);
        // Goes through setDividerDrawable so the intrinsic width and height are recorded. A null
        // drawable returns at its identity check because mDivider is still null.
        setDividerDrawable(typedArray.getDrawable(0));
        mDividerPadding = typedArray.getDimensionPixelSize(2, 0);
        mShowDividers = typedArray.getInteger(1, SHOW_NONE);
        typedArray.recycle();
    }

    private void drawVerticalDividers(Canvas canvas) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            // Children that are GONE get no divider, even when the next visible child would.
            if (child == null || child.getVisibility() == GONE || !hasDividerBeforeChildAt(i)) {
                continue;
            }

            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // The left margin was set to the divider width during measurement, so subtracting it
            // puts the divider in the gap just before the child.
            final int position = child.getLeft() - lp.leftMargin;
            drawVerticalDivider(canvas, position);
        }

        if (hasDividerBeforeChildAt(count)) {
            final View child = getChildAt(count - 1);
            int position;
            if (child == null) {
                position = getWidth() - getPaddingRight() - mDividerWidth;
            } else {
                position = child.getRight();
            }
            drawVerticalDivider(canvas, position);
        }
    }

    private void drawHorizontalDividers(Canvas canvas) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child == null || child.getVisibility() == GONE || !hasDividerBeforeChildAt(i)) {
                continue;
            }

            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            final int position = child.getTop() - lp.topMargin;
            drawHorizontalDivider(canvas, position);
        }

        if (hasDividerBeforeChildAt(count)) {
            final View child = getChildAt(count - 1);
            int position;
            if (child == null) {
                position = getHeight() - getPaddingBottom() - mDividerHeight;
            } else {
                position = child.getBottom();
            }
            drawHorizontalDivider(canvas, position);
        }
    }

    private void drawHorizontalDivider(Canvas canvas, int top) {
        // The strip spans the inner width, inset by mDividerPadding on both sides, and is exactly
        // the drawable's intrinsic height tall.
        mDivider.setBounds(getPaddingLeft() + mDividerPadding, top,
                getWidth() - getPaddingRight() - mDividerPadding, top + mDividerHeight);
        mDivider.draw(canvas);
    }

    private void drawVerticalDivider(Canvas canvas, int left) {
        mDivider.setBounds(left, getPaddingTop() + mDividerPadding,
                left + mDividerWidth, getHeight() - getPaddingBottom() - mDividerPadding);
        mDivider.draw(canvas);
    }

    /**
     * Only SHOW_MIDDLE is tested, and a divider needs some earlier child that is not GONE. For
     * example, with children A (GONE) and B, index 1 finds only A, so B gets none.
     */
    protected boolean hasDividerBeforeChildAt(int childIndex) {
        if (childIndex == 0 || childIndex == getChildCount()) {
            // No divider before the first child or after the last one
            return false;
        }

        if ((mShowDividers & SHOW_MIDDLE) != 0) {
            for (int i = childIndex - 1; i >= 0; i--) {
                if (getChildAt(i).getVisibility() != GONE) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Make room for the divider
        int index = indexOfChild(child);
        int orientation = getOrientation();
        final LayoutParams params = (LayoutParams) child.getLayoutParams();
        // Overwrites the child's existing margin on that side with the divider size before the
        // parent measures it.
        if (hasDividerBeforeChildAt(index)) {
            if (orientation == VERTICAL) {
                params.topMargin = mDividerHeight;
            } else {
                params.leftMargin = mDividerWidth;
            }
        }

        int count = getChildCount();
        if (index == count - 1) {
            if (hasDividerBeforeChildAt(count)) {
                if (orientation == VERTICAL) {
                    params.bottomMargin = mDividerHeight;
                } else {
                    params.rightMargin = mDividerWidth;
                }
            }
        }
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Use supplied divider before/above each child
        if (mDivider != null) {
            if (getOrientation() == VERTICAL) {
                drawHorizontalDividers(canvas);
            } else {
                drawVerticalDividers(canvas);
            }
        }
        // Dividers are painted before the superclass draw, so children drawn afterwards appear
        // over them.
        super.onDraw(canvas);
    }

    @Override
    public void setDividerDrawable(Drawable drawable) {
        if (drawable == mDivider) {
            return;
        }
        mDivider = drawable;
        if (drawable != null) {
            mDividerWidth = drawable.getIntrinsicWidth();
            mDividerHeight = drawable.getIntrinsicHeight();
        } else {
            mDividerWidth = 0;
            mDividerHeight = 0;
        }
        // With no drawable, onDraw is skipped. A relayout is requested because measured margins
        // depend on the divider size.
        setWillNotDraw(drawable == null);
        requestLayout();
    }
}

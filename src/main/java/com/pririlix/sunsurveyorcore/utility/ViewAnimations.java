/*
 * Animates View size, visibility, alpha and colors. The size animations are Animation subclasses
 * that rewrite layoutParams on every frame and call requestLayout, so the surrounding layout
 * reflows as the view shrinks or grows. Collapsing ends at 0 and INVISIBLE; expanding first sets
 * the start size and VISIBLE. Where a helper computes its own duration, it is a size in pixels
 * divided by display density, one millisecond per dp. Fades toggle visibility at start or end, and
 * the color helpers use property animators with ArgbEvaluator.
 */
package com.pririlix.sunsurveyorcore.utility;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

/**
 * Convenience functions for animations.
 */
public class ViewAnimations {
    /**
     * Collapses the view's height; the duration in msec is the height in dp.
     *
     * @param view View to animate
     */
    public static void collapseHeight(View view) {
        // Example: a 300 px view at density 2.0 is 150 dp, so it collapses in 150 ms. Uses the
        // last measured height.
        collapseHeightAnimated(view, (int) (view.getMeasuredHeight() / view.getContext().getResources().getDisplayMetrics().density));
    }

    public static void collapseImmediately(View view) {
        // Same end state as the last frame of the animated collapse, without the animation.
        view.getLayoutParams().height = 0;
        view.requestLayout();
        view.setVisibility(View.INVISIBLE);
    }

    public static void collapseHeightAnimated(final View view, int duration) {
        // Captured once before the animation so each frame scales from the starting height, not
        // from the height set by the previous frame.
        final int height = view.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Only the final frame hides the view; earlier frames just shrink it.
                if (interpolatedTime == 1) {
                    view.getLayoutParams().height = 0;
                    view.requestLayout();
                    view.setVisibility(View.INVISIBLE);
                } else {
                    // Example: height 200 at interpolatedTime 0.25 gives 200 - 50 = 150 px.
                    view.getLayoutParams().height = height - (int) (height * interpolatedTime);
                    view.requestLayout();
                }
            }
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(duration);
        view.startAnimation(a);
    }

    /**
     * Width is passed in rather than measured; the duration is that width in dp, as in
     * collapseHeight.
     */
    public static void collapseWidthAnimated(final View view, final int width) {
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.getLayoutParams().width = 0;
                    view.requestLayout();
                    view.setVisibility(View.INVISIBLE);
                } else {
                    view.getLayoutParams().width = width - (int) (width * interpolatedTime);
                    view.requestLayout();
                }
            }
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration((int) (width / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

    /**
     * Expand height
     * @param view
     * @param fromHeight px
     * @param toHeight px
     */
    public static void expandHeightAnimated(final View view, final int fromHeight, final int toHeight) {
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        //the height needs to be set to the start value even if the view is near or on screen...
        view.getLayoutParams().height = fromHeight;
        // Shown before the first frame so the growth is visible from fromHeight.
        view.setVisibility(View.VISIBLE);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int newHeight;
                if (interpolatedTime == 1) {
                    newHeight = toHeight;
                } else {
                    // Example: from 0 to 300 at 0.5 gives 150 px; the last frame sets toHeight
                    // exactly so int truncation cannot leave it short.
                    newHeight = fromHeight + (int) ((toHeight - fromHeight) * interpolatedTime);
                }
                view.getLayoutParams().height = newHeight;
                view.requestLayout();
            }
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Duration follows the target height in dp, not the distance travelled, so expanding from
        // 100 to 300 px at density 2 still takes 150 ms.
        a.setDuration((int) (toHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

    /**
     * Width counterpart of expandHeightAnimated, with the duration taken from toWidth in dp.
     */
    public static void expandWidthAnimated(final View view, final int fromWidth, final int toWidth) {
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        //the width needs to be set to the start value even if the view is near or on screen...
        view.getLayoutParams().width = fromWidth;
        view.setVisibility(View.VISIBLE);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int newWidth;
                if (interpolatedTime == 1) {
                    newWidth = toWidth;
                } else {
                    newWidth = fromWidth + (int) ((toWidth - fromWidth) * interpolatedTime);
                }
                view.getLayoutParams().width = newWidth;
                view.requestLayout();
            }
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration((int) (toWidth / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

    public static void fadeIn(final View view, int duration) {
        AlphaAnimation a = new AlphaAnimation(0, 1);

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible when the animation starts so a GONE or INVISIBLE view can fade in.
                view.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        a.setDuration(duration);
        a.setRepeatCount(0);
        view.startAnimation(a);
    }

    public static void fadeOut(final View view, int duration) {
        AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set GONE at the end because an AlphaAnimation does not change the view's own
                // alpha; without this the view would show again once the animation ends.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        a.setDuration(duration);
        a.setRepeatCount(0);
        view.startAnimation(a);
    }

    @SuppressLint("NewApi")
    public static void animateTextColor(final TextView textView, int duration, int colorFrom, int colorTo) {
        // ArgbEvaluator blends each channel between the two packed ARGB colors, and each update
        // pushes the blended color into the TextView.
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        valueAnimator.setDuration(duration);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                textView.setTextColor((Integer) valueAnimator.getAnimatedValue());
            }
        });
        valueAnimator.start();
    }

    @SuppressLint("NewApi")
    public static void animateBackgroundColor(final View view, int colorFrom, int colorTo, int duration) {
        // Animates through the view's setBackgroundColor setter found by the property name; the
        // boxed color values are blended channel by channel by ArgbEvaluator.
        ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(), colorFrom, colorTo);
        backgroundColorAnimator.setDuration(duration);
        backgroundColorAnimator.start();
    }
}

/*
 * Turns touch gestures on a time-scrubbing view into time changes on a TimeMachine, reading and
 * writing its fields directly. A press cancels any running fling and resets the base and pending
 * offset. A scroll switches to ADHOC mode and sends a width-scaled, span-dependent factor to
 * TimeMachine.onScroll. A fling runs a decelerating 0-to-1 animator whose inner listener feeds
 * per-frame increments to that same onScroll. A tap steps the time back or forward by a minute,
 * hour or day, depending on the span and which half of the view was tapped.
 */
package com.dorrevan.app.timemachine;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

@TargetApi(11)
class TimeMachineGestureListener extends GestureDetector.SimpleOnGestureListener {

	private ValueAnimator flingAnimator;
	private boolean firstScroll = true;
	private final TimeMachine timeMachine;

	FlingUpdateListener updateListener = new FlingUpdateListener();

	TimeMachineGestureListener(final TimeMachine timeMachine) {
		this.timeMachine = timeMachine;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		if (flingAnimator != null) {
			flingAnimator.cancel();
		}
		firstScroll = true;
		// in case we shift left/right within the same span
		timeMachine.pendingOffsetMillis = 0;
		timeMachine.baseMillis = timeMachine.currentMillis;
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// Flings slower than 10% of maxFlingVelocity are consumed with no animation.
		float minVelocity = timeMachine.maxFlingVelocity * 0.1f;
		if(Math.abs(velocityX) < minVelocity) {
			return true;
		}

		// Created once on the first fling and reused afterward, with the single shared update
		// listener attached.
		if (flingAnimator == null) {
			flingAnimator = ValueAnimator.ofFloat(0, 1);
			flingAnimator.setInterpolator(new DecelerateInterpolator());
			flingAnimator.addUpdateListener(updateListener);
		}

		// The factor is signed, and the minus signs below reverse it. With velocityX at half of
		// max the factor is 0.5, which gives a distance of -2.5 for HOUR, -1.7 for DAY and -0.375
		// for YEAR.
		final float speedFactor = velocityX / timeMachine.maxFlingVelocity;
		float flingDistance = 0;


		switch (timeMachine.span) {
		    case HOUR:
			    flingDistance = -speedFactor * 5f;
			    break;
		    case DAY:
			    flingDistance = -speedFactor * 1.7f * 2f;
			    break;
		    case YEAR:
			    flingDistance = -speedFactor * 0.75f;
			    break;
		    default:
			    flingDistance = -speedFactor;
			    break;
		}

		// The duration grows with the square of the speed and is capped at 750 ms. A factor of 0.1
		// gives 80 ms, 0.2 gives 320 ms, and from about 0.306 upward the cap applies.
		final int flingDurationMillis = (int) Math.min(8000 * Math.pow(Math.abs(speedFactor), 2), 750f);
		flingAnimator.setDuration(flingDurationMillis);
		
		// Must come before start, because it resets lastValue so the new fling's increments begin
		// from zero.
		updateListener.setDistance(flingDistance);
		flingAnimator.start();

		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		//Ignore 0 movements
		if(distanceX == 0) {
			return false;
		}
		
		//The first scroll of a gesture always picks the finest step multiplier
		float stepDistance = distanceX;
		if (firstScroll) {
			stepDistance = 1f;
		}

		float proportionFactor = distanceX;

		// Mode switches to ADHOC before any onScroll call of this event.
		if(timeMachine.timeKeepingMode != TimeMachine.TimeKeepingMode.ADHOC) {
			timeMachine.setTimeKeepingMode(TimeMachine.TimeKeepingMode.ADHOC);
		}

		// scale the scroll distance to a fraction of the view width
		proportionFactor /= timeMachine.viewWidth;
		
		//Limit the factor for YEAR scrolling
		if(timeMachine.span == TimeMachine.Span.YEAR) {
			// Clamps YEAR steps to plus or minus 1/73 of the view width per event. For example, a
			// 30 px move on a 1000 px view gives 0.03, which is clamped to about 0.0137.
			if(proportionFactor < 0f) {
				proportionFactor = Math.max(proportionFactor, -1f / 73f);
			}
			else {
				proportionFactor = Math.min(proportionFactor, 1f /73f);
			}
		}

		// The tiers test the raw pixel distance. Above 5 px, onScroll is called for any span,
		// while the other tiers only cover HOUR, DAY and YEAR, so any other span sends nothing
		// there.
		if (Math.abs(stepDistance) > 15) {
			switch (timeMachine.span) {
			    case HOUR:
				    timeMachine.onScroll(proportionFactor * 1.5f);
				    break;
			    case DAY:
				    timeMachine.onScroll(proportionFactor * 1.5f);
				    break;
			    case YEAR:
				    timeMachine.onScroll(proportionFactor * 3f);
				    break;
			}
		} else if (Math.abs(stepDistance) > 5) {
			timeMachine.onScroll(proportionFactor);
		} else if (Math.abs(stepDistance) > 2) {
			switch (timeMachine.span) {
			    case HOUR:
				    timeMachine.onScroll(proportionFactor * 0.7f);
				    break;
			    case DAY:
				    timeMachine.onScroll(proportionFactor * 0.7f);
				    break;
			    case YEAR:
				    timeMachine.onScroll(proportionFactor * 0.7f);
				    break;
			}

		} else {
			switch (timeMachine.span) {
			    case HOUR:
				    timeMachine.onScroll(proportionFactor * 0.7f);
				    break;
			    case DAY:
				    timeMachine.onScroll(proportionFactor * 0.5f);
				    break;
			    case YEAR:
				    timeMachine.onScroll(proportionFactor * 0.7f);
				    break;
			}
		}

		// Cleared after the first event so that later events in the gesture use their real
		// distance to pick a tier.
		firstScroll = false;
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A tap left of the horizontal middle steps backward, and any other tap steps forward.
		final boolean backward = e.getX() < timeMachine.viewWidth / 2f;
		long delta = 0;
		switch (timeMachine.span) {
		    case HOUR:
			    delta = backward ? -60 * 1000 : 60 * 1000;
			    break;
		    case DAY:
			    delta = backward ? -60 * 60 * 1000 : 60 * 60 * 1000;
			    break;
		    case YEAR:
			    delta = backward ? -24 * 60 * 60 * 1000 : 24 * 60 * 60 * 1000;
			    break;
		}

		// The second argument is true only in CLOCK mode. For a span other than HOUR, DAY or YEAR,
		// delta stays 0 and the current time is set again.
		if(timeMachine.getTimeKeepingMode() == TimeMachine.TimeKeepingMode.CLOCK) {
			timeMachine.setTimeInternal(timeMachine.currentMillis + delta, true );
		}
		else {
			timeMachine.setTimeInternal(timeMachine.currentMillis + delta, false );
		}
		return true;
	}
	
	/**
	 * Converts the animator's cumulative fraction into per-frame increments. With a distance of -2
	 * and frames at 0.3 and then 0.5, it sends -0.6 and then -0.4. The increments add up to the
	 * full distance only if the animation reaches 1, so a fling cancelled by onDown applies just
	 * part of it.
	 */
	class FlingUpdateListener implements ValueAnimator.AnimatorUpdateListener {
		float distance = 0f;
		float lastValue = 0f;
		public void setDistance(float distance) {
			this.distance = distance;
			this.lastValue = 0f;
		}
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			final float newValue = ((Float) animation.getAnimatedValue());
			final float scaledTarget = newValue * distance;
			final float scaledPlusOffset = scaledTarget - lastValue;
			timeMachine.onScroll(scaledPlusOffset);
			lastValue = scaledTarget;
		}
	}
}

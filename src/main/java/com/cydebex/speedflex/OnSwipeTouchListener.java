/*
 * Feeds every touch event of a view into a GestureDetector. Its listener calls four empty hooks
 * that subclasses override: press, tap, and upward or downward swipe.
 */
package com.cydebex.speedflex;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches into gestures: a press calls onTouchDown, a tap onClick, and a mainly vertical
 * fling onSwipeTop (upwards) or onSwipeBottom (downwards).
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	private static final int SWIPE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	protected final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector's answer is returned, so the view keeps receiving the rest of a gesture
		// only when a handler claims the down event.
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeTop() {
	}

	public void onSwipeBottom() {
	}

	public void onTouchDown() {
	}

	public void onClick() {
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			onTouchDown();
			// Returning true claims the gesture; otherwise the later move and up events would not
			// arrive.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			onClick();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// With no starting event there is nothing to measure the swipe from.
			if (e1 == null) {
				return false;
			}
			float diffY = e2.getY() - e1.getY();
			float diffX = e2.getX() - e1.getX();
			// Thresholds are in pixels and pixels per second. A drag of 150 down and 40 across at
			// enough speed calls onSwipeBottom, while 80 down does not count.
			if (Math.abs(diffY) > Math.abs(diffX) && Math.abs(diffY) > SWIPE_THRESHOLD
					&& Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
				if (diffY > 0) {
					onSwipeBottom();
				} else {
					onSwipeTop();
				}
				return true;
			}
			return false;
		}
	}
}

/*
 * Detects a one-finger long press: a down event starts a timer on a Handler, and if the pointer
 * stays within MAX_DISTANCE until MIN_TIME has passed, the runnable reports a confirmed press at
 * the down position. Moving too far, lifting early or adding a pointer ends the gesture and
 * reports failure, and onGestureEnded removes the pending timer so it cannot confirm a press that
 * has already failed.
 */
package com.renreria.ink.gestures;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.renreria.ink.utils.Logger;
import com.renreria.ink.utils.Utils;

public abstract class LongPressGestureDetector implements GestureDetector {
	
	private static final Logger logger = new Logger(LongPressGestureDetector.class);
	
	/**
	 * Slop radius in touch pixels: from (100,100), a move to (106,108) is exactly 10 and still
	 * counts, while (107,108) is about 10.6 and fails.
	 */
	private static final double MAX_DISTANCE = 10.0d;
	private static final long MIN_TIME = 700; // in millis
	
	private float x, y;
	private float lastX, lastY;
	private long ts;
	
	private boolean bInProgress;
	
	/**
	 * Built without a Looper argument, so the timer runs on the looper of the thread that
	 * constructs the detector.
	 */
	private Handler handler = new Handler();
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getPointerCount() == 1) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				x = event.getX();
				y = event.getY();
				ts = event.getEventTime();
				onGestureStarted();
			} else if (bInProgress && event.getAction() == MotionEvent.ACTION_MOVE) {
				lastX = event.getX();
				lastY = event.getY();
				double distance = Utils.calcDistance(x, y, lastX, lastY);
				if (distance > MAX_DISTANCE) {
					onGestureEnded();
					onLongPressFailed(lastX, lastY);
				}
			} else if (bInProgress && event.getAction() == MotionEvent.ACTION_UP) {
				onGestureEnded();
				onLongPressFailed(lastX, lastY);
			}
		} else {
			// Any multi-pointer event fails an active press at the down position.
			if (bInProgress) {
				onGestureEnded();
				onLongPressFailed(x, y);
			}
		}
		
		// Always returns false, so the view's own touch handling still receives every event.
		return false;
	}
	
	@Override
	public void onGestureEvent(MotionEvent e) {
		// Nothing to do here
	}

	@Override
	public boolean onGestureStarting() {
		return true;
	}

	@Override
	public void onGestureStarted() {
		bInProgress = true;
		// Resetting the last position to the down point stops a stale position from an earlier
		// press from failing the timer check.
		lastX = x;
		lastY = y;
		// Removing first keeps at most one timer pending.
		handler.removeCallbacks(longPressRunnable);
		handler.postDelayed(longPressRunnable, MIN_TIME);
	}

	@Override
	public void onGestureEnded() {
		bInProgress = false;
		handler.removeCallbacks(longPressRunnable);
	}
	
	// Fires after MIN_TIME; confirms the long press unless the pointer moved too far
	private Runnable longPressRunnable = new Runnable() {

		@Override
		public void run() {
			if (!bInProgress)
				return;
			
			// Zero in either coordinate skips the distance check.
			if (lastX > 0 && lastY > 0) {
				double distance = Utils.calcDistance(x, y, lastX, lastY);
				if (distance > MAX_DISTANCE) {
					onGestureEnded();
					onLongPressFailed(lastX, lastY);
					return;
				}
			}
			
			onGestureEnded();
			// Reports the down position, not the last move.
			onLongPressConfirmed(x, y);
		}
		
	};
	
	public abstract void onLongPressConfirmed(float x, float y);
	public abstract void onLongPressFailed(float x, float y);

}

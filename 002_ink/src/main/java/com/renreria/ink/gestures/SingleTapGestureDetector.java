package com.renreria.ink.gestures;

import android.view.MotionEvent;
import android.view.View;

import com.renreria.ink.utils.Logger;
import com.renreria.ink.utils.Utils;

/**
 * Gesture Detector responsible for detecting 'single tap' gestures.
 * 
 */
public abstract class SingleTapGestureDetector implements GestureDetector {

	private static final Logger logger = new Logger(SingleTapGestureDetector.class);

	/**
	 * A tap must lift within 4 units of the down point and within 150 ms; e.g. down at 1000 ms and
	 * up at 1140 ms, 3 units away, confirms; up at 1160 ms fails.
	 */
	private static final double MAX_DISTANCE = 4.0d;
	private static final long MAX_TIME = 150; // in millis

	private boolean bInProgress;
	private float x, y;
	private long ts;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getPointerCount() == 1) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				x = event.getX();
				y = event.getY();
				ts = event.getEventTime();
				onGestureStarted();
			} else if (bInProgress && ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_MOVE))) {
				float cx = event.getX();
				float cy = event.getY();
				long cts = event.getEventTime();
				double distance = Utils.calcDistance(x, y, cx, cy);
				long timeDelta = cts - ts;
				// Checked on every move too, so a slow or drifting press fails before the up
				// arrives, and the later up is ignored.
				if (distance > MAX_DISTANCE || timeDelta > MAX_TIME) {
					onGestureEnded();
					onSingleTapFailed(event);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					/* SINGLE TAP CONFIRMED */
					onGestureEnded();
					onSingleTapConfirmed(event);
				}
			}
		} else {
			// A second pointer fails the tap.
			if (bInProgress) {
				onGestureEnded();
				onSingleTapFailed(event);
			}
		}
		return false;
	}

	@Override
	public void onGestureEvent(MotionEvent e) {
		// Nothing to do here
	}

	@Override
	public void onGestureStarted() {
		bInProgress = true;
	}

	@Override
	public boolean onGestureStarting() {
		return true;
	}

	@Override
	public void onGestureEnded() {
		bInProgress = false;
	}

	/**
	 * Called when the single tap gesture is confirmed.
	 * 
	 * @param event
	 */
	public abstract void onSingleTapConfirmed(MotionEvent event);

	/**
	 * Called when user does not perform a single tap gesture based on
	 * parameters. Typically called when more than one pointer is touching the
	 * screen.
	 * 
	 * @param event
	 */
	public abstract void onSingleTapFailed(MotionEvent event);
}

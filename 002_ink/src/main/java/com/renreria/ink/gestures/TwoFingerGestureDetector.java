package com.renreria.ink.gestures;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.renreria.ink.utils.TouchUtils;

/**
 * Tracks a first and a second finger by pointer id. Stylus events are ignored. A third finger, or
 * lifting either tracked finger, ends the gesture. The prev fields hold values from the previous
 * move event.
 */
public abstract class TwoFingerGestureDetector implements GestureDetector {
	
	// The first and second "fingers" coordinates
	protected float fX, fY; // First finger
	protected float sX, sY; // Second finger

	// The first and second "fingers" coordinates when the second finger goes down
	protected float initFX, initFY; // First finger
	protected float initSX, initSY; // Second finger
	
	// The mid point when the second finger goes down
	protected float initialFocusPtX, initialFocusPtY;
	protected double initialDistance;

	// The first and second "fingers" coordinates upon the gesture start
	protected float startFX, startFY; // First finger
	protected float startSX, startSY; // Second finger
	
	// The point in which the gesture was started
	protected float startFocusPtX, startFocusPtY;
	protected double startDistance;

	// The id of the pointers
	protected int fPointerId;
	protected int sPointerId;

	protected boolean bInProgress;
	protected boolean bIsStarting;
	
	private Matrix matrix;
	
	// The span (distance between fingers) of the pinch
	protected double distance;
	
	protected double ptrUpDistance;
	protected float ptrUpMidX, ptrUpMidY;
	
	protected float canvasWidth, canvasHeight;
	
	protected double minScaleFactor;
	protected double maxScaleFactor;

	protected float prevFX, prevFY; // First finger
	protected float prevSX, prevSY; // Second finger
	
	protected float prevFocusPtX, prevFocusPtY;
	protected double prevDistance;
	
	public TwoFingerGestureDetector(float canvasWidth, float canvasHeight) {
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		// -1 means no finger is tracked; checks test for >= 0.
		this.fPointerId = -1;
		this.sPointerId = -1;
		bInProgress = false;
		bIsStarting = false;
		matrix = new Matrix();
		matrix.reset();
	}
	
	public float getLeft() {
		return Math.min(fX, sX);
	}
	
	public float getTop() {
		return Math.min(fY, sY);
	}
	
	public float getRight() {
		return Math.max(fX, sX);
	}
	
	public float getBottom() {
		return Math.max(fY, sY);
	}
	
	public float getLeft(float fX, float sX) {
		return Math.min(fX, sX);
	}
	
	public float getTop(float fY, float sY) {
		return Math.min(fY, sY);
	}
	
	public float getRight(float fX, float sX) {
		return Math.max(fX, sX);
	}
	
	public float getBottom(float fY, float sY) {
		return Math.max(fY, sY);
	}
	
	public float getStartFocusPtX() {
		// Midpoint of the start positions; e.g. fingers at (100,200) and (300,100) give (200,150).
		return getLeft(startFX, startSX) + (getRight(startFX, startSX) - getLeft(startFX, startSX)) / 2f;
	}
	
	public float getStartFocusPtY() {
		return getTop(startFY, startSY) + (getBottom(startFY, startSY) - getTop(startFY, startSY)) / 2f;
	}
	
	public float getFocusPtX() {
		return getLeft() + (getRight() - getLeft()) / 2f;
	}
	
	public float getFocusPtY() {
		return getTop() + (getBottom() - getTop()) / 2f;
	}

	public boolean isInProgress() {
		return bInProgress;
	}

	protected void onPerforming() {
		bInProgress = true;
	}
	
	private void savePoint() {
		prevFocusPtX = calcMidX();
		prevFocusPtY = calcMidY();
		prevDistance = calcDistance();

		prevFX = fX;
		prevFY = fY;
		prevSX = sX;
		prevSY = sY;
	}
	
	/**
	 * Start values are captured before onGestureStarted, and bInProgress is set only after it
	 * returns.
	 */
	public void tryStartGesture() {
		if (!bInProgress && onGestureStarting()) {
			startDistance = calcDistance();
			startFocusPtX = calcMidX();
			startFocusPtY = calcMidY();
			savePoint();
			startFX = fX;
			startFY = fY;
			startSX = sX;
			startSY = sY;
			onGestureStarted();
			bInProgress = true;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if (TouchUtils.isStylusEvent(event))
			return false;
		
		int action = event.getAction();
		int pointerId = event.getPointerId(event.getActionIndex());
		float x = event.getX(event.getActionIndex());
		float y = event.getY(event.getActionIndex());
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			fX = x;
			fY = y;
			fPointerId = pointerId;
			sPointerId = -1;
			break;
		}
		case MotionEvent.ACTION_UP: {
			fPointerId = -1;
			sPointerId = -1;
			if (bInProgress) {
				bInProgress = false;
				onGestureEnded();
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Both ids must be present; the point is saved after onGestureEvent so subclasses
			// compare against the previous event.
			if (fPointerId >= 0 && sPointerId >= 0 && GestureDetectorUtils.checkPointer(event, fPointerId) && GestureDetectorUtils.checkPointer(event, sPointerId)) {
				update(event);
				if (bInProgress) {
					onGestureEvent(event);
					savePoint();					
				}
				return bInProgress;
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			if (fPointerId >= 0 && GestureDetectorUtils.checkPointer(event, fPointerId)) {
				// A third finger ends the gesture
				if (sPointerId >= 0) {
					// onGestureEnded is called here even if no gesture had started.
					bInProgress = false;
					onGestureEnded();
					return true;
				}
				sPointerId = pointerId;
				// If either finger can't be found in the event, the gesture ends.
				if (!update(event)) {
					bInProgress = false;
					onGestureEnded();
					return true;
				}
				initialDistance = calcDistance();
				initialFocusPtX = calcMidX();
				initialFocusPtY = calcMidY();
				initFX = fX;
				initFY = fY;
				initSX = sX;
				initSY = sY;
				tryStartGesture();
				return bInProgress;
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			// After the second finger lifts, a new POINTER_DOWN can pair with the first; after the
			// first lifts, nothing restarts until a new ACTION_DOWN.
			if (fPointerId == pointerId || sPointerId == pointerId) {
				if (fPointerId == pointerId)
					fPointerId = -1;
				else
					sPointerId = -1;
				bInProgress = false;
				onGestureEnded();
				return true;
			}
			break;
		}
		}

		return false;
	}

	/**
	 * Leaves the coordinates unchanged and returns false unless both ids are present in the event.
	 */
	private boolean update(MotionEvent event) {
		if (fPointerId >= 0 && sPointerId >= 0 && GestureDetectorUtils.checkPointer(event, fPointerId) && GestureDetectorUtils.checkPointer(event, sPointerId)) {
			int fIdx = event.findPointerIndex(fPointerId);
			int sIdx = event.findPointerIndex(sPointerId);
			fX = event.getX(fIdx);
			fY = event.getY(fIdx);
			sX = event.getX(sIdx);
			sY = event.getY(sIdx);
			return true;
		}
		return false;
	}

	protected double calcDistance() {
		return Math.sqrt((sX - fX) * (sX - fX) + (sY - fY) * (sY - fY));
	}

	protected float calcMidX() {
		return (sX + fX) / 2.0f;
	}

	protected float calcMidY() {
		return (sY + fY) / 2.0f;
	}

	/**
	 * This is the translation of the original mid point (when the two fingers started),
	 * minus the current mid point (while the two fingers are moving).
	 */
	public float getFocusTx() {
		// Positive when the midpoint moved left; e.g. start 200 and now 180 give 20.
		return startFocusPtX - calcMidX();
	}

	/**
	 * This is the translation of the original mid point (when the two fingers started),
	 * minus the current mid point (while the two fingers are moving).
	 */
	public float getFocusTy() {
		return startFocusPtY - calcMidY();
	}
}

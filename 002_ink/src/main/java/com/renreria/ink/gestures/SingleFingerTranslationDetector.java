package com.renreria.ink.gestures;

import android.view.MotionEvent;
import android.view.View;

import com.renreria.ink.utils.TouchUtils;

/**
 * Implements scrolling - translation
 */
public abstract class SingleFingerTranslationDetector implements GestureDetector {
	
	// Current coordinates of the pointer (finger/stylus)
	private float x, y; 

	// Previous, reference coordinates of the pointer (finger/stylus)
	private float prevX, prevY; 
	
	protected int pointerId;
	protected boolean bInProgress;
	protected boolean bIsStarting;
	protected boolean bStylusAllowed = true;
	
	protected int translationPtrId;

	/**
	 * The canvas size is not used.
	 */
	public SingleFingerTranslationDetector(float canvasWidth, float canvasHeight) {
	}

	@Override
	public void onGestureEvent(MotionEvent event) {
		onTranslating(x - prevX, y - prevY);
	}

	@Override
	public boolean onGestureStarting() {
		return true;
	}

	@Override
	public void onGestureEnded() {
		// Nothing to do here
	}

	@Override
	public void onGestureStarted() {
		// Nothing to do here
	}
	

	/**
	 * Gets the current X coordinate of the pointer
	 * 
	 * @return Pointer X coordinate
	 */
	public float getX() {
		return x;
	}
	
	/**
	 * Gets the current Y coordinate of the pointer
	 * 
	 * @return Pointer Y coordinate
	 */
	public float getY() {
		return y;
	}

	
	/**
	 * Saving the point before starting makes the first move's offset relative to the down
	 * position; bInProgress is set only after onGestureStarted returns.
	 */
	public void tryStartGesture(MotionEvent event) {
		if (!bInProgress && event.getPointerCount() == 1 && onGestureStarting()) {
			translationPtrId = pointerId;
			savePoint();
			onGestureStarted();
			bInProgress = true;
		}
	}

	
	private void savePoint() {
		prevX = x;
		prevY = y;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// With bStylusAllowed false, stylus events are ignored entirely and leave the state
		// untouched.
		if (!bStylusAllowed && TouchUtils.isStylusEvent(event)) {
			return false;
		}
		
		int action = event.getAction();
		// Read at the action index; for ACTION_MOVE that is index 0, so the tracked pointer is
		// re-read below by its id.
		pointerId = event.getPointerId(event.getActionIndex());
		x = event.getX(event.getActionIndex());
		y = event.getY(event.getActionIndex());
		
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			if (!bInProgress) {
				tryStartGesture(event);
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			boolean bCallGestureEnd = bInProgress;
			bInProgress = false;
			if (bCallGestureEnd) {
				onGestureEnded();
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (bInProgress && GestureDetectorUtils.checkPointer(event, translationPtrId)) {
				int idx = event.findPointerIndex(translationPtrId);
				x = event.getX(idx);
				y = event.getY(idx);
				// onTranslating may call stop(); then the point is not saved and the event is not
				// consumed.
				if (bInProgress) {
					onGestureEvent(event);
					if (bInProgress) {
						savePoint();
						return true;
					}
				}
				return false;
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			// Lifting any other pointer leaves the translation running.
			if (bInProgress && translationPtrId == pointerId) {
				bInProgress = false;
				onGestureEnded();
				return true;
			}
			break;
		}
		}

		return false;
	}
	
	
	public void stop() {
		if (bInProgress) {
			onGestureEnded();
			bInProgress = false;
		}
	}
	
	public boolean isInProgress() {
		return bInProgress;
	}

	/**
	 * Tells the world that it is translating, and how much along each axe. 
	 * 
	 * @param offsetX Displacement along the X axe.
	 * @param offsetY Displacement along the Y axe.
	 */
	public abstract void onTranslating(float offsetX, float offsetY);
}

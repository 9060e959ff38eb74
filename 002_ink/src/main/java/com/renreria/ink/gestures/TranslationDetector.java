package com.renreria.ink.gestures;

import android.view.MotionEvent;

/**
 * Implements scrolling - translation
 */
public abstract class TranslationDetector extends TwoFingerGestureDetector {
	
	private float tx = 0, ty = 0;

	public TranslationDetector(float canvasWidth, float canvasHeight) {
		super(canvasWidth, canvasHeight);
	}

	@Override
	public void onGestureEvent(MotionEvent event) {
		// Offset of the finger midpoint since the previous event, saved after each call; e.g.
		// (100,100) to (110,95) gives (10,-5). Only reported while two fingers are tracked.
		tx = calcMidX() - prevFocusPtX;
		ty = calcMidY() - prevFocusPtY;
		onTranslating(tx, ty);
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
	 * Tells the world that it is translating, and how much along each axe. 
	 * 
	 * @param offsetX Displacement along the X axe.
	 * @param offsetY Displacement along the Y axe.
	 */
	public abstract void onTranslating(float offsetX, float offsetY);
}

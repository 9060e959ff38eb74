/*
 * Turns two-finger pinch moves into zoom steps: each move divides the current span by the span
 * saved after the previous event and reports that ratio around the gesture's starting midpoint.
 */
package com.renreria.ink.gestures;

import android.view.MotionEvent;

/**
 * Implements zooming - scaling relative to a center point 
 */
public abstract class ScaleDetector extends TwoFingerGestureDetector {
	
	private double scaleFactor = 1d;
	protected double sf;

	public ScaleDetector(float canvasWidth, float canvasHeight) {
		super(canvasWidth, canvasHeight);
	}

	@Override
	public boolean onGestureStarting() {
		return true;
	}

	@Override
	public void onGestureStarted() {
		// Nothing to do here
	}
	

	protected double getScaleFactor() {
		return scaleFactor;
	}

	protected double getSf() {
		return sf;
	}

	@Override
	public void onGestureEvent(MotionEvent event) {
		double distance = calcDistance();
		// Fingers on one spot give a zero span, so this reports 1 instead of dividing by zero.
		if (prevDistance == 0) {
			sf = 1d;
		} else {
			sf = distance / prevDistance;
		}
		scaleFactor *= sf;
		onScaling(sf, getStartFocusPtX(), getStartFocusPtY());
	}


	public abstract void onScaling(double scaleFactor, float focusX, float focusY);
}

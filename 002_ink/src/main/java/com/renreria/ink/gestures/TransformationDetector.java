/*
 * Derives scale, pan and rotation from one two-finger move at a time, comparing the fingers with
 * the positions the base class saved after the previous event. It reports the span ratio, the
 * midpoint shift and the signed angle change together in a single onTransforming call, pivoted at
 * the gesture's starting midpoint.
 */
package com.renreria.ink.gestures;

import android.view.MotionEvent;

public abstract class TransformationDetector extends TwoFingerGestureDetector {
	
	private double scaleFactor = 1d;
	
	protected double sf;

	// Translation since the previous event
	private float tx = 0, ty = 0;

	// Current angle
	protected double angle = 0;

	public TransformationDetector(float canvasWidth, float canvasHeight) {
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
		// Scaling
		double distance = calcDistance();
		if (prevDistance == 0) {
			sf = 1d;
		} else {
			sf = distance / prevDistance;
		}
		scaleFactor *= sf;
		
		// Translating
		tx = calcMidX() - prevFocusPtX;
		ty = calcMidY() - prevFocusPtY;

		// Rotating 
		double nowAngle = Math.atan2(fY - sY, fX - sX);
		double prevAngle = Math.atan2(prevFY - prevSY, prevFX - prevSX);
		angle = nowAngle - prevAngle;  
		// Wraps the difference into -π..π so that crossing the atan2 seam counts as a small turn:
		// going from 170° to -170° gives -340°, which wraps to +20°.
		if (angle > Math.PI)
			angle -= 2 * Math.PI;
		else if (angle < -Math.PI)
			angle += 2 * Math.PI;
		
		onTransforming(sf, tx, ty, (float) Math.toDegrees(angle), getStartFocusPtX(), getStartFocusPtY());
	}


	/**
	 *  angle is given in degrees.
	 */
	public abstract void onTransforming(double scale, float translationX, float translationY, float angle, float pivotX, float pivotY);
}

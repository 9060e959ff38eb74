package com.renreria.ink.gestures;

import android.view.MotionEvent;

/**
 * Implements rotation
 */
public abstract class RotationDetector extends TwoFingerGestureDetector {
	
	// Current angle
	protected double angle;

	public RotationDetector(float canvasWidth, float canvasHeight) {
		super(canvasWidth, canvasHeight);
		angle = 0;
	}

	@Override
	public boolean onGestureStarting() {
		return true;
	}

	@Override
	public void onGestureStarted() {
		// Nothing to do here
	}
	

	@Override
	public void onGestureEvent(MotionEvent event) {
		// Angle of the line from second to first finger, now and at the previous event; the
		// difference is the rotation since that event, in radians.
		double nowAngle = Math.atan2(fY - sY, fX - sX);
		double prevAngle = Math.atan2(prevFY - prevSY, prevFX - prevSX);
		angle = nowAngle - prevAngle;  
		if (angle > Math.PI)
			angle -= 2 * Math.PI;
		else if (angle < -Math.PI)
			angle += 2 * Math.PI;
		
		// The pivot stays at the finger midpoint from the gesture start.
		onRotating((float) Math.toDegrees(angle), getStartFocusPtX(), getStartFocusPtY());
	}


	/**
	 *  Called with the rotation since the previous event.
	 *  
	 *  @param angle The angle in degrees.
	 *  @param pivotX The X coordinate of the rotation pivot.
	 *  @param pivotY The Y coordinate of the rotation pivot.
	 */
	public abstract void onRotating(float angle, float pivotX, float pivotY);
}

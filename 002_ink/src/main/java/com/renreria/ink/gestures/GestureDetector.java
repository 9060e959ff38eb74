package com.renreria.ink.gestures;

import android.view.MotionEvent;
import android.view.View;

/**
 * GestureDetector interface
 */
public interface GestureDetector extends View.OnTouchListener {
	/**
	 * Is starting or not? If not, the gesture will not be called.
	 * 
	 * @return Returns true if the gesture start has been handled otherwise
	 *         returns false.
	 */
	public abstract boolean onGestureStarting();

	/**
	 * Called when gesture starting. You should implement this method as needed
	 * for your gesture.
	 */
	public abstract void onGestureStarted();

	/** Called when a gesture event is performed. */
	public abstract void onGestureEvent(MotionEvent e);

	/** Called when a gesture ends. */
	public abstract void onGestureEnded();
}

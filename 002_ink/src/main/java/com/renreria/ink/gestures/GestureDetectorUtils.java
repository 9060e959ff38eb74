package com.renreria.ink.gestures;

import android.view.MotionEvent;

/**
 * Helpers shared by the gesture detectors.
 */
public class GestureDetectorUtils {

	/**
	 * @return true when the pointer with the given id is in the event.
	 */
	public static boolean checkPointer(MotionEvent event, int id) {
		return event.findPointerIndex(id) >= 0;
	}
}

package com.renreria.ink.utils;

import android.view.MotionEvent;

/**
 * Touch input helpers.
 */
public class TouchUtils {

	/**
	 * @return True if the pointer of the event's action is a stylus (or its eraser end).
	 */
	public static boolean isStylusEvent(MotionEvent event) {
		int toolType = event.getToolType(event.getActionIndex());
		return toolType == MotionEvent.TOOL_TYPE_STYLUS || toolType == MotionEvent.TOOL_TYPE_ERASER;
	}
}

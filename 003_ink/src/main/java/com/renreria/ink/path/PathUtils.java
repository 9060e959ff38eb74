package com.renreria.ink.path;

import android.graphics.Matrix;
import android.view.MotionEvent;

import java.nio.FloatBuffer;

public class PathUtils {
	/**
	 * This method transform {@link android.view.MotionEvent#getAction()} from
	 * {@link android.view.MotionEvent} to {@link com.renreria.ink.path.PathUtils.Phase} value
	 * @param event MotionEvent that will be converted to {@link com.renreria.ink.path.PathUtils.Phase}
	 * @return Phase value or {@link com.renreria.ink.path.PathUtils.Phase#UNKNOWN} if action is not {@link MotionEvent#ACTION_DOWN},
	 *  {@link MotionEvent#ACTION_MOVE} or {@link MotionEvent#ACTION_UP}
	 * @see Phase#BEGIN
	 * @see Phase#MOVE
	 * @see Phase#END
	 * @see Phase#UNKNOWN
	 */
	public static Phase getPhaseFromMotionEvent(MotionEvent event){
		// getAction is not masked, so ACTION_CANCEL, pointer actions and any value carrying
		// pointer index bits all map to UNKNOWN.
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				return Phase.BEGIN;
			case MotionEvent.ACTION_MOVE:
				return Phase.MOVE;
			case MotionEvent.ACTION_UP:
				return Phase.END;
			default: return Phase.UNKNOWN;
		}
	}

	/**
	 * Phase of a path input: begin, move, end or unknown.
	 */
	public enum Phase{
		BEGIN((byte)1),
		MOVE((byte)2),
		END((byte)3),
		UNKNOWN((byte)0);
		private Phase(byte value){
			this.value = value;
		}

		private byte value;

		public byte getValue(){
			return value;
		}
	}
	/**
	 * size is counted in floats, and a trailing partial point is skipped. The third float is
	 * scaled only when the stride exceeds 2 and no default radius is given (NaN).
	 */
	public static void scalePath(FloatBuffer pathBuffer, float scale, int size, int stride, float defaultRadius){
		for (int i = 0; i < size / stride; i++) {
			for (int p =  0; p < stride;p++) {
				int index = i * stride + p;
				// scale X, Y and, when no default radius is given, the width
				if (p < 2 || (stride > 2 && p == 2 && Float.isNaN(defaultRadius))) {
					pathBuffer.put(index, pathBuffer.get(index) * scale);
				}
			}
		}
	}

	public static void transformPathCoordinates(FloatBuffer pathBuffer, int size, int stride, Matrix transformation) {
		float[] point = new float[2];
		// Only x and y are mapped; width and other properties keep their values.
		for (int i = 0; i < size / stride; i++) {
			int index = i * stride;
			point[0] = pathBuffer.get(index);
			point[1] = pathBuffer.get(index + 1);
			transformation.mapPoints(point);
			pathBuffer.put(index, point[0]);
			pathBuffer.put(index + 1, point[1]);
		}
	}
}

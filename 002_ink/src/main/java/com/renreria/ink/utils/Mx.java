package com.renreria.ink.utils;

import android.graphics.Matrix;

/**
 * Matrix helpers.
 */
public class Mx {

	/**
	 * @return the length the matrix gives a unit vector along the X axis.
	 */
	public static float getScaleFactorX(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
	}
}

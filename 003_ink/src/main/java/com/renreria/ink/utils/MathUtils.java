package com.renreria.ink.utils;

/**
 * Math helpers for the Android parts.
 */
public class MathUtils {

	/**
	 * @param m 3x3 matrix values in row-major order, as android.graphics.Matrix.getValues gives them.
	 * @return The determinant of the matrix.
	 */
	public static float matrixDeterminant(float[] m) {
		return m[0] * (m[4] * m[8] - m[5] * m[7])
				- m[1] * (m[3] * m[8] - m[5] * m[6])
				+ m[2] * (m[3] * m[7] - m[4] * m[6]);
	}
}

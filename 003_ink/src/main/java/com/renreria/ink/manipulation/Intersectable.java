/*
 * Exposes a path as the point buffer, size, stride, width, and start and end values that
 * BoundaryBuilder.addPath takes, plus its bounds.
 */
package com.renreria.ink.manipulation;

import android.graphics.RectF;

import java.nio.FloatBuffer;

public interface Intersectable{

	public FloatBuffer getPoints();
	public int getSize();
	public int getStride();
	public float getWidth();
	public float getStartValue();
	public float getEndValue();
	public FloatBuffer getSegmentsBounds();
	public RectF getBounds();
}

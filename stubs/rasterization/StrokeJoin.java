/*
 * Stand-in for the GPU renderer's stroke join (see InkCanvas): the last control points and the
 * coverage of the stroke so far, and the area the last drawStroke touched.
 */
package com.renreria.ink.rasterization;

import com.renreria.ink.geometry.WRect;

public class StrokeJoin {

	/**
	 * The last control point drawn; infinite when the join holds nothing, so the next drawStroke
	 * starts a new stroke.
	 */
	public static class Point {
		private float x = Float.POSITIVE_INFINITY;
		private float y = Float.POSITIVE_INFINITY;

		public void setInf() {
			x = Float.POSITIVE_INFINITY;
			y = Float.POSITIVE_INFINITY;
		}

		public boolean isInf() {
			return Float.isInfinite(x) || Float.isInfinite(y);
		}

		void set(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	private final Point lastPoint = new Point();
	private final WRect dirtyArea = new WRect();
	/** The last (up to three) control points drawn, which the next segments need. */
	float[][] history = new float[0][];
	/** The coverage (0 to 1) that the stroke so far left on each pixel, by pixel index. */
	java.util.HashMap<Integer, Float> coverage = new java.util.HashMap<>();
	private boolean useSeed;
	private int seed;

	public void reset() {
		lastPoint.setInf();
		dirtyArea.setNaN();
		history = new float[0][];
		coverage.clear();
	}

	public void copy(StrokeJoin join) {
		lastPoint.set(join.lastPoint.x, join.lastPoint.y);
		dirtyArea.set(join.dirtyArea);
		history = join.history;
		coverage = new java.util.HashMap<>(join.coverage);
		useSeed = join.useSeed;
		seed = join.seed;
	}

	public WRect getDirtyArea() {
		return dirtyArea;
	}

	public Point getLastPoint() {
		return lastPoint;
	}

	public void setUseSeed(boolean useSeed) {
		this.useSeed = useSeed;
	}

	public void setSeed(int seed) {
		this.seed = seed;
	}
}

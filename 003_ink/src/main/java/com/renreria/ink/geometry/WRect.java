package com.renreria.ink.geometry;

/**
 * Rectangle of x, y, width and height. A rectangle with NaN values is empty: a union with it keeps
 * the other rectangle and an intersection with it stays empty.
 */
public class WRect {

	private float x = Float.NaN;
	private float y = Float.NaN;
	private float width = Float.NaN;
	private float height = Float.NaN;

	/** Creates an empty (NaN) rectangle. */
	public WRect() {
	}

	public void set(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void set(WRect rect) {
		set(rect.x, rect.y, rect.width, rect.height);
	}

	public void setNaN() {
		set(Float.NaN, Float.NaN, Float.NaN, Float.NaN);
	}

	public boolean isNaN() {
		return Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(width) || Float.isNaN(height);
	}

	/**
	 * Grows this rectangle to hold the given one too.
	 */
	public void union(WRect rect) {
		if (rect.isNaN()) {
			return;
		}
		if (isNaN()) {
			set(rect);
			return;
		}
		float left = Math.min(x, rect.x);
		float top = Math.min(y, rect.y);
		float right = Math.max(getRight(), rect.getRight());
		float bottom = Math.max(getBottom(), rect.getBottom());
		set(left, top, right - left, bottom - top);
	}

	/**
	 * Shrinks this rectangle to its overlap with the given one; no overlap leaves it empty (NaN).
	 */
	public void intersect(float x, float y, float width, float height) {
		if (isNaN() || Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(width) || Float.isNaN(height)) {
			setNaN();
			return;
		}
		float left = Math.max(this.x, x);
		float top = Math.max(this.y, y);
		float right = Math.min(getRight(), x + width);
		float bottom = Math.min(getBottom(), y + height);
		if (right <= left || bottom <= top) {
			setNaN();
		} else {
			set(left, top, right - left, bottom - top);
		}
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public float getRight() {
		return x + width;
	}

	public float getBottom() {
		return y + height;
	}
}

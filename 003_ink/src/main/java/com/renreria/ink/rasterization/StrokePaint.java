package com.renreria.ink.rasterization;

import android.graphics.Color;

/**
 * Colour, width, alpha, round caps and brush used to draw a stroke.
 */
public class StrokePaint {

	private int color = Color.BLACK;
	/** NaN means that each point carries its own width. */
	private float width = 1.0f;
	/** NaN means that each point carries its own alpha. */
	private float alpha = 1.0f;
	private boolean roundCapBeginning = true;
	private boolean roundCapEnding = true;
	private StrokeBrush strokeBrush;

	public void copy(StrokePaint paint) {
		this.color = paint.color;
		this.width = paint.width;
		this.alpha = paint.alpha;
		this.roundCapBeginning = paint.roundCapBeginning;
		this.roundCapEnding = paint.roundCapEnding;
		this.strokeBrush = paint.strokeBrush;
	}

	/**
	 * @param color ARGB colour; its alpha byte becomes the paint's alpha.
	 */
	public void setColor(int color) {
		this.color = color;
		this.alpha = (color >>> 24) / 255.0f;
	}

	/**
	 * @return ARGB colour with the paint's alpha (opaque when the alpha is per point).
	 */
	public int getColor() {
		float a = Float.isNaN(alpha) ? 1.0f : alpha;
		return (Math.round(a * 255) << 24) | (color & 0xffffff);
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getWidth() {
		return width;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public float getAlphaAsFloat() {
		return alpha;
	}

	/** Takes the width from each point. */
	public void useVariableWidth() {
		this.width = Float.NaN;
	}

	/** Takes the alpha from each point. */
	public void useVariableAlpha() {
		this.alpha = Float.NaN;
	}

	public boolean hasVariableWidth() {
		return Float.isNaN(width);
	}

	public boolean hasVariableAlpha() {
		return Float.isNaN(alpha);
	}

	/** Floats a point holds when drawn with this paint: x, y, and the variable width and alpha. */
	int getPointStride() {
		return 2 + (hasVariableWidth() ? 1 : 0) + (hasVariableAlpha() ? 1 : 0);
	}

	public void setRoundCaps(boolean beginning, boolean ending) {
		this.roundCapBeginning = beginning;
		this.roundCapEnding = ending;
	}

	public void setRoundCapBeginning(boolean roundCapBeginning) {
		this.roundCapBeginning = roundCapBeginning;
	}

	public void setRoundCapEnding(boolean roundCapEnding) {
		this.roundCapEnding = roundCapEnding;
	}

	public void setStrokeBrush(StrokeBrush strokeBrush) {
		this.strokeBrush = strokeBrush;
	}

	public StrokeBrush getStrokeBrush() {
		return strokeBrush;
	}
}

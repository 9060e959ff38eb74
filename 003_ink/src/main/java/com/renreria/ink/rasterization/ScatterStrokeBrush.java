package com.renreria.ink.rasterization;

import android.graphics.Point;

/**
 * A brush that scatters particles along the stroke: each particle is the shape texture filled
 * from the fill texture, placed every spacing and moved sideways up to scattering.
 */
public class ScatterStrokeBrush extends StrokeBrush {

	private boolean rotateAlongTrajectory;
	private boolean rotateRandom;
	private boolean randomizeFill;
	private float spacing;
	private float scattering;
	private String fillTextureFilename;
	private String shapeTextureFilename;
	private int fillTextureId;
	private int shapeTextureId;
	private Point fillTextureSize;

	/**
	 * @param randomizeFill whether each particle takes the fill texture from a random offset.
	 */
	public ScatterStrokeBrush(boolean randomizeFill) {
		this.randomizeFill = randomizeFill;
	}

	public boolean isRotateAlongTrajectory() {
		return rotateAlongTrajectory;
	}

	public void setRotateAlongTrajectory(boolean rotateAlongTrajectory) {
		this.rotateAlongTrajectory = rotateAlongTrajectory;
	}

	public boolean isRotateRandom() {
		return rotateRandom;
	}

	public void setRotateRandom(boolean rotateRandom) {
		this.rotateRandom = rotateRandom;
	}

	public boolean isRandomizeFill() {
		return randomizeFill;
	}

	public void setRandomizeFill(boolean randomizeFill) {
		this.randomizeFill = randomizeFill;
	}

	public float getSpacing() {
		return spacing;
	}

	public void setSpacing(float spacing) {
		this.spacing = spacing;
	}

	public float getScattering() {
		return scattering;
	}

	public void setScattering(float scattering) {
		this.scattering = scattering;
	}

	public String getFillTextureFilename() {
		return fillTextureFilename;
	}

	public void setFillTextureFilename(String fillTextureFilename) {
		this.fillTextureFilename = fillTextureFilename;
	}

	public String getShapeTextureFilename() {
		return shapeTextureFilename;
	}

	public void setShapeTextureFilename(String shapeTextureFilename) {
		this.shapeTextureFilename = shapeTextureFilename;
	}

	public int getFillTextureId() {
		return fillTextureId;
	}

	public void setFillTextureId(int fillTextureId) {
		this.fillTextureId = fillTextureId;
	}

	public int getShapeTextureId() {
		return shapeTextureId;
	}

	public void setShapeTextureId(int shapeTextureId) {
		this.shapeTextureId = shapeTextureId;
	}

	/**
	 * @return The fill texture's width and height in pixels, or null before it is set.
	 */
	public Point getFillTextureSize() {
		return fillTextureSize;
	}

	public void setFillTextureSize(Point fillTextureSize) {
		this.fillTextureSize = fillTextureSize;
	}
}

/*
 * Stand-in for the GPU renderer's layer (see InkCanvas): an ARGB int array, not premultiplied, row
 * by row from the top. Its colour texture is an id through which OpenGLUtils loads bitmaps into it.
 */
package com.renreria.ink.rasterization;

import com.renreria.ink.utils.OpenGLUtils;

public class Layer implements Disposable {

	private int width;
	private int height;
	private final int colorTexture;
	private boolean disposed;
	int[] pixels = new int[0];

	public Layer(String name) {
		this.colorTexture = OpenGLUtils.generateTexture(this);
	}

	public void init(InkCanvas canvas, int width, int height, float scale, boolean flag) {
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	/**
	 * As init; the layer stands for the given framebuffer.
	 */
	public void initWithFramebuffer(InkCanvas canvas, int width, int height, float scale, int framebuffer) {
		init(canvas, width, height, scale, false);
		OpenGLUtils.attachFramebuffer(framebuffer, this);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getColorTexture() {
		return colorTexture;
	}

	/**
	 * @return The layer's ARGB pixels, row by row from the top.
	 */
	public int[] getPixels() {
		return pixels;
	}

	public int getPixel(int x, int y) {
		return pixels[y * width + x];
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}

	@Override
	public void dispose() {
		disposed = true;
		width = 0;
		height = 0;
		pixels = new int[0];
	}
}

/*
 * Stand-in for the EGL rendering context (no EGL): the window surface's framebuffer is a layer (see
 * OpenGLUtils), and swap presents its pixels as a frame that can be read back.
 */
package com.renreria.ink.rendering;

import com.renreria.ink.rasterization.Layer;
import com.renreria.ink.utils.OpenGLUtils;

public class RenderingContext {

	/**
	 * The EGL config asked for; the stand-in has a single one.
	 */
	public static class EGLConfigSpecification {
	}

	private static RenderingContext current;

	private Object surface;
	private int framebuffer;
	private int[] presentedPixels = new int[0];

	public RenderingContext(EGLConfigSpecification configSpecification) {
	}

	/**
	 * Creates the window surface for the native surface (a Surface, SurfaceHolder or SurfaceTexture)
	 * and makes this context current, with the surface's framebuffer bound.
	 */
	public void createSurface(Object surface) {
		this.surface = surface;
		this.framebuffer = OpenGLUtils.generateFramebuffer();
		current = this;
	}

	public void destroySurface() {
		surface = null;
		if (current == this) {
			current = null;
		}
	}

	public boolean hasSurface() {
		return surface != null;
	}

	/**
	 * @return The context made current last, or null.
	 */
	public static RenderingContext getCurrent() {
		return current;
	}

	/**
	 * @return The framebuffer of the window surface.
	 */
	public int getFramebuffer() {
		return framebuffer;
	}

	/**
	 * Presents the framebuffer of the window surface: GL's framebuffer rows run from the bottom, so
	 * the presented frame holds them turned over, row by row from the top.
	 */
	public void swap() {
		Layer layer = OpenGLUtils.getFramebufferLayer(framebuffer);
		if (surface == null || layer == null) {
			return;
		}
		int width = layer.getWidth(), height = layer.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			System.arraycopy(layer.getPixels(), (height - 1 - y) * width, pixels, y * width, width);
		}
		presentedPixels = pixels;
	}

	/**
	 * @return The ARGB pixels of the frame presented last, row by row from the top.
	 */
	public int[] getPresentedPixels() {
		return presentedPixels;
	}
}

/*
 * Stand-in for the GL texture and framebuffer helpers (no GL): textures and framebuffers are ids;
 * a bitmap loaded into a layer's colour texture goes into the layer, other textures keep nothing.
 */
package com.renreria.ink.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renreria.ink.rasterization.Layer;
import com.renreria.ink.rendering.RenderingContext;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class OpenGLUtils {

	private static int nextId = 1;
	private static final Map<Integer, WeakReference<Layer>> layerTextures = new HashMap<>();
	private static final Map<Integer, WeakReference<Layer>> framebufferLayers = new HashMap<>();

	/**
	 * @return A new texture id.
	 */
	public static synchronized int generateTexture(boolean mipmaps) {
		return nextId++;
	}

	/**
	 * @return A new texture id, the layer's colour texture.
	 */
	public static synchronized int generateTexture(Layer layer) {
		int id = generateTexture(false);
		layerTextures.put(id, new WeakReference<>(layer));
		return id;
	}

	/**
	 * @return A new framebuffer id.
	 */
	public static synchronized int generateFramebuffer() {
		return nextId++;
	}

	/**
	 * Makes the layer the one standing for the framebuffer.
	 */
	public static synchronized void attachFramebuffer(int framebuffer, Layer layer) {
		framebufferLayers.put(framebuffer, new WeakReference<>(layer));
	}

	/**
	 * @return The layer standing for the framebuffer, or null.
	 */
	public static synchronized Layer getFramebufferLayer(int framebuffer) {
		WeakReference<Layer> layer = framebufferLayers.get(framebuffer);
		return layer == null ? null : layer.get();
	}

	/**
	 * @return The framebuffer bound: that of the current context's window surface, or 0.
	 */
	public static int getFramebufferBinding() {
		RenderingContext context = RenderingContext.getCurrent();
		return context == null ? 0 : context.getFramebuffer();
	}

	/**
	 * @return A new texture id for the bitmap.
	 */
	public static int bitmapToOpenGL(Bitmap bitmap, int filter, int wrap) {
		return generateTexture(false);
	}

	/**
	 * Loads the bitmap into the texture; a layer's texture takes it stretched over the layer.
	 */
	public static synchronized void bitmapToOpenGL(Bitmap bitmap, int texId, int filter, int wrap) {
		WeakReference<Layer> reference = layerTextures.get(texId);
		Layer layer = reference == null ? null : reference.get();
		if (layer == null) {
			return;
		}
		int width = layer.getWidth(), height = layer.getHeight();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				layer.getPixels()[y * width + x] = bitmap.getPixel(x * bitmap.getWidth() / width, y * bitmap.getHeight() / height);
			}
		}
	}

	/**
	 * Loads the bitmap of the asset file (in the location folder, or the assets' root for null)
	 * into the texture; mipmap levels are not kept.
	 */
	public static void generateMipmaps(Context context, String file, String location, int texId, int filter, int wrap) throws IOException {
		try (InputStream stream = Utils.openFile(context, file, location)) {
			bitmapToOpenGL(BitmapFactory.decodeStream(stream), texId, filter, wrap);
		}
	}
}

package com.renreria.ink.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Buffer, colour and file helpers of the Android parts.
 */
public class Utils {

	/** Turns on the buffer dumps of {@link #dumpBuffer}. */
	private static final boolean DUMP_BUFFERS = false;
	private static final Logger logger = new Logger(Utils.class, DUMP_BUFFERS);

	/**
	 * @param size number of floats.
	 * @return A direct float buffer in native byte order holding size floats.
	 */
	public static FloatBuffer createNativeFloatBufferBySize(int size) {
		return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * Same as {@link #createNativeFloatBufferBySize(int)}.
	 */
	public static FloatBuffer createNativeFloatBuffer(int size) {
		return createNativeFloatBufferBySize(size);
	}

	/**
	 * @return A new direct float buffer holding the size floats of source from offset on.
	 */
	public static FloatBuffer createNativeFloatBuffer(FloatBuffer source, int offset, int size) {
		FloatBuffer buffer = createNativeFloatBufferBySize(size);
		copyFloatBuffer(source, buffer, offset, 0, size);
		return buffer;
	}

	/**
	 * @return buffer itself if it holds capacity floats, otherwise a new direct buffer of that
	 * capacity with the old buffer's floats copied in.
	 */
	public static FloatBuffer reallocNativeFloatBuffer(FloatBuffer buffer, int capacity) {
		if (buffer != null && buffer.capacity() >= capacity) {
			return buffer;
		}
		FloatBuffer newBuffer = createNativeFloatBufferBySize(capacity);
		if (buffer != null) {
			copyFloatBuffer(buffer, newBuffer, 0, 0, buffer.capacity());
		}
		return newBuffer;
	}

	/**
	 * Copies size floats from source at sourcePosition to destination at destinationPosition; the
	 * buffers' own positions are left as they are.
	 */
	public static void copyFloatBuffer(FloatBuffer source, FloatBuffer destination, int sourcePosition, int destinationPosition, int size) {
		for (int i = 0; i < size; i++) {
			destination.put(destinationPosition + i, source.get(sourcePosition + i));
		}
	}

	/**
	 * @return A direct byte buffer in native byte order holding length bytes of bytes from offset on.
	 */
	public static ByteBuffer createNativeByteBuffer(byte[] bytes, int offset, int length) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(length).order(ByteOrder.nativeOrder());
		buffer.put(bytes, offset, length);
		buffer.rewind();
		return buffer;
	}

	public static double calcDistance(double x1, double y1, double x2, double y2) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * 0xAARRGGBB to 0xRRGGBBAA.
	 */
	public static int convertIntARGBColorToIntRGBAColor(int argb) {
		return (argb << 8) | (argb >>> 24);
	}

	/**
	 * 0xRRGGBBAA to 0xAARRGGBB.
	 */
	public static int convertIntRGBAColorToIntARGBColor(int rgba) {
		return (rgba >>> 8) | (rgba << 24);
	}

	/**
	 * Logs size floats of buffer from position on, one point of stride floats a line.
	 */
	public static void dumpBuffer(String message, FloatBuffer buffer, int position, int size, int stride) {
		if (!DUMP_BUFFERS) {
			return;
		}
		StringBuilder text = new StringBuilder(message);
		for (int i = 0; i < size; i++) {
			text.append(i % stride == 0 ? "\n" : ", ").append(buffer.get(position + i));
		}
		logger.e(text.toString());
	}

	/**
	 * Opens an asset.
	 * @param name file name of the asset
	 * @param location folder of the asset inside the assets, or null for the assets' root
	 */
	public static InputStream openFile(Context context, String name, String location) throws IOException {
		String path = (location == null || location.isEmpty()) ? name : location + "/" + name;
		return context.getAssets().open(path);
	}
}

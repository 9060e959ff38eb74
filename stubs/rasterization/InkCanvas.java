/*
 * Stand-in for the GPU renderer (no GL): layers are ARGB int arrays, strokes are round dabs along
 * Catmull-Rom segments, and layers are blended pixel by pixel inside the clip rectangle. Caps are
 * always round; the seed is unused.
 */
package com.renreria.ink.rasterization;

import android.graphics.Matrix;

import com.renreria.ink.geometry.WRect;

import java.nio.FloatBuffer;
import java.util.ArrayList;

public class InkCanvas {

	private int width;
	private int height;
	private Layer target;
	private WRect clip;

	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void glInit() {
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * @return A new cleared layer; a size of 0 takes the canvas's size.
	 */
	public Layer createLayer(int width, int height) {
		Layer layer = new Layer("layer");
		layer.init(this, width > 0 ? width : this.width, height > 0 ? height : this.height, 1.0f, true);
		return layer;
	}

	public void clearLayer(Layer layer) {
		java.util.Arrays.fill(layer.pixels, 0);
	}

	/**
	 * Clears the target inside the clip rectangle.
	 */
	public void clearColor() {
		int[] box = box(0, 0, target.getWidth(), target.getHeight());
		for (int y = box[1]; y < box[3]; y++) {
			for (int x = box[0]; x < box[2]; x++) {
				target.pixels[y * target.getWidth() + x] = 0;
			}
		}
	}

	/**
	 * Draws into the layer from now on; the clip rectangle stays as it is.
	 */
	public void setTarget(Layer layer) {
		this.target = layer;
	}

	public void setTarget(Layer layer, WRect clipRect) {
		setTarget(layer);
		setClipRect(clipRect);
	}

	/**
	 * Limits drawing to the rectangle (a NaN rectangle lets nothing through) until
	 * disableClipRect.
	 */
	public void setClipRect(WRect clipRect) {
		clip = new WRect();
		clip.set(clipRect);
	}

	public void disableClipRect() {
		clip = null;
	}

	/**
	 * Draws the stroke with the stride the paint implies: x, y, and its variable width and alpha.
	 */
	public void drawStroke(StrokePaint paint, StrokeJoin join, FloatBuffer points, int position, int size, float ts, float tf) {
		drawStroke(paint, join, points, position, size, paint.getPointStride(), ts, tf);
	}

	/**
	 * Draws the Catmull-Rom segments of the control points, after the join's last ones, from ts on
	 * the first segment to tf on the last. Where earlier parts of the stroke cover a pixel, only the
	 * coverage added to theirs is blended, so one stroke's parts don't stack alpha.
	 */
	public void drawStroke(StrokePaint paint, StrokeJoin join, FloatBuffer points, int position, int size, int stride, float ts, float tf) {
		join.getDirtyArea().setNaN();
		if (stride < 2) {
			return;
		}
		if (join.getLastPoint().isInf()) {
			join.history = new float[0][];
			join.coverage.clear();
		}
		int count = join.history.length + size / stride;
		float[][] cps = new float[count][];
		System.arraycopy(join.history, 0, cps, 0, join.history.length);
		for (int i = join.history.length; i < count; i++) {
			cps[i] = new float[stride];
			for (int p = 0; p < stride; p++) {
				cps[i][p] = points.get(position + (i - join.history.length) * stride + p);
			}
		}
		if (count == 0) {
			return;
		}
		int widthIndex = paint.hasVariableWidth() ? 2 : -1;
		int alphaIndex = paint.hasVariableAlpha() ? (widthIndex < 0 ? 2 : 3) : -1;

		ArrayList<float[]> dabs = new ArrayList<>();
		for (int i = 1; i + 2 < count; i++) {
			float t0 = i == 1 ? ts : 0;
			float t1 = i + 3 == count ? tf : 1;
			float[] p0 = cps[i - 1], p1 = cps[i], p2 = cps[i + 1], p3 = cps[i + 2];
			float w1 = widthIndex < 0 ? paint.getWidth() : p1[widthIndex];
			float w2 = widthIndex < 0 ? paint.getWidth() : p2[widthIndex];
			float a1 = alphaIndex < 0 ? paint.getAlphaAsFloat() : p1[alphaIndex];
			float a2 = alphaIndex < 0 ? paint.getAlphaAsFloat() : p2[alphaIndex];
			float length = (float) Math.hypot(p2[0] - p1[0], p2[1] - p1[1]) * (t1 - t0);
			float spacing = Math.max(0.5f, Math.min(w1, w2) / 8);
			int steps = Math.max(1, (int) Math.ceil(length / spacing));
			for (int s = 0; s <= steps; s++) {
				float t = t0 + (t1 - t0) * s / steps;
				dabs.add(new float[] {
						catmullRom(p0[0], p1[0], p2[0], p3[0], t),
						catmullRom(p0[1], p1[1], p2[1], p3[1], t),
						Math.max(0.5f, (w1 + (w2 - w1) * t) / 2),
						Math.min(1, Math.max(0, a1 + (a2 - a1) * t)) });
			}
		}

		join.history = java.util.Arrays.copyOfRange(cps, Math.max(0, count - 3), count);
		join.getLastPoint().set(cps[count - 1][0], cps[count - 1][1]);
		if (dabs.isEmpty()) {
			return;
		}

		// Coverage of the dabs: the largest alpha of any dab over each pixel, so overlapping dabs
		// don't darken the stroke.
		float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
		for (float[] dab : dabs) {
			left = Math.min(left, dab[0] - dab[2]);
			top = Math.min(top, dab[1] - dab[2]);
			right = Math.max(right, dab[0] + dab[2]);
			bottom = Math.max(bottom, dab[1] + dab[2]);
		}
		int x0 = Math.max(0, (int) Math.floor(left)), y0 = Math.max(0, (int) Math.floor(top));
		int x1 = Math.min(target.getWidth(), (int) Math.ceil(right)), y1 = Math.min(target.getHeight(), (int) Math.ceil(bottom));
		if (x1 <= x0 || y1 <= y0) {
			return;
		}
		int w = x1 - x0;
		float[] coverage = new float[w * (y1 - y0)];
		for (float[] dab : dabs) {
			int dx0 = Math.max(x0, (int) Math.floor(dab[0] - dab[2])), dx1 = Math.min(x1, (int) Math.ceil(dab[0] + dab[2]));
			int dy0 = Math.max(y0, (int) Math.floor(dab[1] - dab[2])), dy1 = Math.min(y1, (int) Math.ceil(dab[1] + dab[2]));
			for (int y = dy0; y < dy1; y++) {
				for (int x = dx0; x < dx1; x++) {
					float ex = x + 0.5f - dab[0], ey = y + 0.5f - dab[1];
					int index = (y - y0) * w + x - x0;
					if (ex * ex + ey * ey <= dab[2] * dab[2] && coverage[index] < dab[3]) {
						coverage[index] = dab[3];
					}
				}
			}
		}
		join.getDirtyArea().set(x0, y0, w, y1 - y0);

		int[] box = box(x0, y0, x1, y1);
		int rgb = paint.getColor() & 0xffffff;
		for (int y = box[1]; y < box[3]; y++) {
			for (int x = box[0]; x < box[2]; x++) {
				float a = coverage[(y - y0) * w + x - x0];
				int index = y * target.getWidth() + x;
				float before = join.coverage.getOrDefault(index, 0f);
				if (a > before) {
					join.coverage.put(index, a);
					int alpha = Math.round((a - before) / (1 - before) * 255);
					target.pixels[index] = blend((alpha << 24) | rgb, target.pixels[index], BlendMode.BLENDMODE_NORMAL);
				}
			}
		}
	}

	public void drawLayer(Layer layer, BlendMode blendMode) {
		drawLayer(layer, null, blendMode);
	}

	/**
	 * Composites the layer onto the target inside the clip rectangle.
	 * @param transform maps layer pixels to target pixels, or null for none
	 */
	public void drawLayer(Layer layer, Matrix transform, BlendMode blendMode) {
		float[] inverse = null;
		if (transform != null) {
			Matrix matrix = new Matrix();
			if (!transform.invert(matrix)) {
				return;
			}
			inverse = new float[9];
			matrix.getValues(inverse);
		}
		int[] source = layer.pixels.clone();
		int[] box = box(0, 0, target.getWidth(), target.getHeight());
		for (int y = box[1]; y < box[3]; y++) {
			for (int x = box[0]; x < box[2]; x++) {
				int sx = x, sy = y;
				if (inverse != null) {
					float px = x + 0.5f, py = y + 0.5f;
					float pw = inverse[6] * px + inverse[7] * py + inverse[8];
					sx = (int) Math.floor((inverse[0] * px + inverse[1] * py + inverse[2]) / pw);
					sy = (int) Math.floor((inverse[3] * px + inverse[4] * py + inverse[5]) / pw);
				}
				int color = sx >= 0 && sy >= 0 && sx < layer.getWidth() && sy < layer.getHeight() ? source[sy * layer.getWidth() + sx] : 0;
				int index = y * target.getWidth() + x;
				target.pixels[index] = blend(color, target.pixels[index], blendMode);
			}
		}
	}

	/**
	 * Fills the polygon of the points (x and y first in each point of stride floats) with the
	 * colour, even-odd, inside the clip rectangle.
	 */
	public void fillPath(FloatBuffer points, int size, int stride, int color, boolean flag) {
		int n = size / stride;
		int[] box = box(0, 0, target.getWidth(), target.getHeight());
		float[] crossings = new float[n];
		for (int y = box[1]; y < box[3]; y++) {
			float py = y + 0.5f;
			int found = 0;
			for (int i = 0; i < n; i++) {
				float ax = points.get(i * stride), ay = points.get(i * stride + 1);
				int j = (i + 1) % n;
				float bx = points.get(j * stride), by = points.get(j * stride + 1);
				if ((ay <= py) != (by <= py)) {
					crossings[found++] = ax + (py - ay) / (by - ay) * (bx - ax);
				}
			}
			java.util.Arrays.sort(crossings, 0, found);
			for (int k = 0; k + 1 < found; k += 2) {
				for (int x = Math.max(box[0], (int) Math.ceil(crossings[k] - 0.5f)); x < box[2] && x + 0.5f < crossings[k + 1]; x++) {
					int index = y * target.getWidth() + x;
					target.pixels[index] = blend(color, target.pixels[index], BlendMode.BLENDMODE_NORMAL);
				}
			}
		}
	}

	/**
	 * @return The box x0, y0, x1, y1 within the target and the clip rectangle.
	 */
	private int[] box(int x0, int y0, int x1, int y1) {
		x0 = Math.max(0, x0);
		y0 = Math.max(0, y0);
		x1 = Math.min(target.getWidth(), x1);
		y1 = Math.min(target.getHeight(), y1);
		if (clip != null) {
			if (clip.isNaN()) {
				return new int[] {0, 0, 0, 0};
			}
			x0 = Math.max(x0, (int) Math.floor(clip.getX()));
			y0 = Math.max(y0, (int) Math.floor(clip.getY()));
			x1 = Math.min(x1, (int) Math.ceil(clip.getRight()));
			y1 = Math.min(y1, (int) Math.ceil(clip.getBottom()));
		}
		return new int[] {x0, y0, x1, y1};
	}

	private static float catmullRom(float p0, float p1, float p2, float p3, float t) {
		return 0.5f * (2 * p1 + (p2 - p0) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t + (3 * p1 - p0 - 3 * p2 + p3) * t * t * t);
	}

	/**
	 * Blends the ARGB colours (not premultiplied).
	 */
	static int blend(int source, int destination, BlendMode blendMode) {
		if (blendMode == BlendMode.BLENDMODE_NORMAL_REVERSE) {
			return blend(destination, source, BlendMode.BLENDMODE_NORMAL);
		}
		if (blendMode == BlendMode.BLENDMODE_MULTIPLY_NO_ALPHA || blendMode == BlendMode.BLENDMODE_MULTIPLY_NO_ALPHA_INVERT) {
			boolean invert = blendMode == BlendMode.BLENDMODE_MULTIPLY_NO_ALPHA_INVERT;
			int result = 0;
			for (int shift = 0; shift < 32; shift += 8) {
				int s = (source >>> shift) & 0xff;
				int d = (destination >>> shift) & 0xff;
				result |= Math.round(d * (invert ? 255 - s : s) / 255f) << shift;
			}
			return result;
		}
		if (blendMode != BlendMode.BLENDMODE_NORMAL) {
			return source;
		}
		float sa = (source >>> 24) / 255f;
		float da = (destination >>> 24) / 255f;
		float a = sa + da * (1 - sa);
		if (a == 0) {
			return 0;
		}
		int result = Math.round(a * 255) << 24;
		for (int shift = 0; shift < 24; shift += 8) {
			float s = (source >>> shift) & 0xff;
			float d = (destination >>> shift) & 0xff;
			result |= Math.round((s * sa + d * da * (1 - sa)) / a) << shift;
		}
		return result;
	}
}

/*
 * Drives StrokeRenderer with chunks from speed and pressure path builders over 100 by 100 layers
 * and checks pixels: covered pixels carry exactly the paint color inside the total area, every
 * input point is painted, and blending each updated area leaves the target equal to the stroke
 * layer. Further cases cover an empty finishing chunk, the drawPoints overload and a translucent
 * stroke with preliminary tails.
 */
package com.renreria.ink.rasterization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renreria.ink.geometry.WRect;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.path.PathChunk;
import com.renreria.ink.path.PressurePathBuilder;
import com.renreria.ink.path.SpeedPathBuilder;

import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrokeRendererTest {

	private static final int COLOR = 0xff3366cc;
	/**
	 * Six inputs from (10, 10) to (60, 70); each is later checked to be painted, so all must lie
	 * inside the layers.
	 */
	private static final float[][] POINTS = {{10, 10}, {20, 14}, {30, 22}, {40, 34}, {50, 50}, {60, 70}};

	private final InkCanvas canvas = new InkCanvas();
	private final Layer strokeLayer = canvas.createLayer(100, 100);
	private final Layer target = canvas.createLayer(100, 100);
	private final StrokePaint paint = new StrokePaint();

	{
		paint.setColor(COLOR);
	}

	/** Feeds input i of POINTS to the builder and returns the chunk of the new part. */
	private static PathChunk input(PathBuilder builder, int i) {
		float x = POINTS[i][0], y = POINTS[i][1];
		boolean last = i == POINTS.length - 1;
		if (builder instanceof SpeedPathBuilder) {
			SpeedPathBuilder speed = (SpeedPathBuilder) builder;
			// Timestamps grow faster than linearly (i = 3 gives 0.03 + 0.018 = 0.048), so the
			// speed differs between inputs.
			double t = i * 0.01 + i * i * 0.002;
			if (i == 0) speed.beginPath(x, y, t); else if (last) speed.endPath(x, y, t); else speed.addPoint(x, y, t);
		} else {
			PressurePathBuilder pressure = (PressurePathBuilder) builder;
			// Pressure rises by 0.1 per input, from 0 at the first point to 0.5 at the last, the
			// top of the normalization range set in the first test.
			if (i == 0) pressure.beginPath(x, y, 0.1f * i); else if (last) pressure.endPath(x, y, 0.1f * i); else pressure.addPoint(x, y, 0.1f * i);
		}
		// Only the last input closes the path with finishPath; the chunk returned either way is
		// what drawPath receives, with the final flag matching.
		return last ? builder.finishPath(builder.getPathPartBuffer(), builder.getPathPartSize())
				: builder.addPathPart(builder.getPathPartBuffer(), builder.getPathPartSize());
	}

	private static boolean inside(WRect rect, int x, int y) {
		return x >= rect.getX() && y >= rect.getY() && x < rect.getRight() && y < rect.getBottom();
	}

	@Test
	public void pathsFromBothBuildersAreDrawnInsideTotalAreaAndBlendedOntoTarget() {
		SpeedPathBuilder speed = new SpeedPathBuilder(1f);
		speed.setNormalizationConfig(100, 4000);
		speed.setPropertyConfig(PathBuilder.PropertyName.Width, 2, 8, Float.NaN, Float.NaN, PathBuilder.PropertyFunction.Power, 1, true);
		PressurePathBuilder pressure = new PressurePathBuilder(1f);
		pressure.setNormalizationConfig(0, 0.5f);
		pressure.setPropertyConfig(PathBuilder.PropertyName.Width, 2, 8, Float.NaN, Float.NaN, PathBuilder.PropertyFunction.Sigmoid, 4, false);
		// Alpha fixed between 1 and 1, which the exact COLOR check below relies on.
		pressure.setPropertyConfig(PathBuilder.PropertyName.Alpha, 1, 1, Float.NaN, Float.NaN, PathBuilder.PropertyFunction.Power, 1, false);
		for (PathBuilder builder : new PathBuilder[] {speed, pressure}) {
			canvas.clearLayer(target);
			StrokeRenderer renderer = new StrokeRenderer(canvas, paint, strokeLayer, null);
			for (int i = 0; i < POINTS.length; i++) {
				renderer.drawPath(input(builder, i), i == POINTS.length - 1);
				renderer.blendStrokeUpdatedArea(target, BlendMode.BLENDMODE_NORMAL);
			}
			WRect area = renderer.getTotalArea();
			for (int y = 0; y < 100; y++) {
				for (int x = 0; x < 100; x++) {
					int pixel = strokeLayer.getPixel(x, y);
					// A pixel is either empty or covered, and a covered one must lie inside the
					// total area at exactly the paint color.
					assertTrue(pixel == 0 || (inside(area, x, y) && pixel == COLOR));
				}
			}
			for (float[] point : POINTS) {
				assertEquals(COLOR, strokeLayer.getPixel((int) point[0], (int) point[1]));
			}
			// Normal blending of the updated area after each chunk must add up to the whole stroke
			// on the cleared target.
			assertArrayEquals(strokeLayer.getPixels(), target.getPixels());
		}
	}

	@Test
	public void emptyFinishingChunkEndsTheStroke() {
		paint.setWidth(4);
		SpeedPathBuilder builder = new SpeedPathBuilder(1f);
		StrokeRenderer renderer = new StrokeRenderer(canvas, paint, strokeLayer, null);
		for (int i = 0; i < POINTS.length - 1; i++) {
			renderer.drawPath(input(builder, i), false);
		}
		assertEquals(COLOR, strokeLayer.getPixel(30, 22));
		// A zero size finishing chunk still ends the stroke; beginning a new path afterwards is
		// expected to clear the earlier stroke's pixel at POINTS[2].
		renderer.drawPath(builder.finishPath(builder.getPathPartBuffer(), 0), true);
		renderer.drawPath(input(builder, 0), false);
		assertEquals(0, strokeLayer.getPixel(30, 22));
	}

	@Test
	public void shortDrawPointsOverloadDrawsWithoutAGivenStride() {
		paint.setWidth(4);
		StrokeRenderer renderer = new StrokeRenderer(canvas, paint, 100, 100);
		// (10, 10) and (50, 50), each given twice; (30, 30) on the line between them is checked
		// after blending.
		FloatBuffer points = FloatBuffer.wrap(new float[] {10, 10, 10, 10, 50, 50, 50, 50});
		renderer.drawPoints(points, 0, 8, true);
		assertFalse(renderer.getTotalArea().isNaN());
		renderer.blendStroke(target, BlendMode.BLENDMODE_NORMAL);
		assertEquals(COLOR, target.getPixel(30, 30));
	}

	@Test
	public void translucentStrokeWithPreliminaryTailsReachesDestinationWholeInOneAlpha() {
		int translucent = 0x803366cc;
		paint.setColor(translucent);
		paint.setWidth(6);
		SpeedPathBuilder builder = new SpeedPathBuilder(1f);
		StrokeRenderer renderer = new StrokeRenderer(canvas, paint, strokeLayer, canvas.createLayer(100, 100));
		for (int i = 0; i < POINTS.length; i++) {
			boolean last = i == POINTS.length - 1;
			renderer.drawPath(input(builder, i), last);
			if (!last) {
				// The preliminary part is requested before its buffer and size are read and turned
				// into a path for drawPrelimPoints.
				builder.getPreliminaryPathPart();
				renderer.drawPrelimPoints(builder.getPreliminaryPath(builder.getPreliminaryPathPartBuffer(),
						builder.getPreliminaryPathPartSize()));
			}
			renderer.blendStrokeUpdatedArea(target, BlendMode.BLENDMODE_OVERWRITE);
		}
		for (int pixel : strokeLayer.getPixels()) {
			// Overlapping segments and tails must not stack: every covered pixel keeps the single
			// 0x80 alpha of the paint color.
			assertTrue(pixel == 0 || pixel == translucent);
		}
		assertEquals(translucent, strokeLayer.getPixel(60, 70));
		// Overwrite blending after the last chunk leaves the target identical to the stroke layer,
		// with no earlier tail remaining.
		assertArrayEquals(strokeLayer.getPixels(), target.getPixels());
	}
}

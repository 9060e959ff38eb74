/*
 * Checks that PathChunk.create applies a matrix to a copy of a chunk's points and that the
 * PathUtils helpers scale, translate and classify input, against hand traced values.
 */
package com.renreria.ink.path;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.view.MotionEvent;

import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathChunkTest {

	/**
	 * Absolute bulk get from index 0, so the buffer's position neither matters nor moves.
	 */
	private static float[] values(FloatBuffer buffer, int size) {
		float[] values = new float[size];
		buffer.get(0, values);
		return values;
	}

	@Test
	public void createWithScaleMatrixScalesPositionsAndWidth() {
		PathChunk chunk = new PathChunk();
		chunk.points = FloatBuffer.wrap(new float[] {1, 2, 3, 0.5f, 4, 5, 6, 0.7f});
		chunk.pathFormat = PathFormat.XYWA;
		chunk.size = 8;
		chunk.position = 4;
		chunk.addedPointsSize = 4;
		Matrix scale = new Matrix();
		scale.setScale(2, 2);

		assertArrayEquals(new float[] {2, 4, 6, 0.5f, 8, 10, 12, 0.7f}, values(PathChunk.create(chunk, scale, true).points(), 8), 1e-5f);
		// With true both points are mapped, x, y and width doubled and alpha left as is; with
		// false only the added values from position 4 change, and the source chunk stays
		// untouched.
		assertArrayEquals(new float[] {1, 2, 3, 0.5f, 8, 10, 12, 0.7f}, values(PathChunk.create(chunk, scale, false).points(), 8), 1e-5f);
		assertArrayEquals(new float[] {1, 2, 3, 0.5f, 4, 5, 6, 0.7f}, values(chunk.points(), 8), 0);
	}

	@Test
	public void pathUtilsScaleAndTransformPathsAndMapPhases() {
		FloatBuffer path = FloatBuffer.wrap(new float[] {1, 2, 3, 4, 5, 6});
		PathUtils.scalePath(path, 2, 6, 3, Float.NaN);
		PathUtils.scalePath(path, 10, 6, 3, 1f);
		Matrix translate = new Matrix();
		translate.setTranslate(1, -1);
		PathUtils.transformPathCoordinates(path, 6, 3, translate);
		// First point traced: x 1 → 2 → 20 → 21, y 2 → 4 → 40 → 39, width 3 → 6 → 6; NaN as the
		// last argument scales the width by the same factor, 1f leaves it, and the translation
		// moves only x and y.
		assertArrayEquals(new float[] {21, 39, 6, 81, 99, 12}, values(path, 6), 1e-4f);

		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		assertEquals(PathUtils.Phase.BEGIN, PathUtils.getPhaseFromMotionEvent(down));
		assertEquals(PathUtils.Phase.UNKNOWN, PathUtils.getPhaseFromMotionEvent(cancel));
	}
}

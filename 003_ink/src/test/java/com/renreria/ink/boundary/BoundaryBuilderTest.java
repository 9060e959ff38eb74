/*
 * Builds outlines of wide strokes with BoundaryBuilder and walks the resulting Boundary as sub
 * paths of point segments, checking the segment size, that each sub path closes, the sub path
 * count and the bounds. Segments are expected to hold two points in the flat form and four in the
 * other, and the bounds of both the walked points and the Path from createPath must match the
 * stroke's area within half a unit.
 */
package com.renreria.ink.boundary;

import android.graphics.PointF;
import android.graphics.RectF;

import com.renreria.ink.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BoundaryBuilderTest {

	private static FloatBuffer buffer(float... values) {
		FloatBuffer buffer = Utils.createNativeFloatBufferBySize(values.length);
		// The relative put leaves the position at the end, so it is reset to 0 for the builder to
		// read from the first value.
		buffer.put(values).position(0);
		return buffer;
	}

	/** A straight stroke from (0, 0) to (100, 0), 10 wide, its ends repeated as spline control points. */
	private static BoundaryBuilder straight() {
		BoundaryBuilder builder = new BoundaryBuilder();
		// Fifteen floats at stride 3 are five x, y, width points; a width of 10 gives the expected
		// bounds of -5 to 105 across and -5 to 5 down.
		builder.addPath(buffer(0, 0, 10, 0, 0, 10, 50, 0, 10, 100, 0, 10, 100, 0, 10), 15, 3);
		return builder;
	}

	/** Walks every segment, checks the count, the segment form and that each sub path closes, and returns the bounds. */
	private static RectF walk(Boundary boundary, int subPaths, int pointsPerSegment) {
		RectF bounds = null;
		int count = 0;
		for (Iterable<PointF[]> subPath : boundary) {
			count++;
			PointF first = null, last = null;
			for (PointF[] segment : subPath) {
				assertEquals(pointsPerSegment, segment.length);
				if (first == null) first = new PointF(segment[0].x, segment[0].y);
				last = segment[segment.length - 1];
				for (PointF p : segment) {
					// Seeded from the first point, since union on a default RectF would also take
					// in the origin.
					if (bounds == null) bounds = new RectF(p.x, p.y, p.x, p.y);
					bounds.union(p.x, p.y);
				}
			}
			assertEquals(first, last);
		}
		assertEquals(subPaths, count);
		return bounds;
	}

	private static void assertBounds(RectF expected, RectF actual) {
		assertEquals(expected.left, actual.left, 0.5f);
		assertEquals(expected.top, actual.top, 0.5f);
		assertEquals(expected.right, actual.right, 0.5f);
		assertEquals(expected.bottom, actual.bottom, 0.5f);
	}

	@Test
	public void straightPathGivesOneClosedOutlineInBothForms() {
		RectF stroke = new RectF(-5, -5, 105, 5);
		for (boolean flat : new boolean[] {true, false}) {
			Boundary boundary = straight().getBoundary(flat);
			assertBounds(stroke, walk(boundary, 1, flat ? 2 : 4));
			RectF pathBounds = new RectF();
			boundary.createPath().computeBounds(pathBounds, true);
			assertBounds(stroke, pathBounds);
		}
	}

	@Test
	public void pathsFarApartGiveTwoSubPaths() {
		BoundaryBuilder builder = straight();
		// x, y points only: the default is the width, so this stroke is 10 high as well.
		builder.addPath(buffer(0, 100, 0, 100, 100, 100, 100, 100), 8, 2, 10f);
		// The second stroke runs 100 below the first, far beyond their half widths of 5, so two
		// sub paths are expected and the bottom reaches 100 + 5.
		assertBounds(new RectF(-5, -5, 105, 105), walk(builder.getBoundary(true), 2, 2));
	}
}

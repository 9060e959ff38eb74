/*
 * Checks Slicer's eraser slicing, lasso selection and segment bounds against two straight strokes,
 * one at y 0 and one at y 100. The overridden callbacks append every stroke they receive to hit
 * and turn reported intervals into x ranges, so each test checks which strokes an operation
 * reached and where it cut them.
 */
package com.renreria.ink.manipulation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.renreria.ink.model.StrokesSerializerTest;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlicerTest {

    /** Control points (x, y) at height y from x 0 to 100, the ends repeated, 2 wide. */
    static class Stroke extends StrokesSerializerTest.Stroke {
        Stroke(float y) { super(new float[] {0, y, 0, y, 25, y, 50, y, 75, y, 100, y, 100, y}, 2, 0, 2f, null); }
        /**
         * Both strokes report the same box whatever their y, so the box alone cannot tell them
         * apart; the tests still expect only the stroke at y 0 to be hit.
         */
        public RectF getBounds() { return new RectF(0, -1, 100, 1); }
    }

    final Stroke line = new Stroke(0), other = new Stroke(100);
    final List<Stroke> hit = new ArrayList<>();
    /** Each interval as {x at its start, x at its end, 1 if marked}. */
    final List<float[]> slices = new ArrayList<>(), holes = new ArrayList<>();

    final Slicer<Stroke> slicer = new Slicer<Stroke>(Arrays.asList(line, other)) {
        protected void onSlicingStroke(Stroke stroke, Iterator<Stroke> strokes) { hit.add(stroke); }
        protected void onSliceStroke(Stroke stroke, Iterator<Stroke> strokes, Iterator<Interval> s, Iterator<Interval> h) {
            hit.add(stroke);
            read(stroke, s, slices);
            read(stroke, h, holes);
        }
        protected void onSelectStroke(Stroke stroke, Iterator<Stroke> strokes) { hit.add(stroke); }
        protected void onSelectAndSlice(Stroke stroke, Iterator<Stroke> strokes, Iterator<Slicer.Interval> s) {
            hit.add(stroke);
            read(stroke, s, slices);
        }
    };

    /** Between x 25 and 75 the points are evenly spaced, so x is linear in t on a segment. */
    static void read(Stroke stroke, Iterator<Slicer.Interval> intervals, List<float[]> into) {
        FloatBuffer p = stroke.getPoints();
        while (intervals.hasNext()) {
            Slicer.Interval i = intervals.next();
            // A segment spans four points, 8 floats at stride 2, running between its second and
            // third points at offsets 2 and 4; the last segment starts 8 floats before toIndex.
            // For example, t 0.88 on the segment from 25 to 50 gives 25 + 0.88 * 25 = 47.
            int last = i.toIndex - 8;
            into.add(new float[] {p.get(i.fromIndex + 2) + i.fromValue * (p.get(i.fromIndex + 4) - p.get(i.fromIndex + 2)),
                    p.get(last + 2) + i.toValue * (p.get(last + 4) - p.get(last + 2)), i.marked ? 1 : 0});
        }
    }

    /**
     * Wraps the array at position 0 with its limit at its length.
     */
    static FloatBuffer path(float... xy) { return FloatBuffer.wrap(xy); }

    @Test
    public void eraserAcrossAStrokeLeavesTwoSlicesAroundOneHole() {
        // The eraser (radius 2) and the stroke (half width 1) meet between x = 47 and 53.
        FloatBuffer eraser = path(50, -30, 50, 30);
        // isSlicing only reports the stroke; slice then reports it again along with its intervals.
        assertTrue(slicer.isSlicing(eraser, 4, 2, 4f));
        assertEquals(Arrays.asList(line), hit);
        assertTrue(slicer.slice(eraser, 4, 2, 4f));
        assertEquals(Arrays.asList(line, line), hit);
        assertEquals(2, slices.size());
        assertArrayEquals(new float[] {0, 47, 0}, slices.get(0), 1.5f);
        assertArrayEquals(new float[] {53, 100, 0}, slices.get(1), 1.5f);
        assertEquals(1, holes.size());
        assertArrayEquals(new float[] {47, 53, 0}, holes.get(0), 1.5f);
    }

    @Test
    public void pathMissingAllStrokesReportsNothing() {
        FloatBuffer far = path(50, 200, 50, 260);
        assertFalse(slicer.isSlicing(far, 4, 2));
        assertFalse(slicer.slice(far, 4, 2, 4f));
        assertFalse(slicer.select(far, 4, 2));
        // an empty trace hits nothing
        assertFalse(slicer.isSlicing(path(), 0, 2));
        assertFalse(slicer.slice(path(), 0, 2));
        assertTrue(hit.isEmpty());
    }

    @Test
    public void lassoAroundOneStrokeSelectsOnlyThatOne() {
        // The rectangle from -10 to 110 by -10 to 10 encloses the whole stroke at y 0, so it is
        // selected without being cut and no slices are read.
        FloatBuffer lasso = path(-10, -10, 110, -10, 110, 10, -10, 10);
        assertTrue(slicer.select(lasso, 8, 2));
        assertTrue(slicer.selectAndSlice(lasso, 8, 2));
        assertEquals(Arrays.asList(line, line), hit);
        assertTrue(slices.isEmpty());
    }

    @Test
    public void lassoAcrossAStrokeGivesMarkedAndUnmarkedSlices() {
        // This lasso ends at x 50, so the stroke splits there: the enclosed part is marked 1, the
        // rest 0.
        assertTrue(slicer.selectAndSlice(path(-10, -10, 50, -10, 50, 10, -10, 10), 8, 2));
        assertEquals(Arrays.asList(line), hit);
        assertEquals(2, slices.size());
        assertArrayEquals(new float[] {0, 50, 1}, slices.get(0), 5f);
        assertArrayEquals(new float[] {50, 100, 0}, slices.get(1), 5f);
    }

    @Test
    public void segmentBoundsReachHalfTheWidthAroundTheCurve() {
        // the segment runs from x 30 to 60
        FloatBuffer points = path(0, 10, 0, 10, 30, 10, 60, 10, 90, 10, 90, 10);
        // Half of width 4 pads the segment's extent, x 30 to 60 at y 10, by 2 on each side.
        RectF bounds = Slicer.calculateSegmentBounds(points, 2, 4f, 1, 0f);
        assertArrayEquals(new float[] {28, 8, 62, 12}, new float[] {bounds.left, bounds.top, bounds.right, bounds.bottom}, 0.01f);
    }
}

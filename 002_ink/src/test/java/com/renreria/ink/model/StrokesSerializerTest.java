/*
 * Round-trips strokes through StrokesSerializer and checks that malformed files are rejected. A
 * minimal IStroke keeps points, stride, color, width, interval and metadata in package-private
 * fields, so after three strokes are serialized and read back through a factory, the test compares
 * those fields directly.
 */
package com.renreria.ink.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrokesSerializerTest {

    /** The caller's stroke: only what serialization touches (SlicerTest's strokes are these too). */
    public static class Stroke implements IStroke {
        FloatBuffer points = FloatBuffer.allocate(0);
        int size, stride = 2, color;
        /**
         * ts and tf hold the interval given to setInterval; the public constructor makes it 0 to
         * 1.
         */
        float width, ts, tf;
        StrokeMetadata metadata;

        public Stroke(float[] values, int stride, int color, float width, StrokeMetadata metadata) {
            // size counts floats, not points; getPointsCount divides it by the stride.
            setPoints(FloatBuffer.wrap(values), values.length);
            this.stride = stride;
            this.color = color;
            this.width = width;
            this.tf = 1f;
            this.metadata = metadata;
        }

        /**
         * Empty stroke for the factory: with no points, size stays 0 until setPoints is called.
         */
        Stroke() {}

        public int getId() { return 0; }
        public int getPointsCount() { return size / stride; }
        public int getStride() { return stride; }
        public int getSize() { return size; }
        public int getColor() { return color; }
        public float getWidth() { return width; }
        public float getStartValue() { return ts; }
        public float getEndValue() { return tf; }
        public FloatBuffer getPoints() { return points; }
        public void setPoints(FloatBuffer buffer, int size) { points = buffer; this.size = size; }
        public IStroke clone() { return null; }
        public void transform(Matrix transform) {}
        public void setColor(int color) { this.color = color; }
        public void setStride(int newStride) { stride = newStride; }
        public void setWidth(float width) { this.width = width; }
        public IPoint getPointAt(int pointIndex) { return null; }
        public void setInterval(float start, float end) { ts = start; tf = end; }
        public RectF getBounds() { return null; }
        public FloatBuffer getSegmentsBounds() { return null; }
        public void calculateBounds() {}
        public void setMetadata(StrokeMetadata meta) { metadata = meta; }
        public StrokeMetadata getMetadata() { return metadata; }
    }

    @Test
    public void strokesRoundTripWithMetadata() throws Exception {
        LinkedList<Stroke> strokes = new LinkedList<Stroke>();
        strokes.add(new Stroke(new float[] {1.111f, 2.222f, 30.5f, 40.25f}, 2, 0xff112233, 3f, null));
        // The second stroke differs by stride 3, a NaN width and metadata; the third has a
        // negative coordinate.
        strokes.add(new Stroke(new float[] {5f, 6f, 1.5f, 7.777f, 8.888f, 2.5f}, 3, 0x80ff0000, Float.NaN,
                new StrokeMetadata(0, "Ann")));
        strokes.add(new Stroke(new float[] {-9.5f, 10f, 11f, 12f}, 2, 0x400000ff, 1.25f, null));

        byte[] file = new StrokesSerializer<Stroke>(2).serialize(strokes);
        LinkedList<Stroke> read = new StrokesSerializer<Stroke>(2).deserialize(file, new StrokeFactory<Stroke>() {
            // The point count is ignored; each call returns a new empty stroke.
            public Stroke create(int pointCount) { return new Stroke(); }
        });

        assertEquals(3, read.size());
        for (int s = 0; s < 3; s++) {
            Stroke in = strokes.get(s), out = read.get(s);
            assertEquals(in.size, out.size);
            assertEquals(in.stride, out.stride);
            assertEquals(in.color, out.color);
            // JUnit's float assert counts NaN as equal to NaN, so the second stroke's NaN width
            // must come back as NaN.
            assertEquals(in.width, out.width, 0f);
            assertEquals(in.tf, out.tf, 0f);
            for (int i = 0; i < in.size; i++) {
                // The 0.005 tolerance lets a value such as 7.777 come back as 7.78.
                assertEquals(in.points.get(i), out.points.get(i), 0.005f);
            }
        }
        // Strokes written without metadata must read back with null, not an empty object.
        assertNull(read.get(0).metadata);
        assertEquals("Ann", read.get(1).metadata.getCreator());
        assertNull(read.get(2).metadata);
    }

    @Test
    public void otherBytesNegativeInkSizeAndCorruptInkAreRejected() throws Exception {
        LinkedList<Stroke> one = new LinkedList<Stroke>();
        one.add(new Stroke(new float[] {1, 2, 3, 4}, 2, 0xff112233, 3f, null));
        byte[] negative = new StrokesSerializer<Stroke>(2).serialize(one);
        // Cloned before the size is overwritten, so corrupt differs from a valid file only at byte
        // 21.
        byte[] corrupt = negative.clone();
        // The little-endian int at byte 16 becomes -4, the negative ink size of the test's name.
        ByteBuffer.wrap(negative).order(ByteOrder.LITTLE_ENDIAN).putInt(16, -4);
        corrupt[21] = 7; // the first path's first field tag is invalid
        for (byte[] file : new byte[][] {"not a stroke file".getBytes("UTF-8"), negative, corrupt}) {
            try {
                // fail() throws AssertionError, which the catch does not take, so any file read
                // without error fails the test.
                new StrokesSerializer<Stroke>().deserialize(file, null);
                fail();
            } catch (StrokesSerializer.DeserializeException expected) {
            }
        }
    }
}

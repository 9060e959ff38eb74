/*
 * Reads length-prefixed protobuf Path messages from a copy of a buffer's first bytes, one path per
 * decodeNextPath. Each call rebuilds the point floats from the stored integer deltas. Every getter
 * reads the current path, so it is valid only after a true return. The float data goes into a
 * fresh direct buffer each time, so a buffer returned earlier keeps the older path's values.
 */
package com.renreria.ink.serialization;

import com.renreria.ink.protobuf.WillPathsPaints;
import com.renreria.ink.rasterization.BlendMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Reads the paths InkEncoder wrote, one per decodeNextPath, from the first bytes of a buffer
 * (its limit, or the given count). Malformed data throws IllegalArgumentException.
 */
public class InkDecoder {
    private final ByteArrayInputStream in;
    private WillPathsPaints.Path path;
    private FloatBuffer data;

    public InkDecoder(ByteBuffer buffer) {
        // Uses the limit as the byte count, so an empty buffer with limit 0 decodes no paths.
        this(buffer, buffer.limit());
    }

    public InkDecoder(ByteBuffer buffer, int bytes) {
        in = stream(buffer, bytes);
    }

    /**
     * The first bytes of the buffer, whatever its position, as a stream.
     */
    static ByteArrayInputStream stream(ByteBuffer buffer, int bytes) {
        byte[] encoded = new byte[bytes];
        // A duplicate is read so the caller's buffer keeps its position. Reading always starts at
        // 0. A count larger than the buffer's limit throws BufferUnderflowException.
        ByteBuffer source = buffer.duplicate();
        source.position(0);
        source.get(encoded);
        return new ByteArrayInputStream(encoded);
    }

    /**
     * Decodes the next path; false when there is none left.
     */
    public boolean decodeNextPath() {
        try {
            path = WillPathsPaints.Path.parseDelimitedFrom(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid ink path data", e);
        }
        // At end of data, path becomes null and data keeps the previous path's floats, so path
        // getters then throw NullPointerException.
        if (path == null) {
            return false;
        }
        int size = path.getDataCount();
        int stride = path.getStride();
        // Each stored integer was the float times this scale. For example, precision 2 gives 100.
        double scale = Math.pow(10, path.getDecimalPrecision());
        // At least one float is allocated so that an empty path still gets a usable buffer.
        data = ByteBuffer.allocateDirect(Math.max(size, 1) * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // One running total per channel of a point. A stride of 0 is treated as 1.
        long[] previous = new long[Math.max(stride, 1)];
        // Undoes InkEncoder's per-channel deltas. With stride 2, precision 2 and data [150, 225,
        // 10, -25], channel 0 sums 150 then 160 and channel 1 sums 225 then 200, giving 1.5, 2.25,
        // 1.6, 2.0.
        for (int i = 0; i < size; i++) {
            int channel = i % previous.length;
            previous[channel] += path.getData(i);
            data.put(i, (float) (previous[channel] / scale));
        }
        return true;
    }

    public FloatBuffer getDecodedPathData() {
        return data;
    }

    /**
     * Counts floats, not points. Divide by the stride for the point count.
     */
    public int getDecodedPathSize() {
        return path.getDataCount();
    }

    public int getDecodedPathStride() {
        return path.getStride();
    }

    public float getDecodedPathWidth() {
        return path.getWidth();
    }

    public int getDecodedPathIntColor() {
        return path.getColor();
    }

    public float getDecodedPathTs() {
        return path.getStartParameter();
    }

    public float getDecodedPathTf() {
        return path.getEndParameter();
    }

    public BlendMode getDecodedBlendMode() {
        return BlendMode.fromValue(path.getBlendMode());
    }

    public int getDecodedPaintIndex() {
        return path.getPaintIndex();
    }

    public int getDecodedRandomSeed() {
        return path.getRandomSeed();
    }

    public boolean getDecodedHasRandomSeed() {
        return path.getHasRandomSeed();
    }
}

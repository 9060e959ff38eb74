package com.renreria.ink.serialization;

import com.renreria.ink.protobuf.WillPathsPaints;
import com.renreria.ink.rasterization.BlendMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Encodes ink paths one after another into one run of bytes; InkDecoder reads them back.
 * Point values are kept to decimalPrecision decimals. The color is stored as given, RGBA.
 */
public class InkEncoder {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void encodePath(int decimalPrecision, FloatBuffer points, int size, int stride, float width, int rgba,
            float ts, float tf) {
        encodePath(decimalPrecision, points, size, stride, width, rgba, ts, tf, BlendMode.BLENDMODE_NORMAL, 0, 0, false);
    }

    /**
     * Encodes size floats of points, read from the buffer's position without moving it.
     */
    public void encodePath(int decimalPrecision, FloatBuffer points, int size, int stride, float width, int color,
            float ts, float tf, BlendMode blendMode, int paintIndex, int randomSeed, boolean hasRandomSeed) {
        WillPathsPaints.Path.Builder path = WillPathsPaints.Path.newBuilder()
                .setDecimalPrecision(decimalPrecision)
                .setStride(stride)
                .setWidth(width)
                .setColor(color)
                .setStartParameter(ts)
                .setEndParameter(tf)
                .setBlendMode(blendMode.getValue())
                .setPaintIndex(paintIndex)
                .setRandomSeed(randomSeed)
                .setHasRandomSeed(hasRandomSeed);
        double scale = Math.pow(10, decimalPrecision);
        long[] previous = new long[stride];
        int start = points.position();
        for (int i = 0; i < size; i++) {
            long value = Math.round(points.get(start + i) * scale);
            path.addData(value - previous[i % stride]);
            previous[i % stride] = value;
        }
        try {
            path.build().writeDelimitedTo(out);
        } catch (IOException e) {
            throw new IllegalStateException(e); // a ByteArrayOutputStream does not fail
        }
    }

    /**
     * The encoded paths, from position 0 to getEncodedDataSizeInBytes().
     */
    public ByteBuffer getEncodedData() {
        return ByteBuffer.wrap(out.toByteArray());
    }

    public int getEncodedDataSizeInBytes() {
        return out.size();
    }
}

/*
 * Holds one ink path in the shape InkEncoder.encodePath takes its arguments: the point floats with
 * their count and stride, then width, colour, parameters, blend mode, paint index and seed. Every
 * field except width is fixed at construction.
 */
package com.renreria.ink.serialization;

import com.renreria.ink.rasterization.BlendMode;

import java.nio.FloatBuffer;

/**
 * One ink path as InkEncoder stores it: size floats of points, stride floats a point, from the
 * buffer's position, and an RGBA color (see Utils.convertIntARGBColorToIntRGBAColor).
 */
public class InkPathData {
    /**
     * Kept by reference. size counts floats, not points, and InkEncoder reads them from the
     * buffer's position without moving it.
     */
    private final FloatBuffer points;
    private final int size;
    private final int stride;
    /**
     * The only mutable field, changed through setWidth.
     */
    private float width;
    /**
     * Stored as RGBA, so a value from StrokePaint.getColor needs converting first.
     */
    private final int color;
    /**
     * Passed to InkEncoder as the start parameter, and tf as the end parameter.
     */
    private final float ts;
    private final float tf;
    private final BlendMode blendMode;
    private final int paintIndex;
    private final int randomSeed;
    /**
     * Kept apart from randomSeed, so the encoded path can tell a seed of 0 from no seed.
     */
    private final boolean hasRandomSeed;

    public InkPathData(FloatBuffer points, int size, int stride, float width, int color, float ts, float tf,
            BlendMode blendMode, int paintIndex, int randomSeed, boolean hasRandomSeed) {
        this.points = points;
        this.size = size;
        this.stride = stride;
        this.width = width;
        this.color = color;
        this.ts = ts;
        this.tf = tf;
        this.blendMode = blendMode;
        this.paintIndex = paintIndex;
        this.randomSeed = randomSeed;
        this.hasRandomSeed = hasRandomSeed;
    }

    public FloatBuffer getPoints() {
        return points;
    }

    public int getSize() {
        return size;
    }

    public int getStride() {
        return stride;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public int getColor() {
        return color;
    }

    public float getTs() {
        return ts;
    }

    public float getTf() {
        return tf;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public int getPaintIndex() {
        return paintIndex;
    }

    public int getRandomSeed() {
        return randomSeed;
    }

    public boolean hasRandomSeed() {
        return hasRandomSeed;
    }
}

/*
 * Immutable holder for one particle brush, as BrushEncoder reads it and as decoded values can be
 * rebuilt into. The constructor takes every setting at once and each getter hands back exactly
 * what was passed, so a complete brush moves through the encoder in one call.
 */
package com.renreria.ink.serialization;

import android.graphics.Bitmap;

import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.RotationMode;

/**
 * A particle brush as BrushEncoder stores it and BrushDecoder gives it back: shape and fill
 * textures, the fill texture size and the particle settings.
 */
public class BrushData {
    /**
     * The given array is kept, not copied. BrushEncoder writes its bitmaps as PNG images in array
     * order, so index i here matches index i in BrushDecoder.getShapeTexture.
     */
    private final Bitmap[] shapeTextures;
    private final Bitmap[] fillTextures;
    /**
     * Kept as given and never checked against the pixel size of the fill texture bitmaps.
     */
    private final int fillTextureWidth;
    private final int fillTextureHeight;
    private final float spacing;
    private final float scattering;
    private final boolean randomizeFill;
    private final RotationMode rotationMode;
    /**
     * BrushEncoder calls getValue on this and on rotationMode, so both must be non-null when the
     * brush is encoded. BrushDecoder.getBlendMode gives null for an unknown stored number.
     */
    private final BlendMode blendMode;

    public BrushData(Bitmap[] shapeTextures, Bitmap[] fillTextures, int fillTextureWidth, int fillTextureHeight,
            float spacing, float scattering, boolean randomizeFill, RotationMode rotationMode, BlendMode blendMode) {
        this.shapeTextures = shapeTextures;
        this.fillTextures = fillTextures;
        this.fillTextureWidth = fillTextureWidth;
        this.fillTextureHeight = fillTextureHeight;
        this.spacing = spacing;
        this.scattering = scattering;
        this.randomizeFill = randomizeFill;
        this.rotationMode = rotationMode;
        this.blendMode = blendMode;
    }

    public Bitmap[] getShapeTextures() {
        return shapeTextures;
    }

    public Bitmap[] getFillTextures() {
        return fillTextures;
    }

    public int getFillTextureWidth() {
        return fillTextureWidth;
    }

    public int getFillTextureHeight() {
        return fillTextureHeight;
    }

    public float getSpacing() {
        return spacing;
    }

    public float getScattering() {
        return scattering;
    }

    public boolean shouldRandomizeFill() {
        return randomizeFill;
    }

    public RotationMode getRotationMode() {
        return rotationMode;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }
}

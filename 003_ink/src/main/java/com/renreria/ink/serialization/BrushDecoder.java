/*
 * Reads length-prefixed protobuf Paint messages from a private copy of a buffer's first bytes.
 * Each decodeNextBrush replaces the current message, and every getter reads from that current
 * message. Getters therefore work only after a decodeNextBrush call that returned true. Texture
 * bitmaps are decoded again from their PNG bytes on every get call.
 */
package com.renreria.ink.serialization;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.protobuf.ByteString;
import com.renreria.ink.protobuf.WillPathsPaints;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.RotationMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads the brushes BrushEncoder wrote, one per decodeNextBrush, from the first bytes of a buffer.
 * Malformed data throws IllegalArgumentException.
 */
public class BrushDecoder {
    /**
     * Built over a byte array copied by InkDecoder.stream, so later changes to the caller's buffer
     * do not affect decoding.
     */
    private final ByteArrayInputStream in;
    /**
     * Null before the first decodeNextBrush and after the last one, when getters throw
     * NullPointerException.
     */
    private WillPathsPaints.Paint paint;

    public BrushDecoder(ByteBuffer buffer, int bytes) {
        in = InkDecoder.stream(buffer, bytes);
    }

    /**
     * Decodes the next brush; false when there is none left.
     */
    public boolean decodeNextBrush() {
        try {
            // parseDelimitedFrom returns null at a clean end of stream, which ends the loop. A
            // truncated message throws instead.
            paint = WillPathsPaints.Paint.parseDelimitedFrom(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid brush data", e);
        }
        return paint != null;
    }

    public int getShapeTexturesCount() {
        return paint.getShapeTexturesCount();
    }

    public Bitmap getShapeTexture(int index) {
        return bitmap(paint.getShapeTextures(index));
    }

    public int getFillTexturesCount() {
        return paint.getFillTexturesCount();
    }

    public Bitmap getFillTexture(int index) {
        return bitmap(paint.getFillTextures(index));
    }

    private static Bitmap bitmap(ByteString png) {
        byte[] bytes = png.toByteArray();
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public int getFillTextureWidth() {
        return paint.getFillWidth();
    }

    public int getFillTextureHeight() {
        return paint.getFillHeight();
    }

    public float getSpacing() {
        return paint.getSpacing();
    }

    public float getScattering() {
        return paint.getScattering();
    }

    public boolean shouldRandomizeFill() {
        return paint.getRandomizeFill();
    }

    public RotationMode getRotationMode() {
        // The stored int is narrowed to a byte before lookup, so only its low eight bits count.
        return RotationMode.fromByte((byte) paint.getRotationMode());
    }

    public BlendMode getBlendMode() {
        return BlendMode.fromValue(paint.getBlendMode());
    }
}

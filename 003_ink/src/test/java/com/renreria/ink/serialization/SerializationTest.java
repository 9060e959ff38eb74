/*
 * Encodes data through the ink and brush encoders, decodes the produced bytes again and checks
 * that each item comes back in order: point values within 0.005, the other path settings exactly,
 * and brush textures with their sizes and pixels along with the brush settings. Each decoder
 * reports false once its items are used up.
 */
package com.renreria.ink.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.RotationMode;

import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerializationTest {

    @Test
    public void pathsRoundTripWithinPrecision() {
        // The first path holds x, y points at stride 2 with one width of 2.5; the second has
        // stride 3, a NaN width and a seed of -42 with its flag false, so the seed is expected
        // back even when not marked as set.
        InkPathData[] paths = {
            new InkPathData(FloatBuffer.wrap(new float[] {1.234f, 5.678f, 10.5f, -3.2f}), 4, 2, 2.5f, 0x11223344,
                    0f, 1f, BlendMode.BLENDMODE_NORMAL, 0, 7, true),
            new InkPathData(FloatBuffer.wrap(new float[] {0f, 0f, 4f, 100.019f, 200.5f, 6f}), 6, 3, Float.NaN,
                    0xff0000ff, 0.25f, 0.75f, BlendMode.BLENDMODE_MULTIPLY_NO_ALPHA, 3, -42, false)};
        InkEncoder encoder = new InkEncoder();
        for (InkPathData p : paths) {
            encoder.encodePath(2, p.getPoints(), p.getSize(), p.getStride(), p.getWidth(), p.getColor(), p.getTs(),
                    p.getTf(), p.getBlendMode(), p.getPaintIndex(), p.getRandomSeed(), p.hasRandomSeed());
        }
        InkDecoder decoder = new InkDecoder(encoder.getEncodedData(), encoder.getEncodedDataSizeInBytes());
        for (InkPathData p : paths) {
            assertTrue(decoder.decodeNextPath());
            assertEquals(p.getSize(), decoder.getDecodedPathSize());
            assertEquals(p.getStride(), decoder.getDecodedPathStride());
            for (int i = 0; i < p.getSize(); i++) {
                // Points may lose a little precision: 100.019 must come back within 0.005.
                assertEquals(p.getPoints().get(i), decoder.getDecodedPathData().get(i), 0.005f);
            }
            // A delta of 0 still passes for the NaN width, as JUnit's float assertEquals treats
            // two NaNs as equal.
            assertEquals(p.getWidth(), decoder.getDecodedPathWidth(), 0f);
            assertEquals(p.getColor(), decoder.getDecodedPathIntColor());
            assertEquals(p.getTs(), decoder.getDecodedPathTs(), 0f);
            assertEquals(p.getTf(), decoder.getDecodedPathTf(), 0f);
            assertEquals(p.getBlendMode(), decoder.getDecodedBlendMode());
            assertEquals(p.getPaintIndex(), decoder.getDecodedPaintIndex());
            assertEquals(p.getRandomSeed(), decoder.getDecodedRandomSeed());
            assertEquals(p.hasRandomSeed(), decoder.getDecodedHasRandomSeed());
        }
        assertFalse(decoder.decodeNextPath());
    }

    @Test
    public void brushRoundTripsWithSettingsAndPixels() {
        Bitmap shape = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        shape.eraseColor(0xff00ff00);
        Bitmap fill = Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888);
        fill.eraseColor(0xff0000ff);
        BrushEncoder encoder = new BrushEncoder();
        // The fill texture size of 32 by 16 is set apart from the 2 by 3 fill bitmap, and the
        // decoder must return each as given.
        encoder.encodeBrush(new BrushData(new Bitmap[] {shape}, new Bitmap[] {fill}, 32, 16, 0.15f, 0.05f, true,
                RotationMode.RANDOM, BlendMode.BLENDMODE_NORMAL_REVERSE));

        BrushDecoder decoder = new BrushDecoder(encoder.getEncodedData(), encoder.getEncodedDataSizeInBytes());
        assertTrue(decoder.decodeNextBrush());
        assertEquals(1, decoder.getShapeTexturesCount());
        assertEquals(1, decoder.getFillTexturesCount());
        Bitmap shapeOut = decoder.getShapeTexture(0);
        Bitmap fillOut = decoder.getFillTexture(0);
        assertEquals(4, shapeOut.getWidth());
        // The far corner pixel shows that the full 4 by 4 shape and its color survived.
        assertEquals(0xff00ff00, shapeOut.getPixel(3, 3));
        assertEquals(3, fillOut.getHeight());
        assertEquals(0xff0000ff, fillOut.getPixel(1, 2));
        assertEquals(32, decoder.getFillTextureWidth());
        assertEquals(16, decoder.getFillTextureHeight());
        assertEquals(0.15f, decoder.getSpacing(), 0f);
        assertEquals(0.05f, decoder.getScattering(), 0f);
        assertTrue(decoder.shouldRandomizeFill());
        assertEquals(RotationMode.RANDOM, decoder.getRotationMode());
        assertEquals(BlendMode.BLENDMODE_NORMAL_REVERSE, decoder.getBlendMode());
        // Only one brush was encoded.
        assertFalse(decoder.decodeNextBrush());
    }
}

/*
 * Turns each BrushData into one protobuf Paint message, with every texture compressed to PNG, and
 * appends it with a length prefix to one in-memory stream. Brushes are therefore read back by
 * BrushDecoder in the order they were encoded. getEncodedData can be called at any time and
 * reflects every brush encoded so far.
 */
package com.renreria.ink.serialization;

import android.graphics.Bitmap;

import com.google.protobuf.ByteString;
import com.renreria.ink.protobuf.WillPathsPaints;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes brushes one after another, their textures as PNG images; BrushDecoder reads them back.
 */
public class BrushEncoder {
    /**
     * Grows with every encodeBrush call and is never reset.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void encodeBrush(BrushData brush) {
        WillPathsPaints.Paint.Builder paint = WillPathsPaints.Paint.newBuilder()
                .setFillWidth(brush.getFillTextureWidth())
                .setFillHeight(brush.getFillTextureHeight())
                .setSpacing(brush.getSpacing())
                .setScattering(brush.getScattering())
                .setRandomizeFill(brush.shouldRandomizeFill())
                .setRotationMode(brush.getRotationMode().getValue())
                .setBlendMode(brush.getBlendMode().getValue());
        // Shape textures, then fill textures, are added in array order, which is the index order
        // BrushDecoder exposes.
        for (Bitmap texture : brush.getShapeTextures()) {
            paint.addShapeTextures(png(texture));
        }
        for (Bitmap texture : brush.getFillTextures()) {
            paint.addFillTextures(png(texture));
        }
        try {
            // The length prefix is what lets BrushDecoder find where one brush ends and the next
            // begins.
            paint.build().writeDelimitedTo(out);
        } catch (IOException e) {
            throw new IllegalStateException(e); // a ByteArrayOutputStream does not fail
        }
    }

    private static ByteString png(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return ByteString.copyFrom(png.toByteArray());
    }

    /**
     * The encoded brushes, from position 0 to getEncodedDataSizeInBytes().
     */
    public ByteBuffer getEncodedData() {
        // toByteArray makes a copy, so brushes encoded later do not appear in a buffer already
        // returned.
        return ByteBuffer.wrap(out.toByteArray());
    }

    public int getEncodedDataSizeInBytes() {
        return out.size();
    }
}

/*
 * Exposes a ByteBuffer as an OutputStream that writes at its position; the buffer never grows, so
 * writing past its limit throws BufferOverflowException.
 */
package com.renreria.ink.utils;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes into the given buffer at its position.
 */
public class ByteBufferOutputStream extends OutputStream {
    private final ByteBuffer buffer;

    public ByteBufferOutputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void write(int b) {
        buffer.put((byte) b);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) {
        buffer.put(bytes, offset, length);
    }
}

/*
 * Exposes a ByteBuffer as an InputStream that consumes bytes from the buffer's position; the
 * buffer is held rather than copied, so moving its position elsewhere changes what is read next.
 */
package com.renreria.ink.utils;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the given buffer from its position, moving the position by exactly what is read.
 */
public class ByteBufferInputStream extends InputStream {
    private final ByteBuffer buffer;

    public ByteBufferInputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() {
        // Masking with 0xff maps a byte such as -1 to 255, so -1 is returned only at the end.
        return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) {
        if (length == 0) {
            return 0;
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }
        length = Math.min(length, buffer.remaining());
        buffer.get(bytes, offset, length);
        return length;
    }

    @Override
    public int available() {
        return buffer.remaining();
    }
}

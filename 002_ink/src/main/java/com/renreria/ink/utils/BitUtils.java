package com.renreria.ink.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Byte pattern helpers for reading chunked files.
 */
public class BitUtils {

    public static boolean compare(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * Reads the stream up to the end of the first occurrence of pattern and returns true, leaving
     * the stream just after it; returns false when the stream ends first.
     */
    public static boolean findBytePattern(byte[] pattern, InputStream in) throws IOException {
        // failure[i]: length of the longest proper prefix of pattern[0..i] that is also its suffix
        int[] failure = new int[pattern.length];
        for (int i = 1, k = 0; i < pattern.length; i++) {
            while (k > 0 && pattern[i] != pattern[k]) {
                k = failure[k - 1];
            }
            if (pattern[i] == pattern[k]) {
                k++;
            }
            failure[i] = k;
        }
        int matched = 0;
        while (matched < pattern.length) {
            int read = in.read();
            if (read < 0) {
                return false;
            }
            while (matched > 0 && (byte) read != pattern[matched]) {
                matched = failure[matched - 1];
            }
            if ((byte) read == pattern[matched]) {
                matched++;
            }
        }
        return true;
    }
}

package com.renreria.ink;

/**
 * Kept for its callers: the library once loaded its native part here. There is no native library
 * any more, since what it did is written in Java, so there is nothing to load.
 */
public class WILLLoader {

	public static void loadLibrary() {
	}
}

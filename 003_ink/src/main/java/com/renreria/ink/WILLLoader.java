package com.renreria.ink;

/**
 * Prepares the library before first use. All of it runs in Java, so loadLibrary has nothing to do.
 */
public class WILLLoader {

	public static void loadLibrary() {
	}
}

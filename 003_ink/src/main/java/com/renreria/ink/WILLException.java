package com.renreria.ink;

/**
 * Unchecked exception of the ink library.
 */
public class WILLException extends RuntimeException {

	public WILLException(String message) {
		super(message);
	}
}

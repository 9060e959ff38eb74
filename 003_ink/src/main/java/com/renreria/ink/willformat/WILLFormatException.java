package com.renreria.ink.willformat;

/**
 * Thrown when a document can't be written or read as a WILL package.
 */
public class WILLFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public WILLFormatException(String message) {
		super(message);
	}

	public WILLFormatException(Throwable cause) {
		super(cause);
	}
}

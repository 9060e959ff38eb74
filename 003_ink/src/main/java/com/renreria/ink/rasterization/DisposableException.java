package com.renreria.ink.rasterization;

/**
 * Thrown when an object is used or released after it has been disposed.
 */
public class DisposableException extends RuntimeException {

	public DisposableException(String message) {
		super(message);
	}
}

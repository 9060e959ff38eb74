package com.renreria.ink.willformat;

/**
 * An object holding resources that recycle() releases; it can't be used afterwards.
 */
public interface Recyclable {

	boolean isRecycled();

	void recycle();
}

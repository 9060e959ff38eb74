/*
 * Creates strokes of a chosen IStroke subtype, given a requested point count.
 */
package com.renreria.ink.model;

public interface StrokeFactory<E extends IStroke>{

    public E create(int pointCount);
}

package com.renreria.ink.willformat.aspects;

/**
 * An element with a position ("x" and "y" attributes).
 */
public interface Positionable {

    float getX();

    void setX(float x);

    float getY();

    void setY(float y);
}

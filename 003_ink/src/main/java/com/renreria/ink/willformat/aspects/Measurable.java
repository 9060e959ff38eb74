package com.renreria.ink.willformat.aspects;

/**
 * An element with a size ("width" and "height" attributes).
 */
public interface Measurable {

    float getWidth();

    void setWidth(float width);

    float getHeight();

    void setHeight(float height);
}

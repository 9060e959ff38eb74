package com.renreria.ink.willformat.aspects;

/**
 * An element with a fill ("fill" and "fill-opacity" attributes). Colors are ARGB ints; the opacity
 * is the alpha channel, 0 to 255.
 */
public interface FillColorable {

    int getFillColor();

    void setFillColor(int fillColor);

    int getFillColorRGB();

    void setFillColorRGB(int color);

    int getFillOpacity();

    void setFillOpacity(int opacity);

    boolean hasFillColor();

    boolean hasFillOpacity();

    boolean hasFillGradient();
}

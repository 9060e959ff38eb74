package com.renreria.ink.willformat.aspects;

/**
 * An element with a stroke ("stroke" and "stroke-opacity" attributes). Colors are ARGB ints; the
 * opacity is the alpha channel, 0 to 255.
 */
public interface StrokeColorable {

    int getStrokeColor();

    void setStrokeColor(int strokeColor);

    int getStrokeColorRGB();

    void setStrokeColorRGB(int color);

    int getStrokeOpacity();

    void setStrokeOpacity(int opacity);

    boolean hasStrokeColor();
}

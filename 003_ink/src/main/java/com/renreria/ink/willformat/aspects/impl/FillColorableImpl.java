/*
 * Names the fill attributes for the shared color logic and exposes it under fill-specific method
 * names.
 */
package com.renreria.ink.willformat.aspects.impl;

import android.graphics.Color;

/**
 * Keeps the "fill" and "fill-opacity" attributes of an element.
 */
public class FillColorableImpl extends ColorNatureImpl {

    public FillColorableImpl() {
        super("fill", "fill-opacity");
    }

    public int getFillColor() {
        return color;
    }

    public void setFillColor(int fillColor) {
        setColor(fillColor);
    }

    public int getFillColorRGB() {
        // The low 24 bits, with the opacity stripped: 0x80112233 gives 0x112233.
        return color & 0xFFFFFF;
    }

    public void setFillColorRGB(int color) {
        setColorRGB(color);
    }

    public int getFillOpacity() {
        // The top byte of the packed color, 0 to 255.
        return Color.alpha(color);
    }

    public void setFillOpacity(int opacity) {
        setOpacity(opacity);
    }

    public boolean hasFillColor() {
        return hasColor;
    }

    public boolean hasFillOpacity() {
        return hasOpacity;
    }
}

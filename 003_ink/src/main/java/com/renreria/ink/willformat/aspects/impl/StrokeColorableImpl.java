/*
 * Names the stroke attributes for the shared color logic and exposes it under stroke-specific
 * method names.
 */
package com.renreria.ink.willformat.aspects.impl;

import android.graphics.Color;

/**
 * Keeps the "stroke" and "stroke-opacity" attributes of an element.
 */
public class StrokeColorableImpl extends ColorNatureImpl {

    public StrokeColorableImpl() {
        super("stroke", "stroke-opacity");
    }

    public int getStrokeColor() {
        return color;
    }

    public void setStrokeColor(int strokeColor) {
        // Sets both flags, so a later write emits stroke and stroke-opacity.
        setColor(strokeColor);
    }

    public int getStrokeColorRGB() {
        // Low 24 bits only; the alpha byte is read through getStrokeOpacity.
        return color & 0xFFFFFF;
    }

    public void setStrokeColorRGB(int color) {
        setColorRGB(color);
    }

    public int getStrokeOpacity() {
        return Color.alpha(color);
    }

    public void setStrokeOpacity(int opacity) {
        setOpacity(opacity);
    }

    public boolean hasStrokeColor() {
        return hasColor;
    }
}

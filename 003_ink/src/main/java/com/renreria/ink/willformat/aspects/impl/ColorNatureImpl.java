/*
 * Packs a color and its opacity into one ARGB int, with flags recording which of the two
 * attributes were set. parseAttributes fills it from an element, setAttributes writes each flagged
 * part, and subclasses name the attributes and expose the int.
 */
package com.renreria.ink.willformat.aspects.impl;

import android.graphics.Color;

import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A color attribute with its opacity attribute, shared by fill and stroke. The color is kept as
 * ARGB, its alpha being the opacity; each of the two attributes is written only once set.
 */
abstract class ColorNatureImpl {

    private final String colorAttr;
    private final String opacityAttr;
    /**
     * Starts as opaque black, so a color set only through setColorRGB keeps alpha 255 but writes
     * no opacity attribute.
     */
    int color = Color.BLACK;
    boolean hasColor;
    boolean hasOpacity;

    ColorNatureImpl(String colorAttr, String opacityAttr) {
        this.colorAttr = colorAttr;
        this.opacityAttr = opacityAttr;
    }

    void setColor(int argb) {
        color = argb;
        hasColor = true;
        hasOpacity = true;
    }

    void setColorRGB(int rgb) {
        // Keeps the alpha byte: 0x80FFFFFF with rgb 0x112233 gives 0x80112233.
        color = (color & 0xFF000000) | (rgb & 0xFFFFFF);
        hasColor = true;
    }

    void setOpacity(int opacity) {
        // Replaces the top byte: opacity 128 on 0xFF112233 gives 0x80112233.
        color = (opacity << 24) | (color & 0xFFFFFF);
        hasOpacity = true;
    }

    public void parseAttributes(Node node, float density) throws XMLParseException {
        XMLAttributeValue attr = XMLUtils.getAttributeValue(node, colorAttr, 9, 1, density);
        if (attr != null) {
            setColorRGB(attr.intValue);
        }
        attr = XMLUtils.getAttributeValue(node, opacityAttr, 1, 1, density);
        if (attr != null) {
            // The attribute holds a 0 to 1 fraction: 0.5 becomes round(127.5) = 128.
            setOpacity(Math.round(Float.parseFloat(attr.strValue) * 255));
        }
    }

    public void setAttributes(Document doc, Element element, float density) {
        if (hasColor) {
            XMLUtils.setAttributeValue(doc, element, colorAttr, String.format("#%06X", color & 0xFFFFFF));
        }
        if (hasOpacity) {
            // Alpha 128 is written as 128 / 255f, about 0.50196, which reads back as 128.
            XMLUtils.setAttributeValue(doc, element, opacityAttr, Float.toString(Color.alpha(color) / 255f));
        }
    }
}

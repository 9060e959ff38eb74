/*
 * Holds a width and height read from and written to an element's attributes, with the density
 * passed in on each call.
 */
package com.renreria.ink.willformat.aspects.impl;

import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keeps the "width" and "height" attributes; NaN means unset and is not written.
 */
public class MeasurableImpl {

    private float width = Float.NaN;
    private float height = Float.NaN;

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void parseAttributes(Node node, float density) throws XMLParseException {
        XMLAttributeValue attr = XMLUtils.getAttributeValue(node, "width", 3, 3, density);
        if (attr != null) {
            // Only a present attribute overwrites the field, so a missing width leaves the current
            // value, which is NaN on a new object.
            width = attr.floatValue;
        }
        attr = XMLUtils.getAttributeValue(node, "height", 3, 3, density);
        if (attr != null) {
            height = attr.floatValue;
        }
    }

    public void setAttributes(Document doc, Element element, float density) {
        // Both are handed to the writer on every call, even when NaN; getLengthValue turns each
        // number into attribute text using the density.
        XMLUtils.setAttributeValue(doc, element, "width", XMLUtils.getLengthValue(width, density));
        XMLUtils.setAttributeValue(doc, element, "height", XMLUtils.getLengthValue(height, density));
    }
}

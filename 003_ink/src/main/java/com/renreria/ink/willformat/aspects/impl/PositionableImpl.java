/*
 * Holds an x and y read from and written to an element's attributes, with the density passed in on
 * each call.
 */
package com.renreria.ink.willformat.aspects.impl;

import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keeps the "x" and "y" attributes; NaN means unset and is not written.
 */
public class PositionableImpl {

    private float x = Float.NaN;
    private float y = Float.NaN;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void parseAttributes(Node node, float density) throws XMLParseException {
        XMLAttributeValue attr = XMLUtils.getAttributeValue(node, "x", 3, 3, density);
        if (attr != null) {
            // A missing attribute leaves the field as it was, which is NaN on a new object.
            x = attr.floatValue;
        }
        attr = XMLUtils.getAttributeValue(node, "y", 3, 3, density);
        if (attr != null) {
            y = attr.floatValue;
        }
    }

    public void setAttributes(Document doc, Element element, float density) {
        // Called for both coordinates without a check, so how an unset value comes out is left to
        // getLengthValue and setAttributeValue.
        XMLUtils.setAttributeValue(doc, element, "x", XMLUtils.getLengthValue(x, density));
        XMLUtils.setAttributeValue(doc, element, "y", XMLUtils.getLengthValue(y, density));
    }
}

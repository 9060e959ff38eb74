/*
 * Models a straight line shape given by two endpoints, (x1, y1) and (x2, y2), added on top of
 * whatever attributes BaseShape reads and writes. All four coordinates start as NaN and change
 * only through the fluent setters or parsing. Both the parse and write overrides call the
 * superclass first, then handle the endpoints, each converted using the document density.
 */
package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Line extends BaseShape<Line> {

    /**
     * NaN marks a coordinate that was never set or parsed, and it is passed to getLengthValue
     * unchanged when writing.
     */
    private float x1 = Float.NaN, y1 = Float.NaN, x2 = Float.NaN, y2 = Float.NaN;


    Line(WillDocument document, Node node) throws XMLParseException {
        super(document, node);
    }

    Line(WillDocument document) {
        super(document);
    }

    @Override
    public int getType() {
        return TYPE_LINE;
    }

    @Override
    protected void parseNodeProperties(Node node, ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
        super.parseNodeProperties(node, parts);

        // Each coordinate is overwritten only when its attribute exists, so a missing "x1" leaves
        // the earlier value in place, which is NaN on a fresh line.
        XMLAttributeValue attr = XMLUtils.getAttributeValue(node, "x1", 3, 3, document.density);
        if (attr != null)
            x1 = attr.floatValue;

        attr = XMLUtils.getAttributeValue(node, "y1", 3, 3, document.density);
        if (attr != null)
            y1 = attr.floatValue;

        attr = XMLUtils.getAttributeValue(node, "x2", 3, 3, document.density);
        if (attr != null)
            x2 = attr.floatValue;

        attr = XMLUtils.getAttributeValue(node, "y2", 3, 3, document.density);
        if (attr != null)
            y2 = attr.floatValue;
    }

    @Override
    protected void setNodeProperties(Document doc, Node node) throws XMLParseException {
        super.setNodeProperties(doc, node);

        final Element element = (Element) node;
        // Each coordinate goes through XMLUtils.getLengthValue with the document density before
        // being set, matching the density passed to getAttributeValue during parsing.
        XMLUtils.setAttributeValue(doc, element, "x1", XMLUtils.getLengthValue(x1, document.density));
        XMLUtils.setAttributeValue(doc, element, "y1", XMLUtils.getLengthValue(y1, document.density));
        XMLUtils.setAttributeValue(doc, element, "x2", XMLUtils.getLengthValue(x2, document.density));
        XMLUtils.setAttributeValue(doc, element, "y2", XMLUtils.getLengthValue(y2, document.density));
    }

    /**
     * These fluent setters store the raw value and return this. None of them apply the density,
     * which is used only when reading or writing attributes.
     */
    public Line x1(final float value) {
        x1 = value;
        return this;
    }

    public Line x2(final float value) {
        x2 = value;
        return this;
    }


    public Line y1(final float value) {
        y1 = value;
        return this;
    }

    public Line y2(final float value) {
        y2 = value;
        return this;
    }

    public float getX1() {
        return x1;
    }

    public float getX2() {
        return x2;
    }

    public float getY1() {
        return y1;
    }

    public float getY2() {
        return y2;
    }

    @Override
    String getW3cNodeName() {
        return "line";
    }

    @Override
    protected Node createNodeModel(Document doc) throws XMLParseException {
        return doc.createElement(getW3cNodeName());
    }
}

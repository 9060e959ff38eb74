/*
 * Models a rectangle shape. It combines BaseShape's attributes via super, optional corner radii rx
 * and ry, a width and height held in MeasurableImpl, and an x and y held in PositionableImpl.
 * Parsing and writing both run in the order base shape, rx, ry, size, position, converting each
 * length with the document density. The plain setters and the fluent ones share the same storage,
 * and the fluent ones return this for chaining.
 */
package com.renreria.ink.willformat;

import com.renreria.ink.willformat.aspects.Measurable;
import com.renreria.ink.willformat.aspects.Positionable;
import com.renreria.ink.willformat.aspects.impl.MeasurableImpl;
import com.renreria.ink.willformat.aspects.impl.PositionableImpl;
import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Rect extends BaseShape<Rect> implements Measurable, Positionable {

    /**
     * These two aspect objects hold all size and position state, and getWidth, setX and the rest
     * only delegate to them.
     */
    MeasurableImpl rectNature = new MeasurableImpl();
    PositionableImpl positionNature = new PositionableImpl();

    /**
     * Stay NaN until set or parsed; a missing "rx" or "ry" attribute leaves the current value in
     * place.
     */
    private float rx = Float.NaN, ry = Float.NaN;

    Rect(WillDocument document, Node node) throws XMLParseException {
        super(document, node);
    }

    Rect(WillDocument document) {
        super(document);
    }

    @Override
    public int getType() {
        return TYPE_RECT;
    }

    @Override
    protected void parseNodeProperties(Node node, ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
        super.parseNodeProperties(node, parts);

        XMLAttributeValue attr = XMLUtils.getAttributeValue(node, "rx", 3, 3, document.density);
        if (attr != null)
            rx = attr.floatValue;

        attr = XMLUtils.getAttributeValue(node, "ry", 3, 3, document.density);
        if (attr != null)
            ry = attr.floatValue;

        rectNature.parseAttributes(node, document.density);
        positionNature.parseAttributes(node, document.density);
    }

    @Override
    protected void setNodeProperties(Document doc, Node node) throws XMLParseException {
        super.setNodeProperties(doc, node);

        final Element element = (Element) node;
        // Radii are converted with getLengthValue and the document density before being written,
        // as Line does with its endpoints.
        XMLUtils.setAttributeValue(doc, element, "rx", XMLUtils.getLengthValue(rx, document.density));
        XMLUtils.setAttributeValue(doc, element, "ry", XMLUtils.getLengthValue(ry, document.density));
        rectNature.setAttributes(doc, element, document.density);
        positionNature.setAttributes(doc, element, document.density);
    }

    /**
     * Radii are stored exactly as given, with no range check on the value.
     */
    public Rect rx(final float rx) {
        this.rx = rx;
        return this;
    }

    public Rect ry(final float ry) {
        this.ry = ry;
        return this;
    }

    public float getRx() {
        return rx;
    }

    public float getRy() {
        return ry;
    }

    /**
     * Overrides the inherited id setter so chained calls keep the Rect type. The value goes
     * through setId rather than straight into the field.
     */
    @Override
    public Rect id(final String id) {
        setId(id);
        return this;
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ Measurable Related ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    @Override
    public float getWidth() {
        return rectNature.getWidth();
    }

    @Override
    public void setWidth(float width) {
        rectNature.setWidth(width);

    }

    @Override
    public float getHeight() {
        return rectNature.getHeight();
    }

    @Override
    public void setHeight(float height) {
        rectNature.setHeight(height);
    }

    /**
     * Width and height reach rectNature through setWidth and setHeight, just as x and y below
     * reach positionNature through setX and setY.
     */
    public Rect width(float width) {
        this.setWidth(width);
        return this;
    }

    public Rect height(float height) {
        this.setHeight(height);
        return this;
    }

    @Override
    int getW3cNodeType() {
        return Node.ELEMENT_NODE;
    }

    @Override
    String getW3cNodeName() {
        return "rect";
    }

    @Override
    protected Node createNodeModel(Document doc) throws XMLParseException {
        return doc.createElement(getW3cNodeName());
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ Position Related ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    @Override
    public float getX() {
        return positionNature.getX();
    }

    public Rect x(final float x) {
        setX(x);
        return this;
    }

    @Override
    public void setX(float x) {
        positionNature.setX(x);
    }

    @Override
    public float getY() {
        return positionNature.getY();
    }

    public Rect y(final float y) {
        setY(y);
        return this;
    }

    @Override
    public void setY(float y) {
        positionNature.setY(y);
    }
}

/*
 * Common base of leaf shapes that carry a transform, a fill and a stroke. Each concern is held by
 * its own aspect object; parsing reads them in the order transform, fill, stroke, writing sets
 * them on the element in the same order, and both pass the document density. The chainable methods
 * call the matching setter and return this cast to T, so a subclass should name itself as T. The
 * shared empty child list makes shapes leaves: add rejects every child, and getChildren and the
 * search methods throw.
 */
package com.renreria.ink.willformat;

import android.graphics.Matrix;

import com.renreria.ink.willformat.aspects.FillColorable;
import com.renreria.ink.willformat.aspects.StrokeColorable;
import com.renreria.ink.willformat.aspects.Transformable;
import com.renreria.ink.willformat.aspects.impl.FillColorableImpl;
import com.renreria.ink.willformat.aspects.impl.StrokeColorableImpl;
import com.renreria.ink.willformat.aspects.impl.TransformNatureImpl;
import com.renreria.ink.willformat.xml.XMLParseException;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class BaseShape<T extends BaseShape<?>> extends BaseElement<BaseShape<?>> implements
        Transformable, FillColorable, StrokeColorable {

    /**
     * Each shape owns its own three aspect objects; only the child list below is shared between
     * instances.
     */
    private TransformNatureImpl transformNatureImpl = new TransformNatureImpl();
    private FillColorableImpl fillNatureImpl = new FillColorableImpl();
    private StrokeColorableImpl strokeNatureImpl = new StrokeColorableImpl();

    /**
     * since the shape nodes don't have child nodes, we can re-use the empty
     * list, which is better than creating a new one for each shape.
     */
    private static ArrayList<Class<? extends BaseNode>> supportedChildren = new ArrayList<Class<? extends BaseNode>>();

    BaseShape(WillDocument wDoc, Node node) throws XMLParseException {
        super(wDoc, node);
    }

    BaseShape(WillDocument wDoc) {
        super(wDoc);
    }

    @Override
    protected void parseNodeProperties(Node node, ArrayList<Part> rels) throws XMLParseException,
            WILLFormatException {
        // The density that BaseNode applies to lengths is handed to each aspect as well.
        transformNatureImpl.parseAttributes(node, document.density);
        fillNatureImpl.parseAttributes(node, document.density);
        strokeNatureImpl.parseAttributes(node, document.density);

    }

    @Override
    protected void setNodeProperties(Document doc, Node elementModel) throws XMLParseException {
        // The cast requires the subclass's createNodeModel to return an Element.
        Element el = (Element) elementModel;
        transformNatureImpl.setAttributes(doc, el, document.density);
        fillNatureImpl.setAttributes(doc, el, document.density);
        strokeNatureImpl.setAttributes(doc, el, document.density);

    }

    @Override
    public void setTransform(Matrix t) {
        transformNatureImpl.setTransform(t);
    }

    @Override
    public Matrix getTransform() {
        return transformNatureImpl.getTransform();

    }

    // Attribute
    @Override
    public int getFillColor() {
        return fillNatureImpl.getFillColor();
    }

    @Override
    public void setFillColor(int fillColor) {
        fillNatureImpl.setFillColor(fillColor);
    }

    @Override
    public int getFillColorRGB() {

        return fillNatureImpl.getFillColorRGB();
    }

    @Override
    public void setFillColorRGB(int color) {
        fillNatureImpl.setFillColorRGB(color);

    }

    @Override
    public int getStrokeOpacity() {
        return strokeNatureImpl.getStrokeOpacity();
    }

    @Override
    public void setStrokeOpacity(int opacity) {
        strokeNatureImpl.setStrokeOpacity(opacity);

    }

    @Override
    public int getFillOpacity() {
        return fillNatureImpl.getFillOpacity();
    }

    @Override
    public void setFillOpacity(int opacity) {
        fillNatureImpl.setFillOpacity(opacity);

    }

    @Override
    public boolean hasFillColor() {
        return fillNatureImpl.hasFillColor();
    }

    @Override
    public boolean hasFillOpacity() {
        return fillNatureImpl.hasFillOpacity();
    }

    /**
     * Gradients aren't offered for shapes, so this always throws.
     */
    @Override
    public boolean hasFillGradient() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getStrokeColor() {
        return strokeNatureImpl.getStrokeColor();
    }

    @Override
    public void setStrokeColor(int strokeColor) {
        strokeNatureImpl.setStrokeColor(strokeColor);
    }

    @Override
    public int getStrokeColorRGB() {
        return strokeNatureImpl.getStrokeColorRGB();
    }

    @Override
    public void setStrokeColorRGB(int color) {
        strokeNatureImpl.setStrokeColorRGB(color);

    }

    @Override
    public boolean hasStrokeColor() {
        return strokeNatureImpl.hasStrokeColor();
    }

    /**
     * The cast to T is unchecked; when a subclass doesn't pass its own class as T, a
     * ClassCastException appears at the caller instead of here.
     */
    public T transform(Matrix matrix) {
        setTransform(matrix);
        return (T) this;
    }

    public T id(String id) {
        setId(id);
        return (T) this;
    }

    public T fillColor(int color) {
        setFillColor(color);
        return (T) this;
    }

    public T fillColorRGB(int color) {
        setFillColorRGB(color);
        return (T) this;
    }

    public T fillOpacity(int opacity) {
        setFillOpacity(opacity);
        return (T) this;
    }

    public T strokeColor(int color) {
        setStrokeColor(color);
        return (T) this;
    }

    public T strokeColorRGB(int color) {
        setStrokeColorRGB(color);
        return (T) this;
    }

    public T strokeOpacity(int opacity) {
        setStrokeOpacity(opacity);
        return (T) this;
    }

    /**
     * All shapes get the same static list, so anything added to it would let every shape accept
     * that child class.
     */
    @Override
    protected ArrayList<Class<? extends BaseNode>> getSupportedChildNodes() {
        return supportedChildren;
    }

}

/*
 * Models a grouping element that is written as an XML "g" element and carries a transform matrix
 * but no geometry of its own. The matrix lives in a TransformNatureImpl. parseNodeProperties fills
 * it from the node's attributes, and setNodeProperties writes it back, both using the owning
 * document's density. Child nodes are admitted through the single static list that
 * getSupportedChildNodes returns, and Paths inherits both that list and the "g" node name.
 */
package com.renreria.ink.willformat;

import android.graphics.Matrix;

import com.renreria.ink.willformat.aspects.Transformable;
import com.renreria.ink.willformat.aspects.impl.TransformNatureImpl;
import com.renreria.ink.willformat.xml.XMLParseException;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Group extends BaseElement<Group> implements Transformable {

    /**
     * Each Group owns its own TransformNatureImpl, and setTransform and getTransform delegate
     * straight to it, so whatever it holds is what later gets serialized.
     */
    private TransformNatureImpl transformNatureImpl = new TransformNatureImpl();

    Group(WillDocument document, Node node) throws XMLParseException {
        super(document, node);
    }

    Group(WillDocument document) {
        super(document);
    }

    @Override
    protected void parseNodeProperties(Node node, ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
        transformNatureImpl.parseAttributes(node, document.density);
    }

    @Override
    protected void setNodeProperties(Document doc, Node node) throws XMLParseException {
        transformNatureImpl.setAttributes(doc, (Element) node, document.density);
    }

    @Override
    public int getType() {
        return TYPE_GROUP;
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ Transform Related ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    @Override
    public void setTransform(Matrix transform) {
        transformNatureImpl.setTransform(transform);
    }

    @Override
    public Matrix getTransform() {
        return transformNatureImpl.getTransform();
    }

    /**
     * Fluent form of setTransform that returns this, so construction calls can be chained.
     */
    public Group transform(Matrix transform) {
        setTransform(transform);
        return this;
    }

    /**
     * Assigns the inherited id field directly and returns this for chaining.
     */
    public Group id(String id) {
        this.id = id;
        return this;
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ Overrides ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    @Override
    String getW3cNodeName() {
        return "g";
    }

    @Override
    protected Node createNodeModel(Document doc) throws XMLParseException {
        return doc.createElement(getW3cNodeName());
    }

    // A group accepts any kind of node as a child.
    private static ArrayList<Class<? extends BaseNode>> supportedChildren = new ArrayList<>();
    static {
        supportedChildren.add(BaseNode.class);
    }

    /**
     * The returned list is the one static instance shared by every Group and every subclass, so
     * adding to it changes what all of them accept.
     */
    @Override
    protected ArrayList<Class<? extends BaseNode>> getSupportedChildNodes() {
        return supportedChildren;
    }

}

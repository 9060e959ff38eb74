package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Center and radius are the circle's own attributes; everything else is read and written by
 * BaseShape through the super calls.
 */
public class Circle extends BaseShape<Circle> {
	
    /**
     * NaN until parsed or set, which means the attribute is absent.
     */
    private float cx = Float.NaN;
    private float cy = Float.NaN;
    private float r  = Float.NaN;
	
	Circle(WillDocument document, Node node) throws XMLParseException {
		super(document, node);
	}

	Circle(WillDocument document) {
		super(document);
	}

	@Override
	public int getType() {
		return TYPE_CIRCLE;
	}
	
	@Override
	protected void parseNodeProperties(Node node, ArrayList<Part> parts)
			throws XMLParseException, WILLFormatException {
		// Shared shape attributes are read first. The three below replace cx, cy and r only when
		// present.
		super.parseNodeProperties(node, parts);
		XMLAttributeValue attr;
		attr = XMLUtils.getAttributeValue(node, "cx", 3, 3, document.density);
		if (attr!=null) {
			cx = attr.floatValue;
		}
		
		attr = XMLUtils.getAttributeValue(node, "cy", 3, 3, document.density);
		if (attr!=null) {
			cy = attr.floatValue;
		}
		
		attr = XMLUtils.getAttributeValue(node, "r", 3, 3, document.density);
		if (attr!=null) {
			r = attr.floatValue;
		}
	}

	@Override
	protected void setNodeProperties(Document doc, Node node)
			throws XMLParseException {
		// Superclass attributes are written first, then the circle's own.
		super.setNodeProperties(doc, node);
		Element element = (Element) node;
		XMLUtils.setAttributeValue(doc, element, "cx", XMLUtils.getLengthValue(cx, document.density));
		XMLUtils.setAttributeValue(doc, element, "cy", XMLUtils.getLengthValue(cy, document.density));
		XMLUtils.setAttributeValue(doc, element, "r", XMLUtils.getLengthValue(r, document.density));
	}
	
	/**
	 * Sets coordinate of the circle's center.
	 * @param cx X coordinate of the center.
	 * @return Self reference.
	 */
	public Circle cx(float cx) {
		this.cx = cx;
		return this;
	}
	
	/**
	 * @return X coordinate of the circle's center.
	 */
	public float getCx() {
		return cx;
	}
	
	/**
	 * Sets coordinate of the circle's center.
	 * @param cy Y coordinate of the center.
	 * @return Self reference.
	 */
	public Circle cy(float cy) {
		this.cy = cy;
		return this;
	}
	
	/**
	 * @return Y coordinate of the circle's center.
	 */
	public float getCy() {
		return cy;
	}
	
	
	/**
	 * Sets circle's radius.
	 * @param r Circle's radius expressed in device pixels.
	 * @return Self reference.
	 */
	public Circle r(float r) {
		this.r = r;
		return this;
	}
	
	/**
	 * @return Circle's radius expressed in device pixels.
	 */
	public float getR() {
		return r;
	}
	
	
	@Override
	int getW3cNodeType() {
		return Node.ELEMENT_NODE;
	}

	@Override
	String getW3cNodeName() {
		return "circle";
	}
	
	@Override
	protected Node createNodeModel(Document doc) throws XMLParseException {
		// The element name comes from getW3cNodeName, so creation and the reported node name stay
		// in step.
		return doc.createElement(getW3cNodeName());
	}

}

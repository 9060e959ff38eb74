/*
 * Ellipse shape that reads and writes its four geometry attributes on top of the attributes
 * BaseShape handles. Parsing and writing each call the superclass first and then handle cx, cy, rx
 * and ry. Each of these passes through XMLUtils with the document's density in both directions.
 * Instances are made only inside the package. Values can also be set through chained calls that
 * return the same ellipse.
 */
package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Ellipse shape: center (cx, cy) and radii (rx, ry), NaN until parsed or set.
 */
public class Ellipse extends BaseShape<Ellipse> {

	/**
	 * Any coordinate absent from the parsed node stays NaN.
	 */
	private float cx = Float.NaN, cy = Float.NaN, rx = Float.NaN, ry = Float.NaN;

	Ellipse(WillDocument document, Node node) throws XMLParseException {
		super(document, node);
	}

	Ellipse(WillDocument document) {
		super(document);
	}

	@Override
	public int getType() {
		return TYPE_ELLIPSE;
	}

	@Override
	protected void parseNodeProperties(Node node, ArrayList<Part> parts) throws XMLParseException, WILLFormatException {
		// The superclass parses the shared shape attributes before the four geometry values.
		super.parseNodeProperties(node, parts);
		XMLAttributeValue attr = XMLUtils.getAttributeValue(node, "cx", 3, 3, document.density);
		// A missing attribute leaves the field unchanged, not reset to NaN.
		if (attr != null) {
			cx = attr.floatValue;
		}
		attr = XMLUtils.getAttributeValue(node, "cy", 3, 3, document.density);
		if (attr != null) {
			cy = attr.floatValue;
		}
		attr = XMLUtils.getAttributeValue(node, "rx", 3, 3, document.density);
		if (attr != null) {
			rx = attr.floatValue;
		}
		attr = XMLUtils.getAttributeValue(node, "ry", 3, 3, document.density);
		if (attr != null) {
			ry = attr.floatValue;
		}
	}

	@Override
	protected void setNodeProperties(Document doc, Node node) throws XMLParseException {
		super.setNodeProperties(doc, node);
		Element element = (Element) node;
		// All four attributes are written on every save, whatever their current values.
		XMLUtils.setAttributeValue(doc, element, "cx", XMLUtils.getLengthValue(cx, document.density));
		XMLUtils.setAttributeValue(doc, element, "cy", XMLUtils.getLengthValue(cy, document.density));
		XMLUtils.setAttributeValue(doc, element, "rx", XMLUtils.getLengthValue(rx, document.density));
		XMLUtils.setAttributeValue(doc, element, "ry", XMLUtils.getLengthValue(ry, document.density));
	}

	/**
	 * Each setter returns this, so ellipse.cx(10).cy(20).rx(5).ry(5) sets all four in one
	 * expression.
	 */
	public Ellipse cx(float cx) {
		this.cx = cx;
		return this;
	}

	public Ellipse cy(float cy) {
		this.cy = cy;
		return this;
	}

	public Ellipse rx(float rx) {
		this.rx = rx;
		return this;
	}

	public Ellipse ry(float ry) {
		this.ry = ry;
		return this;
	}

	public float getRy() {
		return ry;
	}

	@Override
	String getW3cNodeName() {
		return "ellipse";
	}

	@Override
	protected Node createNodeModel(Document doc) throws XMLParseException {
		// Creates a bare element named after getW3cNodeName, so the element name comes from one
		// place.
		return doc.createElement(getW3cNodeName());
	}
}

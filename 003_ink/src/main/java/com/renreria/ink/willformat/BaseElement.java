package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLParseException;

import org.w3c.dom.Node;

/**
 * A node written as an XML element. T is the element's own kind.
 */
public abstract class BaseElement<T extends BaseNode> extends BaseNode {

	BaseElement() {
	}

	BaseElement(WillDocument wDoc) {
		super(wDoc);
	}

	BaseElement(WillDocument wDoc, Node node) throws XMLParseException {
		super(wDoc, node);
	}

	@Override
	int getW3cNodeType() {
		return Node.ELEMENT_NODE;
	}
}

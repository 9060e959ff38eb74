/*
 * Builds a tspan element on write; everything else is inherited from BaseText, which Text also
 * extends.
 */
package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Text span, written as "tspan", inside a text or another span.
 */
public class TextSpan extends BaseText<TextSpan> {

	TextSpan(WillDocument document, Node node) throws XMLParseException {
		super(document, node);
	}

	TextSpan(WillDocument document) {
		super(document);
	}

	@Override
	public int getType() {
		// Tells spans apart from Text, which shares the same base.
		return TYPE_TEXTSPAN;
	}

	@Override
	String getW3cNodeName() {
		return "tspan";
	}

	@Override
	protected Node createNodeModel(Document doc) throws XMLParseException {
		return doc.createElement(getW3cNodeName());
	}
}

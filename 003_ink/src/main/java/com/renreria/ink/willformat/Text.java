package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Text element, written as "text". Its content is made of TextSpan and TextNode children.
 */
public class Text extends BaseText<Text> {

	Text(WillDocument document, Node node) throws XMLParseException {
		super(document, node);
	}

	Text(WillDocument document) {
		super(document);
	}

	@Override
	public int getType() {
		return TYPE_TEXT;
	}

	@Override
	String getW3cNodeName() {
		return "text";
	}

	@Override
	protected Node createNodeModel(Document doc) throws XMLParseException {
		return doc.createElement(getW3cNodeName());
	}
}

/*
 * Holds a string that becomes a single DOM text node: parsing copies the node value, writing
 * creates a text node from it, and the empty child list keeps it a leaf.
 */
package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLParseException;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Character data of a text or a text span, written as a DOM text node ("#text").
 */
public class TextNode extends BaseNode {

	private String text;

	private static ArrayList<Class<? extends BaseNode>> supportedChildren = new ArrayList<Class<? extends BaseNode>>();

	TextNode(WillDocument document, Node node) throws XMLParseException {
		super(document, node);
	}

	TextNode(WillDocument document) {
		super(document);
	}

	public String getText() {
		return text;
	}

	public TextNode text(String text) {
		this.text = text;
		return this;
	}

	@Override
	public int getType() {
		return TYPE_TEXTNODE;
	}

	@Override
	int getW3cNodeType() {
		return Node.TEXT_NODE;
	}

	@Override
	String getW3cNodeName() {
		return "#text";
	}

	@Override
	protected void parseNodeProperties(Node node, ArrayList<Part> rels) {
		// getNodeValue gives the raw character data of a text node, whitespace included.
		text = node.getNodeValue();
	}

	@Override
	protected void setNodeProperties(Document doc, Node elementModel) {
	}

	@Override
	protected Node createNodeModel(Document doc) {
		// A null text is written as an empty text node.
		return doc.createTextNode(text == null ? "" : text);
	}

	@Override
	protected ArrayList<Class<? extends BaseNode>> getSupportedChildNodes() {
		return supportedChildren;
	}
}

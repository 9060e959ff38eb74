/*
 * Models a page as an SVG root element. Reading passes the root element and the part's
 * relationships to setNode, whose parseNodeProperties hook picks the background rect out of the
 * direct children. Writing builds a fresh DOM document from getElementModel, with
 * setNodeProperties adding both namespaces and the background rect.
 */
package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A page of the document, stored as one SVG part. Its background image is written as the first
 * child: a rect with the background id and the image's r:id.
 */
public class Section extends BaseElement<Section> implements PartContent {

	static final String BACKGROUND_ID = "willfileformat.background.rect";

	Image backgroundImage;

	/**
	 * One list shared by every section, filled once when the class loads and handed to the base
	 * class through getSupportedChildNodes.
	 */
	private static ArrayList<Class<? extends BaseNode>> supportedChildren = new ArrayList<Class<? extends BaseNode>>();
	static {
		supportedChildren.add(Group.class);
		supportedChildren.add(Image.class);
		supportedChildren.add(BaseShape.class);
		supportedChildren.add(Text.class);
		supportedChildren.add(View.class);
	}

	Section(WillDocument document) {
		super(document);
		containingSection = this;
	}

	Section(WillDocument document, Document xmlDoc, ArrayList<Part> rels) throws XMLParseException, WILLFormatException {
		super(document, xmlDoc.getDocumentElement());
		// Set before setNode, so the section is in place while its tree is parsed.
		containingSection = this;
		setNode(xmlDoc.getDocumentElement(), rels);
	}

	public boolean hasBackground() {
		return backgroundImage != null;
	}

	public Image getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(Image image) {
		backgroundImage = image;
	}

	@Override
	public int getType() {
		return TYPE_SECTION;
	}

	@Override
	protected void parseNodeProperties(Node node, ArrayList<Part> rels) throws XMLParseException, WILLFormatException {
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			String relId = XMLUtils.getAttributeAsString(n, "r:id");
			// Only a direct child rect carrying both the background id and an r:id counts; if
			// several match, the last one wins.
			if ("rect".equals(n.getNodeName()) && BACKGROUND_ID.equals(XMLUtils.getAttributeAsString(n, "id")) && relId != null) {
				backgroundImage = new Image(document, n);
				backgroundImage.parseNode(rels);
				// The background id is dropped from the image; setNodeProperties puts it back on
				// the rect when writing.
				backgroundImage.setId(null);
				try {
					// The r:id is resolved against this part's relationships; an I/O failure is
					// wrapped as a format error.
					backgroundImage.setDataSource(resolveDataSource(document, relId, rels));
				} catch (IOException e) {
					throw new WILLFormatException(e);
				}
			}
		}
	}

	@Override
	protected void setNodeProperties(Document doc, Node node) throws XMLParseException {
		Element element = (Element) node;
		XMLUtils.setAttributeValue(doc, element, "xmlns", "http://www.w3.org/2000/svg");
		XMLUtils.setAttributeValue(doc, element, "xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		if (hasBackground()) {
			Element rect = doc.createElement("rect");
			backgroundImage.setNodeProperties(doc, rect);
			// Set after the image has written its own attributes, so this id replaces any id the
			// image put there.
			rect.setAttribute("id", BACKGROUND_ID);
			element.appendChild(rect);
		}
	}

	@Override
	public void serialize(OutputStream os) throws IOException, ParserConfigurationException, TransformerException, XMLParseException {
		// A new document on each call, so serializing twice builds the tree twice from the current
		// model.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(getElementModel(doc));
		XMLUtils.serializeNode(os, doc);
	}

	@Override
	String getW3cNodeName() {
		return "svg";
	}

	@Override
	protected Node createNodeModel(Document doc) {
		return doc.createElement(getW3cNodeName());
	}

	@Override
	protected ArrayList<Class<? extends BaseNode>> getSupportedChildNodes() {
		return supportedChildren;
	}
}

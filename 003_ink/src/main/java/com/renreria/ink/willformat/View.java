package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * View element, written as "view", pointing at a group of its section through the viewTarget
 * attribute. A bookmarked view is one whose id is a bookmark id (WILLWriter gives them
 * "bookmarkN").
 */
public class View extends BaseElement<View> {

	private Group viewTarget;
	private String viewTargetId;
	private boolean bookmarked;

	private static ArrayList<Class<? extends BaseNode>> supportedChildren = new ArrayList<Class<? extends BaseNode>>();

	View(WillDocument document) {
		super(document);
	}

	View(WillDocument document, Node node) throws XMLParseException {
		super(document, node);
	}

	public boolean isBookmarked() {
		return bookmarked;
	}

	public View bookmarked(boolean bookmarked) {
		this.bookmarked = bookmarked;
		return this;
	}

	/**
	 * A parsed target is looked up by id in the containing section on first use.
	 */
	public Group getViewTarget() {
		if (viewTarget == null && viewTargetId != null && containingSection != null) {
			for (BaseNode node : containingSection.findChildrenById(viewTargetId)) {
				if (node instanceof Group) {
					viewTarget = (Group) node;
					break;
				}
			}
		}
		return viewTarget;
	}

	public View viewTarget(Group group) {
		this.viewTarget = group;
		return this;
	}

	@Override
	public int getType() {
		return TYPE_VIEW;
	}

	@Override
	protected void parseNodeProperties(Node node, ArrayList<Part> rels) throws XMLParseException {
		viewTargetId = XMLUtils.getAttributeAsString(node, "viewTarget");
		bookmarked = id != null && id.startsWith("bookmark");
	}

	@Override
	protected void setNodeProperties(Document doc, Node node) {
		if (getViewTarget() != null) {
			XMLUtils.setAttributeValue(doc, (Element) node, "viewTarget", getViewTarget().getId());
		}
	}

	@Override
	String getW3cNodeName() {
		return "view";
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

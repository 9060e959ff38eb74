/*
 * Keeps a properties part as an ordered map from element name to text. saveToFile writes the map
 * as a fresh XML document, with the namespace attributes on the root and one child element per
 * entry. loadFromFile merges a file's child elements into the same map, so an object that is
 * loaded and then saved writes back every property it read, along with any set since.
 */
package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A properties part: one root element with one child element per set property, named by its
 * qualified name and holding the value as text.
 */
abstract class BaseProperties {

	private final String rootName;
	private final String[] namespaces;
	/**
	 * LinkedHashMap keeps insertion order, so elements are saved in the order they were first set
	 * or loaded. Subclasses in the package read it directly.
	 */
	final Map<String, String> values = new LinkedHashMap<String, String>();

	/**
	 * @param namespaces pairs of namespace attribute name and URI written on the root element
	 */
	BaseProperties(String rootName, String... namespaces) {
		this.rootName = rootName;
		this.namespaces = namespaces;
	}

	/**
	 * A null value removes the property, so it is left out on save.
	 */
	void set(String name, String value) {
		if (value == null) {
			values.remove(name);
		} else {
			values.put(name, value);
		}
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	public void saveToFile(File file) throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(rootName);
		doc.appendChild(root);
		// Reads name/URI pairs. An odd-length array throws ArrayIndexOutOfBoundsException on the
		// last name.
		for (int i = 0; i < namespaces.length; i += 2) {
			root.setAttribute(namespaces[i], namespaces[i + 1]);
		}
		for (Map.Entry<String, String> entry : values.entrySet()) {
			// Keys are qualified names such as dc:title. Their prefixes are declared only by the
			// root's namespace attributes.
			Element element = doc.createElement(entry.getKey());
			element.setTextContent(entry.getValue());
			root.appendChild(element);
		}
		XMLUtils.serializeNode(file, doc);
	}

	void loadFromFile(File file) throws ParserConfigurationException, SAXException, IOException, WILLFormatException {
		// A missing root element is a format error rather than an empty property set.
		Node root = XMLUtils.getChildNodeByName(XMLUtils.getDOM(file), rootName);
		if (root == null) {
			throw new WILLFormatException(rootName + " element not found.");
		}
		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			// Only element children are kept, so whitespace and comments are skipped.
			// getTextContent flattens any nested markup into plain text. A name that appears twice
			// keeps its last value.
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				values.put(nl.item(i).getNodeName(), nl.item(i).getTextContent());
			}
		}
	}
}

/*
 * Resolves the content type of a package part from a Types XML document, using two lookup tables:
 * Override entries keyed by exact part name and Default entries keyed by file extension. A
 * resolver can only be built by createFromFile, which reads the file once and fills both maps.
 * getContentTypeByPartName then checks the override map first and falls back to the extension map.
 * createAllContentTypesXML is independent of any instance: it writes a fixed Types document with
 * six Default entries and three Override entries.
 */
package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

class ContentTypesResolver {
	
	/**
	 * Extension without the dot, mapped to its content type; filled from Default elements. Keys
	 * match exactly, so "PNG" does not find a "png" entry.
	 */
	private HashMap<String, String> extensionsMap = new HashMap<String, String>();
	/**
	 * Exact part name mapped to its content type; filled from Override elements and consulted
	 * before the extension map.
	 */
	private HashMap<String, String> overridesMap = new HashMap<String, String>();
	
	/**
	 * Private, so instances come only from createFromFile.
	 */
	private ContentTypesResolver()  {
		
	}
    
    /**
     * Returns the text after the last dot, or "" when there is no dot or the only dot is at index
     * 0. For example, "a.b.svg" gives "svg", and ".rels" gives "" because lastIndexOf returns 0,
     * which fails the i > 0 test.
     */
    private static String getExtensionFromFilename(String fileName) {
        String extension = "";
        int i = fileName.lastIndexOf('.');

        if (i > 0) {
            extension = fileName.substring(i+1);
        }

        return extension;
    }
	
	
	
	/**
	 * Finds and returns content type associated with the part name.
	 * Search includes both mapping override and default mapping.
	 * 
	 * @param partname Name of the source part
	 * @return Content type or {@code null} if content type not found
	 */
	public String getContentTypeByPartName(String partname) {
		// An override wins even when the part's extension also has a default mapping.
		if (overridesMap.containsKey(partname)) {
			return overridesMap.get(partname);
		}
		// This is only reached when no override exists; a name without a usable extension yields
		// "" and matches only a Default entry whose Extension is "".
		String extractedExtension = getExtensionFromFilename(partname);
		if (extractedExtension != null && extensionsMap.containsKey(extractedExtension)) {
			return extensionsMap.get(extractedExtension);
		}
		return null;
	}
	
	/**
	 * Loads content types resolver from XML file.
	 * @param file File from which then resolver will be created 
	 * @return Instance of the resolver
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws WILLFormatException
	 */
	public static ContentTypesResolver createFromFile(File file) throws ParserConfigurationException, SAXException, IOException, WILLFormatException {
		Document doc = XMLUtils.getDOM(file);
		ContentTypesResolver resolver = new ContentTypesResolver(); 		
		
		
		// Only direct children of the Types element are examined below; any other root layout is
		// rejected with WILLFormatException.
		Node types = XMLUtils.getChildNodeByName(doc, "Types");
		if (types==null) {
			throw new WILLFormatException("Types element not found.");
		}
		
		String extension;
		String partName;
		String contentType;
		
		// Children that are neither Default nor Override, such as whitespace text nodes, fall
		// through both branches and are ignored. A repeated Extension or PartName overwrites the
		// earlier entry, because put replaces the value.
		for (int i=0; i<types.getChildNodes().getLength(); i++) {
			Node node = types.getChildNodes().item(i);
			
			if ("Default".equals(node.getNodeName())) {
	    		extension = XMLUtils.getAttributeAsString(node, "Extension");
	    		contentType = XMLUtils.getAttributeAsString(node, "ContentType");
	    		
	    		// An entry missing either attribute is dropped without an error.
	    		if (extension != null && contentType != null) {
	    			resolver.extensionsMap.put(extension, contentType);
	    		}
			} else if ("Override".equals(node.getNodeName())) {
	    		partName = XMLUtils.getAttributeAsString(node, "PartName");
	    		contentType = XMLUtils.getAttributeAsString(node, "ContentType");
	    		
	    		if (partName != null && contentType != null) {
	    			resolver.overridesMap.put(partName, contentType);
	    		}
			}
		}
		
		return resolver;
	}
	
	/**
	 * Saves all supported content types to the given file.
	 * @param contentTypesPath Destination file
	 * @throws TransformerFactoryConfigurationError
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 * @throws IOException
	 */
	public static void createAllContentTypesXML(File contentTypesPath) throws TransformerFactoryConfigurationError, ParserConfigurationException, TransformerException, IOException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();	
		Document xmlDoc = documentBuilder.newDocument();
		Element rootElem = xmlDoc.createElement("Types");
		xmlDoc.appendChild(rootElem);
		// The content-types namespace is written as a plain xmlns attribute on the root element.
		XMLUtils.setAttributeValue(xmlDoc, rootElem, "xmlns", "http://schemas.openxmlformats.org/package/2006/content-types");
		
		Element defaultElement = null;
		Element overrideElement = null;

        // These are the six Default entries; jpg and jpeg both map to image/jpeg, so either
        // extension resolves when this file is read back.
        defaultElement = xmlDoc.createElement("Default");
        rootElem.appendChild(defaultElement);
		XMLUtils.setAttributeValue(xmlDoc, defaultElement, "Extension", "rels");
		XMLUtils.setAttributeValue(xmlDoc, defaultElement, "ContentType", "application/vnd.openxmlformats-package.relationships+xml");
		
        defaultElement = xmlDoc.createElement("Default");
        rootElem.appendChild(defaultElement);
		XMLUtils.setAttributeValue(xmlDoc, defaultElement, "Extension", "svg");
		XMLUtils.setAttributeValue(xmlDoc, defaultElement, "ContentType", "image/svg+xml");
		
        defaultElement = xmlDoc.createElement("Default");
        rootElem.appendChild(defaultElement);
		XMLUtils.setAttributeValue(xmlDoc, defaultElement, "Extension", "jpg");
		XMLUtils.setAttributeValue(xmlDoc, defaultElement, "ContentType", "image/jpeg");
		
        defaultElement = xmlDoc.createElement("Default");
        rootElem.appendChild(defaultElement);
		XMLUtils.setAttributeValue(xmlDoc, defaultElement, "Extension", "jpeg");
		XMLUtils.setAttributeValue(xmlDoc, defaultElement, "ContentType", "image/jpeg");
		
        defaultElement = xmlDoc.createElement("Default");
        rootElem.appendChild(defaultElement);
		XMLUtils.setAttributeValue(xmlDoc, defaultElement, "Extension", "png");
		XMLUtils.setAttributeValue(xmlDoc, defaultElement, "ContentType", "image/png");

        defaultElement = xmlDoc.createElement("Default");
        rootElem.appendChild(defaultElement);
		XMLUtils.setAttributeValue(xmlDoc, defaultElement, "Extension", "protobuf");
		XMLUtils.setAttributeValue(xmlDoc, defaultElement, "ContentType", "application/vnd.willfileformat.path+protobuf");
		
        // These are the three Override entries, keyed by the fixed part paths from Format, for
        // core properties, extended properties and paints.
        overrideElement = xmlDoc.createElement("Override");
        rootElem.appendChild(overrideElement);
		XMLUtils.setAttributeValue(xmlDoc, overrideElement, "PartName", Format.CORE_PROPERTIES_FILEPATH);
		XMLUtils.setAttributeValue(xmlDoc, overrideElement, "ContentType", "application/vnd.openxmlformats-package.core-properties+xml");

        overrideElement = xmlDoc.createElement("Override");
        rootElem.appendChild(overrideElement);
		XMLUtils.setAttributeValue(xmlDoc, overrideElement, "PartName", Format.EXTENDED_PROPERTIES_FILEPATH);
		XMLUtils.setAttributeValue(xmlDoc, overrideElement, "ContentType", "application/vnd.willfileformat.extended-properties+xml");

        overrideElement = xmlDoc.createElement("Override");
        rootElem.appendChild(overrideElement);
		XMLUtils.setAttributeValue(xmlDoc, overrideElement, "PartName", Format.PAINTS_FILEPATH);
		XMLUtils.setAttributeValue(xmlDoc, overrideElement, "ContentType", "application/vnd.willfileformat.paint+protobuf");
		
		// Nothing is written until the whole DOM has been built, so a failure while building
		// leaves the target file untouched.
		XMLUtils.serializeNode(contentTypesPath, xmlDoc);
	}
	
}

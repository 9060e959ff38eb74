package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Loads the WILL package given at construction into a WillDocument: unpacked into its working
 * folder, the sections, properties and brushes its relationships name are added.
 */
public class WILLReader {

	private final File willFile;

	public WILLReader(File willFile) {
		this.willFile = willFile;
	}

	/**
	 * Reads the WILL file into the document.
	 * @param document the document to add the sections, properties and brushes to
	 * @throws WILLFormatException when the file is not a valid WILL package
	 */
	public void read(WillDocument document) throws WILLFormatException {
		try {
			File folder = document.getWorkingFolder();
			String basePath = folder.getCanonicalPath();
			unzip(basePath);
			Part rootPart = new Part(ContentTypesResolver.createFromFile(new File(basePath + File.separator + "[Content_Types].xml")));
			for (Part part : readRelsXML(rootPart, new File(basePath + Format.ROOT_RELS_FILE))) {
				File file = new File(basePath + part.target);
				if ("http://schemas.willfileformat.org/2015/relationships/section".equals(part.type)) {
					// e.g. sections/_rels/section0.svg.rels beside sections/section0.svg
					File relsFile = new File(file.getParentFile(), "_rels" + File.separator + file.getName() + ".rels");
					ArrayList<Part> rels = relsFile.exists() ? readRelsXML(part, relsFile) : new ArrayList<Part>();
					document.addSection(document.createSection(XMLUtils.getDOM(file), rels));
				} else if ("http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties".equals(part.type)) {
					document.setCoreProperties(CoreProperties.createFromFile(file));
				} else if ("http://schemas.willfileformat.org/2015/relationships/extended-properties".equals(part.type)) {
					document.setExtendedProperties(ExtendedProperties.createFromFile(file));
				} else if ("http://schemas.willfileformat.org/2015/relationships/style/paints".equals(part.type)) {
					document.setBrushes(file);
				}
			}
		} catch (IOException | ParserConfigurationException | SAXException | XMLParseException e) {
			throw new WILLFormatException(e);
		}
	}

	/**
	 * Entries whose path would leave the folder are rejected.
	 */
	private void unzip(String basePath) throws IOException, WILLFormatException {
		ZipFile zip = new ZipFile(willFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(basePath, entry.getName());
				if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
					throw new WILLFormatException("Invalid zip entry: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				FileUtils.createFile(file.getPath());
				FileUtils.createFileFromStream(zip.getInputStream(entry), file, true);
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Adds one validated part to the given part for each Relationship element of the rels file.
	 */
	private ArrayList<Part> readRelsXML(Part part, File relsFile) throws ParserConfigurationException, SAXException, IOException, WILLFormatException {
		Node relsNode = XMLUtils.getChildNodeByName(XMLUtils.getDOM(relsFile), "Relationships");
		if (relsNode == null) {
			throw new WILLFormatException("Relationships element not found.");
		}
		NodeList nl = relsNode.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if ("Relationship".equals(node.getNodeName())) {
				Part relPart = new Part(XMLUtils.getAttributeAsString(node, "Id"), XMLUtils.getAttributeAsString(node, "Target"), XMLUtils.getAttributeAsString(node, "Type"));
				relPart.validateDefinition();
				part.addPart(relPart);
				relPart.validateContentType();
			}
		}
		return part.getRelationships();
	}
}

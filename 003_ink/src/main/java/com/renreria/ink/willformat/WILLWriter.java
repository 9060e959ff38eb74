/*
 * Packs a WillDocument into a zip archive at the file given to the constructor. write first resets
 * the document's id counters. It then stages files under the document's zip root folder: property
 * files, each section's SVG with its media, the paints file, relationship XML files and a content
 * types file. Finally it zips that folder and deletes it. Each step adds Parts to one root Part,
 * so the property and brush parts must be added before createSections writes the root rels file
 * from whatever rootPart holds at that moment.
 */
package com.renreria.ink.willformat;

import com.renreria.ink.utils.Logger;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WILLWriter {

	private static final Logger logger = new Logger(WILLWriter.class);

	/**
	 * Destination of the archive; it is opened for writing only after all staging files exist.
	 */
	private File willFile;
	
	public WILLWriter(File willFile) {
		this.willFile = willFile;
	}
	
	/**
	 * For each section, builds a Part targeting sections/sectionN.svg and links its image, paths
	 * and background data to that part. It also assigns ids to bookmarked views and to unnamed
	 * view targets. Only after every section is processed are the root rels file, each section's
	 * SVG and each section's own rels file written, so all ids and relIds are set on nodes before
	 * any section is serialized.
	 */
	private void createSections(WillDocument document, Part rootPart) throws WILLFormatException, IOException, TransformerFactoryConfigurationError, ParserConfigurationException, TransformerException, DOMException, XMLParseException {
		for (Section section: document.getSections()) {
			// sectionIndex is zero after resetIndices, so the first section gets "section0" and
			// the target separator + "sections" + separator + "section0.svg".
			String sectionId = "section" + document.sectionIndex++;
			Part sectionPart = new Part(sectionId, File.separator + "sections" + File.separator + sectionId + ".svg", "http://schemas.willfileformat.org/2015/relationships/section");
			sectionPart.setPartContent(section);
			rootPart.addPart(sectionPart);
			// node type 1: images
			for (BaseNode el: section.findChildrenRecursivly(BaseNode.TYPE_IMAGE)) {
				createDataRelationship(document, sectionPart, el, "http://schemas.willfileformat.org/2015/relationships/section/image");
			}
			// node type 6: paths
			for (BaseNode el: section.findChildrenRecursivly(BaseNode.TYPE_PATHS)) {
				createDataRelationship(document, sectionPart, el, "http://schemas.willfileformat.org/2015/relationships/section/paths");
			}
			// A background uses the same image relationship type as image nodes;
			// createDataRelationship skips it if it has no data source.
			if (section.hasBackground()) {
				createDataRelationship(document, sectionPart, section.backgroundImage, "http://schemas.willfileformat.org/2015/relationships/section/image");
			}
			// node type 8: views
			for (BaseNode el: section.findChildren(BaseNode.TYPE_VIEW)) {
				View viewElement = (View)el;
				if (viewElement.isBookmarked()) {
					// Bookmarked views are renamed bookmark0, bookmark1 and so on in document
					// order, across all sections, replacing any id they had.
					el.id = "bookmark" + document.bookmarkIndex++;
				}
				// A view target that already has an id keeps it; only targets with a null id get
				// "groupN".
				if (viewElement.getViewTarget() != null && viewElement.getViewTarget().getId() == null) {
					viewElement.getViewTarget().id("group" + document.groupIndex++);
				}
			}
		}
		// Called before the root rels file is written so the paints relationship is listed in it.
		createBrushesRelationship(document, rootPart);
		createRelsXML(rootPart, new File(document.getZipRootFolder().getCanonicalPath() + Format.ROOT_RELS_FILE));
		for (Part relPart: rootPart.getRelationships()) {
			// Property and paints parts have no content and were already written by their own
			// steps, so only section parts are serialized here.
			if (relPart.partContent != null) {
				File sectionFile = FileUtils.createFile(document.getZipRootFolder().getCanonicalPath() + relPart.target);
				try (FileOutputStream fs = new FileOutputStream(sectionFile)) {
					relPart.partContent.serialize(fs);
				}
				// The rels file sits in a _rels folder beside the SVG; for sections/section0.svg
				// that is sections/_rels/section0.svg.rels.
				createRelsXML(relPart, FileUtils.createFile(sectionFile.getParentFile().getCanonicalPath() + File.separator + "_rels" + File.separator + sectionFile.getName() + ".rels"));
			}
		}
	}

	private void createCoreProperties(WillDocument document, Part rootPart) throws ParserConfigurationException, IOException, TransformerFactoryConfigurationError, TransformerException {
		// A null or empty property set produces neither a file nor a relationship.
		if (document.getCoreProperties() != null && !document.getCoreProperties().isEmpty()) {
			File f = FileUtils.createFile(document.getZipRootFolder().getCanonicalPath() + Format.CORE_PROPERTIES_FILEPATH);
			// create properties file
			document.getCoreProperties().saveToFile(f);
			// add it to the rels file
			Part corePropertiesPart = new Part("core-properties", Format.CORE_PROPERTIES_FILEPATH, "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties");
			rootPart.addPart(corePropertiesPart);
		}
	}
	
	private void createExtendedProperties(WillDocument document, Part rootPart) throws ParserConfigurationException, IOException, TransformerFactoryConfigurationError, TransformerException {
		if (document.getExtendedProperties() != null && !document.getExtendedProperties().isEmpty()) {
			File f = FileUtils.createFile(document.getZipRootFolder().getCanonicalPath() + Format.EXTENDED_PROPERTIES_FILEPATH);
			// create properties file
			document.getExtendedProperties().saveToFile(f);
			// add it to the rels file
			Part extPropertiesPart = new Part("extended-properties", Format.EXTENDED_PROPERTIES_FILEPATH, "http://schemas.willfileformat.org/2015/relationships/extended-properties");
			rootPart.addPart(extPropertiesPart);
		}
	}
	
	private void createContentTypes(WillDocument document) throws TransformerFactoryConfigurationError, ParserConfigurationException, TransformerException, IOException  {
		ContentTypesResolver.createAllContentTypesXML(new File(document.getZipRootFolder().getCanonicalPath() + File.separator + "[Content_Types].xml"));
	}
	
	/**
	 * Writes the document to the WILL file.
	 * @param document the document to write
	 * @throws WILLFormatException
	 */
	public void write(WillDocument document) throws WILLFormatException {
		// A fresh root Part and zeroed counters make every call number ids from zero again, so
		// writing the same document twice yields the same ids.
		Part rootPart = new Part();
		document.resetIndices();
		try {
			// The root rels file is written into this _rels folder by createSections.
			FileUtils.createSubFolder(document.getZipRootFolder(), "_rels");
			createCoreProperties(document, rootPart);
			createExtendedProperties(document, rootPart);
			createSections(document, rootPart);
			createContentTypes(document);
			// ZIPING
			try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(willFile))) {
				zos.setMethod(ZipOutputStream.DEFLATED);
				createArchive(zos, document.getZipRootFolder(), "");
				zos.finish();
			}
			// The staging folder is deleted only when every earlier step succeeded; each caught
			// exception is wrapped in WILLFormatException before this line is reached.
			FileUtils.deleteRecursive(document.getZipRootFolder());
		} catch (IOException e) {
			throw new WILLFormatException(e);
		} catch (ParserConfigurationException e) {
			throw new WILLFormatException(e);
		} catch (TransformerFactoryConfigurationError e) {
			throw new WILLFormatException(e);
		} catch (TransformerException e) {
			throw new WILLFormatException(e);
		} catch (DOMException e) {
			throw new WILLFormatException(e);
		} catch (XMLParseException e) {
			throw new WILLFormatException(e);
		}
	}

	private void createBrushesRelationship(WillDocument document, Part containingPart) throws WILLFormatException, IOException {
		if (document.hasBrushes()) {
			// The paints part takes the next "imageN" id, sharing the counter with media
			// relationships.
			Part brushesPart = new Part("image" + document.imageIndex++, Format.PAINTS_FILEPATH, "http://schemas.willfileformat.org/2015/relationships/style/paints");
			containingPart.addPart(brushesPart);
			File destination = FileUtils.createFile(document.getZipRootFolder().getCanonicalPath() + Format.PAINTS_FILEPATH);
			if (!destination.exists()) {
				FileUtils.copy(document.paintsFile, destination);
			}
		}
	}
	
	private void createDataRelationship(WillDocument document, Part containingPart, BaseNode node, String relType) throws WILLFormatException, IOException {
		// Nodes without a data source get no relId and no relationship.
		if (node.getDataSource() == null) { return; }
		WillDocument.DataSource dataSource = node.getDataSource();
		// Each call takes a new id, so the same node or media file linked twice gets two
		// relationships.
		node.setRelId("image" + document.imageIndex++);
		// 1) add the image to the section/_rels file
		Part imagePart = new Part(node.getRelId(), File.separator + "sections/media" + File.separator + dataSource.file.getName(), relType);
		containingPart.addPart(imagePart);

		// 2) save the image in the zip folder
		File source = dataSource.file;
		File destination = FileUtils.createFile(document.getZipRootFolder().getCanonicalPath() + File.separator + "sections/media" + File.separator + dataSource.file.getName());
		// A file already at the destination is kept, so nodes whose media files share a name copy
		// only once while each still gets its own relationship id.
		if (!destination.exists()) {
			FileUtils.copy(source, destination);
		}
	}
	
	/**
	 * Builds a Relationships root with one Relationship element per entry of
	 * part.getRelationships(), carrying its Id, Type and Target; a part with no relationships
	 * yields an empty root element.
	 */
	private void createRelsXML(Part part, File relsFile) throws TransformerFactoryConfigurationError, ParserConfigurationException, TransformerException, IOException {
		// 1) create the Relationships root tag
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element relsElement = doc.createElement("Relationships");
		doc.appendChild(relsElement);
		XMLUtils.setAttributeValue(doc, relsElement, "xmlns", "http://schemas.openxmlformats.org/package/2006/relationships");
		// 2) add all the relationships
		Element relElement = null;
		for (Part relPart: part.getRelationships()) {
			relElement = doc.createElement("Relationship");
			XMLUtils.setAttributeValue(doc, relElement, "Id", relPart.id);
			XMLUtils.setAttributeValue(doc, relElement, "Type", relPart.type);
			XMLUtils.setAttributeValue(doc, relElement, "Target", relPart.target);
			relsElement.appendChild(relElement);
		}
		// 3) serialize the xml document
		XMLUtils.serializeNode(relsFile, doc);
	}
	
	/**
	 * Walks the folder recursively, naming each entry by its path relative to the zip root.
	 * Top-level names get no leading separator, so zip/_rels/.rels becomes "_rels" + separator +
	 * ".rels". The 16 KB buffer is allocated once per folder and reused for every file in it.
	 */
	private void createArchive(ZipOutputStream zos, File folder, String zipEntryFolderName) throws IOException {
		File[] files = folder.listFiles();
		byte[] buffer = new byte[16384];
		for (int i = 0; i < files.length; i++){
			String name = zipEntryFolderName + (zipEntryFolderName.equals("") ? "":File.separator) + files[i].getName();
			if (files[i].isDirectory()) {
				createArchive(zos, files[i], name);
			} else {
				try (FileInputStream fis = new FileInputStream(files[i])) {
					ZipEntry ze = new ZipEntry(name);
				    ze.setSize(files[i].length());
					zos.putNextEntry(ze);
					int length;
					// read returns -1 at end of file, which ends the copy loop.
					while ((length = fis.read(buffer)) > 0) {
						zos.write(buffer, 0, length);
					}
					zos.closeEntry();
				}
			}
		}
	}
	
}

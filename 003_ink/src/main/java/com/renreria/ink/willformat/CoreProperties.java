package com.renreria.ink.willformat;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The package's core properties part (title, creator, dates and so on). Dates are W3CDTF strings.
 */
public class CoreProperties extends BaseProperties {

	public CoreProperties() {
		super("cp:coreProperties",
				"xmlns:cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties",
				"xmlns:dc", "http://purl.org/dc/elements/1.1/",
				"xmlns:dcterms", "http://purl.org/dc/terms/");
	}

	public static CoreProperties createFromFile(File file) throws ParserConfigurationException, SAXException, IOException, WILLFormatException {
		CoreProperties properties = new CoreProperties();
		properties.loadFromFile(file);
		return properties;
	}

	public String getTitle() { return values.get("dc:title"); }

	public void setTitle(String title) { set("dc:title", title); }

	public String getSubject() { return values.get("dc:subject"); }

	public void setSubject(String subject) { set("dc:subject", subject); }

	public String getCreator() { return values.get("dc:creator"); }

	public void setCreator(String creator) { set("dc:creator", creator); }

	public String getDescription() { return values.get("dc:description"); }

	public void setDescription(String description) { set("dc:description", description); }

	public String getKeywords() { return values.get("cp:keywords"); }

	public void setKeywords(String keywords) { set("cp:keywords", keywords); }

	public String getCreated() { return values.get("dcterms:created"); }

	public void setCreated(String created) { set("dcterms:created", created); }

	public String getModified() { return values.get("dcterms:modified"); }

	public void setModified(String modified) { set("dcterms:modified", modified); }
}

package com.renreria.ink.willformat;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The package's core properties part. Properties read from a file are kept and written back as they
 * are; the title can be read and set.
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
}

package com.renreria.ink.willformat;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The package's extended properties part (such as the application that wrote it). Properties read
 * from a file are kept and written back as they are.
 */
public class ExtendedProperties extends BaseProperties {

	public ExtendedProperties() {
		super("Properties", "xmlns", "http://schemas.willfileformat.org/2015/extended-properties");
	}

	public static ExtendedProperties createFromFile(File file) throws ParserConfigurationException, SAXException, IOException, WILLFormatException {
		ExtendedProperties properties = new ExtendedProperties();
		properties.loadFromFile(file);
		return properties;
	}
}

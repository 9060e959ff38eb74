package com.renreria.ink.willformat;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The package's extended properties part: the application that wrote it.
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

	public String getApplication() { return values.get("Application"); }

	public void setApplication(String application) { set("Application", application); }

	public String getAppVersion() { return values.get("AppVersion"); }

	public void setAppVersion(String appVersion) { set("AppVersion", appVersion); }
}

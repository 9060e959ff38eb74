package com.renreria.ink.willformat;

import com.renreria.ink.willformat.xml.XMLParseException;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * Content of a package part that writes itself into the part's file.
 */
interface PartContent {

	void serialize(OutputStream os) throws IOException, ParserConfigurationException, TransformerException, XMLParseException;
}

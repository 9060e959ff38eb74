package com.renreria.ink.willformat.xml;

/**
 * Thrown when an attribute value doesn't match what its configuration allows.
 */
public class XMLParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLParseException(String message) {
        super(message);
    }
}

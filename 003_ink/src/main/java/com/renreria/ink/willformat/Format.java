package com.renreria.ink.willformat;

/**
 * Fixed part names of the package. Each is an absolute part name: it is appended to the canonical
 * path of the package root and used as it is as a relationship target.
 */
final class Format {

	static final String ROOT_RELS_FILE = "/_rels/.rels";
	static final String CORE_PROPERTIES_FILEPATH = "/props/core.xml";
	static final String EXTENDED_PROPERTIES_FILEPATH = "/props/app.xml";
	static final String PAINTS_FILEPATH = "/style/paints.protobuf";

	private Format() {
	}
}

package com.renreria.ink.willformat;

/**
 * Constants used for customization of the parts.
 */

public enum ContentType {
	/** Content type for the parts containing PNG images. File extension is "png". */
	IMAGE_PNG("image/png", new String[] { "png" }),
	/** Content type for the parts containing JPEG images. File extension is "jpeg" or "jpg". */
	IMAGE_JPEG("image/jpeg", new String[] { "jpeg", "jpg" }),
	/** Content type for the parts containing a collection of meaningful paths. File extension is "protobuf". */
	WILL_PATHS("application/vnd.willfileformat.path+protobuf", new String[] { "protobuf" }),
	/** Content type for the parts containing a collection of paint elements. */
	WILL_PAINTS("application/vnd.willfileformat.paint+protobuf", Format.PAINTS_FILEPATH),
	/** Content type for the parts containing core properties. */
    CORE_PROPERTIES("application/vnd.openxmlformats-package.core-properties+xml", Format.CORE_PROPERTIES_FILEPATH),
	/** Content type for the parts containing extended properties. */
    EXTENDED_PROPERTIES("application/vnd.willfileformat.extended-properties+xml", Format.EXTENDED_PROPERTIES_FILEPATH),
	/** Content type for the parts containing page sections. File extension is "svg". */
    SECTION("image/svg+xml", new String[]{"svg"});

	
	/**
	 * In each constant, exactly one of extension and filenameOverride is non-null, and lookups
	 * branch on which one.
	 */
	ContentType(String contentType, String[] extension) {
		this.contentType = contentType;
		this.extension = extension;
		filenameOverride = null;
	}
	
	ContentType(String contentType, String filenameOverride) {
		this.contentType = contentType;
		this.extension = null;
		this.filenameOverride = filenameOverride;
	}
	
	private String contentType;
	private String[] extension;
	private String filenameOverride;

	public String getContentType() {
		return contentType;
	}
	
	public String getFilenameOverride() {
		return filenameOverride;
	}
	
	
	public String getExtension() {
		// Returns the first listed extension, e.g. "jpeg" for IMAGE_JPEG. Returns null for
		// constants matched by file name.
		return extension == null ? null : extension[0];
	}
	
	public String[] getExtensions() {
		return extension;
	}
	
	/**
	 * Parses file name extension and returns associated content type
	 * @param filename Filename for which the content type will be searched for.
	 * @return Content type associated with the extension. Can be null if none found.
	 */
	public static ContentType getContentTypeByFileName(String filename) {
	    // filename must be non-null.
	    String extension = getExtensionFromFilename(filename);
		// Override suffix matches are tried first, so they win over extension matches. The suffix
		// test is case-sensitive.
		for (ContentType ctype : ContentType.values()) {
			if (ctype.getExtensions()==null) {
				if (filename.endsWith(ctype.getFilenameOverride())) {
					return ctype;
				}
			}
		}
		// Extensions are compared ignoring case: "scan.JPG" gives IMAGE_JPEG. A name without an
		// extension yields "" and matches nothing, so the result is null.
		for (ContentType ctype : ContentType.values()) {
		    if (ctype.getExtensions()!=null) {
		        for (String ext : ctype.getExtensions()) { 
		            if (extension.equalsIgnoreCase(ext)) { 
		                return ctype; 
		            } 
		        }
		    }
		}
		return null;
	}
	
    private static String getExtensionFromFilename(String fileName) {
        String extension = "";
        int i = fileName.lastIndexOf('.');

        // i > 0 skips a leading dot: ".png" gives "", "a.b.png" gives "png" and "name." gives "".
        if (i > 0) {
            extension = fileName.substring(i+1);
        }

        return extension;
    }
	
}

/*
 * Builds the tree of package relationship parts. A root part holds the ContentTypesResolver, and
 * each child part carries the Id, Target and Type of one relationship. addPart points every child,
 * at any depth, directly at the tree's root, so getContentTypesResolver needs only one hop to find
 * the resolver.
 */
package com.renreria.ink.willformat;

import java.util.ArrayList;

/**
 * Holds all internal information, which is related with
 * package relationship parts container.
 */
class Part {

    /** File/part target. */
    public String target;
    public String id;
    public String type;
    public boolean isRoot;

    /** Root part this relationship belongs to. */
    private Part rootPart;

    public PartContent partContent;

    private ArrayList<Part> relParts;
    private ContentTypesResolver contentTypesResolver;

    /**
     * Creates a root with no resolver, so validateContentType throws for this part and for every
     * part added under it.
     */
    public Part() {
        this(null);
    }

    public Part(ContentTypesResolver resolver) {
        isRoot = true;
        relParts = new ArrayList<>();
        contentTypesResolver = resolver;
    }

    /**
     * Creates a non-root relationship part. It finds its resolver through rootPart, which is set
     * only when the part is passed to addPart.
     */
    public Part(final String id, final String target, final String type) {
        this.id = id;
        this.target = target;
        this.type = type;

        this.isRoot = false;
        this.relParts = new ArrayList<>();
    }

    /**
     * A root passed in is ignored. For root R, child A and grandchild B added through A,
     * B.rootPart is R, not A.
     */
    public void addPart(final Part part) {
        if (!part.isRoot) {
            part.rootPart = isRoot ? this : rootPart;
            relParts.add(part);
        }
    }

    private ContentTypesResolver getContentTypesResolver() {
        if (isRoot) {
            return contentTypesResolver;
        } else {
            return rootPart.contentTypesResolver;
        }
    }

    /**
     * Check if the part content type is valid and supported.
     * Throw WILLFormatException if content type is not valid or not supported.
     *
     * @throws WILLFormatException when content type is not support.
     */
    public void validateContentType() throws WILLFormatException {
        final ContentTypesResolver resolver = getContentTypesResolver();
        if (resolver == null) {
            throw new WILLFormatException("Can not validate part without an initialized ContentTypesResolver.");
        }
        // The type the resolver reports for the target's name must equal the string of the type
        // implied by its file name. A name that implies no type, or a mismatch, throws with the
        // values found.
        final String foundContentType = resolver.getContentTypeByPartName(target);
        ContentType expectedContentType = ContentType.getContentTypeByFileName(target);
        if (expectedContentType == null) {
            throw new WILLFormatException("Unexpected part content type for [" + target + "]. Found " + foundContentType);
        } else if (!expectedContentType.getContentType().equals(foundContentType)) {
            throw new WILLFormatException("Unsupported part content type for target [" + target + "]. " +
                    "Found [" + foundContentType + "], but [" + expectedContentType.getContentType() + "] was expected.");
        }
    }

    public ArrayList<Part> getRelationships() {
        return relParts;
    }

    public void setPartContent(PartContent content) {
        partContent = content;
    }

    /**
     * Checks id, then type, then target, so only the first missing attribute is reported.
     */
    public void validateDefinition() throws WILLFormatException {
        if (id == null) {
            throw new WILLFormatException("Relationships without an attribute Id not allowed.");
        }
        if (type == null) {
            throw new WILLFormatException("Relationships without an attribute Type not allowed.");
        }
        if (target == null) {
            throw new WILLFormatException("Relationships without an attribute Target not allowed.");
        }
    }
}

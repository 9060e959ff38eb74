/*
 * Base of a tree of WILL document nodes that is read from and written back to W3C DOM XML. Reading
 * starts at setNode or parseNode, which takes the id attribute, lets the subclass read its own
 * properties, then walks element and text children, building a typed node for each recognised tag,
 * parsing it recursively and adding it if the parent's supported child classes allow it.
 * Relationship ids (r:id) are checked against the list of Part entries and, for paths groups and
 * images, resolved to a file data source under the document's working folder. Writing goes the
 * other way through getElementModel, and the search helpers walk the same elements list.
 */
package com.renreria.ink.willformat;

import android.graphics.Color;
import android.graphics.Matrix;

import com.renreria.ink.willformat.xml.XMLAttributeConfig;
import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BaseNode {

    /**
     * Codes returned by getType; TYPE_UNSPECIFIED is also the wildcard that makes findChildren
     * match every node.
     */
    public static final int TYPE_UNSPECIFIED = -1;
    public static final int TYPE_SECTION = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_GROUP = 2;
    public static final int TYPE_TEXT = 3;
    public static final int TYPE_TEXTSPAN = 4;
    public static final int TYPE_PATHS = 6;
    public static final int TYPE_VIEW = 8;

    public static final int TYPE_RECT = 9;
    public static final int TYPE_CIRCLE = 10;
    public static final int TYPE_ELLIPSE = 11;
    public static final int TYPE_LINE = 12;
    public static final int TYPE_TEXTNODE = 13;

    /**
     * Value of the id attribute, read in parseBaseAttributes, written back in setBaseAttributes
     * and matched by findChildrenById.
     */
    String id;
    /**
     * Set by add when this node is accepted as a child; stays null for a node never added.
     */
    BaseNode parentNode;
    protected Node node;
    /**
     * Copied from the parent in add, but only when the parent's own value is non-null.
     */
    Section containingSection;
    /**
     * Child nodes in document order; setNode clears it before reparsing so a second call doesn't
     * duplicate children.
     */
    protected ArrayList<BaseNode> elements = new ArrayList<BaseNode>();
    protected WillDocument document;

    /**
     * Resolved file for paths groups and images, attached by createNode before the node parses
     * itself.
     */
    private WillDocument.DataSource dataSource;
    private String relId;
    private boolean isDataSourceResolved;

    BaseNode() {
    }

    BaseNode(WillDocument wDoc) {
        this();
        this.document = wDoc;
    }

    BaseNode(WillDocument wDoc, Node node) throws XMLParseException {
        this();
        this.node = node;
        this.document = wDoc;
    }

    abstract int getW3cNodeType();

    abstract String getW3cNodeName();

    /**
     * Replaces the underlying DOM node and rebuilds the whole subtree from it.
     */
    void setNode(Node n, ArrayList<Part> rels) throws XMLParseException, WILLFormatException {
        this.elements.clear();
        this.node = n;
        parseNode(rels);
    }

    /**
     * The id and subclass properties are read before children, and each child is created and fully
     * parsed as it is met, so the tree is built depth-first.
     */
    protected void parseNode(ArrayList<Part> rels) throws XMLParseException, WILLFormatException {
        parseBaseAttributes(node);
        parseNodeProperties(node, rels);
        parseChildNodes(this.node, rels);
    }

    protected abstract void parseNodeProperties(Node node, ArrayList<Part> rels)
            throws XMLParseException, WILLFormatException;

    protected void parseBaseAttributes(Node n) throws XMLParseException {
        XMLAttributeValue value = getAttributeValue(n, "id", 1, 1);
        if (value != null) {
            this.id = value.strValue;
        }
    }

    /**
     * Finds attr by case-insensitive name and converts only the first match by type: 1 trimmed
     * string, 3 or 4 one length, 5 or 6 comma-separated lengths, 7 comma-separated strings, 8 a
     * six-number affine matrix, 9 a color via Color.parseColor. Returns null when there are no
     * attributes, the name is absent, the type is another number, or a matrix doesn't have exactly
     * six parts. Failures in Float.parseFloat or Color.parseColor propagate as unchecked
     * exceptions.
     */
    XMLAttributeValue getAttributeValue(Node n, String attr, int type, int flags)
            throws XMLParseException {

        XMLAttributeValue value = null;
        NamedNodeMap attrs = n.getAttributes();
        if (attrs != null) {
            for (int i = 0; i < attrs.getLength(); i++) {

                Attr curAttr = (Attr) attrs.item(i);

                String curValue = curAttr.getValue();
                if (curAttr.getNodeName().equalsIgnoreCase(attr)) {

                    switch (type) {
                        case 3:
                        case 4: {
                            value = parseLength(attr, curValue, flags);
                            break;
                        }
                        case 1: {
                            value = new XMLAttributeValue();
                            value.strValue = XMLUtils.trimString(curValue);
                            value.unit = 1;
                            break;
                        }
                        case 5:
                        case 6:
                        case 7: {
                            // Each part is trimmed on its own, so "1, 2" gives a two-entry array;
                            // an empty part reaches parseLength and fails in Float.parseFloat.
                            String[] curValues = curValue.split(",");
                            value = new XMLAttributeValue();
                            value.type = type;
                            value.array = new XMLAttributeValue[curValues.length];

                            for (int j = 0; j < curValues.length; j++) {
                                if (type == 7) {
                                    value.array[j] = new XMLAttributeValue();
                                    value.array[j].strValue = curValues[j].trim();
                                } else {
                                    value.array[j] = parseLength(attr, curValues[j].trim(), flags);
                                }
                            }
                            break;
                        }
                        case 8: {
                            String valueStr = XMLUtils.trimString(curValue);
                            String[] valStrings = valueStr.split(",");
                            // Values are taken in SVG matrix(a,b,c,d,e,f) order; any other count
                            // leaves value null.
                            if (valStrings.length == 6) {
                                float[] matrixV = new float[6];
                                for (int j = 0; j < matrixV.length; j++) {
                                    matrixV[j] = Float.parseFloat(valStrings[j]);
                                }

                                // skia matrix
                                float[] scalars = new float[9];
                                // a is scaleX, b skewY, c skewX, d scaleY, and only the
                                // translations e and f are multiplied by density. For
                                // "1,0,0,1,10,20" with density 2 the result translates by (20, 40)
                                // without scaling.
                                scalars[Matrix.MSCALE_X] = matrixV[0];
                                scalars[Matrix.MSKEW_X] = matrixV[2];
                                scalars[Matrix.MTRANS_X] = matrixV[4] * document.density;

                                scalars[Matrix.MSKEW_Y] = matrixV[1];
                                scalars[Matrix.MSCALE_Y] = matrixV[3];
                                scalars[Matrix.MTRANS_Y] = matrixV[5] * document.density;

                                // The bottom row is fixed so the result stays an affine transform.
                                scalars[Matrix.MPERSP_0] = 0;
                                scalars[Matrix.MPERSP_1] = 0;
                                scalars[Matrix.MPERSP_2] = 1;

                                value = new XMLAttributeValue();
                                value.matrix = new Matrix();
                                value.matrix.setValues(scalars);

                            }
                            break;
                        }
                        case 9: {

                            String valueStr = XMLUtils.trimString(curValue);
                            value = new XMLAttributeValue();
                            value.intValue = Color.parseColor(valueStr);
                        }
                    }
                    // Stops after the first attribute whose name matches, so later duplicates are
                    // ignored.
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Splits a length such as "12.5px" into number and unit, scales the number by document.density
     * and checks the unit against flags. Bit 1 permits a bare number, flags equal to exactly 1
     * forbid any unit, and otherwise the unit's code from XMLAttributeConfig must be a bit set in
     * flags.
     */
    private XMLAttributeValue parseLength(String attr, String value, int flags)
            throws XMLParseException {

        XMLAttributeValue xmlValue = new XMLAttributeValue();
        String curValue = value;
        String attrUnit = null;
        // The unit begins at the first character that is not a digit, '.', '-' or '|'. For "12.5
        // px" that is the space, giving unit "px" after trimming and number "12.5".
        Pattern p = Pattern.compile("[^\\d|\\.\\-]");
        Matcher m = p.matcher(curValue);
        boolean hasUnit = m.find();
        if (hasUnit) {
            attrUnit = curValue.substring(m.start());
            attrUnit = attrUnit.trim();
            curValue = curValue.substring(0, m.start()).trim();
        }

        // The number is parsed and scaled before any flag check, so a malformed number fails here
        // first with NumberFormatException.
        xmlValue.floatValue = Float.parseFloat(curValue) * document.density;
        if (!hasUnit) {
            if ((flags & 1) != 1) {
                throw new XMLParseException("Attribute [" + attr
                        + "] parse exception: Unitless attribute not allowed, but has been found.");
            }
        }
        // This is equality, not a bit test, so flags combining 1 with unit bits accept both bare
        // numbers and those units.
        if (hasUnit && flags == 1) {
            throw new XMLParseException("Attribute [" + attr
                    + "] parse exception: Unitless attribute expected, but unit has been found.");
        }
        if (hasUnit) {
            int unit = -1;
            // Unit names are compared case-insensitively in table order; the first match gives the
            // code.
            for (int i = 0; i < XMLAttributeConfig.UNITS_STR.length; i++) {
                if (XMLAttributeConfig.UNITS_STR[i].equalsIgnoreCase(attrUnit)) {
                    unit = XMLAttributeConfig.UNITS[i];
                    break;
                }
            }
            if (unit == -1) {
                throw new XMLParseException("Attribute [" + attr
                        + "] parse exception: Unsupported unit [" + attrUnit + "]. ");
            } else {
                if ((flags & unit) == unit) {
                    xmlValue.unit = unit;
                } else {
                    throw new XMLParseException(
                            "Attribute [" + attr + "] parse exception: "
                                    + "The attribute's configuration doesn't allow the unit ["
                                    + attrUnit + "].");
                }
            }
        } else {
            // A bare number is recorded with unit code 1.
            xmlValue.unit = 1;
        }
        return xmlValue;
    }

    /**
     * Other DOM node kinds are skipped; an unknown tag, or a child class this node doesn't
     * support, is dropped without error because createNode or add returns null.
     */
    private void parseChildNodes(Node node, ArrayList<Part> rels)
            throws XMLParseException, WILLFormatException {
        NodeList nl = node.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {

            Node n = nl.item(i);
            if (!(n.getNodeType() == Node.ELEMENT_NODE || n.getNodeType() == Node.TEXT_NODE)) {
                continue;
            }

            BaseNode newNode = createNode(nl.item(i), rels);
            if (newNode != null) {
                add(newNode);
            }
        }
    }

    /**
     * The first Part whose id equals rid gives a target appended directly to the canonical working
     * folder path. Throws when that path leaves the folder, the file doesn't exist, or ContentType
     * can't be derived from the file name; returns null when no Part has the id.
     */
    static WillDocument.DataSource resolveDataSource(WillDocument wDoc, String rid, ArrayList<Part> rels)
            throws IOException, WILLFormatException {
        for (Part rel : rels) {
            if (rel.id.equals(rid)) {
                String basePath = wDoc.getWorkingFolder().getCanonicalPath();
                File dataSrcFile = new File(basePath + rel.target);
                // Checked on the canonical path, so a target whose ".." segments climb out of the
                // folder is rejected before the file is used.
                if (!isInsideFolder(basePath, dataSrcFile)) {
                    throw new WILLFormatException("Invalid relationship target: " + rel.target);
                }
                WillDocument.DataSource dataSource = wDoc.createDataSource(new File(basePath
                        + rel.target));
                if (!dataSource.file.exists()) {
                    throw new WILLFormatException("File not found: " + rel.target + " / "
                            + dataSrcFile.getCanonicalFile());
                }
                dataSource.contentType = ContentType
                        .getContentTypeByFileName(dataSource.file.getName());

                if (dataSource.contentType == null) {
                    throw new WILLFormatException(
                            "Invalid file. The content type couldn't be resolved from its filename: "
                                    + dataSource.file
                                    .getCanonicalPath());
                }

                return dataSource;
            }
        }
        return null;
    }

    /**
     * The prefix gets a trailing separator, so for base "/w" the file "/w2/a" fails while "/w/a"
     * passes.
     */
    private static boolean isInsideFolder(String basePath, File file) throws IOException {
        String path = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Type of the first matching Part, or null when none matches, including for a null rid.
     */
    private static String getRelType(String rid, ArrayList<Part> rels) {
        for (Part rel : rels) {
            if (rel.id.equals(rid)) {
                return rel.type;
            }
        }
        return null;
    }

    private static boolean hasRelation(String rid, ArrayList<Part> rels) {
        for (Part rel : rels) {
            if (rel.id.equals(rid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a typed node for one DOM child and has it parse itself. Returns null for unlisted
     * tags, for the rect with the id tested below, and for whitespace-only text outside Text and
     * TextSpan.
     */
    private BaseNode createNode(Node node, ArrayList<Part> rels) throws XMLParseException,
            WILLFormatException {
        BaseNode newNode = null;
        if (node.getNodeType() == Node.ELEMENT_NODE) {// do not process other Nodes

            String relId = null;
            String relType = null;
            // r:id is optional; when absent relId stays null and hasRelation returns false, since
            // no Part id equals null.
            XMLAttributeValue value = getAttributeValue(node, "r:id", 1, 1);

            if (value != null) {
                relId = value.strValue;

            }

            // A present but unknown id is rejected for every tag, not only for those that use a
            // data source.
            boolean hasRelationship = hasRelation(relId, rels);
            if (relId != null) {
                if (!hasRelationship) {
                    throw new WILLFormatException("Invalid relationship identifier: " + relId);
                }
            }

            relType = getRelType(relId, rels);

            if (node.getNodeName().equalsIgnoreCase("g")) {

                // A g with a relationship becomes Paths and must carry exactly this relationship
                // type; without one it becomes a plain Group.
                if (hasRelationship) {

                    if (!"http://schemas.willfileformat.org/2015/relationships/section/paths".equals(relType)) {
                        throw new WILLFormatException("Invalid paths rel type.");
                    }
                    newNode = new Paths(document, node);
                    try {
                        newNode.setDataSource(resolveDataSource(document, relId, rels));
                    } catch (IOException e) {
                        throw new WILLFormatException(e);
                    }
                } else {
                    newNode = new Group(document, node);
                }
            }// "g"
            else if (node.getNodeName().equalsIgnoreCase("image")) {

                // An image must reach its file through a relationship.
                if (!hasRelationship) {
                    throw new WILLFormatException("Invalid image relation.");
                }
                newNode = new Image(document, node);

                try {
                    newNode.setDataSource(resolveDataSource(document, relId, rels));
                } catch (IOException e) {
                    throw new WILLFormatException(e);
                }

            } else if (node.getNodeName().equalsIgnoreCase("view")) {
                newNode = new View(document, node);

            } else if (node.getNodeName().equalsIgnoreCase("circle")) {
                newNode = new Circle(document, node);

            } else if (node.getNodeName().equalsIgnoreCase("ellipse")) {
                newNode = new Ellipse(document, node);

            } else if (node.getNodeName().equalsIgnoreCase("rect")) {

                // A rect with this id isn't added to the tree; any other rect is.
                if (!"willfileformat.background.rect".equals(XMLUtils.getAttributeAsString(
                        node, "id"))) {
                    newNode = new Rect(document, node);
                }

            } else if (node.getNodeName().equalsIgnoreCase("line")) {
                newNode = new Line(document, node);

            } else if (node.getNodeName().equalsIgnoreCase("text")) {
                newNode = new Text(document, node);
            } else if (node.getNodeName().equalsIgnoreCase("tspan")) {
                newNode = new TextSpan(document, node);
            }

        } else if (node.getNodeType() == Node.TEXT_NODE) {
            // Whitespace between elements is layout, not text, except inside a text or tspan.
            if (node.getNodeName().equalsIgnoreCase("#text") && (this instanceof Text || this instanceof TextSpan
                    || node.getNodeValue().trim().length() > 0)) {
                newNode = new TextNode(document, node);
            }
        }
        if (newNode != null) {
            // Each new node reads its own attributes and children here, which makes parsing
            // recurse through createNode.
            newNode.parseNode(rels);
        }
        return newNode;

    }

    /**
     * Subclass hooks create the DOM node and set its properties; only an element node then gets
     * the id attribute and its children's models appended in elements order.
     */
    protected Node getElementModel(Document doc) throws XMLParseException {
        Node elementModel = createNodeModel(doc);
        setNodeProperties(doc, elementModel);
        if (elementModel.getNodeType() == Node.ELEMENT_NODE) {

            setBaseAttributes(doc, (Element) elementModel);
            addChildrenModel(doc, elementModel);
        }
        return elementModel;
    }

    protected abstract void setNodeProperties(Document doc, Node elementModel)
            throws XMLParseException;

    private void setBaseAttributes(Document doc, Node elementModel) {
        if (elementModel.getNodeType() == Node.ELEMENT_NODE) {

            XMLUtils.setAttributeValue(doc, (Element) elementModel, "id", id);
        }
    }

    protected void addChildrenModel(Document doc, Node elementModel)
            throws DOMException, XMLParseException {
        for (BaseNode e : elements) {
            elementModel.appendChild(e.getElementModel(doc));
        }
    }

    protected abstract Node createNodeModel(Document doc) throws XMLParseException;

    public abstract int getType();

    /**
     * Accepts element only when it is an instance of a supported child class, then sets its
     * parentNode and containingSection. Returns null without throwing when rejected, including
     * when the supported list is null or empty.
     */
    public <E extends BaseNode> E add(E element) throws UnsupportedOperationException {
        if (getSupportedChildNodes() != null) {
            for (Class<? extends BaseNode> supportedClass : getSupportedChildNodes()) {
                if (supportedClass.isInstance(element)) {
                    elements.add(element);
                    if (containingSection != null) {
                        element.containingSection = this.containingSection;
                    }

                    element.parentNode = this;
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Returns this for chaining whether or not add accepted the node.
     */
    public <E extends BaseNode> BaseNode addChild(E node) {
        add(node);
        return this;
    }

    /**
     * Returns the live list, so changing it changes this node's children; throws when the
     * supported child list is null or empty.
     */
    public ArrayList<BaseNode> getChildren() throws UnsupportedOperationException {
        if (getSupportedChildNodes() == null || getSupportedChildNodes().size() == 0) {
            throw new UnsupportedOperationException();
        }
        return elements;
    }

    /**
     * maxDepth 1 stops at direct children: the recursive call made at depth 1 returns at once.
     */
    public ArrayList<BaseNode> findChildren(int type) {
        ArrayList<BaseNode> result = new ArrayList<BaseNode>();
        findChildren(type, result, 0, 1);
        return result;
    }

    /**
     * maxDepth -1 never equals the depth, which starts at 0 and only grows, so the whole subtree
     * is searched in pre-order.
     */
    public ArrayList<BaseNode> findChildrenRecursivly(int type) {
        ArrayList<BaseNode> result = new ArrayList<BaseNode>();
        findChildren(type, result, 0, -1);
        return result;
    }

    /*
     * Typed variant of findChildren; the caller is responsible for asking
     * only for a type whose nodes are instances of T.
     */
    @SuppressWarnings("unchecked")
    private <T extends BaseNode> void findChildrenT(int type, ArrayList<T> result, int currentDepth,
            int maxDepth) throws UnsupportedOperationException {
        if (currentDepth == maxDepth) {
            return;
        }
        if (!canContainElements()) {
            throw new UnsupportedOperationException();
        }
        for (BaseNode e : elements) {
            if (e.getType() == type || type == TYPE_UNSPECIFIED) {
                // The cast isn't checked at run time, so a node of the wrong class fails only
                // where the caller reads it as T.
                result.add((T) e);
            }
            if (e.canContainElements()) {
                e.findChildrenT(type, result, currentDepth + 1, maxDepth);
            }
        }
    }

    void setDataSource(WillDocument.DataSource dataSource) {
        this.dataSource = dataSource;

    }

    WillDocument.DataSource getDataSource() {
        return this.dataSource;
    }

    String getRelId() {
        return this.relId;
    }

    void setRelId(String relationshipId) {
        this.relId = relationshipId;

    }

    boolean isDataSourceResolved() {
        return this.isDataSourceResolved;
    }

    <T extends BaseNode> ArrayList<T> findChildrenRecursivlyT(int type) {
        ArrayList<T> result = new ArrayList<T>();
        findChildrenT(type, result, 0, -1);
        return result;
    }

    /**
     * @param id of the node which has to be searched.
     */
    public ArrayList<BaseNode> findChildrenById(String id) {
        ArrayList<BaseNode> result = new ArrayList<BaseNode>();
        findChildrenById(id, result);
        return result;
    }

    /**
     * Throws when this node can't contain elements, but recurses only into children that can, so a
     * leaf child never triggers the exception.
     */
    private void findChildren(int type, ArrayList<BaseNode> result,
            int currentDepth, int maxDepth)
            throws UnsupportedOperationException {
        if (currentDepth == maxDepth) {
            return;
        }
        if (!canContainElements()) {
            throw new UnsupportedOperationException();
        }
        for (BaseNode e : elements) {
            if (e.getType() == type || type == TYPE_UNSPECIFIED) {
                result.add(e);
            }
            if (e.canContainElements()) {
                e.findChildren(type, result, currentDepth + 1, maxDepth);
            }
        }
    }

    private void findChildrenById(String id, ArrayList<BaseNode> result)
            throws UnsupportedOperationException {
        if (!canContainElements()) {
            throw new UnsupportedOperationException();
        }
        for (BaseNode e : elements) {
            if (id.equals(e.id)) {
                result.add(e);
            }
            if (e.canContainElements()) {
                e.findChildrenById(id, result);
            }
        }
    }

    /**
     * A null supported list counts as able to contain elements; only an empty list, as shapes
     * return, makes this false.
     */
    private boolean canContainElements() {
        return getSupportedChildNodes() == null
                || getSupportedChildNodes().size() > 0;
    }

    void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Depends only on the relId field, which changes only through setRelId.
     */
    boolean hasRelationship() {
        return getRelId() != null;
    }

    /**
     * Classes accepted as children by add; the same list decides canContainElements and
     * getChildren.
     */
    protected abstract ArrayList<Class<? extends BaseNode>> getSupportedChildNodes();

}

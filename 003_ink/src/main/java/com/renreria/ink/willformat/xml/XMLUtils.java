package com.renreria.ink.willformat.xml;

import android.graphics.Color;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reading and writing of attribute values and XML files. Lengths are held in device pixels and
 * written divided by the density, so files keep density independent values.
 */
public class XMLUtils {

    public static String trimString(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * The attribute's value by its exact name, or null when the node has no such attribute.
     */
    public static String getAttributeAsString(Node node, String name) {
        NamedNodeMap attrs = node.getAttributes();
        Node attr = attrs == null ? null : attrs.getNamedItem(name);
        return attr == null ? null : attr.getNodeValue();
    }

    /**
     * A null value leaves the element without the attribute.
     */
    public static void setAttributeValue(Document doc, Element element, String name, String value) {
        if (value != null) {
            element.setAttribute(name, value);
        }
    }

    /**
     * Names match case-insensitively. Type 1 gives a trimmed string; 3 and 4 a length; 5 and 6 a
     * list of lengths; 7 a comma list of strings; 8 a matrix; 9 a color. Lengths are multiplied by
     * the density. Returns null when the attribute is absent or the type is not listed.
     */
    public static XMLAttributeValue getAttributeValue(Node node, String name, int type, int flags,
            float density) throws XMLParseException {
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            Node attr = attrs.item(i);
            if (attr.getNodeName().equalsIgnoreCase(name)) {
                return parseValue(name, trimString(attr.getNodeValue()), type, flags, density);
            }
        }
        return null;
    }

    private static XMLAttributeValue parseValue(String name, String str, int type, int flags,
            float density) throws XMLParseException {
        XMLAttributeValue value = new XMLAttributeValue();
        value.type = type;
        switch (type) {
            case 1:
                value.strValue = str;
                value.unit = 1;
                return value;
            case 3:
            case 4:
                return parseLength(name, str, flags, density);
            case 5:
            case 6:
            case 7: {
                String[] items = str.split(type == 7 ? "," : "[\\s,]+");
                value.array = new XMLAttributeValue[items.length];
                for (int i = 0; i < items.length; i++) {
                    value.array[i] = type == 7 ? parseValue(name, items[i].trim(), 1, flags, density)
                            : parseLength(name, items[i], flags, density);
                }
                return value;
            }
            case 8: {
                // "matrix(a,b,c,d,e,f)"; the translation e, f is a length.
                String[] items = str.replaceFirst("^matrix\\s*\\(", "").replace(")", "").trim()
                        .split("[\\s,]+");
                if (items.length != 6) {
                    throw new XMLParseException("Attribute [" + name + "] parse exception: matrix expected.");
                }
                float[] m = new float[6];
                for (int i = 0; i < 6; i++) {
                    m[i] = Float.parseFloat(items[i]);
                }
                value.matrix = new Matrix();
                value.matrix.setValues(new float[] { m[0], m[2], m[4] * density, m[1], m[3],
                        m[5] * density, 0, 0, 1 });
                return value;
            }
            case 9:
                value.intValue = Color.parseColor(str);
                return value;
            default:
                return null;
        }
    }

    /**
     * The number ends at the first character that is no digit, dot or minus; the rest is the unit,
     * which flags must allow (bit 1 allows a unitless number).
     */
    private static XMLAttributeValue parseLength(String name, String str, int flags, float density)
            throws XMLParseException {
        XMLAttributeValue value = new XMLAttributeValue();
        int end = 0;
        while (end < str.length() && "0123456789.-".indexOf(str.charAt(end)) >= 0) {
            end++;
        }
        String unitStr = str.substring(end).trim();
        value.floatValue = Float.parseFloat(str.substring(0, end)) * density;
        value.unit = unitStr.isEmpty() ? 1 : -1;
        for (int i = 0; i < XMLAttributeConfig.UNITS_STR.length; i++) {
            if (XMLAttributeConfig.UNITS_STR[i].equalsIgnoreCase(unitStr)) {
                value.unit = XMLAttributeConfig.UNITS[i];
            }
        }
        if (value.unit == -1 || (flags & value.unit) != value.unit) {
            throw new XMLParseException("Attribute [" + name + "] parse exception: unit [" + unitStr
                    + "] not allowed.");
        }
        return value;
    }

    /**
     * Null for NaN (an unset length); otherwise the value divided by the density, in plain decimal
     * notation.
     */
    public static String getLengthValue(float value, float density) {
        return Float.isNaN(value) ? null : new BigDecimal(Float.toString(value / density))
                .stripTrailingZeros().toPlainString();
    }

    public static String getLengthValue(float value, float density, String unit) {
        String length = getLengthValue(value, density);
        return length == null ? null : length + unit;
    }

    public static String getListOfCoordinatesValue(float[] values, float density) {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i > 0 ? "," : "").append(getLengthValue(values[i], density));
        }
        return sb.toString();
    }

    public static String getListOfStringsValue(String[] values) {
        return values == null ? null : String.join(",", values);
    }

    public static Document getDOM(File file) throws ParserConfigurationException, SAXException,
            IOException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    /**
     * The first child with exactly this name, or null.
     */
    public static Node getChildNodeByName(Node node, String name) {
        NodeList nl = node.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (name.equals(nl.item(i).getNodeName())) {
                return nl.item(i);
            }
        }
        return null;
    }

    public static void serializeNode(File file, Node node) throws TransformerFactoryConfigurationError,
            TransformerException, IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            serializeNode(os, node);
        }
    }

    public static void serializeNode(OutputStream os, Node node)
            throws TransformerFactoryConfigurationError, TransformerException {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node),
                new StreamResult(os));
    }
}

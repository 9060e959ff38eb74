/*
 * Holds an Android Matrix for the transform attribute: parsing takes the matrix built by XMLUtils,
 * and writing reads its nine values and emits the six affine ones.
 */
package com.renreria.ink.willformat.aspects.impl;

import android.graphics.Matrix;

import com.renreria.ink.willformat.xml.XMLAttributeValue;
import com.renreria.ink.willformat.xml.XMLParseException;
import com.renreria.ink.willformat.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keeps the "transform" attribute, written as matrix(a,b,c,d,e,f) with the translation divided by
 * the density. A null transform writes nothing.
 */
public class TransformNatureImpl {

    private Matrix transform;

    public Matrix getTransform() {
        return transform;
    }

    public void setTransform(Matrix transform) {
        // Stores the given object, not a copy, so later changes to that matrix show up when
        // writing.
        this.transform = transform;
    }

    public void parseAttributes(Node node, float density) throws XMLParseException {
        XMLAttributeValue attr = XMLUtils.getAttributeValue(node, "transform", 8, 1, density);
        if (attr != null) {
            transform = attr.matrix;
        }
    }

    public void setAttributes(Document doc, Element element, float density) {
        if (transform != null) {
            float[] v = new float[9];
            transform.getValues(v);
            // Android's scale-x, skew-y, skew-x, scale-y order matches SVG's a, b, c, d, and the
            // perspective row is dropped; a plain scale of 2 gives matrix(2.0,0.0,0.0,2.0,e,f).
            XMLUtils.setAttributeValue(doc, element, "transform", "matrix(" + v[Matrix.MSCALE_X] + ","
                    + v[Matrix.MSKEW_Y] + "," + v[Matrix.MSKEW_X] + "," + v[Matrix.MSCALE_Y] + ","
                    + XMLUtils.getLengthValue(v[Matrix.MTRANS_X], density) + ","
                    + XMLUtils.getLengthValue(v[Matrix.MTRANS_Y], density) + ")");
        }
    }
}

package com.renreria.ink.willformat.xml;

import android.graphics.Matrix;

/**
 * A parsed attribute value. Which fields are set depends on the type it was read as: strValue for
 * strings, floatValue and unit for lengths, array for lists, matrix for transforms and intValue
 * for colors.
 */
public class XMLAttributeValue {

    public String strValue;
    public int unit;
    public int type;
    public XMLAttributeValue[] array;
    public float floatValue;
    public Matrix matrix;
    public int intValue;

    public float[] floatArray() {
        float[] result = new float[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i].floatValue;
        }
        return result;
    }

    public String[] stringArray() {
        String[] result = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i].strValue;
        }
        return result;
    }
}

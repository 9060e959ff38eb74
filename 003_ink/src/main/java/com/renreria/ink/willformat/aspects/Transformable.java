package com.renreria.ink.willformat.aspects;

import android.graphics.Matrix;

/**
 * An element with a transformation matrix ("transform" attribute).
 */
public interface Transformable {

    void setTransform(Matrix transform);

    Matrix getTransform();
}

/*
 * Declares an input point with mutable x and y coordinates, a width, and an array of float values.
 */
package com.renreria.ink.model;

/**
 * IPoint represents an input point.
 */
public interface IPoint {
    public float getX();
    
    public void setX(float x);
    
    public float getY();
    
    public void setY(float y);
    
    public float[] getValues();

    public void setValues(float[] values);
    
    public float getWidth();
    
    public void setWidth(float width);

}

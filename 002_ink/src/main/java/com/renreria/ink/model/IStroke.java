package com.renreria.ink.model;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.nio.FloatBuffer;

/**
 * IStroke is the basic interface of classes that implement
 * the stroke model.
 */
public interface IStroke { 

    /**
     * Returns the identifier of stroke.
     * @return identifier of stroke.
     */
    public int getId(); 

    /**
     * Returns the number of points of stroke.
     * @return number of points of stroke.
     */
    public int getPointsCount();

    /**
     * Returns the stride of stroke.
     * @return stride of stroke.
     */
    public int getStride(); 

    /**
     * Returns the point size of the stroke.
     * @return The point size of stroke
     */
    public int getSize(); 

    /**
     * Returns the color of stroke.
     * @return color of stroke.
     */
    public int getColor();  

    /**
     * Returns the base width of stroke. 
     * @return Base width of stroke.
     */
    public float getWidth();

    /**
     * Returns the start interval of stroke.
     * @return start interval of stroke.
     */
    public float getStartValue();

    /**
     * Returns the end interval of stroke.
     * @return end interval of stroke.
     */
    public float getEndValue(); 

    /**
     * Returns the point buffer of stroke. 
     * @return point buffer of stroke. 
     */
    public FloatBuffer getPoints();

    /**
     * Replaces the point data of the stroke with buffer. The size argument is passed alongside the
     * buffer and has to agree with what the buffer holds. Bounds are cached by calculateBounds, so
     * they may need recalculating after new points are set.
     */
    public void setPoints(FloatBuffer buffer, int size);


    /**
     * @return a copy of the stroke.
     */
    public IStroke clone();

    /**
     * Transforms a stroke and replaces current point data with a new one.
     * @param transform The android.graphics.Matrix matrix to use.
     */
    public void transform(Matrix transform);

    /**
     * Sets the color of stroke.
     * @param color New color of stroke.
     */
    public void setColor(int color);  

    /**
     * Sets a new stride to a stroke.
     * @param newStride The new stride.
     */
    public void setStride(int newStride);
    

    /**
     * Sets the base width of a stroke.
     * @param width New base width of a stroke.
     */
    public void setWidth(float width);  

    /**
     * Returns the point of a stroke.
     * @param pointIndex Point index. 
     * @return Data point at the point index.
     */
    public IPoint getPointAt(int pointIndex);

    /**
     * Sets the start and end interval of a stroke.
     * @param start The start interval.
     * @param end The end interval.
     */
    public void setInterval(float start, float end);

    /**
     * Returns the bounds of whole stroke.
     * @see android.graphics.RectF
     * @return Stroke bounds
     */
    public RectF getBounds();

    /**
     * Returns the bounds of stroke point segments calculated separately.
     * @return Segments bounds of stroke points.
     */
    public FloatBuffer getSegmentsBounds();

    /**
     * Calculates and caches stroke bounds.
     */
    public void calculateBounds();
    
    /** Associates metadata with this stroke. */
    public void setMetadata(StrokeMetadata meta);
    
    /** Returns the metadata associated with this stroke or null if not set. */
    public StrokeMetadata getMetadata();
}

package com.renreria.ink.model

import com.renreria.ink.Spline

/**
 * Builds a replacement stroke when only part of a spline was recalculated; firstPointIndex and
 * pointsCount locate the changed points.
 */
interface InkStrokeFactory {
    /**
     * Creates a new stroke instance based on the given splineSubset (complete or partial spline)
     *
     * Optional implementation of a function that creates a new stroke based on the source stroke
     * and spline calculation parameters.
     *
     * @param newSpline spline for new stroke
     * @param originalStroke source stroke
     * @param firstPointIndex first point index of recalculated spline
     * @param pointsCount number of modified points
     */
    fun createStroke(newSpline: Spline, originalStroke: InkStroke, firstPointIndex : Int, pointsCount : Int): InkStroke
}

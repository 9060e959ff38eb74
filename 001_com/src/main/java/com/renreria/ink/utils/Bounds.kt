/*
 * Stores a rectangle as four mutable edges, with top numerically at or below bottom so that
 * getHeight is positive. The rectangle is built from flat x,y coordinate lists and changed in
 * place by union, intersect, scaling, outward rounding and a matrix transform. The factories start
 * from infinite, inverted edges so the first point sets every edge, and an empty input leaves them
 * infinite.
 */
package com.renreria.ink.utils

import com.renreria.ink.FloatArrayList
import com.renreria.ink.math.Matrix3D

/**
 * Rectangular bounds given by their four edges.
 */
data class Bounds(var top: Float, var left: Float, var bottom: Float, var right: Float) {
    fun getWidth() = right - left
    fun getHeight() = bottom - top

    companion object {
        @JvmStatic
        fun ofPolygon(polygon: FloatArrayList): Bounds {
            val minX = Float.POSITIVE_INFINITY
            val minY = Float.POSITIVE_INFINITY

            val maxX = Float.NEGATIVE_INFINITY
            val maxY = Float.NEGATIVE_INFINITY

            // The arguments land as top and left at positive infinity and bottom and right at
            // negative infinity, so any coordinate replaces them.
            val bounds = Bounds(minX, minY, maxX, maxY)

            var i = 0
            // Coordinates are read in pairs, with x at i and y at i + 1.
            while (i < polygon.size) {
                bounds.left = Math.min(bounds.left, polygon.get(i))
                bounds.top = Math.min(bounds.top, polygon.get(i + 1))
                bounds.right = Math.max(bounds.right, polygon.get(i))
                bounds.bottom = Math.max(bounds.bottom, polygon.get(i + 1))

                i += 2

            }

            return bounds
        }

        @JvmStatic
        fun ofPolygons(polygons: Collection<FloatArrayList>): Bounds {
            val minX = Float.POSITIVE_INFINITY
            val minY = Float.POSITIVE_INFINITY

            val maxX = Float.NEGATIVE_INFINITY
            val maxY = Float.NEGATIVE_INFINITY

            val bounds = Bounds(minX, minY, maxX, maxY)

            // This is the same scan as ofPolygon run over every polygon, so the result encloses
            // all of them.
            for (polygon in polygons) {
                var i = 0
                while (i < polygon.size) {
                    if (polygon.get(i) < bounds.left) {
                        bounds.left = polygon.get(i)
                    }
                    if (polygon.get(i + 1) < bounds.top) {
                        bounds.top = polygon.get(i + 1)
                    }
                    if (polygon.get(i) > bounds.right) {
                        bounds.right = polygon.get(i)
                    }
                    if (polygon.get(i + 1) > bounds.bottom) {
                        bounds.bottom = polygon.get(i + 1)
                    }
                    i += 2
                }
            }

            return bounds
        }
    }

    /**
     * Expand bounds to tightly surround other bounds
     * @param other Bounds to include in this bounds
     */
    fun union(other: Bounds) {
        top = Math.min(top, other.top)
        left = Math.min(left, other.left)
        bottom = Math.max(bottom, other.bottom)
        right = Math.max(right, other.right)
    }

    /**
     * Set bounds to the intersection of itself and other bounds
     * @param other Bounds to intersect
     */
    fun intersect(other: Bounds) {
        // Bounds that do not overlap end up with bottom below top or right below left, which gives
        // a negative width or height.
        top = Math.max(top, other.top)
        left = Math.max(left, other.left)
        bottom = Math.min(bottom, other.bottom)
        right = Math.min(right, other.right)
    }

    /**
     * Scale bounds relative to the origin with a scaling factor
     * @param factor Scaling factor
     */
    fun scale(factor: Float) {
        top *= factor
        left *= factor
        bottom *= factor
        right *= factor
    }

    /**
     * Round bounds outward to whole numbers
     */
    fun roundOut() {
        // Top and left round down while bottom and right round up; for example, top 1.2 and bottom
        // 3.1 become 1 and 4, so the rounded box contains the original.
        top = Math.floor(top.toDouble()).toFloat()
        bottom = Math.ceil(bottom.toDouble()).toFloat()
        left = Math.floor(left.toDouble()).toFloat()
        right = Math.ceil(right.toDouble()).toFloat()
    }

    /**
     * Transform the top-left and bottom-right corners of the bounds with a matrix
     * @param matrix Matrix that contains the transform
     */
    fun transform(matrix: Matrix3D) {
        // Each corner is treated as the point (x, y, 0, 1) and divided by its w; with a pure
        // translation of 10 in v03, left 1 becomes 11. Only these two corners move, so a rotation
        // or mirror can leave left greater than right.
        val x = matrix.v00 * left + matrix.v01 * top + matrix.v02 * 0f + matrix.v03 * 1f
        val y = matrix.v10 * left + matrix.v11 * top + matrix.v12 * 0f + matrix.v13 * 1f
        val w = matrix.v30 * left + matrix.v31 * top + matrix.v32 * 0f + matrix.v33 * 1f
        left = x / w
        top = y / w

        val x2 = matrix.v00 * right + matrix.v01 * bottom + matrix.v02 * 0f + matrix.v03 * 1f
        val y2 = matrix.v10 * right + matrix.v11 * bottom + matrix.v12 * 0f + matrix.v13 * 1f
        val w2 = matrix.v30 * right + matrix.v31 * bottom + matrix.v32 * 0f + matrix.v33 * 1f
        right = x2 / w2
        bottom = y2 / w2
    }
}

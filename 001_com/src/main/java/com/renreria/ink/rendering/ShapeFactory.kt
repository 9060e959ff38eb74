package com.renreria.ink.rendering

import com.renreria.ink.FloatArrayList
import kotlin.math.cos
import kotlin.math.sin

/**
 * Factory for creating shapes.
 *
 * @constructor Create empty Shape factory
 */
class ShapeFactory {

    internal companion object {
        /**
         * Create a circle shape with the given center and radius, and a given number of points.
         *
         * @param n Number of points
         * @param r Radius of the circle
         * @param cx Center x coordinate
         * @param cy Center y coordinate
         *
         * @return [FloatArrayList] containing X, Y coordinates points of the circle.
         */
        fun createCircle(n: Int = 20, r: Float = 1.0f, cx: Float = 0.0f, cy: Float = 0.0f): FloatArrayList {
            // A circle is an ellipse with equal radii, so the point order and count are identical.
            return createEllipse(n, r, r, cx, cy)
        }

        /**
         * Create an ellipse shape with the given center and radii, and a given number of points.
         *
         * @param  n Number of points
         * @param  rx Radius of the ellipse in the x-direction
         * @param  ry Radius of the ellipse in the y-direction
         * @param  cx Center x coordinate
         * @param  cy Center y coordinate
         *
         * @return [FloatArrayList] containing X, Y coordinates points of the ellipse.
         */
        fun createEllipse(
            n: Int = 20,
            rx: Float = 1.0f,
            ry: Float = 0.5f,
            cx: Float = 0.0f,
            cy: Float = 0.0f
        ): FloatArrayList {
            // One x, y pair per step, so the capacity is 2n floats. Points start on the positive x
            // axis at angle 0 and advance with increasing angle. For example, n = 4 and r = 1 give
            // roughly (1,0), (0,1), (-1,0), (0,-1).
            val points = FloatArrayList(2 * n)
            // With n = 0 the loop never runs and an empty list is returned. With n < 0 the range
            // 0..<n is also empty.
            val angleStep = 2 * Math.PI / n
            for (i in 0..<n) {
                val theta = i * angleStep
                val x = rx * cos(theta).toFloat()
                val y = ry * sin(theta).toFloat()
                points.add(cx + x)
                points.add(cy + y)
            }
            return points
        }

        /**
         * Create a star shape with the given center and inner and outer radii, and a given number of points.
         *
         * @param n Number of points
         * @param innerRadius Inner radius of the star
         * @param outerRadius Outer radius of the star
         *
         * @return [FloatArrayList] containing X, Y coordinates points of the star.
         */
        fun createStar(n: Int = 5, innerRadius: Float = 0.5f, outerRadius: Float = 1.0f): FloatArrayList {
            // The star has 2n vertices alternating outer and inner, so 4n floats. For example, n =
            // 5 gives 10 vertices and 20 floats.
            val points = FloatArrayList(4 * n)
            val angleStep = 2 * Math.PI / n
            for (i in 0..<n) {
                val theta = i * angleStep
                val outerX = outerRadius * cos(theta)
                val outerY = outerRadius * sin(theta)
                // Each inner point sits half a step past its outer point, which places it between
                // neighbouring tips.
                val innerX = innerRadius * cos(theta + angleStep / 2)
                val innerY = innerRadius * sin(theta + angleStep / 2)
                points.add(outerX.toFloat())
                points.add(outerY.toFloat())
                points.add(innerX.toFloat())
                points.add(innerY.toFloat())
            }
            return points
        }
    }
}

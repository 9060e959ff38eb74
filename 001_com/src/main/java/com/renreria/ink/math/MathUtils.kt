/*
 * Provides stateless float helpers for point-to-segment distance, squared distances and dot
 * products, plus sample statistics over FloatArrayList values. Every function sits in the
 * companion object and they share no state.
 */
package com.renreria.ink.math

import com.renreria.ink.FloatArrayList

internal class MathUtils {
    companion object {
        fun pointToLineDistance(x: Float, y: Float, x1: Float, y1: Float, x2: Float, y2: Float): Float {
            val A = x - x1
            val B = y - y1
            val C = x2 - x1
            val D = y2 - y1
            val dot = A * C + B * D
            val lenSq = C * C + D * D
            // param is the projection of (x, y) onto the segment direction as a fraction of its
            // length; a zero-length segment forces -1 so the first endpoint is used.
            val param = if (lenSq != 0f) //in case of 0 length line
                dot / lenSq
            else -1f
            var xx: Float
            var yy: Float
            // Clamping param to [0, 1] measures to the nearest point on the segment rather than
            // the infinite line; for example point (3, 1) against (0, 0)-(2, 0) gives param 1.5,
            // so the distance to (2, 0) is about 1.414.
            if (param < 0) {
                xx = x1
                yy = y1
            } else if (param > 1) {
                xx = x2
                yy = y2
            } else {
                xx = x1 + param * C
                yy = y1 + param * D
            }
            val dx = x - xx
            val dy = y - yy
            return Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
        }

        fun distanceSq(ax: Float, ay: Float, bx: Float, by: Float): Float {
            val x = ax - bx
            val y = ay - by
            return x * x + y * y
        }

        fun distanceSq(ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float): Float {
            val x = ax - bx
            val y = ay - by
            val z = az - bz
            return x * x + y * y + z * z
        }

        fun dot(ax: Float, ay: Float, bx: Float, by: Float): Float {
            return ax * bx + ay * by
        }

        fun dot(ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float): Float {
            return ax * bx + ay * by + az * bz
        }

        fun variance(data: FloatArrayList): Double {
            if (data.size > 1) {
                val avg = data.average()
                // Sample variance with an n - 1 denominator, and fewer than two values yield 0.0;
                // for 1, 2, 3 the mean is 2 and the result is 1.0.
                return data.map { (it - avg) * (it - avg) }.sum() / (data.size - 1)
            }
            return 0.0
        }

        fun l2Norm(data: FloatArrayList): Double {
            return Math.sqrt(data.map { (it * it).toDouble() }.sum())
        }

        fun rmse(a: FloatArrayList, b: FloatArrayList): Double {
            if (a.size != b.size) {
                throw IllegalArgumentException("The two arrays must be of equal size.")
            }
            // Root of the mean squared pairwise difference; for example a = (0, 0) and b = (3, 4)
            // give sqrt(25 / 2), about 3.54.
            return Math.sqrt((0 until a.size).map { i -> Math.pow((a[i] - b[i]).toDouble(), 2.0) }.sum() / a.size)
        }
    }
}

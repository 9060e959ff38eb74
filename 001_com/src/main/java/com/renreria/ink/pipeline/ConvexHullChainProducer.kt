/*
 * Joins consecutive brush polygons by replacing each adjacent pair with the convex hull of their
 * combined points. lastPolygon carries the final polygon of the previous addition across calls, so
 * the next batch's first polygon is hulled together with it; reset clears it to start a new
 * stroke. Predictions are hulled against the same lastPolygon but update neither it nor allData.
 * Hulls come from the monotone-chain routine; the companion also holds a Graham-scan variant and
 * the cross-product helper.
 */
package com.renreria.ink.pipeline

import com.renreria.ink.FloatArrayList
import com.renreria.ink.pipeline.base.DataSequenceProcessor
import com.renreria.ink.pipeline.base.ProcessorResult
import com.renreria.ink.utils.QuickSort

internal class ConvexHullChainProducer(keepAllData: Boolean = false) : DataSequenceProcessor<ArrayList<FloatArrayList>, ArrayList<FloatArrayList>>() {
    private var lastPolygon: FloatArrayList? = null
    /**
     * Reused scratch list for the merged points of a pair; each hull routine returns a new list,
     * so clearing it between pairs does not affect earlier results.
     */
    private val buffer = FloatArrayList()

    init {
        this.keepAllData = keepAllData
        if (keepAllData) allData = ArrayList()
    }

    override fun add(addition: ArrayList<FloatArrayList>?, prediction: ArrayList<FloatArrayList>?): ProcessorResult<ArrayList<FloatArrayList>> {
        val addedData = addition?.let {
            // lastPolygon is updated only after impl, since impl must still read the previous
            // batch's final polygon; an empty addition leaves it unchanged.
            impl(it).also {
                if (addition.size > 0) lastPolygon = addition.last()
            }
        }
        if (keepAllData) addedData?.let { allData!!.addAll(it) }
        val predictedData = prediction?.let {
            impl(it)
        }
        return ProcessorResult(addedData, predictedData)
    }

    override fun reset() {
        if (keepAllData) {
            if (allData == null) allData = ArrayList()
            else allData?.clear()
        }
        lastPolygon = null
    }

    private fun impl(data: ArrayList<FloatArrayList>): ArrayList<FloatArrayList> {
        var result = ArrayList<FloatArrayList>()
        if (data.size == 0) return result
        // With no predecessor, a single polygon is passed through as a copy; two or more polygons
        // produce only the n - 1 pairwise hulls.
        if (lastPolygon == null) {
            if (data.size == 1) {
                result.add(FloatArrayList(data.get(0)))
                return result
            }
        } else {
            buffer.clear()
            buffer.addAll(lastPolygon!!)
            buffer.addAll(data.get(0))
            result.add(convexHullMonotoneChain(buffer))
        }
        for (i in 0 until data.size - 1) {
            buffer.clear()
            buffer.addAll(data.get(i))
            buffer.addAll(data.get(i + 1))
            result.add(convexHullMonotoneChain(buffer))
        }
        return result
    }

    internal companion object {
        /**
         * Pivots on the point with the smallest y, sorts the points by the key compared below,
         * then drops the last hull point while the new point makes a negative cross product (a
         * clockwise turn).
         */
        internal fun convexHullGrahamScan(points: FloatArrayList): FloatArrayList {
            if (points.size <= 1) return FloatArrayList()
            var bottomRightX = points[0]
            var bottomRightY = points[1]
            run {
                var i = 0
                while (i < points.size) {
                    // Strict comparison keeps the first point found among those with equal
                    // smallest y.
                    if (points[i + 1] < bottomRightY) {
                        bottomRightX = points[i]
                        bottomRightY = points[i + 1]
                    }
                    i += 2
                }
            }
            val sortBaseX = bottomRightX
            val sortBaseY = bottomRightY
            val sortedPoints = QuickSort.sort(points) { x1, y1, x2, y2 ->
                -(x1 - sortBaseX) / (y1 - sortBaseY) > -(x2 - sortBaseX) / (y2 - sortBaseY)
            }
            val result = FloatArrayList()
            result.add(bottomRightX)
            result.add(bottomRightY)

            var i = 0
            while (i < sortedPoints.size) {
                // The pivot is already the first hull point, so its copies in the sorted list are
                // skipped.
                if (sortedPoints[i] == bottomRightX && sortedPoints[i + 1] == bottomRightY) {
                    i += 2
                    continue
                }
                if (result.size == 2) {
                    result.add(sortedPoints[i])
                    result.add(sortedPoints[i + 1])
                    i += 2
                    continue
                }
                var turn = -1f
                while (turn < 0f) {
                    val size = result.size
                    val ggX = result.get(size - 4)
                    val ggY = result.get(size - 3)
                    val gX = result.get(size - 2)
                    val gY = result.get(size - 1)
                    turn = cross(ggX, ggY, gX, gY, sortedPoints[i], sortedPoints[i + 1])
                    if (turn < 0) {
                        result.removeLast()
                        result.removeLast()
                    }
                }
                result.add(sortedPoints[i])
                result.add(sortedPoints[i + 1])
                i += 2
            }
            return result
        }
        internal fun convexHullMonotoneChain(points: FloatArrayList): FloatArrayList {
            if (points.size <= 0) return FloatArrayList()
            val points = QuickSort.sort(points)
            // Lower and upper chains are written by index and together may hold every point twice,
            // so room for twice the input is reserved and the excess trimmed at the end.
            val result = FloatArrayList(points.size * 2, true)
            var j = 0
            var i = 0
            while (i < points.size) {
                // j counts floats, so j >= 4 means at least two chain points; a non-positive cross
                // product removes right turns and collinear points from the lower chain.
                while (j >= 4 && cross(result.get(j - 4), result.get(j - 3), result.get(j - 2), result.get(j - 1), points.get(i), points.get(i + 1)) <= 0) {
                    j -= 2
                }
                result.set(j, points.get(i))
                result.set(j + 1, points.get(i + 1))
                j += 2
                i += 2
            }
            // The upper hull starts at the last point of the lower hull
            val upperStart = j - 2
            j = 0
            // The upper chain walks the sorted points backward, and its first point overwrites the
            // lower chain's last point at upperStart, which is the same point.
            i = points.size - 2
            while (i >= 0) {
                // Offsetting by upperStart keeps upper-chain popping from reaching into the lower
                // chain, since j restarts at 0.
                while (j >= 4 && cross(result.get(upperStart + j - 4), result.get(upperStart + j - 3), result.get(upperStart + j - 2), result.get(upperStart + j - 1), points.get(i), points.get(i + 1)) <= 0f) {
                    j -= 2
                }
                result.set(upperStart + j, points.get(i))
                result.set(upperStart + j + 1, points.get(i + 1))
                j += 2
                i -= 2
            }
            // Keeps upperStart + j - 2 floats, dropping the upper chain's final point, which repeats
            // the first lower point. Example: for a square, upperStart = 4 and j = 6, so 8 floats
            // remain, the four corners.
            result.removeLast(result.size - (j - 2) - upperStart)
            return result
        }

        /**
         * Z component of (a - p) x (b - p), positive when p, a, b turn counterclockwise. Example:
         * p (0,0), a (1,0), b (1,1) gives 1 * 1 - 0 * 1 = 1.
         */
        private fun cross(pX: Float, pY: Float, aX: Float, aY: Float, bX: Float, bY: Float) =  (aX - pX) * (bY - pY) - (aY - pY) * (bX - pX)

        private fun isLeft(pX: Float, pY: Float, aX: Float, aY: Float, bX: Float, bY: Float) = (pX - aX) * (bY - aY) - (bX - aX) * (pY - aY)
    }
}

/*
 * Turns a stream of flat control-point float lists into Spline segments, where each point takes
 * layout.size consecutive floats. Each add stitches the new points onto the tail of the list it
 * emitted before, kept in lastSpline, and repeats end points at the start and end of the stroke. A
 * prediction is built the same way from that tail but never stored. When keepAllData is set, each
 * emitted segment, minus its overlap, is also appended to allData.
 */
package com.renreria.ink.pipeline

import com.renreria.ink.FloatArrayList
import com.renreria.ink.FloatArrayList.Companion.floatArrayListOf
import com.renreria.ink.PathPointLayout
import com.renreria.ink.Spline
import com.renreria.ink.pipeline.base.DataSequenceProcessor
import com.renreria.ink.pipeline.base.ProcessorResult
import kotlin.math.max

class SplineProducer(layout: PathPointLayout, keepAllData: Boolean = false) :
    DataSequenceProcessor<FloatArrayList, Spline>() {

    /**
     * Holds the whole control-point list built by the previous add; its last three points are the
     * overlap for the next one, and an empty list marks the start of a stroke.
     */
    private var lastSpline = floatArrayListOf()

    var layout: PathPointLayout = layout
        set(value) {
            field = value
            // The layout sets how many floats form a point, so the stored tail and accumulated
            // data are cleared.
            reset()
        }

    init {
        this.keepAllData = keepAllData
        lastSpline = FloatArrayList()
        if (keepAllData)
            allData = Spline(FloatArrayList(), layout)
    }

    override fun add(
        addition: FloatArrayList?, prediction: FloatArrayList?
    ): ProcessorResult<Spline> {
        // An empty Spline results when addition is null, or when fewer than four points remain
        // after padding.
        val addedSpline = addition?.let {
            val isFirst = lastSpline.isEmpty()
            // Copy first point to front to repeat the first control point.
            if (isFirst && it.isNotEmpty())
                it.addFirst(it.slice(0 until layout.size))
            // Copy last point to back to repeat last control point.
            if (isLastSegment) {
                // If the addition holds less than one whole point, the previous list's last point
                // is repeated instead.
                if (it.size >= layout.size)
                    it.addAll(it.slice(it.size - layout.size until it.size))
                else
                    it.addAll(getLastPart())
            }
            // Copy previous control points to the front.
            // Prepending the previous three points joins this piece to the last one. With
            // layout.size 3 this is 9 floats.
            it.addFirst(getFirstPart())
            lastSpline = it

            // Fewer than four points cannot form a segment. For example, with layout.size 3 in a
            // segment that is not the last, a first two-point addition is padded to 9 floats and
            // gives an empty spline. lastSpline still keeps those floats, so a following one-point
            // addition becomes 9 + 3 = 12 floats and is emitted.
            if (it.size >= layout.size * 4) {
                if (keepAllData)
                    appendPath(allData!!.path, lastSpline, layout.size)
                Spline(it, layout)
            } else {
                Spline(FloatArrayList(0), layout)
            }
        } ?: Spline(FloatArrayList(0), layout)

        // Declare the predictedSpline
        val predictedSpline = Spline(FloatArrayList(), layout)
        // Only the prediction is built here; lastSpline is left as it is.
        prediction?.let {
            predictedSpline.path = getPredictedSpline(it)
        }
        return ProcessorResult(addedSpline, predictedSpline)
    }

    private fun appendPath(destPath: FloatArrayList, addedPath: FloatArrayList, layoutSize: Int) {
        if (destPath.isNotEmpty()) {
            // Every list after the first begins with three points that are already at the end of
            // destPath, so only the floats after them are appended.
            val count = addedPath.size - 3 * layoutSize
            if (count > 0)
                destPath.addAll(addedPath.slice(3 * layoutSize until 3 * layoutSize + count))
        } else {
            destPath.addAll(addedPath)
        }
    }

    private fun getFirstPart() = if (lastSpline.isNotEmpty()) {
        lastSpline.slice(max(0, lastSpline.size - 3 * layout.size) until lastSpline.size)
    } else {
        FloatArrayList(0)
    }

    private fun getLastPart() = if (lastSpline.isNotEmpty()) {
        lastSpline.slice(lastSpline.size - layout.size until lastSpline.size)
    } else {
        FloatArrayList(0)
    }

    private fun getPredictedSpline(predictedGeometry: FloatArrayList): FloatArrayList {
        val predictedSpline = FloatArrayList()
        val size = predictedGeometry.size
        if (size > 0) {
            val geometryBufferSlice = getFirstPart()
            predictedSpline.addAll(geometryBufferSlice)
            predictedSpline.addAll(predictedGeometry)
            // Repeats the final predicted point, as the committed path does for the last segment.
            val end = predictedSpline.slice(predictedSpline.size - layout.size until predictedSpline.size)
            predictedSpline.addAll(end)
            // Repeat the first point until there are at least four control points.
            while (predictedSpline.size < 4 * layout.size)
                // With an empty lastSpline, layout.size 3 and one predicted point, the list grows
                // from 3 to 6 floats after the end repeat, then to 9 and 12 here.
                predictedSpline.addFirst(predictedSpline.slice(0 until layout.size))
        }

        return predictedSpline
    }

    override fun reset() {
        // With lastSpline empty, the next addition counts as the first, so its first point is
        // repeated again.
        lastSpline.clear()
        if (keepAllData) {
            if (allData == null)
                allData = Spline(FloatArrayList(), layout)
            else
                allData?.path?.clear()
            allData?.layout = layout
        }
    }
}

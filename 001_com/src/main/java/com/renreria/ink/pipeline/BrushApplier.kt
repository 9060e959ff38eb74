/*
 * Turns each interpolated spline chunk into brush polygons, one for every path point. For each
 * point the layout supplies position, rotation, offset, scale and size; these build a transform
 * matrix, and a prototype polygon chosen by the point's effective size is copied and transformed
 * with it. Additions and predictions go through the same steps, but only addition polygons are
 * appended to allData when keepAllData is set. Replacing the brush calls reset, so accumulated
 * polygons built from the previous brush are dropped.
 */
package com.renreria.ink.pipeline

import com.renreria.ink.transform
import com.renreria.ink.FloatArrayList
import com.renreria.ink.InterpolatedSpline
import com.renreria.ink.PathPointLayout
import com.renreria.ink.math.Matrix3D
import com.renreria.ink.pipeline.base.DataSequenceProcessor
import com.renreria.ink.pipeline.base.ProcessorResult
import com.renreria.ink.rendering.VectorBrush
import kotlin.math.max

internal class BrushApplier(brush: VectorBrush, keepAllData : Boolean = false) : DataSequenceProcessor<InterpolatedSpline, ArrayList<FloatArrayList>>() {
    var brush = brush
        set(value) {
            field = value
            reset()
        }
    /**
     * These defaults are passed as fallbacks to the layout getters in createTransform and
     * generatePolygons, for points whose layout does not supply the value.
     */
    var defaultSize = 1.0f
    var defaultScale: Triple<Float, Float, Float> = Triple(1.0f, 1.0f, 1.0f)
    var defaultOffset: Triple<Float, Float, Float> = Triple(0.0f, 0.0f, 0.0f)
    var defaultRotation = 0.0f

    init {
        // keepAllData and allData come from DataSequenceProcessor; allData must exist before add
        // appends to it with a non-null assertion.
        this.keepAllData = keepAllData
        if (keepAllData) allData = ArrayList()
    }

    override fun add(addition: InterpolatedSpline?, prediction: InterpolatedSpline?): ProcessorResult<ArrayList<FloatArrayList>> {
        val addedData = addition?.let {
            val result = impl(it)
            if (keepAllData) allData!!.addAll(result)
            result
        }
        // Predicted polygons are returned to the caller but never stored.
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
    }

    private fun impl(data: InterpolatedSpline): ArrayList<FloatArrayList> {
        return generatePolygons(data.path, data.layout)
    }

    /**
     * Picks the prototype just before the first one whose minScale exceeds scale, or the last
     * prototype if none does. Example: minScales 0, 4, 10 with scale 5 returns prototype 1; scale
     * 12 returns prototype 2; scale 2 returns prototype 0.
     */
    private fun selectPolygon(scale: Float): FloatArrayList {
        val count = brush.brushPrototypes.size
        for (i in 1 until count) {
            if (brush.brushPrototypes[i].minScale > scale) {
                return brush.brushPrototypes[i - 1].brushPolygon
            }
        }
        return brush.brushPrototypes[count - 1].brushPolygon
    }

    internal fun generatePolygons(path:FloatArrayList, layout: PathPointLayout): ArrayList<FloatArrayList> {
        val result = ArrayList<FloatArrayList>()
        // The path is a flat float list holding layout.size floats per point, so integer division
        // gives the point count and ignores any trailing partial point.
        for (i in 0 until path.size / layout.size) {
            val startIndex = i * layout.size
            val matrix = createTransform(path, layout, startIndex)
            // Scale is read with a default of 1 here, not defaultScale, so prototype selection
            // uses size times the larger of the x and y scales. Example: size 2, sx 3, sy 1
            // selects with 6.
            val sx = layout.getScaleX(path, startIndex, 1.0f)
            val sy = layout.getScaleY(path, startIndex, 1.0f)
            val size = layout.getSize(path, startIndex, defaultSize) * max(sx, sy)
            val poly = transformPoly(selectPolygon(size), matrix)
            result.add(poly)
        }
        return result
    }

    private fun transformPoly(poly: FloatArrayList, transform: Matrix3D): FloatArrayList {
        // The prototype is copied before transforming so the brush's stored polygon is never
        // changed.
        return FloatArrayList(poly).also { it.transform(transform) }
    }

    internal fun createTransform(path: FloatArrayList, layout: PathPointLayout, startIndex: Int): Matrix3D {
        val x = layout.getX(path, startIndex)
        val y = layout.getY(path, startIndex)
        val z = layout.getZ(path, startIndex)

        val r = layout.getRotation(path, startIndex, defaultRotation)

        val sx = layout.getScaleX(path, startIndex, defaultScale.first)
        val sy = layout.getScaleY(path, startIndex, defaultScale.second)
        val sz = layout.getScaleZ(path, startIndex, defaultScale.third)
        val size = layout.getSize(path, startIndex, defaultSize)

        val offsetX = layout.getOffsetX(path, startIndex, defaultOffset.first)
        val offsetY = layout.getOffsetY(path, startIndex, defaultOffset.second)
        val offsetZ = layout.getOffsetZ(path, startIndex, defaultOffset.third)

        // The calls build on each other, so the order of translation, rotation about z, offset and
        // scale decides the result; size multiplies all three scale factors.
        val result = Matrix3D()
        result.setToTranslation(x, y, z)
        result.rotate(r, 0.0f, 0.0f, 1.0f)
        result.translate(offsetX, offsetY, offsetZ)
        result.scale(size * sx, size * sy, size * sz)
        return result
    }
}

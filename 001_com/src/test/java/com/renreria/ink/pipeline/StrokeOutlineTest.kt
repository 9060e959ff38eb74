/*
 * Feeds a seven-point zigzag through the whole stroke pipeline: path producer, smoothing, spline,
 * interpolator, brush, hulls, merging and simplification. It checks that the collected outline
 * covers the stroke and stays within the expected extent, once for each interpolator. Each stage's
 * add takes first and last flags plus the previous stage's output, so for each point the stages
 * run in this fixed order. Two further tests check the data the curvature interpolator keeps and
 * the path producer's output when only a prediction is given.
 */
package com.renreria.ink.pipeline

import com.renreria.ink.FloatArrayList
import com.renreria.ink.PathPoint
import com.renreria.ink.PathPointLayout
import com.renreria.ink.Phase
import com.renreria.ink.PointerData
import com.renreria.ink.Spline
import com.renreria.ink.format.enums.CommonShapeURIs
import com.renreria.ink.rendering.BrushPrototype
import com.renreria.ink.rendering.VectorBrush
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.awt.geom.Path2D

class StrokeOutlineTest {
    private val layout = PathPointLayout(PathPoint.Property.X, PathPoint.Property.Y, PathPoint.Property.SIZE)
    private val brush = VectorBrush("app://brush/round", arrayOf(
        BrushPrototype.createNormalized(BrushPrototype.resolveShape(CommonShapeURIs.CIRCLE.uri), 0f, CommonShapeURIs.CIRCLE.uri)))
    /**
     * x steps by 10 from 0 to 60 while y alternates between 0 and 1.
     */
    private val input = listOf(0f to 0f, 10f to 1f, 20f to 0f, 30f to 1f, 40f to 0f, 50f to 1f, 60f to 0f)

    /** Runs the whole pipeline over [input] and returns every outline polygon it produced. */
    private fun outline(interpolator: SplineInterpolator): List<FloatArrayList> {
        // Every produced point keeps x and y and has a fixed size of 4.
        val producer = PathProducer(layout, { _, current, _ -> PathPoint(current!!.x, current.y, size = 4f) })
        val smoother = SmoothingFilter(layout.size)
        val splines = SplineProducer(layout)
        val applier = BrushApplier(brush)
        val hulls = ConvexHullChainProducer()
        val merger = PolygonMerger()
        val simplifier = PolygonSimplifier(0.1f)
        val polygons = ArrayList<FloatArrayList>()
        input.forEachIndexed { i, (x, y) ->
            val first = i == 0
            val last = i == input.size - 1
            val phase = if (first) Phase.BEGIN else if (last) Phase.END else Phase.UPDATE
            // Timestamps are 16 apart, and no prediction is passed.
            val r = smoother.add(first, last, producer.add(phase, PointerData(x, y, phase, i * 16L), null))
            val spline = splines.add(first, last, r)
            val polys = hulls.add(first, last, applier.add(first, last, interpolator.add(first, last, spline)))
            // Only each step's addition is collected; the !! asserts that the simplifier returned
            // one.
            polygons.addAll(simplifier.add(first, last, merger.add(first, last, polys)).addition!!)
        }
        return polygons
    }

    /**
     * Each polygon is closed as a path, and the point counts as covered when any polygon contains
     * it.
     */
    private fun covers(polygons: List<FloatArrayList>, x: Float, y: Float) = polygons.any { p ->
        val path = Path2D.Float()
        path.moveTo(p[0], p[1])
        for (i in 2 until p.size step 2) path.lineTo(p[i], p[i + 1])
        path.closePath()
        path.contains(x.toDouble(), y.toDouble())
    }

    private fun checkOutline(polygons: List<FloatArrayList>) {
        assertTrue(polygons.isNotEmpty())
        // The smoothed stroke runs from the first to the last input point, 4 units wide.
        for (x in listOf(2f, 15f, 30f, 45f, 58f)) assertTrue("x=$x", covers(polygons, x, 0.5f))
        // Points 5 above the middle and at x -4 and 64, past both ends, must lie outside the
        // outline.
        assertTrue(!covers(polygons, 30f, 5f) && !covers(polygons, -4f, 0f) && !covers(polygons, 64f, 0f))
        val xs = polygons.flatMap { p -> (0 until p.size step 2).map { p[it] } }
        val ys = polygons.flatMap { p -> (1 until p.size step 2).map { p[it] } }
        // The brush reaches 2 units (half the size) past the smoothed ends, which overshoot a little.
        assertEquals(-2f, xs.min(), 0.5f)
        assertEquals(63f, xs.max(), 1f)
        // The bounds are the half width 2 below y 0 and above y 1, each widened by 0.5: more than
        // -2.5 and less than 3.5.
        assertTrue(ys.min() > -2.5f && ys.max() < 3.5f)
    }

    @Test
    fun curvatureBasedOutlineCoversTheStroke() = checkOutline(outline(CurvatureBasedInterpolator()))

    @Test
    fun distanceBasedOutlineCoversTheStroke() = checkOutline(outline(DistanceBasedInterpolator(0.5f)))

    @Test
    fun keptInterpolatedDataCarriesTheTangentLayout() {
        val interpolator = CurvatureBasedInterpolator(calculateDerivatives = true, keepAllData = true)
        // Five points of x, y and size, with the first and last points repeated.
        val path = FloatArrayList.floatArrayListOf(0f, 0f, 1f, 0f, 0f, 1f, 10f, 0f, 1f, 20f, 0f, 1f, 20f, 0f, 1f)
        val added = interpolator.add(true, true, Spline(path, layout), null).addition!!
        // With keepAllData on, allData matches the single added batch in both layout and path.
        assertEquals(added.layout, interpolator.allData!!.layout)
        assertEquals(added.path, interpolator.allData!!.path)
    }

    @Test
    fun predictionWithoutAnAdditionIsProjected() {
        val producer = PathProducer(layout, { _, current, _ -> PathPoint(current!!.x, current.y, size = 4f) })
        producer.add(Phase.BEGIN, PointerData(0f, 0f, Phase.BEGIN, 0L), null)
        producer.add(Phase.UPDATE, PointerData(10f, 0f, Phase.UPDATE, 16L), null)
        // Only a prediction is passed, so the addition is empty. The prediction holds the last
        // real point and then the predicted one, each as x, y and size 4.
        val result = producer.add(Phase.UPDATE, null, PointerData(20f, 0f, Phase.UPDATE, 32L))
        assertTrue(result.addition!!.isEmpty())
        assertEquals(listOf(10f, 0f, 4f, 20f, 0f, 4f), result.prediction!!.toList())
    }
}

/*
 * Exercises SpatialModel's erase and select on straight-line strokes, and the box and intersection
 * tests of PolygonFloat. Each test adds horizontal strokes through a helper that builds a 13-point
 * line and adds it to the model. The model runs in synchronous mode, and the tests read the
 * callback results as soon as the call returns. The factory turns every split spline into a new
 * local stroke. The callbacks record removed or selected ids and added strokes, which are compared
 * with the model's contents.
 */
package com.renreria.ink.manipulation

import com.renreria.ink.FloatArrayList
import com.renreria.ink.PathPoint
import com.renreria.ink.PathPointLayout
import com.renreria.ink.Spline
import com.renreria.ink.format.enums.CommonShapeURIs
import com.renreria.ink.manipulation.callbacks.ErasingCallback
import com.renreria.ink.manipulation.callbacks.SelectingCallback
import com.renreria.ink.model.Identifier
import com.renreria.ink.model.InkStroke
import com.renreria.ink.model.InkStrokeFactory
import com.renreria.ink.model.StrokeAttributes
import com.renreria.ink.rendering.BrushPrototype
import com.renreria.ink.rendering.VectorBrush
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import rtree.geometry.internal.PolygonFloat

class SpatialModelTest {
    private val layout = PathPointLayout(PathPoint.Property.X, PathPoint.Property.Y, PathPoint.Property.SIZE)
    private val brush = VectorBrush("app://brush/round", arrayOf(
        BrushPrototype.createNormalized(BrushPrototype.resolveShape(CommonShapeURIs.CIRCLE.uri))))

    /**
     * Constant attributes for every stroke: size 2, unit scale, no offset or rotation, opaque
     * black.
     */
    private object Attributes : StrokeAttributes {
        override val size = 2f; override val rotation = 0f
        override val scaleX = 1f; override val scaleY = 1f; override val scaleZ = 1f
        override val offsetX = 0f; override val offsetY = 0f; override val offsetZ = 0f
        override val red = 0f; override val green = 0f; override val blue = 0f; override val alpha = 1f
    }

    /**
     * The class is inner so it can use the test's brush; each instance gets a fresh Identifier.
     */
    private inner class Stroke(override val spline: Spline) : InkStroke {
        override val id = Identifier()
        override val vectorBrush = brush
        override val strokeAttributes: StrokeAttributes = Attributes
        override val sensorDataOffset = 0
        override val sensorDataMappings = arrayOf<Int>()
    }

    /**
     * The factory ignores the original stroke and the point range and wraps only the new spline,
     * so each piece gets a new id.
     */
    private val model = SpatialModel(object : InkStrokeFactory {
        override fun createStroke(newSpline: Spline, originalStroke: InkStroke, firstPointIndex: Int, pointsCount: Int): InkStroke = Stroke(newSpline)
    }, InternalProcessingMode.SYNCHRONOUS)

    /** A straight line of control points (ends repeated) with the given size. */
    private fun line(x0: Float, y0: Float, x1: Float, y1: Float, size: Float): Spline {
        val path = FloatArrayList()
        // i runs from -1 to 11 and t is clamped to 0..1, giving 13 points at t = 0, 0, 0.1, …, 1,
        // 1, with both ends repeated.
        for (i in -1..11) {
            val t = i.coerceIn(0, 10) / 10f
            path.add(x0 + (x1 - x0) * t); path.add(y0 + (y1 - y0) * t); path.add(size)
        }
        return Spline(path, layout)
    }

    /**
     * A stroke from x 0 to 100 at height y with size 2; it is added to the model before it is
     * returned.
     */
    private fun stroke(y: Float) = Stroke(line(0f, y, 100f, y, 2f)).also { model.add(it) }

    private fun xs(s: Spline) = s.getCoordData(PathPoint.Property.X).toList()

    private class Erased : ErasingCallback {
        val added = ArrayList<InkStroke>()
        val removed = ArrayList<Identifier>()
        override fun onStrokeAdded(stroke: InkStroke) { added.add(stroke) }
        override fun onStrokeRemoved(id: Identifier) { removed.add(id) }
    }

    @Test
    fun partialEraseAcrossAStrokeLeavesTwoPieces() {
        val crossed = stroke(0f)
        val other = stroke(100f)
        val erased = Erased()
        // The eraser is a vertical line at x 50 from y -30 to 30. It crosses the stroke at y 0 and
        // ends 70 below the stroke at y 100.
        model.erase(line(50f, -30f, 50f, 30f, 4f), brush, ManipulationMode.PARTIAL_STROKE, erased)

        assertEquals(listOf(crossed.id), erased.removed)
        assertEquals(2, erased.added.size)
        val (left, right) = erased.added.map { it.spline }.sortedBy { xs(it).min() }
        // The pieces run from control point 1 at ts to control point n-2 at tf; the points are evenly
        // spaced, so x is linear in t. The eraser (radius 2) and the stroke (half width 1) meet
        // between x = 47 and 53.
        val l = xs(left)
        val r = xs(right)
        assertEquals(0f, l[1], 0f)
        assertEquals(47f, l[l.size - 3] + left.tf * (l[l.size - 2] - l[l.size - 3]), 1.5f)
        assertEquals(53f, r[1] + right.ts * (r[2] - r[1]), 1.5f)
        assertEquals(100f, r[r.size - 2], 0f)
        // The crossed stroke has left the model and both pieces have joined it.
        assertEquals(setOf(other.id) + erased.added.map { it.id }, model.getStrokes().keys)
    }

    @Test
    fun wholeEraseRemovesOnlyTheStrokeItCrosses() {
        val crossed = stroke(0f)
        val other = stroke(100f)
        val erased = Erased()
        // The same eraser in whole-stroke mode.
        model.erase(line(50f, -30f, 50f, 30f, 4f), brush, ManipulationMode.WHOLE_STROKE, erased)

        assertEquals(listOf(crossed.id), erased.removed)
        assertTrue(erased.added.isEmpty())
        assertEquals(setOf(other.id), model.getStrokes().keys)
    }

    @Test
    fun lassoSelectsTheStrokesInsideIt() {
        val inside1 = stroke(0f)
        val inside2 = stroke(50f)
        stroke(200f)
        val selected = ArrayList<Identifier>()
        // A closed rectangle from -10 to 110 in x and from -10 to 60 in y: the strokes at y 0 and
        // 50 lie inside it, and the one at 200 lies outside.
        val lasso = FloatArrayList.floatArrayListOf(-10f, -10f, 110f, -10f, 110f, 60f, -10f, 60f, -10f, -10f)
        model.select(lasso, ManipulationMode.WHOLE_STROKE, object : SelectingCallback {
            override fun onStrokeAdded(stroke: InkStroke) = throw AssertionError("nothing is split")
            override fun onStrokeSelected(id: Identifier) { selected.add(id) }
            override fun onStrokeRemoved(id: Identifier) = throw AssertionError("nothing is removed")
        })
        assertEquals(setOf(inside1.id, inside2.id), selected.toSet())
        // The size check catches a stroke reported twice, which the set comparison above would
        // hide.
        assertEquals(2, selected.size)
    }

    private fun square() = PolygonFloat(FloatArrayList.floatArrayListOf(0f, 0f, 10f, 0f, 10f, 10f, 0f, 10f))

    @Test
    fun movedPolygonIsFoundWhereItWasMoved() {
        val moved = square()
        // Builds the cached box before the move.
        moved.geometry()
        // With these arguments the square moves 100 in x, as the expected box shows.
        moved.transform(1f, 1f, 100f, 0f, 0f, 0f, 0f)
        val box = moved.geometry()
        assertEquals(listOf(100f, 0f, 110f, 10f), listOf(box.x1, box.y1, box.x2, box.y2))
        // This small box lies inside the moved square and well outside the original one.
        assertTrue(moved.intersects(105f, 5f, 106f, 6f))
    }

    @Test
    fun shapesCrossingOnlyTheClosingEdgeIntersect() {
        // The tip enters through the left side, the closing edge (last vertex back to the first) of
        // both the square and the query rectangle.
        val tip = PolygonFloat(FloatArrayList.floatArrayListOf(-5f, 4f, 1f, 5f, -5f, 6f))
        // The tip's vertex (1, 5) lies 1 unit inside the square; its other two vertices lie
        // outside it.
        assertTrue(square().intersects(tip))
        assertTrue(tip.intersects(0f, 0f, 10f, 10f))
    }
}

/*
 * Checks BrushPrototype normalisation for every common shape and for the hull of a point cloud. It
 * also checks which prototype VectorBrush picks for a given scale, that a prototype is not equal
 * to a String, and that a brush name which is not a URI is rejected.
 */
package com.renreria.ink.rendering

import com.renreria.ink.FloatArrayList
import com.renreria.ink.format.enums.CommonShapeURIs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

class VectorBrushTest {

    /**
     * Polygons are flat lists of x, y pairs.
     */
    private fun xs(p: FloatArrayList) = (0 until p.size step 2).map { p[it] }
    private fun ys(p: FloatArrayList) = (1 until p.size step 2).map { p[it] }

    @Test
    fun brushFromEachCommonShapeFitsTheUnitSquare() {
        // Default precisions: 20 points for circle and ellipse, 5 outer + 5 inner points for the star.
        for (shape in CommonShapeURIs.values()) {
            val small = BrushPrototype.createNormalized(BrushPrototype.resolveShape(shape.uri), 0f, shape.uri)
            // The same shape at precision 10 with 3 as its scale argument; scale 1 picks the
            // prototype made with 0, and scale 5 picks this one.
            val large = BrushPrototype.createNormalized(BrushPrototype.resolveShape(shape.uri + "?precision=10"), 3f, shape.uri)
            val brush = VectorBrush("app://brush/" + shape.name, arrayOf(large, small))
            val polygon = brush.getPolygonForScale(1f)
            assertSame(small.brushPolygon, polygon)
            assertSame(large.brushPolygon, brush.getPolygonForScale(5f))
            // The star uses four floats per step, so 5 steps give 20 floats, the same as 20 points
            // of two floats for the other shapes. At precision 10 that makes 40 floats for the
            // star and 20 for the rest.
            val floatsPerStep = if (shape == CommonShapeURIs.STAR) 4 else 2
            assertEquals(shape.name, floatsPerStep * (if (shape == CommonShapeURIs.STAR) 5 else 20), polygon.size)
            assertEquals(floatsPerStep * 10, large.brushPolygon.size)
            // Centered and fitted: the wider side spans -0.5..0.5.
            assertEquals(shape.name, 1f, maxOf(xs(polygon).max() - xs(polygon).min(), ys(polygon).max() - ys(polygon).min()), 1e-4f)
            assertEquals(0f, (xs(polygon).max() + xs(polygon).min()) / 2, 1e-4f)
        }
    }

    @Test
    fun brushFromPointCloudIsItsConvexHull() {
        // Four corners of a square with two inner points and a point on an edge.
        val cloud = FloatArrayList.floatArrayListOf(0f, 0f, 1f, 1f, 4f, 0f, 2f, 2f, 4f, 4f, 0f, 4f, 2f, 0f)
        val hull = BrushPrototype.createPolygonFromPointsCloud(cloud)
        val brush = VectorBrush("app://brush/cloud", arrayOf(BrushPrototype.createNormalized(hull)))
        val polygon = brush.getPolygonForScale(1f)
        assertEquals(8, polygon.size)
        assertEquals(setOf(-0.5f to -0.5f, 0.5f to -0.5f, 0.5f to 0.5f, -0.5f to 0.5f),
            (0 until polygon.size step 2).map { polygon[it] to polygon[it + 1] }.toSet())
    }

    @Test
    fun prototypeIsNotEqualToAnotherType() {
        val prototype = BrushPrototype.createNormalized(BrushPrototype.resolveShape(CommonShapeURIs.CIRCLE.uri))
        // equals with a String argument returns false instead of throwing.
        assertFalse(prototype.equals(CommonShapeURIs.CIRCLE.uri))
    }

    @Test(expected = IllegalArgumentException::class)
    fun invalidBrushNameIsRejected() {
        VectorBrush("not a uri", arrayOf(BrushPrototype.createNormalized(BrushPrototype.resolveShape(CommonShapeURIs.CIRCLE.uri))))
    }
}

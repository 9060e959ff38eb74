/*
 * Exercises polygon operations on flat x, y lists: merging overlapping outlines, simplifying,
 * translating by a matrix, intersection and point tests, and fitting into bounds.
 */
package com.renreria.ink

import com.renreria.ink.FloatArrayList.Companion.floatArrayListOf
import com.renreria.ink.math.Matrix3D
import com.renreria.ink.utils.Bounds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PolygonOperationsTest {

    private fun square(x: Float, y: Float, side: Float) = floatArrayListOf(x, y, x + side, y, x + side, y + side, x, y + side)

    @Test
    fun mergingTwoOverlappingSquaresGivesOneOutline() {
        val merged = listOf(square(0f, 0f, 10f), square(5f, 5f, 10f)).merge()

        assertEquals(1, merged.size)
        val outline = merged[0]
        // The union has eight corners, (0,0), (10,0), (10,5), (15,5), (15,15), (5,15), (5,10) and
        // (0,10), which makes 16 floats.
        assertEquals(16, outline.size)
        var area = 0f
        for (i in 0 until outline.size step 2) {
            // Wraps the last vertex back to the first, so the shoelace sum closes the outline.
            val j = (i + 2) % outline.size
            area += outline[i] * outline[j + 1] - outline[j] * outline[i + 1]
        }
        // Two 100-unit squares that share a 5 by 5 overlap cover 100 + 100 - 25 = 175. Taking the
        // absolute value makes the check independent of winding.
        assertEquals(175f, Math.abs(area / 2), 0.01f)
    }

    @Test
    fun simplifiedTransformedPolygonsIntersectAndContainPoints() {
        // The nearly collinear point at (5, 0.01) is dropped.
        val simplified = listOf(floatArrayListOf(0f, 0f, 5f, 0.01f, 10f, 0f, 10f, 10f, 0f, 10f)).simplified(0.1f)[0]
        assertEquals(square(0f, 0f, 10f), simplified)

        val moved = square(0f, 0f, 10f).apply { transform(Matrix3D().setToTranslation(20f, 0f, 0f)) }
        assertEquals(square(20f, 0f, 10f), moved)

        // The moved square spans x 20 to 30, so it cannot touch the simplified one at 0 to 10. A
        // square from 8 to 13 overlaps the simplified square's corner.
        assertFalse(simplified.intersects(moved))
        assertTrue(simplified.intersects(square(8f, 8f, 5f)))
        // (25, 5) lies inside the moved square, while (5, 5) lies only where the square was before
        // the move.
        assertTrue(moved.searchPoint(25f, 5f))
        assertFalse(moved.searchPoint(5f, 5f))
    }

    @Test
    fun fittingKeepsTheAspectRatio() {
        // A 4 x 2 rectangle fitted into a 2 x 2 square is halved on both axes.
        val fitted = PolygonUtils.fitPolygon(floatArrayListOf(0f, 0f, 4f, 0f, 4f, 2f, 0f, 2f), Bounds(0f, 0f, 2f, 2f))
        assertEquals(floatArrayListOf(0f, 0f, 2f, 0f, 2f, 1f, 0f, 1f), fitted)
    }
}

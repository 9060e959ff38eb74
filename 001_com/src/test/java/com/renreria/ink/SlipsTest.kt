/*
 * Checks edge cases of the primitive array lists, of Matrix3D.transform with an output point, and
 * of Spline.transform on a layout without a size property.
 */
package com.renreria.ink

import com.renreria.ink.math.DIPoint4
import com.renreria.ink.math.Matrix3D
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class SlipsTest {

    @Test
    fun listsRejectTheIndexJustPastTheEnd() {
        // Capacity 4 leaves spare slots behind the one element.
        val floats = FloatArrayList(4).apply { add(1f) }
        val ints = IntArrayList(4).apply { add(1) }
        val longs = LongArrayList(4).apply { add(1L) }
        // Index 1 equals the size but lies inside the capacity, so these throws show that the
        // bounds check uses the size.
        assertThrows(IndexOutOfBoundsException::class.java) { floats[1] }
        assertThrows(IndexOutOfBoundsException::class.java) { floats[1] = 2f }
        assertThrows(IndexOutOfBoundsException::class.java) { ints[1] }
        assertThrows(IndexOutOfBoundsException::class.java) { longs[1] = 2L }
    }

    @Test
    fun slicesRejectARangePastTheEnd() {
        val floats = FloatArrayList(4).apply { add(1f) }
        val ints = IntArrayList(4).apply { add(1) }
        val longs = LongArrayList(4).apply { add(1L) }
        assertThrows(IndexOutOfBoundsException::class.java) { floats.subList(0, 2) }
        // The closed range 0..1 reaches index 1, one past the last element, just like subList(0,
        // 2).
        assertThrows(IndexOutOfBoundsException::class.java) { ints.slice(0..1) }
        assertThrows(IndexOutOfBoundsException::class.java) { longs.subList(0, 2) }
    }

    @Test
    fun transformWritesIntoTheGivenPoint() {
        val out = DIPoint4()
        // assertSame requires the returned point to be the given out object itself, not a new
        // point.
        assertSame(out, Matrix3D().setToTranslation(1f, 2f, 3f).transform(0f, 0f, 0f, out = out))
        assertEquals(DIPoint4(1f, 2f, 3f, 1f), out)
    }

    @Test
    fun transformWithoutSizeMovesOnlyPositions() {
        val spline = Spline(FloatArrayList.floatArrayListOf(1f, 0f, 2f, 5f), PathPointLayout(PathPoint.Property.X, PathPoint.Property.Y))
        // The layout has only X and Y, so sizeScale finds nothing to scale. translateX moves x
        // from 1 to 2 and from 2 to 3, while y stays 0 and 5.
        spline.transform(sizeScale = 2f, translateX = 1f)
        assertEquals(FloatArrayList.floatArrayListOf(2f, 0f, 3f, 5f), spline.path)
    }
}

package com.renreria.ink

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SlipsTest {

    @Test
    fun listsRejectTheIndexJustPastTheEnd() {
        // Capacity 4 leaves spare slots behind the one element.
        val floats = FloatArrayList(4).apply { add(1f) }
        val ints = IntArrayList(4).apply { add(1) }
        val longs = LongArrayList(4).apply { add(1L) }
        assertThrows(IndexOutOfBoundsException::class.java) { floats[1] }
        assertThrows(IndexOutOfBoundsException::class.java) { floats[1] = 2f }
        assertThrows(IndexOutOfBoundsException::class.java) { ints[1] }
        assertThrows(IndexOutOfBoundsException::class.java) { longs[1] = 2L }
    }

    @Test
    fun transformWithoutSizeMovesOnlyPositions() {
        val spline = Spline(FloatArrayList.floatArrayListOf(1f, 0f, 2f, 5f), PathPointLayout(PathPoint.Property.X, PathPoint.Property.Y))
        spline.transform(sizeScale = 2f, translateX = 1f)
        assertEquals(FloatArrayList.floatArrayListOf(2f, 0f, 3f, 5f), spline.path)
    }
}

package talvovo

import org.junit.Assert.assertEquals
import org.junit.Test

class TalvovoTest {

    private val unit = Path(-1, -1, 1, -1, 1, 1, -1, 1)
    private val square = Path(0, 0, 10, 0, 10, 10, 0, 10)

    private fun points(path: Path) = (0 until path.size step 2).map { path[it] to path[it + 1] }.toSet()

    @Test
    fun minkowskiSweepsThePatternAlongThePath() {
        // An open segment swept by the 2x2 square gives a 12x2 rectangle.
        assertEquals(24.0, minkowskiSum(unit, Path(0, 0, 10, 0), false).sumOf { it.calcArea() }, 0.0)
        // A closed path is filled: 12x12.
        assertEquals(144.0, minkowskiSumPaths(unit, Paths(square), true).sumOf { it.calcArea() }, 0.0)
        // The difference is only the band around the outline: 12x12 minus the 8x8 hole.
        assertEquals(80.0, minkowskiDiff(unit, square).sumOf { it.calcArea() }, 0.0)
    }

    @Test
    fun simplifyCleanAreaAndContainment() {
        // A bow tie splits into two triangles of area 25 each, both outer rings.
        val bowTie = Path(0, 0, 10, 10, 10, 0, 0, 10).simplifyPolygon()
        assertEquals(listOf(25.0, 25.0), bowTie.map { it.calcArea() })

        // The repeated (10, 0) and the collinear (0, 5) are stripped.
        val cleaned = Path(0, 0, 10, 0, 10, 0, 10, 10, 0, 10, 0, 5).cleanPolygon()
        assertEquals(8, cleaned.size)
        assertEquals(points(square), points(cleaned))

        assertEquals(50.0, Path(0, 0, 10, 0, 10, 10).calcArea(), 0.0)
        assertEquals(listOf(1, -1, 0), listOf(5L, 10L, 15L).map { containsPoint(square, it, 5) })
    }
}

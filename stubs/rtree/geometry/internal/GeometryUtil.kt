// Stand-in for the R-tree library's rectangle helpers: overlap and distance of two boxes, each
// given as x1, y1, x2, y2 with x1 <= x2 and y1 <= y2.
package rtree.geometry.internal

import kotlin.math.max
import kotlin.math.sqrt

object GeometryUtil {
    /** Edges are inclusive, so boxes that only touch intersect. */
    fun intersects(x1: Float, y1: Float, x2: Float, y2: Float, a1: Float, b1: Float, a2: Float, b2: Float): Boolean =
        x1 <= a2 && a1 <= x2 && y1 <= b2 && b1 <= y2

    /** Shortest distance between the boxes, 0 when they intersect. */
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float, a1: Float, b1: Float, a2: Float, b2: Float): Float {
        val dx = max(0f, max(a1 - x2, x1 - a2))
        val dy = max(0f, max(b1 - y2, y1 - b2))
        return sqrt(dx * dx + dy * dy)
    }
}

/*
 * Helpers for the polygon code: turning a rectangle into a four-vertex polygon, and testing
 * whether two line segments touch or cross, with Double and Float versions that follow the same
 * steps.
 */
package rtree.geometry.internal

import com.renreria.ink.FloatArrayList

object Utils {
    fun rectangleToPolygon(x1: Float, y1: Float, x2: Float, y2: Float): PolygonFloat {
        // Corners in the order (x1,y1), (x2,y1), (x2,y2), (x1,y2), so consecutive pairs form the
        // four sides.
        return PolygonFloat(FloatArrayList.floatArrayListOf(x1, y1, x2, y1, x2, y2, x1, y2))
    }

    fun linesIntersect(
        x1: Double, y1: Double, x2: Double, y2: Double,
        x3: Double, y3: Double, x4: Double, y4: Double
    ): Boolean {
        return relativeCCW(x1, y1, x2, y2, x3, y3) *
                relativeCCW(x1, y1, x2, y2, x4, y4) <= 0
                && relativeCCW(x3, y3, x4, y4, x1, y1) *
                relativeCCW(x3, y3, x4, y4, x2, y2) <= 0
    }

    /**
     * The segments meet when neither segment has both endpoints strictly on the same side of the
     * other, that is, when both orientation products are zero or negative.
     */
    fun linesIntersect(
        x1: Float, y1: Float, x2: Float, y2: Float,
        x3: Float, y3: Float, x4: Float, y4: Float
    ): Boolean {
        return relativeCCW(x1, y1, x2, y2, x3, y3) *
                relativeCCW(x1, y1, x2, y2, x4, y4) <= 0
                && relativeCCW(x3, y3, x4, y4, x1, y1) *
                relativeCCW(x3, y3, x4, y4, x2, y2) <= 0

    }

    private fun relativeCCW(
        x1: Double, y1: Double,
        x2: Double, y2: Double,
        px: Double, py: Double
    ): Int {
        var y2 = y2
        var x2 = x2
        var py = py
        var px = px
        x2 -= x1
        y2 -= y1
        px -= x1
        py -= y1
        var ccw = px * y2 - py * x2
        if (ccw == 0.0) {
            ccw = px * x2 + py * y2
            if (ccw > 0.0) {
                px -= x2
                py -= y2
                ccw = px * x2 + py * y2
                if (ccw < 0.0)
                    ccw = 0.0
            }
        }
        return if (ccw < 0.0) -1 else if (ccw > 0.0) 1 else 0
    }

    /**
     * Sign of the cross product of the segment direction and the point, after moving (x1, y1) to
     * the origin. For collinear points it returns -1 before the start, 1 beyond the end and 0 on
     * the segment; for (0,0)-(2,0), the points (-1,0), (3,0) and (1,0) give -1, 1 and 0.
     */
    private fun relativeCCW(
        x1: Float, y1: Float,
        x2: Float, y2: Float,
        px: Float, py: Float
    ): Int {
        var y2 = y2
        var x2 = x2
        var py = py
        var px = px
        x2 -= x1
        y2 -= y1
        px -= x1
        py -= y1
        var ccw = px * y2 - py * x2
        if (ccw == 0.0f) {
            ccw = px * x2 + py * y2
            if (ccw > 0.0f) {
                px -= x2
                py -= y2
                ccw = px * x2 + py * y2
                if (ccw < 0.0f)
                    ccw = 0.0f
            }
        }
        return if (ccw < 0.0f) -1 else if (ccw > 0.0f) 1 else 0
    }
}

/*
 * Axis-aligned rectangle with read-only lower corner (x1, y1) and upper corner (x2, y2), used both
 * as a geometry and as the bounding box of other geometries. Instances come only from create,
 * which runs the constructor check. Area, perimeter, union (add) and overlap area are computed
 * directly from the corners, while intersection and distance are delegated to GeometryUtil.
 */
package rtree.geometry.internal

import rtree.geometry.Geometry
import rtree.geometry.HasGeometry

class Rectangle private constructor(val x1: Float, val y1: Float,
                                    val x2: Float, val y2: Float) : Geometry, HasGeometry {
    /**
     * The mbr fields start equal to the corners; the methods below read x1 to y2, not these
     * fields.
     */
    override var mbrX1 = x1
    override var mbrY1 = y1
    override var mbrX2 = x2
    override var mbrY2 = y2

    init {
        // A zero-width or zero-height rectangle passes; only inverted corners throw.
        if (x2 < x1) throw IllegalArgumentException("x2 must be greater or equal to x1")
        if (y2 < y1) throw IllegalArgumentException("y2 must be greater or equal to y1")
    }

    companion object {
        fun create(x1: Float, y1: Float, x2: Float, y2: Float): Rectangle {
            return Rectangle(x1, y1, x2, y2)
        }
    }

    fun area(): Float {
        return (x2 - x1) * (y2 - y1)
    }

    /**
     * Returns a new rectangle covering both and leaves this one unchanged; for example, (0,0,1,1)
     * add (2,2,3,3) gives (0,0,3,3).
     */
    fun add(r: Rectangle): Rectangle {
        return Companion.create(
            Math.min(x1, r.x1),
            Math.min(y1, r.y1),
            Math.max(x2, r.x2),
            Math.max(y2, r.y2)
        )
    }

    fun add(rx1: Float, ry1: Float, rx2: Float, ry2: Float): Rectangle {
        return Companion.create(
            Math.min(x1, rx1),
            Math.min(y1, ry1),
            Math.max(x2, rx2),
            Math.max(y2, ry2)
        )
    }

    fun contains(x: Float, y: Float): Boolean {
        // Inclusive on all four edges, so a point on the border counts as contained.
        return (x <= x2 && x1 <= x) && (y <= y2 && y1 <= y)
    }

    override fun intersects(r: Rectangle): Boolean {
        return GeometryUtil.intersects(x1, y1, x2, y2, r.x1, r.y1, r.x2, r.y2)
    }

    override fun intersects(ox1: Float, oy1: Float, ox2: Float, oy2: Float): Boolean {
        return GeometryUtil.intersects(x1, y1, x2, y2, ox1, oy1, ox2, oy2)
    }

    override fun distance(r: Rectangle): Float {
        return GeometryUtil.distance(x1, y1, x2, y2, r.x1, r.y1, r.x2, r.y2)
    }

    override fun distance(ox1: Float, oy1: Float, ox2: Float, oy2: Float): Float {
        return GeometryUtil.distance(x1, y1, x2, y2, ox1, oy1, ox2, oy2)
    }

    override fun hashCode(): Int {
        var hash = 7
        // Coordinates are truncated to Int, so 1.2 and 1.7 hash alike; equal rectangles still get
        // equal hashes.
        hash = 31 * hash + x1.toInt()
        hash = 31 * hash + y1.toInt()
        hash = 31 * hash + x2.toInt()
        hash = 31 * hash + y2.toInt()
        return hash
    }

    override fun equals(other: Any?): Boolean {
        val b = other as? Rectangle ?: return false

        return x1.equals(b.x1) &&
                x2.equals(b.x2) &&
                y1.equals(b.y1) &&
                y2.equals(b.y2)
    }

    fun intersectionArea(r: Rectangle): Float {
        // Overlap width times height; for example, (0,0,2,2) and (1,1,3,3) give 1.
        return if (!intersects(r)) 0f else {
            val xx1 = Math.max(x1, r.x1)
            val yy1 = Math.max(y1, r.y1)
            val xx2 = Math.min(x2, r.x2)
            val yy2 = Math.min(y2, r.y2)
            (xx2 - xx1) * (yy2 - yy1)
        }
    }

    fun perimeter(): Float {
        // For example, a 2 by 3 rectangle gives 10.
        return 2 * (x2 - x1) + 2 * (y2 - y1)
    }

    override fun geometry(): Geometry {
        return this
    }

    override fun toString(): String {
        return "Rectangle [x1=$x1, y1=$y1, x2=$x2, y2=$y2]"
    }

}

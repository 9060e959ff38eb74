/*
 * Stores a polygon as a flat list of alternating x and y coordinates, and answers bounding-box and
 * exact intersection queries against rectangles and other polygons. The constructor sets the
 * bounds in the four mbr fields, and transform recomputes them. geometry() wraps those bounds in a
 * cached Rectangle, and transform clears that cache. The intersects methods first reject on
 * bounding boxes, then turn rectangles into four-vertex polygons and run polygonsIntersect. That
 * method combines the point-in-polygon test in searchPoint with edge crossing checks from Utils.
 * Distances are measured between bounding boxes only.
 */
package rtree.geometry.internal

import com.renreria.ink.FloatArrayList

import rtree.geometry.Geometry
import rtree.geometry.HasGeometry

class PolygonFloat(val points: FloatArrayList): Geometry, HasGeometry {
    /**
     * After init or transform, these hold the minimum x, minimum y, maximum x and maximum y of all
     * vertices.
     */
    override var mbrX1 = 0f
    override var mbrY1 = 0f
    override var mbrX2 = 0f
    override var mbrY2 = 0f

    /**
     * Cache for geometry(). Null means it is rebuilt from the mbr fields on the next call.
     */
    private var _mbr: Rectangle? = null

    /**
     * The bounding box is computed here from all vertices, and again by transform.
     */
    init {
        // Seeds the bounds from the first vertex, so points needs at least one x,y pair; it also
        // needs an even size, since the loop reads points[i + 1].
        mbrX1 = points[0]
        mbrY1 = points[1]
        mbrX2 = mbrX1
        mbrY2 = mbrY1
        var i = 2
        while(i < points.size) {
            val x = points[i]
            val y = points[i + 1]
            mbrX1 = Math.min(mbrX1, x)
            mbrY1 = Math.min(mbrY1, y)
            mbrX2 = Math.max(mbrX2, x)
            mbrY2 = Math.max(mbrY2, y)
            i += 2
        }
    }

    /**
     * Built on the first call and reused until transform moves the vertices.
     */
    override fun geometry(): Rectangle {
        if (_mbr == null)
            _mbr = Rectangle.create(mbrX1, mbrY1, mbrX2, mbrY2)

        return _mbr!!
    }

    /**
     * Exact test: the outlines overlap if one contains a vertex of the other, or if any pair of
     * edges touches or crosses. The containment checks come first because a polygon lying wholly
     * inside the other has no crossing edges, and when no edges cross, one vertex decides
     * containment.
     */
    private fun polygonsIntersect(p: PolygonFloat): Boolean {

        var x: Float
        var y: Float

        // lim indexes the last vertex's x; for example, size 8 gives 6.
        var lim = p.points.size - 2
        x = p.points[lim]
        y = p.points[lim + 1]
        if (searchPoint(x, y)) {
            return true
        }

        x = points[points.size - 2]
        y = points[points.size - 1]
        if (p.searchPoint(x, y)) {
            return true
        }

        // Edges join consecutive stored vertices, and the last vertex back to the first.
        var i = 0
        while (i < p.points.size) {
            var j = 0
            while (j < points.size) {
                // For size 8 and i = 6, (i + 2) % 8 = 0 and (i + 3) % 8 = 1, which closes the edge
                // to the first vertex; every edge of p is checked against every edge of this.
                if (Utils.linesIntersect(
                        p.points[i],
                        p.points[i + 1],
                        p.points[(i + 2) % p.points.size],
                        p.points[(i + 3) % p.points.size],
                        points[j],
                        points[j + 1],
                        points[(j + 2) % points.size],
                        points[(j + 3) % points.size]
                    )
                ) {
                    return true
                }
                j += 2
            }
            i += 2
        }
        return false
    }

    /**
     * Separating-axis check: for each edge of either polygon it builds the perpendicular (nx, ny)
     * and projects this polygon's and other's vertices onto it as dot products. It returns false
     * as soon as the two [min, max] ranges have a gap, and true only if every axis overlaps.
     */
    private fun polygonsIntersect2(other: PolygonFloat): Boolean {
        var i = 0
        // Loop through all the edge normals of both polygons
        while (i <= 1) {
            val polygon = if (i == 0) this else other
            // Loop through each edge normal in a single polygon
            var j = 0
            while (j < polygon.points.size) {
                // Get the next point of the edge normal (wrap around at the end)
                val nextJ = (j + 2) % polygon.points.size
                val r1x = polygon.points[j]
                val r1y = polygon.points[j + 1]
                val r2x = polygon.points[nextJ]
                val r2y = polygon.points[nextJ + 1]
                // Normal
                val nx = r2y - r1y
                val ny = r1x - r2x
                //Min/Max values for this polygon
                var minP = Float.POSITIVE_INFINITY
                var maxP = Float.NEGATIVE_INFINITY
                var k = 0
                while (k < points.size) {
                    val px = points[k]
                    val py = points[k + 1]
                    val value = px * nx + py * ny
                    if (value < minP) {
                        minP = value
                    }
                    if (value > maxP) {
                        maxP = value
                    }
                    k += 2
                }
                // Min/Max values for the other polygon
                var minOther = Float.POSITIVE_INFINITY
                var maxOther = Float.NEGATIVE_INFINITY
                k = 0
                while (k < other.points.size) {
                    val rx = other.points[k]
                    val ry = other.points[k + 1]
                    val value = rx * nx + ry * ny

                    if (value < minOther) {
                        minOther = value
                    }
                    if (value > maxOther) {
                        maxOther = value
                    }
                    k += 2
                }
                // Check if projections overlap
                if (maxP < minOther || maxOther < minP) {
                    return false
                }
                j += 2
            }
            i++
        }
        return true
    }

    /**
     * Measured between r and this polygon's bounding box, not its outline.
     */
    override fun distance(r: Rectangle): Float {
        return GeometryUtil.distance(
            r.mbrX1,
            r.mbrY1,
            r.mbrX2,
            r.mbrY2,
            mbrX1,
            mbrY1,
            mbrX2,
            mbrY2
        )
    }

    override fun distance(ox1: Float, oy1: Float, ox2: Float, oy2: Float): Float {
        return GeometryUtil.distance(
            mbrX1,
            mbrY1,
            mbrX2,
            mbrY2,
            ox1,
            oy1,
            ox2,
            oy2
        )
    }

    override fun intersects(r: Rectangle): Boolean {
        // Cheap bounding-box rejection first, so only overlapping boxes pay for the edge-by-edge
        // test.
        return if (!r.intersects(mbrX1, mbrY1, mbrX2, mbrY2)) {
            false
        } else {
            this.polygonsIntersect(Utils.rectangleToPolygon(r.x1, r.y1, r.x2, r.y2))
        }
    }

    override fun intersects(ox1: Float, oy1: Float, ox2: Float, oy2: Float): Boolean {
        return if (!GeometryUtil.intersects(mbrX1, mbrY1, mbrX2, mbrY2, ox1, oy1, ox2, oy2)) {
            false
        } else {
            this.polygonsIntersect(Utils.rectangleToPolygon(ox1, oy1, ox2, oy2))
        }
    }

     /**
      * Same two-stage check as the rectangle overloads, but against another polygon directly.
      */
     fun intersects(other: PolygonFloat): Boolean {
        return if (!GeometryUtil.intersects(mbrX1, mbrY1, mbrX2, mbrY2, other.mbrX1, other.mbrY1, other.mbrX2, other.mbrY2)) {
            false
        } else {
            this.polygonsIntersect(other)
        }
    }

     /**
      * Even-odd ray casting: counts how many edges a ray from (x, y) toward increasing x crosses,
      * and reports inside when that count is odd. For example, the square (0,0),(2,0),(2,2),(0,2)
      * and the point (1,1) get exactly one hit, from the edge at x = 2, so the result is true.
      */
     private fun searchPoint(x: Float, y: Float): Boolean {
        var test1: Float
        var test2: Float
        val lim = points.size
        var hits = 0

        // Get the information for the last point in the polygon
        var lastx = points[lim - 2]
        var lasty = points[lim - 1]
        var curx = 0f
        var cury = 0f

        var i = 0
        while (i < lim) {
            curx = points[i]
            cury = points[i + 1]

            // Horizontal edges are skipped; the slope division below would divide by zero on them.
            if (cury == lasty) {
                lastx = curx
                lasty = cury
                i += 2
                continue
            }

            var leftx: Float
            // An edge whose right end is at or left of x cannot cross a rightward ray; leftx keeps
            // the edge's smaller x.
            if (curx < lastx) {
                if (x >= lastx) {
                    lastx = curx
                    lasty = cury
                    i += 2
                    continue
                }
                leftx = curx
            } else {
                if (x >= curx) {
                    lastx = curx
                    lasty = cury
                    i += 2
                    continue
                }
                leftx = lastx
            }

            test2 = 0f
            if (cury < lasty) {
                // The y band is half-open, including the lower end and excluding the upper one, so
                // a ray through a vertex shared by two edges is counted once rather than twice.
                if (y < cury || y >= lasty) {
                    lastx = curx
                    lasty = cury
                    i += 2
                    continue
                }
                // An edge lying wholly right of x within this y band is certainly crossed, so no
                // interpolation is needed.
                if (x < leftx) {
                    hits++
                    lastx = curx
                    lasty = cury
                    i += 2
                    continue
                }
                test1 = x - curx
                test2 = y - cury
            } else {
                if (y < lasty || y >= cury) {
                    lastx = curx
                    lasty = cury
                    i += 2
                    continue
                }
                if (x < leftx) {
                    hits++
                    lastx = curx
                    lasty = cury
                    i += 2
                    continue
                }
                test1 = x - lastx
                test2 = y - lasty
            }

            // Counts a crossing when x lies left of the edge's x at height y, found by linear
            // interpolation. test1 and test2 are offsets from the edge's lower endpoint.
            if (test1 < test2 / (lasty - cury) * (lastx - curx)) {
                hits++
            }

            lastx = curx
            lasty = cury
            i += 2
        }
        // An odd hit count means inside.
        return (hits and 1) != 0
    }

    /**
     * Changes the vertices in place and returns this. Each point is moved relative to the pivot,
     * scaled, rotated by angle degrees, translated and shifted back, so scaling and rotation
     * happen about (pivotX, pivotY). For example, with pivot (0,0), scale 1, angle 90 and no
     * translation, (1, 0) becomes about (0, 1).
     */
    fun transform(scaleX: Float, scaleY: Float, translateX: Float, translateY: Float, angle: Float, pivotX: Float, pivotY: Float): PolygonFloat {
        var x: Float
        var y: Float
        val theta = (angle % 360f) * Math.PI / 180f
        // Bounds restart at the infinities so the first transformed vertex replaces them.
        mbrX1 = Float.POSITIVE_INFINITY
        mbrY1 = Float.POSITIVE_INFINITY
        mbrX2 = Float.NEGATIVE_INFINITY
        mbrY2 = Float.NEGATIVE_INFINITY
        var i = 0
        while (i < points.size) {
            x = points[i]
            y = points[i + 1]

            x -= pivotX
            y -= pivotY

            x *= scaleX
            y *= scaleY

            val rotatedX = (x * Math.cos(theta) - y * Math.sin(theta)).toFloat()
            val rotatedY = (x * Math.sin(theta) + y * Math.cos(theta)).toFloat()

            x = rotatedX
            y = rotatedY

            x += translateX
            y += translateY

            x += pivotX
            y += pivotY

            points[i] = x
            points[i + 1] = y
            mbrX1 = Math.min(mbrX1, x)
            mbrY1 = Math.min(mbrY1, y)
            mbrX2 = Math.max(mbrX2, x)
            mbrY2 = Math.max(mbrY2, y)

            i += 2
        }
        // Drops the cached Rectangle so geometry() rebuilds it from the new bounds.
        _mbr = null
        return this
    }

    override fun toString(): String {
        var s = "["
        // Prints every coordinate on its own line, with x and y alternating.
        points.forEach { s += "$it\n" }
        s += "]"
        return s
    }
}

@file:JvmName("DigitalInkFoundation")

package com.renreria.ink

import com.renreria.ink.math.Matrix3D
import com.renreria.ink.utils.Bounds
import kotlin.math.pow

/**
 * Convenience class providing extensions for [com.renreria.ink.Digital Ink Library] and common used functionality.
 */

//list of 2D tuples.
typealias Polygon = Array<com.renreria.ink.Vector2>

//list of 2D tuples.
typealias Line = Array<com.renreria.ink.Vector2>

//list of all separable polygons forming complex geometry.
typealias ComplexPolygon = Collection<Polygon?>

/** Debug flag, default false. */
const val DEBUG = false

/** Skip validations flag, default false. */
var SKIP_VALIDATIONS = false

const val fPI = 3.14159265358979f

/**
 * Returning the square avoids a square root and keeps distance comparisons in the same order.
 */
fun distanceSq(a: FloatArrayList, b: FloatArrayList, layout: PathPointLayout): Float {
    val ax = a.get(layout.indexX)
    val ay = a.get(layout.indexY)
    val bx = b.get(layout.indexX)
    val by = b.get(layout.indexY)
    val diffX = ax - bx
    val diffY = ay - by
    return diffX * diffX + diffY * diffY
}

/**
 * Returns the same collection of polygons simplified using the given [epsilon] parameter.
 *
 * @param epsilon the simplification factor greater than 0.
 * @return the collection of simplified polygons.
 */
fun Collection<FloatArrayList>.simplified(epsilon: Float): ArrayList<FloatArrayList> {
    val result = ArrayList<FloatArrayList>()
    for (poly in this) {
        result.add(PolygonUtils.simplifyPolygonDouglasPeucker(poly, epsilon))
    }
    return result
}

/**
 * Returns the result of merging the other polygons.
 *
 * @param polygonBounds bounding box of the current set of polygons, or null if the bounds should be recalculated.
 * @return the collection of merged polygons.
 */
fun Collection<FloatArrayList>.merge(polygonBounds: Bounds? = null): ArrayList<FloatArrayList> {
    return PolygonUtils.mergePolygons(this, polygonBounds)
}

/**
 * Returns 'this' raised to the given power.
 *
 * @param exponent value.
 * @return power of 'this'.
 */
fun Int.pow(exponent: Int): Int = toDouble().pow(exponent).toInt()

/**
 * Returns 'this' raised to the given power.
 *
 * @param exponent value.
 * @return power of 'this'.
 */
fun Long.pow(exponent: Int): Long = toDouble().pow(exponent).toLong()

fun FloatArrayList.transform(mx: Matrix3D) {
    var i = 0
    while (i < this.size) {
        // Each x,y pair is a point with z = 0 and w = 1, divided by the resulting w. An identity
        // matrix leaves ww = 1 and the points unchanged.
        val xx = mx.v00 * this.get(i) + mx.v01 * this.get(i + 1) + mx.v02 * 0 + mx.v03 * 1
        val yy = mx.v10 * this.get(i) + mx.v11 * this.get(i + 1) + mx.v12 * 0 + mx.v13 * 1
        val ww = mx.v30 * this.get(i) + mx.v31 * this.get(i + 1) + mx.v32 * 0 + mx.v33 * 1
        this.set(i, xx / ww)
        this.set(i + 1, yy / ww)
        i += 2
    }
}

// Separating axis test over the edge normals of both polygons.
fun FloatArrayList.intersects(other: FloatArrayList): Boolean {
    var polygon: FloatArrayList
    for (i in 0..1) {
        if (i == 0) {
            polygon = this
        } else {
            polygon = other
        }
        for (i1 in 0 until polygon.size step 2) {
            // The modulo wraps the last vertex back to vertex 0, which closes the polygon.
            val i2 = (i1 + 2) % polygon.size

            val p1x = polygon.get(i1)
            val p1y = polygon.get(i1 + 1)
            val p2x = polygon.get(i2)
            val p2y = polygon.get(i2 + 1)

            // The edge direction rotated 90 degrees is left unnormalized. Only the order of
            // projections on one axis is compared, so the scale does not matter.
            val normalx = p2y - p1y
            val normaly = p1x - p2x

            var minA = Float.POSITIVE_INFINITY
            var maxA = Float.NEGATIVE_INFINITY

            for (ai in 0 until this.size step 2) {
                val projected = normalx * this.get(ai) + normaly * this.get(ai + 1)
                if (projected < minA)
                    minA = projected
                if (projected > maxA)
                    maxA = projected
            }

            var minB = Float.POSITIVE_INFINITY
            var maxB = Float.NEGATIVE_INFINITY

            var bi = 0
            while (bi < other.size) {
                val projected = normalx * other.get(bi) + normaly * other.get(bi + 1)
                if (projected < minB)
                    minB = projected
                if (projected > maxB)
                    maxB = projected
                bi += 2
            }

            // Strict comparison means shapes that only touch still count as intersecting. A gap on
            // any axis proves separation.
            if (maxA < minB || maxB < minA)
                return false
        }
    }
    return true
}

/**
 * Tests for overlap by point containment and by intersecting segments.
 */
fun FloatArrayList.intersects2(other: FloatArrayList): Boolean {
    // Only consecutive points form segments, so no segment joins the last point to the first.
    val nSegments = other.size / 2 - 1
    var lastX: Float = other.get(nSegments * 2 + 0)
    var lastY: Float = other.get(nSegments * 2 + 1)

    //test: last target vertex inside drawn shape.
    if (this.searchPoint(lastX, lastY)) return true

    //test: last drawn shape vertex inside target shape.
    lastX = this.get(this.size - 2)
    lastY = this.get(this.size - 1)
    if (other.searchPoint(lastX, lastY)) return true

    //test: intersecting segments.
    for (i in 0 until nSegments) {
        for (j in 0 until this.size / 2 - 1) {
            if (linesIntersect(
                    other.get(i * 2), other.get(i * 2 + 1),
                    other.get((i + 1) * 2), other.get((i + 1) * 2 + 1),
                    this.get(j * 2), this.get(j * 2 + 1),
                    this.get((j + 1) * 2), this.get((j + 1) * 2 + 1)
            )
            )
                return true
        }
    }

    return false
}

fun FloatArrayList.searchPoint(x: Float, y: Float): Boolean {
    val nPoints = this.size / 2
    var hits = 0

    // The walk starts from the last vertex so the closing edge back to the first vertex is
    // included.
    var lastX: Float = this.get(nPoints * 2 - 2)
    var lastY: Float = this.get(nPoints * 2 - 1)
    var curX: Float = 0f
    var curY: Float = 0f


    /*
         * Walk the edges of the polygon
         */for (i in 0 until nPoints) {
        curX = this.get(i * 2)
        curY = this.get(i * 2 + 1)
        // Horizontal edges are skipped because a horizontal ray never crosses them.
        if (curY == lastY) {
            lastX = curX
            lastY = curY
            continue
        }
        val leftX: Float
        if (curX < lastX) {
            if (x >= lastX) {
                lastX = curX
                lastY = curY
                continue
            }
            leftX = curX
        } else {
            if (x >= curX) {
                lastX = curX
                lastY = curY
                continue
            }
            leftX = lastX
        }
        var test1: Float = 0f
        var test2: Float = 0f
        if (curY < lastY) {
            // The half-open y range counts a vertex shared by two edges only once.
            if (y < curY || y >= lastY) {
                lastX = curX
                lastY = curY
                continue
            }
            if (x < leftX) {
                hits++
                lastX = curX
                lastY = curY
                continue
            }
            test1 = x - curX
            test2 = y - curY
        } else {
            if (y < lastY || y >= curY) {
                lastX = curX
                lastY = curY
                continue
            }
            if (x < leftX) {
                hits++
                lastX = curX
                lastY = curY
                continue
            }
            test1 = x - lastX
            test2 = y - lastY
        }
        // This checks whether the edge crosses row y to the right of the point, as seen from the
        // edge's lower endpoint.
        if (test1 < (test2 / (lastY - curY) * (lastX - curX))) {
            hits++
        }
        lastX = curX
        lastY = curY
    }

    // Crossings are counted even-odd, so an odd count means inside.
    return (hits and 1) != 0
}

fun linesIntersect(x1: Float, y1: Float, x2: Float, y2: Float,
                   x3: Float, y3: Float, x4: Float, y4: Float): Boolean {
    // A product of zero or less means the endpoints lie on opposite sides or touch. Touching or
    // collinear overlapping segments therefore count as intersecting.
    return relativeCCW(x1, y1, x2, y2, x3, y3) * relativeCCW(x1, y1, x2, y2, x4, y4) <= 0 && relativeCCW(x3, y3, x4, y4, x1, y1) * relativeCCW(x3, y3, x4, y4, x2, y2) <= 0
}

private fun relativeCCW(x1: Float, y1: Float, x2: Float, y2: Float, px: Float, py: Float): Int {
    var x2 = x2
    var y2 = y2
    var px = px
    var py = py
    x2 -= x1
    y2 -= y1
    px -= x1
    py -= y1
    var ccw = px * y2 - py * x2
    // A zero cross product means p is collinear with the segment. Then it returns -1 before the
    // start, 1 past the end, and 0 on the segment, endpoints included.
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
    return if (ccw < 0.0) -1 else if (ccw > 0.0) 1 else 0
}

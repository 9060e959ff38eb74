/*
 * Geometry helpers for an integer polygon clipper. They cover point-on-segment and
 * point-in-polygon tests, cross-product slope checks, signed area and orientation, vertex cleanup
 * and Minkowski sum and difference. A Path is a flat LongArrayList of alternating x and y values,
 * so point k sits at indices 2k and 2k+1, and Paths is a mutable list of them. The simplify and
 * Minkowski functions build polygons here, add them to a Clipper and return the result of a Union.
 * The internal helpers read and swap fields of TEdge, OutPt, OutRec and IntersectNode objects that
 * the sweep owns.
 */
package talvovo

import com.renreria.ink.LongArrayList

const val USE_LINES = true
const val ZERO = 0L
const val LO_RANGE = 0x3FFFFFFFL
const val HI_RANGE = 0x3FFFFFFFFFFFFFFFL
/**
 * Sentinel that getDx returns for edges whose two ends share a y value, where dx/dy would divide
 * by zero.
 */
const val HORIZONTAL = -3.4E38
const val SKIP = -2
const val UNASSIGNED = -1
const val TOLERANCE = 1.0e-20

/**
 * True when the point equals an endpoint, or lies strictly between the endpoints on both axes and
 * the cross products match. For a vertical segment both x tests are false, so the x check still
 * passes. Example: (2,1) on (0,0)-(4,2) gives 2*2 == 4*1.
 */
fun isOnLineSegment(x: Long, y: Long, linePt1X: Long, linePt1Y: Long, linePt2X: Long, linePt2Y: Long,
                            useFullRange: Boolean): Boolean = if (useFullRange)
        (x == linePt1X && y == linePt1Y) ||
                (x == linePt2X && y == linePt2Y) ||
                ((x > linePt1X) == (x < linePt2X)) &&
                ((y > linePt1Y) == (y < linePt2Y)) &&
                mul(x - linePt1X, linePt2Y - linePt1Y) == mul(linePt2X - linePt1X, y - linePt1Y)
    else
        (x == linePt1X && y == linePt1Y) ||
                (x == linePt2X && y == linePt2Y) ||
                ((x > linePt1X) == (x < linePt2X)) &&
                ((y > linePt1Y) == (y < linePt2Y)) &&
                (x - linePt1X) * (linePt2Y - linePt1Y) == (linePt2X - linePt1X) * (y - linePt1Y)

/**
 * Walks the circular OutPt ring once from pp and tests every edge, including the closing edge from
 * the last point back to pp.
 */
fun isOnPolygon(x: Long, y: Long, pp: OutPt, useFullRange: Boolean): Boolean {

    var current = pp
    do {
        if (isOnLineSegment(x, y,
                        current.ptX, current.ptY, current.next.ptX, current.next.ptY, useFullRange)) {
            return true
        }

        current = current.next
    } while (current != pp)

    return false
}

/**
 * Symmetric open band of width TOLERANCE around zero, so exactly ±TOLERANCE counts as not near
 * zero.
 */
fun isNearZero(value: Double): Boolean = value > -TOLERANCE && value < TOLERANCE

/**
 * Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
 */
fun round(value: Double): Long = if (value < 0) (value - 0.5).toLong() else (value + 0.5).toLong()

fun mul(a: Long, other: Long): Long {
    return a * other
}

/**
 * Compares slopes by cross-multiplying the deltas, which avoids division and needs no special case
 * for vertical edges.
 */
fun slopesEqual(e1: TEdge, e2: TEdge, useFullRange: Boolean): Boolean = if (useFullRange) mul(e1.deltaY, e2.deltaX) == mul(e1.deltaX, e2.deltaY)
else e1.deltaY * e2.deltaX == e1.deltaX * e2.deltaY

/**
 * Tests whether pt1-pt2 and pt2-pt3 have the same direction, meaning the three points are
 * collinear. Example: (0,0),(1,1),(3,3) gives (-1)(-2) == (-1)(-2).
 */
fun slopesEqual(pt1X: Long, pt1Y: Long, pt2X: Long, pt2Y: Long, pt3X: Long, pt3Y: Long, useFullRange: Boolean): Boolean = if (useFullRange) mul(pt1Y - pt2Y, pt2X - pt3X) == mul(pt1X - pt2X, pt2Y - pt3Y)
else (pt1Y - pt2Y) * (pt2X - pt3X) == (pt1X - pt2X) * (pt2Y - pt3Y)

fun slopesEqual(pt1X: Long, pt1Y: Long, pt2X: Long, pt2Y: Long, pt3X: Long, pt3Y: Long, pt4X: Long, pt4Y: Long,
                        useFullRange: Boolean): Boolean = if (useFullRange) mul(pt1Y - pt2Y, pt3X - pt4X) == mul(pt1X - pt2X, pt3Y - pt4Y)
else (pt1Y - pt2Y) * (pt3X - pt4X) == (pt1X - pt2X) * (pt3Y - pt4Y)

/**
 * False when any two of the points coincide. Otherwise pt2 must lie strictly between pt1 and pt3
 * on x, or on y when pt1 and pt3 share an x.
 */
fun pt2IsBetweenPt1AndPt3(pt1X: Long, pt1Y: Long, pt2X: Long, pt2Y: Long, pt3X: Long, pt3Y: Long): Boolean = if (pt1X == pt3X && pt1Y == pt3Y || pt1X == pt2X && pt1Y == pt2Y || pt3X == pt2X && pt3Y == pt2Y)
    false
else if (pt1X != pt3X)
    pt2X > pt1X == pt2X < pt3X
else
    pt2Y > pt1Y == pt2Y < pt3Y

/**
 * Returns the inverse slope dx/dy, so (0,0)-(4,2) gives 2.0.
 */
internal fun getDx(pt1X: Long, pt1Y: Long, pt2X: Long, pt2Y: Long): Double {
    return if (pt1Y == pt2Y) HORIZONTAL else (pt2X - pt1X).toDouble() / (pt2Y - pt1Y)
}

internal fun swapSides(edge1: TEdge, edge2: TEdge) {
    val side = edge1.side
    edge1.side = edge2.side
    edge2.side = side
}

internal fun swapPolyIndexes(edge1: TEdge, edge2: TEdge) {
    val outIdx = edge1.outIdx
    edge1.outIdx = edge2.outIdx
    edge2.outIdx = outIdx
}

/**
 * Positive when node1 has the smaller y, which orders nodes by descending ptY.
 */
private fun intersectNodeSort(node1: IntersectNode, node2: IntersectNode): Long = node2.ptY - node1.ptY

/**
 * Interpolates x along the edge from its bottom. Example: botX 0, botY 0, dx 2.0 and currentY 3
 * give 6. At the top row the stored topX is returned exactly, with no rounding.
 */
internal fun topX(edge: TEdge, currentY: Long): Long {
    return if (currentY == edge.topY) {
        edge.topX
    } else {
        edge.botX + round(edge.dx * (currentY - edge.botY))
    }
}

/**
 * Follows the firstLeft chain past records whose pts is null and returns the first record that
 * still has points, or null.
 */
internal fun parseFirstLeft(firstLeft: OutRec?): OutRec? {
    var newFirstLeft = firstLeft

    while (newFirstLeft != null && newFirstLeft.pts == null) {
        newFirstLeft = newFirstLeft.firstLeft
    }

    return newFirstLeft
}

private fun distanceSqrd(pt1X: Long, pt1Y: Long, pt2X: Long, pt2Y: Long): Double {
    val dx = pt1X.toDouble() - pt2X
    val dy = pt1Y.toDouble() - pt2Y
    return dx * dx + dy * dy
}

private fun distanceFromLineSqrd(ptX: Long, ptY: Long, ln1X: Long, ln1Y: Long, ln2X: Long, ln2Y: Long): Double {
    /* The equation of a line in general form (Ax + By + C = 0) given 2 points

       (x¹,y¹) & (x²,y²) is
       (y¹ - y²)x + (x² - x¹)y + (y² - y¹)x¹ - (x² - x¹)y¹ = 0
       A = (y¹ - y²); B = (x² - x¹); C = (y² - y¹)x¹ - (x² - x¹)y¹
       perpendicular distance of point (ptX,ptY) = (A*ptX + B*ptY + C)/Sqrt(A*A + B*B),
       returned here squared
    */
    val A = (ln1Y - ln2Y).toDouble()
    val B = (ln2X - ln1X).toDouble()
    // C first holds the line's constant term and is then reused for the signed numerator A*ptX +
    // B*ptY - C.
    var C = A * ln1X + B * ln1Y
    C = A * ptX + B * ptY - C
    return C * C / (A * A + B * B)
}

/**
 * A nearly collinear triple means the middle point lies within sqrt(distSqrd) of the line through
 * the other two.
 */
private fun slopesNearCollinear(pt1X: Long, pt1Y: Long, pt2X: Long, pt2Y: Long, pt3X: Long, pt3Y: Long, distSqrd: Double): Boolean {
    // the point lying between the other two (along the dominant axis) is
    // measured against the line through the remaining two points
    return (if (Math.abs(pt1X - pt2X) > Math.abs(pt1Y - pt2Y)) {
        if (pt1X > pt2X == pt1X < pt3X) {
            distanceFromLineSqrd(pt1X, pt1Y, pt2X, pt2Y, pt3X, pt3Y)
        } else if (pt2X > pt1X == pt2X < pt3X) {
            distanceFromLineSqrd(pt2X, pt2Y, pt1X, pt1Y, pt3X, pt3Y)
        } else {
            distanceFromLineSqrd(pt3X, pt3Y, pt1X, pt1Y, pt2X, pt2Y)
        }
    } else if (pt1Y > pt2Y == pt1Y < pt3Y) {
        distanceFromLineSqrd(pt1X, pt1Y, pt2X, pt2Y, pt3X, pt3Y)
    } else if (pt2Y > pt1Y == pt2Y < pt3Y) {
        distanceFromLineSqrd(pt2X, pt2Y, pt1X, pt1Y, pt3X, pt3Y)
    } else {
        distanceFromLineSqrd(pt3X, pt3Y, pt1X, pt1Y, pt2X, pt2Y)
    }) < distSqrd
}

private fun pointsAreClose(pt1X: Long, pt1Y: Long, pt2X: Long, pt2Y: Long, distSqrd: Double): Boolean {
    val dx = pt1X.toDouble() - pt2X
    val dy = pt1Y.toDouble() - pt2Y
    return dx * dx + dy * dy <= distSqrd
}

/**
 * Pattern and path are flat x,y lists. Each path vertex gets a copy of the pattern, added for a
 * sum or subtracted for a difference. Every pattern edge is then joined with the matching edge in
 * the next vertex's copy to form a quadrilateral.
 */
fun minkowski(pattern: LongArrayList, path: LongArrayList,
              isSum: Boolean, isClosed: Boolean): Paths {
    // delta 2 makes the quad loop run one vertex further, so a closed path also joins its last
    // vertex back to the first.
    val delta = if (isClosed) 2 else 0
    val polyCnt = pattern.size
    val pathCnt = path.size
    // Holds one pattern copy per path vertex, so result[k] belongs to path point k.
    val result = Paths(pathCnt)
    if (isSum) for (i in 0 until path.size step 2) {
        with(Path(polyCnt)) {
            for (j in 0 until pattern.size step 2) {
                add(path[i] + pattern[j])
                add(path[i + 1] + pattern[j + 1])
            }
            result.add(this)
        }
    } else for (i in 0 until path.size step 2) {
        with(Path(polyCnt)) {
            for (j in 0 until pattern.size step 2) {
                add(path[i] - pattern[j])
                add(path[i + 1] - pattern[j + 1])
            }
            result.add(this)
        }
    }

    // Only an initial capacity, since quads grows with add.
    val quads = Paths((pathCnt + delta) * (polyCnt + 2))
    // i steps over path coordinate pairs, so i/2 is the vertex index and (i+2)%pathCnt/2 is the
    // next vertex, wrapping to 0 for closed paths.
    for (i in 0 until pathCnt - 2 + delta step 2) {
        for (j in 0 until polyCnt step 2) {
            // Indices taken mod polyCnt wrap the pattern, so its last edge joins back to its first
            // point.
            with(Path(result[i / 2][j % polyCnt],
                    result[i / 2][(j + 1) % polyCnt],
                    result[(i + 2) % pathCnt / 2][j % polyCnt],
                    result[(i + 2) % pathCnt / 2][(j + 1) % polyCnt],
                    result[(i + 2) % pathCnt / 2][(j + 2) % polyCnt],
                    result[(i + 2) % pathCnt / 2][(j + 3) % polyCnt],
                    result[i / 2][(j + 2) % polyCnt],
                    result[i / 2][(j + 3) % polyCnt])) {
                // Reversed when orientation is false, so every quad handed to the union has a
                // non-negative area.
                if (!orientation) {
                    reversePath()
                }
                quads.add(this)
            }
        }
    }
    return quads
}

fun minkowskiSum(pattern: LongArrayList, path: LongArrayList, pathIsClosed: Boolean): Paths {
    // The quads serve as the subject and also as the solution list for the NonZero union, so the
    // returned list is the same object that held the quads.
    with(minkowski(pattern, path, true, pathIsClosed)) {
        Clipper().apply {
            addPaths(this@with, PolyType.Subject, true)
            execute(ClipType.Union, this@with, PolyFillType.NonZero, PolyFillType.NonZero)
        }
        return this
    }
}

@JvmName("minkowskiSumPaths")
fun minkowskiSumPaths(pattern: LongArrayList, paths: Paths, pathIsClosed: Boolean): Paths {
    with(Paths()) {
        Clipper().apply {
            for (pathI in paths) {
                with(minkowski(pattern, pathI, true, pathIsClosed)) {
                    addPaths(this@with, PolyType.Subject, true)
                    // For closed paths, the path shifted by the pattern's first point is also
                    // added as a clip polygon, so its interior joins the union.
                    if (pathIsClosed) {
                        addPath(with(pathI) {
                            translate(pattern[0], pattern[1])
                        }, PolyType.Clip, true)
                    }
                }
            }
            execute(ClipType.Union, this@with, PolyFillType.NonZero, PolyFillType.NonZero)
        }
        return this
    }
}

/**
 * Calls minkowski with isSum false and isClosed true, so poly2 is treated as a closed path and
 * poly1 is subtracted at each of its vertices.
 */
fun minkowskiDiff(poly1: LongArrayList, poly2: LongArrayList): Paths {
    with(minkowski(poly1, poly2, false, true)) {
        Clipper().apply {
            addPaths(this@with, PolyType.Subject, true)
            execute(ClipType.Union, this@with, PolyFillType.NonZero, PolyFillType.NonZero)
        }
        return this
    }
}

/**
 * Returns the left-hand unit normal (dy, -dx). Example: (0,0)-(3,4) has length 5 and gives (0.8,
 * -0.6). A zero-length segment gives (0, 0).
 */
fun getUnitNormal(pt1X: Long, pt1Y: Long, pt2X: Long, pt2Y: Long): Pair<Double, Double> {
    var dx = (pt2X - pt1X).toDouble()
    var dy = (pt2Y - pt1Y).toDouble()
    if (dx == 0.0 && dy == 0.0) return Pair(0.0, 0.0)

    val f = 1.0 / Math.sqrt(dx * dx + dy * dy)
    dx *= f
    dy *= f

    return Pair(dy, -dx)
}

typealias Path = LongArrayList
/**
 * Builds a Path from its x,y values in order.
 */
fun Path(vararg elements: Long) = LongArrayList(elements)

@JvmName("reversePath")
fun Path.reversePath() {
    val n = size
    var tX = 0L
    var tY = 0L
    // i steps over coordinate pairs in the first half and swaps point i/2 with its mirror. With 3
    // points, the middle point swaps with itself.
    for (i in 0 until n / 2 step 2) {
        tX = get(i)
        tY = get(i + 1)
        set(i, get(n - i - 2))
        set(i + 1, get(n - i - 1))
        set(n - i - 2, tX)
        set(n - i - 1, tY)
    }
}

/**
 * Shoelace sum over each edge from point j to point i. Fewer than 3 points gives 0. Example:
 * square (0,0),(10,0),(10,10),(0,10) sums to -200 and returns 100.
 */
fun Path.calcArea(): Double {
    val size = size

    if (size < 6) return 0.0

    var a = 0.0
    var j = size - 2
    for (i in 0 until size step 2) {
        val polyIX = get(i)
        val polyIY = get(i + 1)
        val polyJX = get(j)
        val polyJY = get(j + 1)
        a += (polyJX.toDouble() + polyIX) * (polyJY.toDouble() - polyIY)
        j = i
    }
    return -a * 0.5
}

/**
 * Returns a new list whose points are this path's points shifted by (deltaX, deltaY).
 */
private fun Path.translate(deltaX: Long, deltaY: Long) = LongArrayList(this.size, true).also {
    for (i in 0 until this.size step 2) {
        it[i] = this[i] + deltaX
        it[i + 1] = this[i + 1] + deltaY
    }
}

@JvmName("simplifyPolygon")
fun Path.simplifyPolygon(fillType: PolyFillType = PolyFillType.EvenOdd): Paths {
    val result = Paths()
    with(Clipper()) {
        strictlySimple = true
        addPath(this@simplifyPolygon, PolyType.Subject, true)
        execute(ClipType.Union, result, fillType, fillType)
    }
    return result
}

@JvmName("cleanPolygon")
fun Path.cleanPolygon(distance: Double = 1.415): LongArrayList {
    // size counts points, not coordinates, and is decremented as vertices are removed.
    var size = size / 2
    // distance = proximity in units/pixels below which vertices
    // will be stripped. Default ~= sqrt(2) so when adjacent
    // vertices or semi-adjacent vertices have both x & y coords
    // within 1 unit, then the second vertex will be stripped.
    if (size == 0) return LongArrayList()
    // Array of OutPts
    with(Array(size) { OutPt(0, get(2 * it), get(2 * it + 1)) }) {
        // Make double linked list
        for (i in 0..lastIndex) {
            val outPt = get(i)
            // The modulo links the last point back to the first, closing the ring.
            val pt = get((i + 1) % size)
            pt.also {
                it.prev = outPt
                outPt.next = it
            }
        }
        val distSqrd = distance * distance
        var op = get(0)
        // Stops when it reaches a point already accepted (idx 1), or when the ring is down to two
        // points or fewer (next equals prev).
        while (op.idx == 0 && op.next != op.prev) {
            // Each removal makes exclude's return value the next point to check, so its neighbours
            // get checked again against their new neighbours.
            op = if (pointsAreClose(op.ptX, op.ptY, op.prev.ptX, op.prev.ptY, distSqrd)) {
                size--
                op.exclude()
            } else if (pointsAreClose(op.prev.ptX, op.prev.ptY, op.next.ptX, op.next.ptY, distSqrd)) {
                size -= 2
                op.next.exclude()
                op.exclude()
            } else if (slopesNearCollinear(op.prev.ptX, op.prev.ptY, op.ptX, op.ptY, op.next.ptX, op.next.ptY, distSqrd)) {
                size--
                op.exclude()
            } else {
                op.idx = 1
                op.next
            }
        }

        // Fewer than 3 remaining points cannot form a polygon, so the result is empty.
        if (size < 3) size = 0

        // Reads size points around the ring, starting at the point where the loop stopped.
        with(LongArrayList(size * 2)) {
            for (i in 0 until size) {
                add(op.ptX)
                add(op.ptY)
                op = op.next
            }
            return this
        }
    }
}

fun Paths(vararg elements: Path): Paths = mutableListOf(*elements)
fun Paths(size: Int): Paths = ArrayList(size)
inline fun Paths(size: Int, init: (Int) -> Path) = List(size, init)
typealias Paths = MutableList<LongArrayList>

/**
 * Skips leading empty paths and seeds the rectangle from the first real point. If every path is
 * empty, a zero rectangle is returned.
 */
fun Paths.getBounds(): IntRect {
    var i = 0
    val size = size
    while (i < size && this[i].size == 0) i++
    if (i == size) return IntRect(0, 0, 0, 0)

    var result = with(this[i]) {
        IntRect(this[0], this[1], this[0], this[1])
    }
    for (k in i..lastIndex)
        with(this[k]) {
            for (j in 0 until this.size step 2) {
                // The else-style when is correct because the bounds start from a real point, so no
                // coordinate can be both below left and above right.
                when {
                    this[j] < result.left   -> result.left = this[j]
                    this[j] > result.right  -> result.right = this[j]
                }
                when {
                    this[j + 1] < result.top    -> result.top = this[j + 1]
                    this[j + 1] > result.bottom -> result.bottom = this[j + 1]
                }
            }
        }

    return result
}

@JvmName("reversePaths")
fun Paths.reversePaths() {
    for (poly in this) {
        poly.reversePath()
    }
}

fun Paths.simplify(fillType: PolyFillType = PolyFillType.EvenOdd): Paths {
    val result = Paths()
    with(Clipper()) {
        strictlySimple = true
        addPaths(this@simplify, PolyType.Subject, true)
        execute(ClipType.Union, result, fillType, fillType)
    }
    return result
}

/**
 * Recursively gathers non-empty contours from the node and its children. Open adds nothing, Closed
 * takes only closed nodes, and any other type takes all.
 */
fun Paths.add(polyNode: PolyNode, nt: NodeType) {
    var match: Boolean = when (nt) {
        NodeType.Open -> return
        NodeType.Closed -> !polyNode.isOpen
        else -> true
    }
    if (polyNode.contour.size != 0 && match) {
        this.add(polyNode.contour)
    }
    for (i in polyNode.children) {
        add(i, nt)
    }
}

/**
 * True when the two edges are direct neighbours through nextInSEL or prevInSEL, in either order.
 */
internal val IntersectNode.hasAdjacentEdges: Boolean
    get() = edge1.nextInSEL == edge2
            || edge1.prevInSEL == edge2

val Path.orientation: Boolean
    get() = calcArea() >= 0

/**
 * Returns 1 inside, 0 outside and -1 on the boundary, using ray-crossing parity along y == ptY.
 * Fewer than 3 points gives 0.
 */
fun containsPoint(path: Path, ptX: Long, ptY: Long): Int {

    var result = 0

    val size = path.size
    if (size < 6) return 0

    var ipX = path[0]
    var ipY = path[1]
    for (i in 2..size step 2) {
        // the last step closes the polygon back to its first point
        val ipNextX = if (i == size) path[0] else path[i]
        val ipNextY = if (i == size) path[1] else path[i + 1]
        // A vertex on the point, or a horizontal edge spanning it, returns boundary at once.
        if (ipNextY == ptY) {
            if (ipNextX == ptX || ipY == ptY && ipNextX > ptX == ipX < ptX) return -1
        }
        // Only edges that cross the horizontal line through the point can flip the parity.
        if (ipY < ptY != ipNextY < ptY) {
            if (ipX >= ptX) {
                // The crossing lies entirely to the right of the point, so it flips the parity
                // without a cross product.
                if (ipNextX > ptX) result = 1 - result
                else {
                    // The sign of the cross product tells which side of the edge the point is on,
                    // and zero means the point is on the edge.
                    val d = (ipX - ptX).toDouble() * (ipNextY - ptY) - (ipNextX - ptX).toDouble() * (ipY - ptY)
                    if (d == 0.0) return -1
                    if (d > 0 == ipNextY > ipY) result = 1 - result
                }
            } else {
                if (ipNextX > ptX) {
                    val d = (ipX - ptX).toDouble() * (ipNextY - ptY) - (ipNextX - ptX).toDouble() * (ipY - ptY)
                    if (d == 0.0) return -1
                    if (d > 0 == ipNextY > ipY) result = 1 - result
                }
            }
        }
        ipX = ipNextX
        ipY = ipNextY
    }
    return result

}

// Stand-ins for the polygon clipping engine's internal records, with only the members that the
// helper functions in talvovo/Talvovo.kt read. The clipping itself is done in Clipper.kt.
package talvovo

import com.renreria.ink.LongArrayList

/** A vertex of a circular doubly linked output ring. */
class OutPt(var idx: Int, var ptX: Long, var ptY: Long) {
    lateinit var next: OutPt
    lateinit var prev: OutPt

    /** Unlinks this point and returns its predecessor, marked unvisited again (idx 0). */
    fun exclude(): OutPt {
        val result = prev
        result.next = next
        next.prev = result
        result.idx = 0
        return result
    }
}

/** An output ring; firstLeft is the ring that encloses it, if any. */
class OutRec(var pts: OutPt? = null, var firstLeft: OutRec? = null)

/** An edge from its bottom to its top point, as kept in the sorted edge list. */
class TEdge(var botX: Long, var botY: Long, var topX: Long, var topY: Long) {
    var deltaX = topX - botX
    var deltaY = topY - botY
    var dx = getDx(botX, botY, topX, topY)
    var side = 0
    var outIdx = UNASSIGNED
    var nextInSEL: TEdge? = null
    var prevInSEL: TEdge? = null
}

class IntersectNode(val edge1: TEdge, val edge2: TEdge, val ptY: Long)

class IntRect(var left: Long, var top: Long, var right: Long, var bottom: Long)

class PolyNode(val contour: LongArrayList = LongArrayList(), val isOpen: Boolean = false) {
    val children = ArrayList<PolyNode>()
}

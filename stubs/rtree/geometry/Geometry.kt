// Stand-in for the R-tree library's geometry interface (Float coordinates), with only the members
// the project calls.
package rtree.geometry

import rtree.geometry.internal.Rectangle

interface Geometry {
    val mbrX1: Float
    val mbrY1: Float
    val mbrX2: Float
    val mbrY2: Float

    fun intersects(r: Rectangle): Boolean

    fun intersects(ox1: Float, oy1: Float, ox2: Float, oy2: Float): Boolean

    fun distance(r: Rectangle): Float

    fun distance(ox1: Float, oy1: Float, ox2: Float, oy2: Float): Float
}

// Stand-in for the R-tree library's geometry factory: only the Float rectangle the project builds.
package rtree.geometry

import rtree.geometry.internal.Rectangle

object Geometries {
    fun rectangle(x1: Float, y1: Float, x2: Float, y2: Float): Rectangle = Rectangle.create(x1, y1, x2, y2)
}

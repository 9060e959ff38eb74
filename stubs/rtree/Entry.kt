// Stand-in for the R-tree library's entry: a value with its geometry. The tree work is handed to
// com.github.davidmoten:rtree, which indexes each entry by its bounding rectangle.
package rtree

import com.github.davidmoten.rtree.geometry.Rectangle as IndexRectangle
import rtree.geometry.Geometry

class Entry<T, S : Geometry>(private val value: T, private val geometry: S) {
    fun value(): T = value

    fun geometry(): S = geometry

    internal val indexed: com.github.davidmoten.rtree.Entry<Entry<T, S>, IndexRectangle> =
        com.github.davidmoten.rtree.Entries.entry(this,
            com.github.davidmoten.rtree.geometry.Geometries.rectangle(geometry.mbrX1, geometry.mbrY1, geometry.mbrX2, geometry.mbrY2))
}

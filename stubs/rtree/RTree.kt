// Stand-in for the R-tree library's immutable tree over Float geometries. The tree itself is
// com.github.davidmoten:rtree indexing entries by bounding rectangle; searches then keep only the
// entries whose geometry really intersects the searched one.
package rtree

import com.github.davidmoten.rtree.geometry.Rectangle as IndexRectangle
import rtree.geometry.Geometry
import rtree.geometry.internal.PolygonFloat
import rtree.geometry.internal.Rectangle

class RTree<T, S : Geometry> private constructor(private val tree: com.github.davidmoten.rtree.RTree<Entry<T, S>, IndexRectangle>) {

    /** Returns a new tree; this one is unchanged. */
    fun add(entry: Entry<T, S>): RTree<T, S> = RTree(tree.add(entry.indexed))

    /** Returns a new tree without the given entries; this one is unchanged. */
    fun delete(entries: Iterable<Entry<T, S>>): RTree<T, S> = RTree(tree.delete(entries.map { it.indexed }))

    fun search(g: Rectangle, consumer: (Entry<T, S>) -> Unit) =
        search(g, consumer) { it.intersects(g) }

    fun search(g: PolygonFloat, consumer: (Entry<T, S>) -> Unit) =
        search(g, consumer) { if (it is PolygonFloat) it.intersects(g) else g.intersects(it.mbrX1, it.mbrY1, it.mbrX2, it.mbrY2) }

    // The matches are collected before the consumer runs, so it may replace the caller's tree.
    private fun search(g: Geometry, consumer: (Entry<T, S>) -> Unit, exact: (S) -> Boolean) {
        val box = com.github.davidmoten.rtree.geometry.Geometries.rectangle(g.mbrX1, g.mbrY1, g.mbrX2, g.mbrY2)
        tree.search(box).toList().toBlocking().single()
            .map { it.value() }
            .filter { exact(it.geometry()) }
            .forEach(consumer)
    }

    companion object {
        fun <T, S : Geometry> create(): RTree<T, S> = RTree(com.github.davidmoten.rtree.RTree.create())
    }
}

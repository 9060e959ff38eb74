// Stand-in for the R-tree library's entry factory.
package rtree

import rtree.geometry.Geometry

object Entries {
    fun <T, S : Geometry> entry(value: T, geometry: S): Entry<T, S> = Entry(value, geometry)
}

// Stand-in for the R-tree library's HasGeometry interface.
package rtree.geometry

interface HasGeometry {
    fun geometry(): Geometry
}

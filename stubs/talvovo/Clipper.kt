// Stand-in for the polygon clipping engine: paths of interleaved Long x, y pairs are turned into
// polygons under their fill rule and combined with org.locationtech.jts (jts-core). Results come
// back as paths: outer rings with positive calcArea, holes with negative.
package talvovo

import com.renreria.ink.LongArrayList
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.PrecisionModel
import org.locationtech.jts.operation.overlayng.OverlayNG
import org.locationtech.jts.operation.overlayng.UnaryUnionNG
import org.locationtech.jts.operation.polygonize.Polygonizer

enum class ClipType { Intersection, Union, Difference, Xor }

enum class PolyType { Subject, Clip }

enum class PolyFillType { EvenOdd, NonZero, Positive, Negative }

enum class NodeType { Any, Open, Closed }

class Clipper {
    /** Set by callers and not read: the polygons built here never self-intersect. */
    var strictlySimple = false

    private val subjects = ArrayList<Path>()
    private val clips = ArrayList<Path>()

    fun addPath(path: Path, polyType: PolyType, closed: Boolean) {
        (if (polyType == PolyType.Subject) subjects else clips).add(path)
    }

    fun addPaths(paths: Paths, polyType: PolyType, closed: Boolean) {
        for (path in paths) addPath(path, polyType, closed)
    }

    /** Replaces the contents of solution (which may be the list that was added) with the result. */
    fun execute(clipType: ClipType, solution: Paths, subjFillType: PolyFillType,
                clipFillType: PolyFillType = subjFillType): Boolean {
        val subject = region(subjects, subjFillType)
        val clip = region(clips, clipFillType)
        val op = when (clipType) {
            ClipType.Intersection -> OverlayNG.INTERSECTION
            ClipType.Union -> OverlayNG.UNION
            ClipType.Difference -> OverlayNG.DIFFERENCE
            ClipType.Xor -> OverlayNG.SYMDIFFERENCE
        }
        val result = OverlayNG.overlay(subject, clip, op, precision)
        solution.clear()
        for (i in 0 until result.numGeometries) {
            val polygon = result.getGeometryN(i) as? Polygon ?: continue
            if (polygon.isEmpty) continue
            solution.add(toPath(polygon.exteriorRing, true))
            for (h in 0 until polygon.numInteriorRing) solution.add(toPath(polygon.getInteriorRingN(h), false))
        }
        return true
    }

    /**
     * The area the paths enclose under the fill rule: all rings are noded together, and each face
     * of the resulting arrangement is kept when the winding number at a point inside it passes.
     */
    private fun region(paths: List<Path>, fillType: PolyFillType): Geometry {
        val rings = paths.filter { it.size >= 6 }
        val lines = rings.map { ring ->
            factory.createLineString(Array(ring.size / 2 + 1) { k ->
                val i = k * 2 % ring.size
                Coordinate(ring[i].toDouble(), ring[i + 1].toDouble())
            })
        }
        if (lines.isEmpty()) return factory.createPolygon()
        val polygonizer = Polygonizer()
        polygonizer.add(UnaryUnionNG.union(factory.createMultiLineString(lines.toTypedArray()), precision))
        val faces = polygonizer.polygons.filterIsInstance<Polygon>().filter { face ->
            val p = face.interiorPoint.coordinate
            val winding = rings.sumOf { windingNumber(it, p.x, p.y) }
            when (fillType) {
                PolyFillType.EvenOdd -> winding % 2 != 0
                PolyFillType.NonZero -> winding != 0
                PolyFillType.Positive -> winding > 0
                PolyFillType.Negative -> winding < 0
            }
        }
        return UnaryUnionNG.union(factory.buildGeometry(faces), precision)
    }

    private fun windingNumber(ring: Path, x: Double, y: Double): Int {
        var winding = 0
        var j = ring.size - 2
        for (i in 0 until ring.size step 2) {
            val x1 = ring[j].toDouble()
            val y1 = ring[j + 1].toDouble()
            val x2 = ring[i].toDouble()
            val y2 = ring[i + 1].toDouble()
            val side = (x2 - x1) * (y - y1) - (x - x1) * (y2 - y1)
            if (y1 <= y && y < y2 && side > 0) winding++
            else if (y2 <= y && y < y1 && side < 0) winding--
            j = i
        }
        return winding
    }

    private fun toPath(ring: LineString, outer: Boolean): Path {
        val coordinates = ring.coordinates
        val path = LongArrayList(coordinates.size * 2)
        for (k in 0 until coordinates.size - 1) {
            path.add(Math.round(coordinates[k].x))
            path.add(Math.round(coordinates[k].y))
        }
        if (path.orientation != outer) path.reversePath()
        return path
    }

    private companion object {
        val precision = PrecisionModel(1.0)
        val factory = GeometryFactory(precision)
    }
}

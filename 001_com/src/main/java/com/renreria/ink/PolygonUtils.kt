/*
 * Merges, simplifies and rescales polygons stored as flat lists of interleaved x, y floats.
 * mergePolygons maps every point onto a symmetric integer grid, runs a union through the clipper
 * and maps the result back with the same scale and offset. The Douglas-Peucker pair simplifies a
 * closed polygon by turning it into a polyline that ends on its first point, and
 * perpendicularDistance supplies the distance test. centerAndFitPolygon and fitPolygon overwrite
 * the coordinates of the list they are given and return that same list.
 */
package com.renreria.ink

import com.renreria.ink.utils.Bounds
import talvovo.ClipType
import talvovo.Clipper
import talvovo.Path
import talvovo.Paths
import talvovo.PolyFillType
import talvovo.PolyType
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sqrt

class PolygonUtils {

    companion object {

        /**
         * Half-width of the integer grid used for clipping, so the grid runs from -1073741823 to
         * 1073741823.
         */
        private const val CLIPPER_RANGE_MIN = -1073741823
        private const val CLIPPER_RANGE_MAX = 1073741823
        private const val CLIPPER_RANGE_SIZE = CLIPPER_RANGE_MAX - CLIPPER_RANGE_MIN

        /**
         * Unions any number of polygons into the outlines of their combined area and returns new
         * lists, leaving the inputs untouched. Passing precomputed bounds skips the pass over
         * every point.
         */
        internal fun mergePolygons(
            polygons: Collection<FloatArrayList>,
            polygonBounds: Bounds? = null,
        ): ArrayList<FloatArrayList> {

            val paths = Paths()
            val bounds = polygonBounds ?: Bounds.ofPolygons(polygons)

            // Map the polygon coordinates onto the integer range used by the clipper
            val xScale = CLIPPER_RANGE_SIZE / (bounds.right - bounds.left + 1e-16f)
            val yScale = CLIPPER_RANGE_SIZE / (bounds.bottom - bounds.top + 1e-16f)
            val globalScale = min(xScale, yScale)
            // The offset shifts the bounds' left and top edges onto -CLIPPER_RANGE_MAX, because
            // (left - xOffset) * globalScale equals -CLIPPER_RANGE_MAX. The far edge then lands at
            // or below +CLIPPER_RANGE_MAX.
            val xOffset = bounds.left + CLIPPER_RANGE_MAX / globalScale
            val yOffset = bounds.top + CLIPPER_RANGE_MAX / globalScale

            polygons.forEach { polygon ->

                val path = Path(polygon.size)

                for (i in 0 until polygon.size step 2) {

                    val x = (polygon[i] - xOffset) * globalScale
                    val y = (polygon[i + 1] - yOffset) * globalScale

                    // Truncates toward zero so a rounded value never moves further from the centre
                    // of the grid than the exact one.
                    val xInt = if (x < 0) ceil(x).toLong() else floor(x).toLong()
                    val yInt = if (y < 0) ceil(y).toLong() else floor(y).toLong()

                    path.add(xInt)
                    path.add(yInt)
                }

                paths.add(path)
            }


            Clipper().also { clipper ->
                clipper.strictlySimple = false
                clipper.addPaths(paths, PolyType.Subject, true)
                // NonZero fill counts any point covered by at least one polygon as inside, so
                // overlaps merge rather than cancel. The result is written back into paths and
                // replaces the input grid coordinates.
                clipper.execute(ClipType.Union, paths, PolyFillType.NonZero)
            }

            return arrayListOf<FloatArrayList>().also { list ->

                paths.forEach { path ->

                    FloatArrayList().also { polygon ->

                        for (i in 0 until path.size step 2) {

                            // This inverts the forward mapping, x = xi / globalScale + xOffset, so
                            // merged vertices come back in the caller's coordinate space.
                            val x = path[i].toFloat() / globalScale + xOffset
                            val y = path[i + 1].toFloat() / globalScale + yOffset

                            polygon.add(x)
                            polygon.add(y)
                        }

                        list.add(polygon)
                    }
                }
            }
        }

        /**
         * Returns the original list whenever there are fewer than three points or the simplified
         * ring would keep fewer than three distinct points.
         */
        internal fun simplifyPolygonDouglasPeucker(
            polygon: FloatArrayList,
            epsilon: Float,
        ): FloatArrayList {

            if (polygon.size < 6) {
                return polygon
            }

            // Close the polygon by repeating its first point, then simplify it as a polyline
            val polyline = simplifyPolylineDouglasPeucker(polygon + FloatArrayList(2).also {
                it.add(0, polygon[0])
                it.add(1, polygon[1])
            }, epsilon)

            if (polyline.size < 8) {
                return polygon
            }

            // Drops the repeated closing point added above.
            return polyline.slice(0 until polyline.size - 2)
        }

        /**
         * Keeps the first and last points and recursively keeps the interior point farthest from
         * their chord whenever it lies more than epsilon away. For example, with (0,0), (1,0.1),
         * (2,0) and epsilon 0.5, the middle point is 0.1 away and is dropped. With epsilon 0.05,
         * it is kept. A non-positive epsilon returns an empty list.
         */
        internal fun simplifyPolylineDouglasPeucker(
            polyline: FloatArrayList,
            epsilon: Float,
        ): FloatArrayList {

            if (epsilon <= 0) {
                return FloatArrayList(0)
            }

            if (polyline.size < 4) {
                return polyline
            }

            var index = 0
            var dmax = 0f
            for (i in 2 until polyline.size - 2 step 2) {

                val d = perpendicularDistance(
                    polyline[i], polyline[i + 1],
                    polyline[0], polyline[1],
                    polyline[polyline.size - 2], polyline[polyline.size - 1],
                )

                if (d > dmax) {
                    index = i
                    dmax = d
                }
            }

            return if (dmax > epsilon) {

                // Both halves contain the split point, so dropping the first point of the second
                // half avoids a duplicate vertex.
                val result1 = simplifyPolylineDouglasPeucker(polyline.slice(0 until index + 2), epsilon)
                val result2 = simplifyPolylineDouglasPeucker(polyline.slice(index until polyline.size), epsilon)

                result1 + result2.slice(2 until result2.size)

            } else {
                FloatArrayList(4).also {

                    it.add(0, polyline[0])
                    it.add(1, polyline[1])

                    it.add(polyline[polyline.size - 2])
                    it.add(polyline[polyline.size - 1])
                }
            }
        }

        /**
         * Distance from p to the infinite line through a and b. The cross product is twice the
         * triangle area, and dividing by the chord length gives the height. For p(1,1), a(0,0),
         * b(2,0), the product is -2 and lSq is 4, giving 1. When a equals b, it falls back to the
         * distance from p to a.
         */
        internal fun perpendicularDistance(
            pX: Float, pY: Float,
            aX: Float, aY: Float,
            bX: Float, bY: Float,
        ) : Float {

            val product = (pX - aX) * (bY - aY) - (bX - aX) * (pY - aY)

            val lSq = (bX - aX) * (bX - aX) + (bY - aY) * (bY - aY)

            return if (lSq > 0) {
                sqrt(product * product / lSq)
            } else {
                sqrt((aX - pX) * (aX - pX) + (aY - pY) * (aY - pY))
            }
        }

        /**
         * Translates the centre of the polygon's bounds to the origin and then scales to the
         * target's width and height. Only the target's size is used, not its position. For bounds
         * (0,0)-(4,2) and the default target, dx is -2, dy is -1, and the scale is min(0.25, 0.5)
         * = 0.25, giving x in [-0.5, 0.5] and y in [-0.25, 0.25].
         */
        internal fun centerAndFitPolygon(
            polygon: FloatArrayList,
            targetBounds: Bounds = Bounds(-0.5f, -0.5f, 0.5f, 0.5f),
            keepAspectRatio: Boolean = true,
            polygonMinWidth: Float = 1e-5f,
        ): FloatArrayList {

            val polygonBounds = Bounds.ofPolygon(polygon)

            val polygonWidth = polygonBounds.getWidth()
            val polygonHeight = polygonBounds.getHeight()

            if (polygonWidth < polygonMinWidth || polygonHeight < polygonMinWidth) {
                throw IllegalArgumentException("Polygon dimensions are too small: $polygonBounds.")
            }

            val dx = -(polygonBounds.left + 0.5f * polygonWidth)
            val dy = -(polygonBounds.top + 0.5f * polygonHeight)

            val shapeWidth = targetBounds.getWidth()
            val shapeHeight = targetBounds.getHeight()

            var scaleX = shapeWidth / polygonWidth
            var scaleY = shapeHeight / polygonHeight

            if (keepAspectRatio) {
                scaleX = min(scaleX, scaleY)
                scaleY = scaleX
            }

            if (dx == 0f && dy == 0f && scaleX == 1f && scaleY == 1f) {
                return polygon
            }

            for (i in 0 until polygon.size step 2) {
                polygon[i] += dx
                polygon[i + 1] += dy

                polygon[i] *= scaleX
                polygon[i + 1] *= scaleY
            }

            return polygon
        }

        /**
         * Scales about the origin without any translation, so a polygon away from the origin also
         * moves.
         */
        internal fun fitPolygon(
            polygon: FloatArrayList,
            bounds: Bounds,
            keepAspectRatio: Boolean = true,
        ): FloatArrayList {

            val polygonBounds = Bounds.ofPolygon(polygon)

            val polygonWidth = polygonBounds.right - polygonBounds.left
            val polygonHeight = polygonBounds.bottom - polygonBounds.top

            val shapeWidth = bounds.right - bounds.left
            val shapeHeight = bounds.bottom - bounds.top

            var scaleX = shapeWidth / polygonWidth
            var scaleY = shapeHeight / polygonHeight

            if (keepAspectRatio) {
                scaleX = min(scaleX, scaleY)
                scaleY = scaleX
            }

            for (i in 0 until polygon.size step 2) {

                polygon[i] *= scaleX
                polygon[i + 1] *= scaleY
            }

            return polygon
        }
    }
}

package com.renreria.ink.rendering

import com.renreria.ink.FloatArrayList
import com.renreria.ink.PolygonUtils
import com.renreria.ink.format.enums.CommonShapeURIs
import com.renreria.ink.pipeline.ConvexHullChainProducer
import com.renreria.ink.utils.Bounds
import com.renreria.ink.utils.UriUtils

/**
 * This class is a brush builder for geometric shape-based brushes. This class cannot create color or texture brushes.
 *
 * Shape-based brushes leave color traces at each point along the strokes. This class lets you create a custom shapes
 * or use some common shape generators. If more than one point is used as a vertex, the shape has a convex outline that is
 * generated along the stroke.
 *
 * If you did not specify a [BrushPrototype.shapeURI], the input polygon is used to draw the stroke in the same way as [TextureBrush].
 * If you set the minimal width, it is accounted differently: Only the smaller side of the bounding box is scales so
 * if the minWidth = pressureCurve.minFactor * baseSize, then only the smaller side of the polygon bounding box of the prototype is set
 * to pressureCurve.minFactor * baseSize.
 *
 * Using the brush prototype within a brush means that the scaling for creating the stroke mesh is performed inside the engine.
 *
 * For the brush to work, the input polygon of the brush prototype needs to be centered
 * at the point of origin.
 * If needed you can create a prototype from any shape with the `PolygonUtils.centerPolygon` function.
 *
 * Brush prototype can be defined in 2D (XY) or 3D (XYZ) space. [is2D] method returns true if brush prototype is in 2D space. [indices] data holds indices data if the brush prototype is in 3D space.
 * Always use `createNormalized` method to create brush prototype. It will center and fit the input polygon.
 *
 * @property minScale   The minimum factor a pressure calculation can scale the polygon down.
 * @property brushPolygon2d   Float data for your polygon. The data size must be at least 6 and at most 256.
 *                     It is a concatenated float array of size (x, y) tuples describing the vector
 *                     positions. The float values must be between -1 and +1, otherwise they are clamped. The polygon
 *                     consists of 3 or more lines from a vertex to the next one. The points have to be sorted for an
 *                     outline so that the generator can create a convex hull around the vertices. The stroke is generated
 *                     by placing the polygon at the current pointer position and creating a convex hull mesh around every
 *                     vertex in the input data.
 * @property shapeURI   The path references a shader code that is pre-defined in the class BrushRendererData.
 */
class BrushPrototype {

    val minScale: Float
    val shapeURI: String?

    /**
     * Float data for your polygon. The data size must be at least 6 and at most 256.
     * It is a concatenated float array of size (x, y) tuples describing the vector
     * positions. The float values must be between -1 and +1, otherwise they are clamped. The polygon
     * consists of 3 or more lines from a vertex to the next one. The points have to be sorted for an
     * outline so that the generator can create a convex hull around the vertices.
     *
     */
    val brushPolygon: FloatArrayList

    /**
     * Only the 3D constructor assigns this. Reading it on a 2D prototype throws
     * UninitializedPropertyAccessException, so check is2D first.
     */
    lateinit var indices: IntArray
        private set

    fun is2D(): Boolean {
        return !this::indices.isInitialized
    }

    companion object {

        /**
         * The minimum number of vertices in a polygon, or the minimum number of points in a point cloud that can be used for the shape.
         */
        val MIN_VERTICES = 6

        /**
         * Maximum number of polygon vertices.
         */
        val MAX_VERTICES = 256

        /**
         * This is the target bounds of the polygon, used internally for normalization.
         */
        private val TARGET_BOUNDS = Bounds(-0.5f, -0.5f, 0.5f, 0.5f)
        private const val POLYGON_MIN_WIDTH = 1e-5f

        /**
         * This method returns a new instance of [BrushPrototype] with a 2D brush polygon (x, y) that is centered and fitted to fit into a unit sized square.
         *
         * The shape-based brush can have its size scaled based on the provided polygonWidth (top-bottom) or its
         * height (left-right). The scaling of the brush size is done linearly from 0.0 to the full provided size.
         *
         * @param brushPolygon2d polygon array in form of `{x0, y0, x1, y1, ...}` with vertices range from -1.0 to +1.0
         * @param minScale the minimum factor a pressure calculation can scale the polygon down.
         * @param shapeURI URI of the shape to be used for the brush prototype. If you did not specify a shape URI, the input polygon is used to draw the stroke in the same way as [TextureBrush].
         */
        fun createNormalized(
            brushPolygon2d: FloatArrayList,
            minScale: Float = 0.0f,
            shapeURI: String? = null
        ): BrushPrototype {
            // Sizes here count floats, not points. Six floats, the minimum, make three (x, y)
            // points.
            if (brushPolygon2d.isEmpty() || brushPolygon2d.size % 2 != 0) {
                throw IllegalArgumentException("Invalid 2D vector brush configuration.")
            }
            // Only this factory enforces the vertex limits and centering. The deprecated
            // constructor skips both and keeps the polygon as given.
            validateVerticesCount(brushPolygon2d.size)
            // Centering works on a copy, so the caller's list is never passed to
            // centerAndFitPolygon.
            val bp2d = centerAndFit(brushPolygon2d.copy())
            shapeURI?.let { UriUtils.validateURI(it) }
            return BrushPrototype(minScale, bp2d, shapeURI)
        }

        /**
         * Count is the number of floats. For example, 6 floats (3 points) passes, 258 fails the
         * upper limit, and an odd size such as 7 fails the last check.
         */
        private fun validateVerticesCount(count: Int) {
            if (count > MAX_VERTICES) {
                throw IllegalArgumentException("Number of polygon points cannot exceed $MAX_VERTICES")
            }
            if (count < MIN_VERTICES) {
                throw IllegalArgumentException("Number of polygon points cannot be less than $MIN_VERTICES")
            }
            if (count % 2 != 0) {
                throw IllegalArgumentException("Invalid 2D vector brush prototype configuration.")
            }
        }

        /**
         * Builds the polygon of a common shape from a URI of the form `type?key=value&key=value`.
         * Missing, unparsable or out-of-range arguments fall back to their defaults.
         *
         * @throws IllegalArgumentException if the shape type is unknown.
         */
        fun resolveShape(shapeURI: String): FloatArrayList {
            // For a duplicate key, associate keeps the last value. Text after a second '=' in one
            // pair is dropped, so "radius=1=2" yields "1".
            fun parseArgs(raw: String): Map<String, String> =
                raw.split("&").filter { it.contains("=") }
                    .associate { it.split("=").let { (k, v) -> k to v } }

            // Only the first two '?' segments are used. Anything after a second '?' is ignored.
            val (shapeType, argsString) = shapeURI.split("?") + ""
            val args = parseArgs(argsString)

            return when (shapeType) {
                CommonShapeURIs.CIRCLE.uri -> {

                    // Circles and ellipses emit 2 floats per precision step, so precision is
                    // capped at 256 / 2 = 128 and the output stays within MAX_VERTICES.
                    val precision = parsePrecision(args["precision"], 2, 20)
                    val radius = args["radius"]?.toFloatOrNull() ?: 1.0f
                    ShapeFactory.createCircle(precision, radius)
                }


                CommonShapeURIs.ELLIPSE.uri -> {

                    val precision = parsePrecision(args["precision"], 2, 20)
                    val radiusX = args["radiusX"]?.toFloatOrNull() ?: 1.0f
                    val radiusY = args["radiusY"]?.toFloatOrNull() ?: 0.5f
                    ShapeFactory.createEllipse(precision, radiusX, radiusY)
                }

                CommonShapeURIs.STAR.uri -> {

                    // A star emits 4 floats per step (outer and inner point), so precision is
                    // capped at 256 / 4 = 64.
                    val precision = parsePrecision(args["precision"], 4, 5)
                    val innerRadius = args["innerRadius"]?.toFloatOrNull() ?: 0.5f
                    val outerRadius = args["outerRadius"]?.toFloatOrNull() ?: 1f
                    ShapeFactory.createStar(precision, innerRadius, outerRadius)
                }

                else -> {
                    throw IllegalArgumentException("Unknown shape URI: $shapeType")
                }
            }
        }

        /**
         * A missing, non-integer or out-of-range value gives the default. For example, with 2
         * values per step, "precision=200" and "precision=0" both give the default.
         */
        private fun parsePrecision(raw: String?, valuesPerStep: Int, default: Int): Int {
            val precision = raw?.toIntOrNull() ?: return default
            return if (precision in 1..(MAX_VERTICES / valuesPerStep)) precision else default
        }


        /**
         * Centers the input and fits it into the normalized space.
         *
         * @param poly
         */
        fun centerAndFit(poly: FloatArrayList): FloatArrayList {
            // The brush needs its polygon centered at the origin. TARGET_BOUNDS is the unit square
            // from -0.5 to 0.5 on both axes.
            return PolygonUtils.centerAndFitPolygon(poly, TARGET_BOUNDS, true, POLYGON_MIN_WIDTH);
        }

        /**
         * Create convex hull polygon from point cloud data
         *
         * @param point FloatArrayList, point cloud data
         * @return FloatArrayList, convex hull polygon
         */
        fun createPolygonFromPointsCloud(point: FloatArrayList): FloatArrayList {
            // Input is interleaved x, y point data. Only the hull vertices are returned, so
            // interior points are dropped.
            return ConvexHullChainProducer.convexHullMonotoneChain(point);
        }
    }

    /**
     * Creates a new instance of [BrushPrototype] with a 2d polygon (x, y) float array with size of at least 6 elements ([MIN_VERTICES]) and max 256 elements ([MAX_VERTICES]).
     *
     * The brush stroke is drawn by placing the polygon at the current pointer position
     * and creating a convex hull mesh around every vertex in the input data
     *
     * @param brushPolygon2d    Float array of the brush prototype polygon/2d shape as as concatenated float array of size (x, y) tuples describing the vector positions.
     *                          The float values must be between -1 and +1, otherwise they are clamped. The polygon consists of 3 or more lines from a vertex to the next one.
     *                          The points have to be sorted for an outline so that the generator can create a convex hull around the vertices.
     * @param minScale          The minimum factor a pressure calculation can scale the polygon down
     * @param shapeURI          URI of the shape to be used for the brush prototype. If not specified,the input polygon is used to draw the stroke in the same way as a [TextureBrush]
     *
     * @constructor Create an instance of [BrushPrototype] to define a scalable shape of the brush.
     *
     * @throws IllegalArgumentException if the polygon is empty or has an odd size, or shape URI is not valid.
     */
    @Deprecated(
        "This constructor is deprecated.",
        replaceWith = ReplaceWith("BrushPrototype.createNormalized(brushPolygon2d, minScale, shapeURI)")
    )
    /**
     * This constructor checks only that the polygon is non-empty and of even size. It applies no
     * vertex-count limit and no centering.
     */
    constructor(brushPolygon2d: FloatArrayList, minScale: Float = 0.0f, shapeURI: String? = null) {
        if (brushPolygon2d.isEmpty() || brushPolygon2d.size % 2 != 0) {
            throw IllegalArgumentException("Invalid 2D vector brush configuration.")
        }
        this.brushPolygon = brushPolygon2d.copy()
        this.minScale = minScale
        shapeURI?.let { UriUtils.validateURI(it) }
        this.shapeURI = shapeURI
    }

    /**
     * Create a new instance of BrushPrototype.
     * @param minScale The minimum factor a pressure calculation can scale the polygon down.
     * @param brushPolygon2d Float data for your polygon.
     * @param shapeURI A path to some shader code that is pre-defined in the class BrushRendererData.
     * @throws IllegalArgumentException if shape URI is not valid.
     */
    internal constructor(minScale: Float, brushPolygon2d: FloatArrayList, shapeURI: String? = null) {
        this.brushPolygon = brushPolygon2d.copy()
        this.minScale = minScale
        shapeURI?.let { UriUtils.validateURI(it) }
        this.shapeURI = shapeURI
    }

    /**
     * Creates a new instance of [BrushPrototype] with a 3D polygon (x, y, z) float array with size of at least 6 elements ([MIN_VERTICES]) and max 256 elements ([MAX_VERTICES]).
     *
     * The brush stroke is drawn by placing the polygon at the current pointer position
     * and creating a convex hull mesh around every vertex in the input data
     *
     * @param brushPolygon3d    Concatenated float of size (x, y, z) tuples describing the vector positions. The float values must be between -1 and +1, otherwise they are clamped.
     *                          The polygon consists of 3 or more lines from a vertex to the next one. The points have to be sorted for an outline,
     *                          so that the generator can create a convex hull around the vertices.
     *                          The stroke is generated by placing the polygon at the current pointer position and creating a convex hull mesh around every vertex in the input data.
     * @param indices           Indices for creating triangles from polygon for 3D  array holding the indices data in `counter-clockwise orientation`, with reference to the x, y, and z values. The number of indices is not limited. Unused indices will be ignored.
     * @param minScale          The minimum factor a pressure calculation can scale the polygon down
     * @param shapeURI          URI of the shape to be used for the brush prototype. If not specified,the input polygon is used to draw the stroke in the same way as a [TextureBrush]
     *
     * @constructor Create an instance of [BrushPrototype] to define a scalable shape of the brush.
     *
     * @throws IllegalArgumentException if in case passed shape arrays with x, y, z not equal to the passed indices array
     *
     */
    @Throws(IllegalArgumentException::class)
    constructor(
        brushPolygon3d: FloatArrayList,
        indices: IntArray,
        minScale: Float = 0.0f,
        shapeURI: String? = null
    ) {
        // Each xyz point needs its own group of indices. For example, 12 floats (4 points) need
        // exactly 6 indices, and a float count that is not a multiple of 3 is rejected.
        if (brushPolygon3d.isEmpty() || brushPolygon3d.size % 3 != 0 || brushPolygon3d.size / 2 != indices.size) {
            throw IllegalArgumentException("Invalid 3D vector brush configuration.")
        }
        if (indices.isEmpty()) {
            throw IllegalArgumentException("Invalid 3D vector brush configuration.")
        }


        this.brushPolygon = brushPolygon3d.copy()
        this.indices = indices
        this.minScale = minScale
        this.shapeURI = shapeURI
    }

    /**
     * A 2D and a 3D prototype are never equal. Index arrays are compared by content because array
     * equals compares identity.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is BrushPrototype) {
            return false
        }

        if (is2D() != other.is2D()) {
            return false
        }
        // is2D must be checked before touching indices, because indices is unassigned on 2D
        // prototypes.
        val brushesEqual = if (is2D()) {
            brushPolygon == other.brushPolygon
        } else {
            brushPolygon == other.brushPolygon && indices.contentEquals(
                other.indices
            )
        }
        return brushesEqual && minScale == other.minScale && shapeURI == other.shapeURI
    }

    /**
     * Mirrors equals so equal prototypes hash equally. Indices contribute only for 3D and are
     * hashed by content.
     */
    override fun hashCode(): Int {
        var result = brushPolygon.hashCode()
        if (!is2D()) {
            result = 17 * result + indices.contentHashCode()
        }
        result = 17 * result + minScale.hashCode()
        result = 17 * result + (shapeURI?.hashCode() ?: 0)
        return result
    }

    /**
     * Splits interleaved coordinates into per-axis lists. For example, 3D data [x0, y0, z0, x1,
     * y1, z1] gives ([x0, x1], [y0, y1], [z0, z1]). For 2D the z list is empty.
     */
    internal fun getValuesXYZ(): Triple<ArrayList<Float>, ArrayList<Float>, ArrayList<Float>> {
        val stride = if (this.is2D()) 2 else 3

        val xValues = ArrayList<Float>(this.brushPolygon.size / stride)
        val yValues = ArrayList<Float>(this.brushPolygon.size / stride)
        val zValues = ArrayList<Float>(if (this.is2D()) 0 else (this.brushPolygon.size / stride))

        // Assumes the size is a multiple of stride, which the constructors' even-size and
        // multiple-of-3 checks ensure. Otherwise i + 1 or i + 2 would run past the end.
        for (i in 0..<this.brushPolygon.size step stride) {
            xValues.add(this.brushPolygon[i])
            yValues.add(this.brushPolygon[i + 1])
            if (!this.is2D()) {
                zValues.add(this.brushPolygon[i + 2])
            }
        }
        return Triple(xValues, yValues, zValues)
    }
}

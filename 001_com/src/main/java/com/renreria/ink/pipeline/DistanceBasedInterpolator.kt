package com.renreria.ink.pipeline

import com.renreria.ink.distanceSq
import com.renreria.ink.FloatArrayList
import com.renreria.ink.InterpolatedSpline
import com.renreria.ink.Log
import com.renreria.ink.PathPointLayout
import com.renreria.ink.Spline
import com.renreria.ink.pipeline.base.ProcessorResult
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class DistanceBasedInterpolator(spacing: Float,
                                var splitCount: Int = 8,
                                var interpolateByLength: Boolean = true,
                                calculateDerivatives: Boolean = false,
                                keepAllData: Boolean = false) : SplineInterpolator(calculateDerivatives, keepAllData) {

    private var lastPoint = FloatArrayList() // must maintain anchor point across phase transitions
    private var prevPointTemp = FloatArrayList() // prevent repeated memory allocation
    private val buffer = FloatArrayList() // prevent repeated memory allocation

    // ----------------------------------
    // MARK: - Interpolation Settings -
    // ----------------------------------

    /**
     * Property used to control the distance between two interpolated points.
     * Note that this value is multiplied by the size of the point which is near the current
     * interpolated location. Therefore, this value is the percentage of said size.
     * Spacing must be positive!
     */
    var spacing = spacing
        set(value) {
            // Spacing divides the step estimate, so zero or negative values are rejected here.
            if (value <= 0.0f) {
                throw IllegalArgumentException("The spacing value must be greater than 0.")
            }
            field = value
        }

    //should not be NaN if Size is not provided in the input data
    var defaultSize: Float = Float.NaN

    /**
     * Scalar to transform calculated size when trying to determinate whether the current interpolant
     * is skipped or not.
     */
    var sizeScaleFactor: Int = 1

    init {
        this.keepAllData = keepAllData
    }

    //----------------------------------
    //MARK: - Filtering -
    //----------------------------------
    override fun add(addition: Spline?, prediction: Spline?): ProcessorResult<InterpolatedSpline> {
        // The addition runs first so that lastPoint already holds the newest added point when the
        // prediction is filtered against it.
        val addedData = addition?.let { addImpl(it, true) }
        if (addedData != null && keepAllData) {
            allData!!.path.addAll(addedData.path)
        }
        //there is no guarantee that given prediction spline will start exactly where
        // latest addition of the input spline ends ... bezier curves have fixed control points
        // ==> even if points are the same, spline derivatives might differ ...
        // ... therefore we must not extend prediction into current+prediction
        val predictedData = prediction?.let { addImpl(it, false) }
        return ProcessorResult(addedData, predictedData)
    }

    /** Resets the internal state. */
    override fun reset() {
        // With the anchor cleared, the first point of the next stroke is always kept.
        lastPoint.clear()
        prevPointTemp.clear()
        if (keepAllData) {
            if (allData == null) {
                allData = InterpolatedSpline(FloatArrayList(), layout)
            } else {
                allData?.path?.clear()
                allData?.layout = layout
            }
        }
        polynomials = arrayOfNulls(inputStride)
    }

    /**
     * Only additions move the anchor, so the next addition is spaced from added data and never
     * from a prediction.
     */
    private fun addImpl(spline: Spline, updateLastPoint: Boolean): InterpolatedSpline {
        val result = discretizeSpline(spline)
        if (updateLastPoint && result.path.size > 0) {
            lastPoint.clear()
            // The anchor is the last output point, which is the final layout.size floats of the
            // result.
            lastPoint.addAll(result.path, (result.path.size - layout.size) until result.path.size)
        }
        return result
    }

    /**
     * Discretize the given Spline points into a Polyline.
     *
     * This function produces points on the spline within a given distance (an absolute size).
     * Optionally, the polyline can also be produced with equidistant points instead,
     * based on the length of spline.
     *
     * @param spline the input spline to be resampled into a polyline
     */
    internal fun discretizeSpline(spline: Spline): InterpolatedSpline {

        val inputLayout = spline.layout
        //must reinitialize the polynomials array based on new Spline data layout (stride size value).
        if (inputLayout != lastLayout) {
            initPrivateState(inputLayout)
        }

        val sizeIndex = spline.layout.indexSize
        val controlPointsCount = spline.path.size / inputStride
        // Without a size in the layout, defaultSize must be set. Otherwise this throws
        // IllegalStateException before any other check runs.
        if (sizeIndex == -1) {
            check(!defaultSize.isNaN()) { "Size information is required. Please provide via layout or via default configuration"  }
        }

        if ((inputLayout.indexX == -1) || (inputLayout.indexY == -1)) {
            Log.d("[DistanceBasedInterpolator] Layout doesn't contain X and Y.")
            return InterpolatedSpline(FloatArrayList(), layout)
        }
        if (spline.path.size % inputStride != 0) {
            Log.d("[DistanceBasedInterpolator] Path size doesn't match the stride provided via the layout")
            return InterpolatedSpline(FloatArrayList(), layout)
        }
        // Each segment uses a window of four consecutive control points, so n points give n - 3
        // segments. Fewer than four points produce nothing.
        if (controlPointsCount < 4) {
            return InterpolatedSpline(FloatArrayList(), layout)
        }

        prevPointTemp.clear()
        prevPointTemp.addAll(lastPoint)
        // An anchor of a different size cannot be compared with the new samples, so the whole
        // spline yields an empty result.
        if (!prevPointTemp.isEmpty() && prevPointTemp.size != layout.size) {
            Log.d("[DistanceBasedInterpolator] Incorrect or missing last point")
            return InterpolatedSpline(FloatArrayList(), layout)
        }

        val splinesCount = controlPointsCount - 3

        val result = FloatArrayList()
        // Without interpolateByLength every segment uses splitCount steps.
        var steps = splitCount
        val indexX = layout.indexX
        val indexY = layout.indexY
        val indexSize = layout.indexSize

        // we don't actually know how many points there will be in arc-length-parameterized spline - this is still better than splitCount
        //!!! the more points we have the higher is the probability that some point gets eliminated due to equality with last point !!!
        //FIXME this should be also calculated based on size - the bigger the size is the more points do we need
        val stepsScale = max(1.0f, if (spacing >= 1.0f) 10.0f else 10.0f * spacing)

        for (splineIndex in 0 until splinesCount) {
            calculatePolynomials(spline, splineIndex)

            if (interpolateByLength) {
                // Length is taken between the middle two points of the window. The smaller of
                // their sizes is used, which gives the denser sampling.
                val c1Offset: Int = inputStride * (splineIndex + 1)
                val c2Offset: Int = inputStride * (splineIndex + 2)

                val c1x = spline.path.get(c1Offset + indexX)
                val c1y = spline.path.get(c1Offset + indexY)
                val c2x = spline.path.get(c2Offset + indexX)
                val c2y = spline.path.get(c2Offset + indexY)

                //TODO DO NOT USE length, consider just using max of rectangle as well!!!
                val length = sqrt((c2x - c1x) * (c2x - c1x) + (c2y - c1y) * (c2y - c1y))

                var size = defaultSize
                if (layout.indexSize != -1) {
                    val s1 = spline.path.get(c1Offset + indexSize)
                    val s2 = spline.path.get(c2Offset + indexSize)
                    size = min(s1, s2)
                }

                val stepsf = (stepsScale * (length / size) / spacing)

                // Example: length 20, size 4 and spacing 0.5 give 5 * 5 / 0.5 = 50, so 51 steps.
                // The +1 keeps at least one step when the length is 0.
                steps = floor(stepsf).toInt() + 1
            }

            val stepsf = steps.toFloat()
            // On the first segment, steps below ts are not evaluated, and t is then clamped up to
            // ts, so sampling begins exactly there.
            val iStart = if (splineIndex == 0) floor(steps * spline.ts).toInt() else 0

            for (step in iStart..steps) {
                var t = step / stepsf
                if (splineIndex == 0) {
                    //compensate for translation (interpolation across phase transition)
                    t = max(t, spline.ts)
                }

                if ((splineIndex == 0) && (t < spline.ts)) {
                    continue  // we have already interpolated up to ts from previously processed spline, thus we skip to ts
                }
                if ((splineIndex == splinesCount - 1) && (t > spline.tf)) {
                    continue  // we are calculating spline only up to tf of last sub spline
                }
                //avoid duplicated insertion of knots
                if (splineIndex > 0 && t == 0.0f) {
                    continue
                }

                val currentPoint = samplePoint(t) // value sampleVector[indexX,indexY] & call to size are the bottleneck

                var addPoint = true
                if (!prevPointTemp.isEmpty()) {
                    // Squared distances are compared to avoid a square root. Example: spacing 0.5,
                    // size 4 and factor 1 give maxDist 2, so a point with distSq below 4 is
                    // dropped.
                    val distSq = distanceSq(prevPointTemp, currentPoint, inputLayout)
                    // Sampled sizes already carry sizeScaleFactor; the default size does not.
                    val size = if (sizeIndex == -1) sizeScaleFactor * defaultSize else 0.5f * (prevPointTemp.get(sizeIndex) + currentPoint.get(sizeIndex))
                    val maxDist = spacing * size
                    addPoint = (distSq >= (maxDist * maxDist))
                }
                if (addPoint) {
                    result.addAll(currentPoint)
                    // The copy is required because currentPoint is the shared sample buffer. Only
                    // kept points become the new reference, so spacing is measured from the last
                    // emitted point, not from the last sample.
                    prevPointTemp.clear()
                    prevPointTemp.addAll(currentPoint)
                }
            }
        }

        return InterpolatedSpline(result, layout)
    }

    /**
     * @return a vector containing the value of the spline for all properties in the Spline
     * layout at a 't' position in the Spline.
     *
     * If calculateDerivatives is set, then two extra dimensions are added,
     * populated with the x and y derivative position.
     */
    private fun samplePoint(t: Float): FloatArrayList {
        // These are the powers of t for the cubic. For example, t = 0.5 gives (1, 0.5, 0.25,
        // 0.125).
        coefficientsVector.x = 1f
        coefficientsVector.y = t
        coefficientsVector.z = t * t
        coefficientsVector.w = t * t * t

        // The same buffer is returned on every call, so the next sample overwrites it. Callers
        // must copy the values before sampling again.
        buffer.clear()
        val sizeIndex = layout.indexSize
        for ((index, point) in polynomials.withIndex()) {
            val sampleValue = point!!.dot(coefficientsVector)

            if (index == sizeIndex) {
                buffer.add(sizeScaleFactor * sampleValue)
            } else {
                buffer.add(sampleValue)
            }
        }
        if (calculateDerivatives) {
            val xIndex = layout.indexX
            val yIndex = layout.indexY
            // The derivatives follow all layout values, x first, then y.
            polynomials[xIndex]!!.apply { buffer.add(getDerivativeOf(this)) }
            polynomials[yIndex]!!.apply { buffer.add(getDerivativeOf(this)) }
        }
        return buffer
    }
}

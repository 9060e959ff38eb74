/*
 * Cuts, samples and collision-tests Catmull-Rom splines for stroke manipulation, plus helpers for
 * bounds conversion and integer intervals. slice narrows the start and end of a slice with
 * calculateT. calculateT turns four control points into per-component cubic polynomials, samples
 * them on a 20-step grid, places the brush polygon at each sample with createTransform and
 * computeMaxScale, and tests it against intersector polygons. discretize uses the same polynomial
 * and samplePoint path to resample a whole spline at a spacing tied to point size. The top-level
 * vectors c and coefficientsVector are mutable scratch state that every call overwrites.
 */
package com.renreria.ink.manipulation

import com.renreria.ink.distanceSq
import com.renreria.ink.transform
import com.renreria.ink.intersects
import com.renreria.ink.FloatArrayList
import com.renreria.ink.Log
import com.renreria.ink.PathPoint
import com.renreria.ink.PathPointLayout
import com.renreria.ink.Spline
import com.renreria.ink.manipulation.InterpolationDirection.BACKWARD
import com.renreria.ink.manipulation.InterpolationDirection.FORWARD
import com.renreria.ink.math.DIPoint4
import com.renreria.ink.math.Matrix3D
import com.renreria.ink.model.StrokeAttributes
import com.renreria.ink.pipeline.SplineInterpolator
import com.renreria.ink.rendering.VectorBrush
import com.renreria.ink.utils.Bounds
import rtree.geometry.Geometries
import rtree.geometry.internal.Rectangle
import java.util.Stack
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

fun Bounds.toRectangle(): Rectangle = Geometries.rectangle(left, top, right, bottom)
fun Rectangle.toBounds() = Bounds(y1, x1, y2, x2)

/**
 * Scratch vector holding one component's four control values before they are multiplied into cubic
 * coefficients; calculateT and discretize overwrite it for each component.
 */
val c = DIPoint4(0f, 0f, 0f, 0f)
/**
 * calculateT samples a segment at t = i/20, so at most 21 grid samples plus one clamped at maxT.
 */
private const val steps: Int = 20
/**
 * In calculateT, a sample is collision-tested only if it lies at least 0.1 × point size from the
 * last tested one; for example, size 10 needs a gap of 1.0.
 */
private const val spacing: Float = 0.1f
private val stepsf = steps.toFloat()
val coefficientsVector = DIPoint4(0f, 0f, 0f, 0f) // Reused [1, t, t², t³] vector for sampling

/**
 * Returns a slice [from, to) of a spline, recomputing the limits if
 * they are not on a segment [previous..from[ or [to... next]
 */
fun Spline.slice(constants: StrokeAttributes,
                minFrom: Int,  maxFrom: Int,
                minTo: Int, maxTo: Int,
                minFromT: Float, maxFromT: Float,
                minToT: Float, maxToT: Float,
                intersections: ArrayList<FloatArrayList>,
                brush: VectorBrush,
                reverse: Boolean,
                preserveTinySegments: Boolean,
                callback: ((startIndex: Int, stopIndex: Int) -> Unit)?): Spline? {
    // from and to are point indices, with to exclusive; ts and tf are the parameters inside the
    // first and last segment, and they stay at the minimum values when the limits are fixed.
    var from = minFrom
    var to = maxTo
    var ts = minFromT
    var tf = maxToT
    var foundT = -1f

    // The start is searched backward, so its t bounds are mirrored as 1 - t. For example, minFromT
    // 0.2 and maxFromT 0.6 give a search range of 0.4..0.8, and calculateT mirrors its result
    // back.
    if (minFrom != maxFrom || minFromT != maxFromT) {
        if (minFrom == maxFrom) {
            foundT = calculateT(this, constants, minFrom, BACKWARD, intersections, brush, 1.0f - maxFromT, 1.0f - minFromT, reverse)
        } else {
            // With two candidate segments, maxFrom is tried over 0..maxFromT first, then minFrom
            // over minFromT..1.
            from = maxFrom
            var minT = 0f
            var maxT = maxFromT
            foundT = calculateT(this, constants, from, BACKWARD, intersections, brush, 1.0f - maxT, 1.0f - minT, reverse)
            if (foundT == -1f) {
                from = minFrom
                minT = minFromT
                maxT = 1.0f
                foundT = calculateT(this, constants, from, BACKWARD, intersections, brush, 1.0f - maxT, 1.0f - minT, reverse)
            }
        }
        // If no t matched, the start falls back to minFrom at minFromT.
        if (foundT == -1f) {
            foundT = minFromT
            from = minFrom
        }
        ts = foundT
    }
    if (minTo != maxTo || minToT != maxToT) {
        if (minTo == maxTo) {
            // A slice ending at index to (exclusive) ends in the segment whose four control points
            // start at to - 4.
            foundT = calculateT(this, constants, maxTo - 4, FORWARD, intersections, brush, minToT, maxToT, reverse)
        } else {
            // minTo is tried over minToT..1 first, then maxTo over 0..maxToT; if neither matches,
            // the end falls back to maxTo at maxToT.
            to = minTo
            var minT = minToT
            var maxT = 1.0f
            foundT = calculateT(this, constants, to - 4, FORWARD, intersections, brush, minT, maxT, reverse)
            if (foundT == -1f) {
                to = maxTo
                minT = 0f
                maxT = maxToT
                foundT = calculateT(this, constants, to - 4, FORWARD, intersections, brush, minT, maxT, reverse)
            }
        }
        if (foundT == -1f) {
            foundT = maxToT
            to = maxTo
        }
        tf = foundT
    }
    // A t of 1 at the start is the same place as t 0 on the next segment, so from 3 with ts 1
    // becomes from 4 with ts 0. The end is handled the same way in mirror image.
    if (ts == 1f) {
        ts = 0f
        from += 1
    }
    if (tf == 0f) {
        tf = 1.0f
        to -= 1
    }
    // A Catmull-Rom segment needs four control points, so fewer than four leaves nothing to draw.
    if ((to - from) < 4) {
        return null // Slice too short! => at least one segment of four points required
    }

    // With a single segment, tf < ts would be an inverted range, so both are set to their
    // midpoint; for example, ts 0.7 and tf 0.3 both become 0.5.
    if (preserveTinySegments && (to - from) == 4 && tf < ts) {
        tf = (ts + tf) / 2
        ts = tf
    }

    val layoutSize = layout.size
    // The path is a flat float list with layoutSize floats per point. For example, layout size 3
    // with from 2 and to 7 copies floats 6 until 21.
    val path = this.path.slice(from * layoutSize until to * layoutSize)

    val spline = Spline(path, layout, ts, tf)
    // The callback receives the final indices after all the adjustments above.
    callback?.invoke(from, to)
    return spline
}

/**
 * Iterates over a segment to check if it collides with the intersectors or not. The sampling rate
 * is enough to cover the brush size during the simulation. If [reverse] is false the first t that
 * collides with the intersectors is returned. Otherwise it returns the first t free of collision.
 * If no match is found -1f is returned.
 */
fun calculateT(spline: Spline,
               constants: StrokeAttributes?,
               firstPointIndex: Int,
               interpolationDirection: InterpolationDirection,
               intersections: ArrayList<FloatArrayList>,
               brush: VectorBrush,
               minT: Float = 0f, maxT: Float = 1f,
               reverse: Boolean): Float {
    val inputStride = spline.layout.size
    // Holds one cubic per layout component, such as x, y or size, in the order of the layout.
    val polynomials = arrayOfNulls<DIPoint4>(inputStride)
    var lastPoint: FloatArrayList? = null
    val sizeIndex = spline.layout.indexSize
    var firstIndex = firstPointIndex
    var lastT = minT


    var c0Offset = 0
    var c1Offset = 0
    var c2Offset = 0
    var c3Offset = 0

    // BACKWARD feeds the control points in reverse order, so t runs from the segment's far end;
    // results are converted back with 1 - t.
    if (interpolationDirection == FORWARD) {
        c0Offset = inputStride * (firstIndex + 0)
        c1Offset = inputStride * (firstIndex + 1)
        c2Offset = inputStride * (firstIndex + 2)
        c3Offset = inputStride * (firstIndex + 3)
    } else if (interpolationDirection == BACKWARD) {
        c0Offset = inputStride * (firstIndex + 3)
        c1Offset = inputStride * (firstIndex + 2)
        c2Offset = inputStride * (firstIndex + 1)
        c3Offset = inputStride * (firstIndex + 0)
    }

    for (k in 0 until inputStride) {
        c.x = spline.path[c0Offset + k]
        c.y = spline.path[c1Offset + k]
        c.z = spline.path[c2Offset + k]
        c.w = spline.path[c3Offset + k]

        polynomials[k] = c * SplineInterpolator.catmullRomPolynomialCoefficentsMatrix
    }
    // firstTry lets the loop sample maxT itself once when the step grid jumps past it.
    var firstTry = true

    // This starts at the step at or below minT, and the max below clamps it up. For example, minT
    // 0.33 gives i = 6 and t = max(0.30, 0.33).
    val iStart = floor(minT * steps).toInt()
    for (i in iStart..steps) {
        var t = max(i / stepsf, minT)
        // On the first overshoot, t is clamped to maxT and sampled; on the next one, the last
        // tested t is returned (mirrored for BACKWARD) instead of -1. For example, with maxT 0.47,
        // step 0.50 is sampled as 0.47, and step 0.55 returns it. With maxT 1 there is never an
        // overshoot.
        if (t > maxT) {
            if (!firstTry) {
                return if (interpolationDirection == FORWARD) {
                    lastT
                }else{
                    1.0f - lastT
                }
            } else if (t > maxT) {
                t = maxT
                firstTry = false
            }
        }
        // t 0 is never tested, so a minT of 0 starts testing at 0.05.
        if (t <= 0) {
            continue
        }

        val currentPoint = samplePoint(t, spline.layout, polynomials)
        // The first sample is always tested. Later ones need a distance of at least spacing ×
        // size, where size is the average of the two points' size values, or constants.size when
        // the layout has no size.
        val canAdd = lastPoint?.let { last ->
            val distanceSqr = distanceSq(last, currentPoint, spline.layout)
            val s = if (sizeIndex == -1) constants!!.size else (last[sizeIndex] + currentPoint[sizeIndex]) / 2f
            val threshold = s * spacing
            distanceSqr >= threshold * threshold
        } ?: true
        if (canAdd) {
            // samplePoint returns exactly layout.size values, so this loop runs once, with k = 0.
            for (k in (0 until currentPoint.size step spline.layout.size)) {
                val matrix = createTransform(currentPoint, k, spline.layout)
                // Picks the brush polygon for the point's largest scaled extent and moves it into
                // place with the point's matrix.
                val polygon = brush.getPolygonForScale(computeMaxScale(currentPoint, k, spline.layout)).copy()
                polygon.transform(matrix)

                val collision = intersections.any {
                    polygon.intersects(it)
                }
                // Without reverse, the first colliding t wins; with reverse, the first
                // collision-free t wins. Both are mirrored for BACKWARD.
                if (!reverse && collision) {
                    return if (interpolationDirection == FORWARD) {
                        t
                    }else{
                        1.0f - t
                    }
                } else if (reverse && !collision) {
                    return if (interpolationDirection == FORWARD) {
                        t
                    }else{
                        1.0f - t
                    }
                }
            }
            // lastPoint and lastT advance only on tested samples, so spacing is measured from the
            // last tested sample.
            lastPoint = currentPoint
            lastT = t
        }
    }
    return -1f
}

/**
 * Resamples the spline considering the spline as a catmull-rom curve. The point size is taken
 * from the layout or, if the layout has none, from [StrokeAttributes.size].
 * @param spline a catmull-rom spline
 * @return a resampled spline with default ts and tf
 */
fun discretize(spline: Spline, constants: StrokeAttributes?,
               callback: ((Int, Float, FloatArrayList) -> Unit)?): Spline {
    var lastPoint: FloatArrayList? = null
    val sizeIndex = spline.layout.indexSize

    val inputStride = spline.layout.size
    val pathSize = spline.path.size / inputStride

    val polynomials = arrayOfNulls<DIPoint4>(inputStride)

    // error throws IllegalStateException when neither the layout nor constants supply a size.
    if (sizeIndex == -1 && constants == null) {
        error("Size information is required. Please provide via layout or via default configuration")
    }
    if (!spline.layout.contains(PathPoint.Property.X) || !spline.layout.contains(PathPoint.Property.Y)) {
        Log.d("[Manipulations] Layout doesn't contain X and Y")
        return Spline(FloatArrayList(), spline.layout)
    }
    if (spline.path.size % inputStride != 0) {
        Log.d("[Manipulations] Path size doesn't match the stride provided via the layout")
        return Spline(FloatArrayList(), spline.layout)
    }
    if (pathSize < 4) {
        // Does not even have 1 segment
        return Spline(FloatArrayList(), spline.layout)
    }

    // n points give n - 3 segments; segment i uses points i..i+3 and runs from point i+1 to point
    // i+2.
    val splinesCount = pathSize - 3
    val path = FloatArrayList()

    var c0Offset: Int
    var c1Offset: Int
    var c2Offset: Int
    var c3Offset: Int

    var steps = 20
    var localSpacing = 0.8f
    val indexX = spline.layout.indexX
    val indexY = spline.layout.indexY
    val indexSize = spline.layout.indexSize
    // With localSpacing 0.8 this gives max(1, 8) = 8.
    val stepsScale = max(1f, if (localSpacing >= 1f) 10f else localSpacing * 10f)
    for (i in 0 until splinesCount) {
        c0Offset = inputStride * (i + 0)
        c1Offset = inputStride * (i + 1)
        c2Offset = inputStride * (i + 2)
        c3Offset = inputStride * (i + 3)

        for (k in 0 until inputStride) {
            c.x = spline.path[c0Offset + k]
            c.y = spline.path[c1Offset + k]
            c.z = spline.path[c2Offset + k]
            c.w = spline.path[c3Offset + k]

            polynomials[k] = c * SplineInterpolator.catmullRomPolynomialCoefficentsMatrix
        }

        val x1 = spline.path[c1Offset + indexX]
        val y1 = spline.path[c1Offset + indexY]
        val x2 = spline.path[c2Offset + indexX]
        val y2 = spline.path[c2Offset + indexY]
        val distance = sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1))
        val size = if (spline.layout.indexSize != -1) {
            min(spline.path[c1Offset + indexSize], spline.path[c2Offset + indexSize])
        } else {
            constants!!.size
        }

        // The step count grows with chord length over size. For example, distance 20 and size 5
        // give floor(20 / 5 × 8 / 0.8) + 1 = 41.
        steps = (floor((distance / size * stepsScale) / localSpacing) + 1).toInt()
        val stepsf = steps.toFloat()

        // Only the first segment starts at spline.ts; t is rounded down to the grid and then
        // clamped up to ts.
        val iStart = if (i == 0) floor(spline.ts * steps).toInt() else 0
        for (j in iStart..steps) {
            var t = j / stepsf
            if (i == 0 && t < spline.ts) {
                t = max(t, spline.ts)
            }
            // The last segment stops at tf, and later segments skip t 0 because it repeats the
            // previous segment's t 1.
            if ((i == splinesCount - 1 && t > spline.tf) || (i > 0 && t == 0.0f)) {
                continue
            }

            val currentPoint = samplePoint(t, spline.layout, polynomials)
            val canAdd = lastPoint?.let { last ->
                val distanceSqr = distanceSq(last, currentPoint, spline.layout)
                val s = if (sizeIndex == -1) constants!!.size else (last[sizeIndex] + currentPoint[sizeIndex]) / 2f
                val threshold = s * localSpacing
                distanceSqr >= threshold * threshold
            } ?: true
            if (canAdd) {
                // The first sample is written twice, and the last one is appended again after the
                // loop. This makes the outer control points of the result equal its endpoints, so
                // its curve runs from the first sample to the last.
                if (path.size == 0) {
                    path.addAll(currentPoint)
                }
                path.addAll(currentPoint)
                lastPoint = currentPoint
                // i + 2 is the index of the segment's end control point in the input spline.
                callback?.invoke(i + 2, t, currentPoint)
            }
        }
    }

    if (lastPoint != null) {
        path.addAll(lastPoint)
    }

    return Spline(path, spline.layout)
}

/**
 * Evaluates each component's cubic by a dot product with [1, t, t², t³]; t 0.5 gives [1, 0.5,
 * 0.25, 0.125]. It writes the shared coefficientsVector and requires every polynomial to be set.
 */
private fun samplePoint(t: Float,
                        layout: PathPointLayout,
                        polynomials: Array<DIPoint4?>): FloatArrayList {
    coefficientsVector.x = 1f
    coefficientsVector.y = t
    coefficientsVector.z = t * t
    coefficientsVector.w = t * t * t

    // Compute sample for each component
    val result = FloatArrayList(layout.size)

    for (p in polynomials) {
        result.add(p!!.dot(coefficientsVector))
    }
    return result
}

/**
 * Missing properties default to rotation 0, scale 1, size 10 and offset 0. Size multiplies every
 * axis scale, so size 4 with sx 1.5 gives an x scale of 6.
 */
fun createTransform(path: FloatArrayList, startIndex: Int, layout: PathPointLayout): Matrix3D {
    val x = layout.getX(path, startIndex)
    val y = layout.getY(path, startIndex)
    val z = layout.getZ(path, startIndex)
    val r = layout.getRotation(path, startIndex, 0f)
    val sx = layout.getScaleX(path, startIndex, 1f)
    val sy = layout.getScaleY(path, startIndex, 1f)
    val sz = layout.getScaleZ(path, startIndex, 1f)
    val size = layout.getSize(path, startIndex, 10f)
    val ox = layout.getOffsetX(path, startIndex, 0f)
    val oy = layout.getOffsetY(path, startIndex, 0f)
    val oz = layout.getOffsetZ(path, startIndex, 0f)
    return Matrix3D().apply {
        setToTranslation(x, y, z)
        rotate(r, 0f, 0f, 1f)
        translate(ox, oy, oz)
        scale(sx * size, sy * size, sz * size)
    }
}

/**
 * Returns the larger scaled extent; for example, default size 10 with sx 2 and sy 1 gives 20.
 * calculateT uses it to pick the brush polygon.
 */
fun computeMaxScale(path: FloatArrayList, startIndex: Int, layout: PathPointLayout): Float {
    val sx = layout.getScaleX(path, startIndex, 1f)
    val sy = layout.getScaleY(path, startIndex, 1f)
    val size = layout.getSize(path, startIndex, 10f)
    return size * max(sx, sy)
}

/**
 * Sorts by start only; sortedWith is stable, so ranges with the same start keep their order.
 */
fun ArrayList<IntRange>.sorted(): ArrayList<IntRange> = ArrayList(sortedWith(Comparator { a, b -> compareValues(a.first, b.first) }))
fun ArrayList<IntRange>.merged(): ArrayList<IntRange> = mergeOverlappingIntervals(this)

/**
 * Each interval is compared only with the top of the stack, so input must already be sorted by
 * start. The overlap test is strict: 1..4 and 3..5 merge to 1..5, but 1..3 and 3..5 stay separate.
 * Empty input gives an empty list.
 */
fun mergeOverlappingIntervals(intervals: ArrayList<IntRange>): ArrayList<IntRange> {
    val mergedIntervals = ArrayList<IntRange>()
    val stack = Stack<IntRange>()
    for (currentInterval in intervals) {
        if (stack.empty()) {
            stack.push(currentInterval)
            continue
        }
        val previousInterval = stack.pop()
        if (previousInterval.last > currentInterval.first) {
            val mergedLast = max(previousInterval.last , currentInterval.last)
            stack.push(previousInterval.first..mergedLast )
        } else {
            stack.push(previousInterval)
            stack.push(currentInterval)
        }
    }
    while (!stack.empty()) {
        // The stack pops in reverse, so inserting at index 0 restores ascending order.
        mergedIntervals.add(0, stack.pop())
    }
    return mergedIntervals
}

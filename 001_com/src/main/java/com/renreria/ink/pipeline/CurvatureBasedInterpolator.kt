/*
 * Turns each incoming spline into a flat list of sampled points: for every spline piece it picks a
 * sorted set of parameter values and evaluates each of that piece's cubic polynomials at them.
 * addImpl drives the loop: calculatePolynomials fills the polynomials for a piece,
 * calculateTParams gathers t values into the shared setT from position, size and rotation checks,
 * and calculateSamplePoints writes the values. Fields describing the last emitted point carry over
 * between pieces and between add calls, so the start of a piece is emitted again only once enough
 * deviation has built up. Prediction splines are sampled from a cleared state, and that state is
 * restored afterwards so they leave no trace on later additions.
 */
package com.renreria.ink.pipeline

import com.renreria.ink.FloatArrayList
import com.renreria.ink.InterpolatedSpline
import com.renreria.ink.PathPointLayout
import com.renreria.ink.Spline
import com.renreria.ink.math.DIPoint4
import com.renreria.ink.math.MathUtils
import com.renreria.ink.pipeline.base.ProcessorResult

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * CurvatureBasedInterpolator
 *
 * Samples each spline piece adaptively: a parameter range is split in two while the point at its middle
 * lies too far from the straight line between its ends, so more samples are taken where the curve bends.
 * Size and rotation values are sampled in the same spirit.
 */
class CurvatureBasedInterpolator constructor(calculateDerivatives: Boolean = false, keepAllData: Boolean = false): SplineInterpolator(calculateDerivatives, keepAllData) {
    /**
     * Initial split threshold, applied through errorTreshold in init so the derived values below
     * are set as well.
     */
    private val defaultAllowedError = 0.15f
    /**
     * Rotation change beyond which getTForRotation adds one of its quarter-step t values; unlike
     * the position and size checks, errorTreshold does not change it.
     */
    private val defaultRotationError = 0.06f

    private var error = 0f
    /**
     * Squared threshold, compared with squared distances so no square root is needed; with the
     * default 0.15 it is 0.0225.
     */
    private var errorDistSq = 0f
    /**
     * Per-axis limit on how far a midpoint may sit from the chord's midpoint; with the default
     * 0.15 it is 1.5.
     */
    private var error10 = 0f

    private var lastPointPositionX  = 0f
    private var lastPointPositionY  = 0f
    private var lastPointPositionZ  = 0f
    private var lastPointT          = 0f
    private var lastPointSize       = 0f
    private var lastPointRotation   = 0f
    /**
     * Index of the piece that produced the last emitted point, or -1 when there is none yet; a
     * Float so it can be subtracted from pieceIndex directly.
     */
    private var lastPointPieceIndex = -1.0f
    /**
     * Counts pieces since the last resetState, incremented before each piece, so the first piece
     * is 0.
     */
    private var pieceIndex          = -1.0f
    /**
     * Summed by mustAddStartT and cleared after every piece that yields at least one t, so it only
     * builds up across pieces that yield no samples.
     */
    private var absAccumulatedErrorXYZ = 0f
    private var absAccumulatedErrorS   = 0f

    /**
     * Sorted, so samples come out in increasing t, and a set, so a t added twice (such as a
     * midpoint reached from two branches) yields one point.
     */
    private val setT = sortedSetOf<Float>()
    private val c = DIPoint4(0f, 0f, 0f, 0f)

    /**
     * Threshold for splitting interpolation interval
     */
    var errorTreshold: Float
        get() = error
        set(value) {
            // The two derived thresholds are recomputed here so they always match error.
            error = value
            errorDistSq = error * error
            error10 = 10 * error
        }

    init {
        errorTreshold = defaultAllowedError
        this.keepAllData = keepAllData
    }

    /**
     * The addition is processed first and the prediction second, because only the addition may
     * move the carried state; a null input gives a null result on that side.
     */
    override fun add(addition: Spline?, prediction: Spline?): ProcessorResult<InterpolatedSpline> {
        val addedData = addition?.let { addImpl(it, false) }
        addedData?.let {
            if (keepAllData) {
                allData!!.path.addAll(it.path)
            }
        }
        val predictedData = prediction?.let { addImpl(it, true) }
        return ProcessorResult(addedData, predictedData)
    }

    /**
     * Reuses the existing allData list when there is one and only updates its layout, so holders
     * of that object keep seeing it.
     */
    override fun reset() {
        if (keepAllData) {
            if (allData == null) {
                allData = InterpolatedSpline(FloatArrayList(), layout)
            } else {
                allData?.path?.clear()
                allData?.let {
                    it.layout = layout
                }
            }
        }
        resetState()

        // One slot per input value, filled in later by calculatePolynomials for each piece.
        polynomials = arrayOfNulls(inputStride)
    }

    private fun addImpl(spline: Spline, preliminary: Boolean): InterpolatedSpline {
        val inputLayout = spline.layout
        if (inputLayout != lastLayout) {
            initPrivateState(inputLayout)
        }

        // Every piece uses four consecutive control points, so n points give n - 3 pieces; for
        // example 6 points give 3 pieces, and fewer than 4 points give an empty result.
        val piecesCount = spline.path.size / inputLayout.size - 3
        val lastPieceIndex = piecesCount - 1

        // Snapshot of the carried state, written back after a preliminary run.
        val originalLastPointPositionX  = lastPointPositionX
        val originalLastPointPositionY  = lastPointPositionY
        val originalLastPointPositionZ  = lastPointPositionZ
        val originalLastPointT          = lastPointT
        val originalLastPointSize       = lastPointSize
        val originalLastPointRotation   = lastPointRotation
        val originalLastPointPieceIndex = lastPointPieceIndex
        val originalPieceIndex          = pieceIndex
        val originalAbsAccumulatedErrorXYZ = absAccumulatedErrorXYZ
        val originalAbsAccumulatedErrorS   = absAccumulatedErrorS

        // A prediction starts as if no point had been emitted, so its first piece begins at ts and
        // always emits its start.
        if (preliminary) {
            resetState()
        }

        val result = FloatArrayList.floatArrayListOf()

        for (i in 0 until piecesCount) {
            calculatePolynomials(spline, i)
            calculateTParams(i == lastPieceIndex, spline.ts, spline.tf).run {
                calculateSamplePoints(result, this)
                // Only a piece that produced samples updates the last-point state; otherwise
                // accumulation continues into the next piece.
                if (isNotEmpty()) {
                    resetAccumulatedErrors()
                    // Reads the point just written at the end of result, which belongs to the
                    // largest t of this piece because setT is iterated in ascending order.
                    storeLastPoint(result, layout, 1.0f)
                }
            }
        }

        if (preliminary) {
            lastPointPositionX  = originalLastPointPositionX
            lastPointPositionY  = originalLastPointPositionY
            lastPointPositionZ  = originalLastPointPositionZ
            lastPointT          = originalLastPointT
            lastPointSize       = originalLastPointSize
            lastPointRotation   = originalLastPointRotation
            lastPointPieceIndex = originalLastPointPieceIndex
            pieceIndex          = originalPieceIndex
            absAccumulatedErrorXYZ = originalAbsAccumulatedErrorXYZ
            absAccumulatedErrorS   = originalAbsAccumulatedErrorS
        }

        return InterpolatedSpline(result, layout)
    }

    /**
     * For each t, builds the power vector (1, t, t², t³) and dots it with every polynomial, giving
     * one value per input channel in polynomial order; when derivatives are requested the X then Y
     * derivative follow each point.
     */
    private fun calculateSamplePoints(result: FloatArrayList, paramsT: Collection<Float>) {
        val indexX = layout.indexX
        val indexY = layout.indexY
        paramsT.forEach { t ->
            coefficientsVector.x = 1f
            coefficientsVector.y = t
            coefficientsVector.z = t * t
            coefficientsVector.w = t * t * t

            polynomials.forEach {
                result.add(it!!.dot(coefficientsVector))
            }

            if (calculateDerivatives) {
                val coefsX = polynomials[indexX]!!
                val coefsY = polynomials[indexY]!!
                result.add(getDerivativeOf(coefsX))
                result.add(getDerivativeOf(coefsY))
            }
        }
    }

    private fun resetState() {
        // A value of -1 makes mustAddStartT return true, so the next piece starts with its
        // beginning point.
        pieceIndex          = -1.0f
        lastPointPieceIndex = -1.0f
        lastPointT          = 0f
        resetAccumulatedErrors()
    }

    private fun resetAccumulatedErrors() {
        absAccumulatedErrorXYZ = 0F
        absAccumulatedErrorS   = 0F
    }

    /**
     * The order matters: position and size splits fill setT first, mustAddStartT then treats the
     * smallest of them as the next sample, the end is added only for the last piece, and rotation
     * samples come last so they never affect the start check.
     */
    private fun calculateTParams(isLastPiece: Boolean, ts: Float, tf: Float): Collection<Float> {
        pieceIndex++
        val beginT = if (pieceIndex == 0.0f) ts else 0f
        // Interior pieces do not add t = 1 here; whether that location is sampled is decided by
        // the next piece's start check at its t = 0.
        val endT   = if(isLastPiece) tf else 1f

        setT.clear()

        if (layout.indexZ == -1) {
            getTForXY(beginT, endT)
        } else {
            getTForXYZ(beginT, endT)
        }

        if (layout.indexSize != -1) {
            getTForCubic(beginT, endT, polynomials[layout.indexSize]!!, error)
        }

        if (mustAddStartT()) {
            setT.add(beginT)
        }

        if (isLastPiece) {
            setT.add(endT)
        }

        if (layout.indexRotation != -1) {
            getTForRotation(beginT, endT)
        }

        return setT
    }

    /**
     * lastPointT is the largest t in setT, which is the t of the point just written, because
     * samples are written in ascending order.
     */
    private fun storeLastPoint(result: FloatArrayList, interpolatedSplineLayout: PathPointLayout, defaultSize: Float) {
        val lastPointIndex = result.size - interpolatedSplineLayout.size
        lastPointPositionX   = interpolatedSplineLayout.getX(result, lastPointIndex)
        lastPointPositionY   = interpolatedSplineLayout.getY(result, lastPointIndex)
        lastPointPositionZ   = interpolatedSplineLayout.getZ(result, lastPointIndex)
        lastPointSize        = interpolatedSplineLayout.getSize(result, lastPointIndex, defaultSize)
        lastPointRotation    = interpolatedSplineLayout.getRotation(result, lastPointIndex)
        lastPointT           = setT.maxOrNull() ?: 0f
        lastPointPieceIndex  = pieceIndex
    }

    /**
     * Tests t at beginT and at quarter steps up to, not including, endT; for the range 0..1 that
     * is 0, 0.25, 0.5, 0.75. A t is added when its rotation differs from the reference by more
     * than 0.06, and that value then becomes the reference, which starts at the last emitted
     * rotation when one exists.
     */
    private fun getTForRotation(beginT: Float, endT: Float) {
        val coefsR = polynomials[layout.indexRotation]!!
        val delta  = 0.25f * (endT - beginT)
        var prevValue = if(lastPointPieceIndex >= 0.0f) lastPointRotation else cubicCalc(coefsR, beginT)
        for (i in 0..3) {
            val startT = beginT + i * delta
            val v = cubicCalc(coefsR, startT)
            if (abs(v - prevValue) > defaultRotationError) {
                setT.add(startT)
                prevValue = v
            }
        }
    }

    /**
     * If the midpoint fails the test, each half is still tried, since a curve can cross its chord
     * at the midpoint yet bend away in both halves; the midpoint is then kept only if either half
     * split.
     */
    private fun getTForXY(beginT: Float, endT: Float) {
        val coefsX = polynomials[layout.indexX]!!
        val coefsY = polynomials[layout.indexY]!!

        val bx = cubicCalc(coefsX, beginT)
        val by = cubicCalc(coefsY, beginT)
        val ex = cubicCalc(coefsX, endT)
        val ey = cubicCalc(coefsY, endT)

        subdivideXY(bx, by, beginT, ex, ey, endT) { success, q2x, q2y, q2t ->
            if (success) {
                subdivideRecursiveXY(bx, by, beginT, q2x, q2y, q2t)
                setT.add(q2t)
                subdivideRecursiveXY(q2x, q2y, q2t, ex, ey, endT)
            } else {
                var split1 = false
                var split2 = false
                subdivideXY(bx, by, beginT, q2x, q2y, q2t) { successSplit1, q1x, q1y, q1t ->
                    split1 = successSplit1
                    if (successSplit1) {
                        subdivideRecursiveXY(bx, by, beginT, q1x, q1y, q1t)
                        setT.add(q1t)
                        subdivideRecursiveXY(q1x, q1y, q1t, q2x, q2y, q2t)
                    }
                }
                subdivideXY(q2x, q2y, q2t, ex, ey, endT) { successSplit2, q3x, q3y, q3t ->
                    split2 = successSplit2
                    if (successSplit2) {
                        subdivideRecursiveXY(q2x, q2y, q2t, q3x, q3y, q3t)
                        setT.add(q3t)
                        subdivideRecursiveXY(q3x, q3y, q3t, ex, ey, endT)
                    }
                }
                if (split1 || split2) setT.add(q2t)
            }
        }
    }

    /**
     * The same search as getTForXY, with Z included in the distance and per-axis checks.
     */
    private fun getTForXYZ(beginT: Float, endT: Float) {
        val coefsX = polynomials[layout.indexX]!!
        val coefsY = polynomials[layout.indexY]!!
        val coefsZ = polynomials[layout.indexZ]!!

        val bx = cubicCalc(coefsX, beginT)
        val by = cubicCalc(coefsY, beginT)
        val bz = cubicCalc(coefsZ, beginT)
        val ex = cubicCalc(coefsX, endT)
        val ey = cubicCalc(coefsY, endT)
        val ez = cubicCalc(coefsZ, endT)

        subdivideXYZ(bx, by, bz, beginT, ex, ey, ez, endT) { success, q2x, q2y, q2z, q2t ->
            if (success) {
                subdivideRecursiveXYZ(bx, by, bz, beginT, q2x, q2y, q2z, q2t)
                setT.add(q2t)
                subdivideRecursiveXYZ(q2x, q2y, q2z, q2t, ex, ey, ez, endT)
            } else {
                var split1 = false
                var split2 = false
                subdivideXYZ(bx, by, bz, beginT, q2x, q2y, q2z, q2t) { successSplit1, q1x, q1y, q1z, q1t ->
                    split1 = successSplit1
                    if (successSplit1) {
                        subdivideRecursiveXYZ(bx, by, bz, beginT, q1x, q1y, q1z, q1t)
                        setT.add(q1t)
                        subdivideRecursiveXYZ(q1x, q1y, q1z, q1t, q2x, q2y, q2z, q2t)
                    }
                }
                subdivideXYZ(q2x, q2y, q2z, q2t, ex, ey, ez, endT) { successSplit2, q3x, q3y, q3z, q3t ->
                    split2 = successSplit2
                    if (successSplit2) {
                        subdivideRecursiveXYZ(q2x, q2y, q2z, q2t, q3x, q3y, q3z, q3t)
                        setT.add(q3t)
                        subdivideRecursiveXYZ(q3x, q3y, q3z, q3t, ex, ey, ez, endT)
                    }
                }
                if (split1 || split2) setT.add(q2t)
            }
        }
    }

    /**
     * The same search on a single channel, used for size, where the test is the absolute gap
     * between the value and the straight line between the ends.
     */
    private fun getTForCubic(beginT: Float, endT: Float, cubicCoefs: DIPoint4, error: Float) {
        val bv = cubicCalc(cubicCoefs, beginT)
        val ev = cubicCalc(cubicCoefs, endT)

        subdivide(bv, beginT, ev, endT, cubicCoefs, error) { success, q2v, q2t ->
            if (success) {
                subdivideRecursive(bv, beginT, q2v, q2t, cubicCoefs, error)
                setT.add(q2t)
                subdivideRecursive(q2v, q2t, ev, endT, cubicCoefs, error)
            } else {
                var split1 = false
                var split2 = false
                subdivide(bv, beginT, q2v, q2t, cubicCoefs, error) { successSplit1, q1v, q1t ->
                    split1 = successSplit1
                    if (successSplit1) {
                        subdivideRecursive(bv, beginT, q1v, q1t, cubicCoefs, error)
                        setT.add(q1t)
                        subdivideRecursive(q1v, q1t, q2v, q2t, cubicCoefs, error)
                    }
                }
                subdivide(q2v, q2t, ev, endT, cubicCoefs, error) { successSplit2, q3v, q3t ->
                    split2 = successSplit2
                    if (successSplit2) {
                        subdivideRecursive(q2v, q2t, q3v, q3t, cubicCoefs, error)
                        setT.add(q3t)
                        subdivideRecursive(q3v, q3t, ev, endT, cubicCoefs, error)
                    }
                }
                if (split1 || split2) setT.add(q2t)
            }
        }
    }

    /**
     * Decides whether the piece's start gets a sample by estimating how far the piece's t = 0
     * value lies from the straight line between the last emitted point and the next chosen sample
     * (t = 1 when none).
     */
    private fun mustAddStartT(): Boolean {
        if (lastPointPieceIndex < 0F) return true

        // The last point's t in this piece's parameters: a point at t 0.8 one piece back gives
        // prevT = -0.2.
        val prevT = lastPointT - (pieceIndex - lastPointPieceIndex)
        val nextT = setT.minOrNull() ?: 1F

        val errorXYZ = if (layout.indexZ == -1) {
            getXYErrorAtT0(nextT, lastPointPositionX, lastPointPositionY)
        } else {
            getXYZErrorAtT0(nextT, lastPointPositionX, lastPointPositionY, lastPointPositionZ)
        }

        // The position error is a squared distance, which is why it is compared with errorDistSq
        // below.
        absAccumulatedErrorXYZ += abs(errorXYZ)

        if (layout.indexSize != -1) {
            val errorSz = getErrorAtT0(polynomials[layout.indexSize]!!, nextT, prevT, lastPointSize)
            absAccumulatedErrorS += abs(errorSz)
        }

        return absAccumulatedErrorXYZ > errorDistSq || absAccumulatedErrorS > error
    }

    private fun subdivideRecursiveXYZ(ax: Float, ay: Float, az: Float, at: Float, bx: Float, by: Float, bz: Float, bt: Float) {
        subdivideXYZ(ax, ay, az, at, bx, by, bz, bt) { splitOnXY, x, y, z, t ->
            if (splitOnXY) {
                subdivideRecursiveXYZ(ax, ay, az, at, x, y, z, t)
                setT.add(t)
                subdivideRecursiveXYZ(x, y, z, t, bx, by, bz, bt)
            }
        }
    }

    /**
     * Splits when the value at the middle t is farther than error from the chord segment, or when
     * any axis is more than 10·error from the chord's midpoint; the second test catches a point
     * lying on the chord but far from its middle, for example 2 units off on x when error is 0.15,
     * since 2 > 1.5.
     */
    private fun subdivideXYZ(ax: Float, ay: Float, az: Float, at: Float, bx: Float, by: Float, bz: Float, bt: Float, result: (Boolean, Float, Float, Float, Float) -> Unit) {
        val resT = 0.5f * (at + bt)
        val resX = cubicCalc(polynomials[layout.indexX]!!, resT)
        val resY = cubicCalc(polynomials[layout.indexY]!!, resT)
        val resZ = cubicCalc(polynomials[layout.indexZ]!!, resT)

        val distSq = minDistanceSq(ax, ay, az, bx, by, bz, resX, resY, resZ)
        val vmLinearX = 0.5f * (ax + bx)
        val vmLinearY = 0.5f * (ay + by)
        val vmLinearZ = 0.5f * (az + bz)
        val diffX = abs(resX - vmLinearX)
        val diffY = abs(resY - vmLinearY)
        val diffZ = abs(resZ - vmLinearZ)

        result.invoke(distSq > errorDistSq || diffX > error10 || diffY > error10 || diffZ > error10, resX, resY, resZ, resT)
    }

    /**
     * Adds the midpoint between the two recursive calls, so recursion ends only where every
     * midpoint passes the subdivideXY test.
     */
    private fun subdivideRecursiveXY(ax: Float, ay: Float, at: Float, bx: Float, by: Float, bt: Float) {
        subdivideXY(ax, ay, at, bx, by, bt) { splitOnXY, x, y, t ->
            if (splitOnXY) {
                subdivideRecursiveXY(ax, ay, at, x, y, t)
                setT.add(t)
                subdivideRecursiveXY(x, y, t, bx, by, bt)
            }
        }
    }

    /**
     * The 2D form of subdivideXY, reporting through the callback so no result object is allocated.
     */
    private fun subdivideXY(ax: Float, ay: Float, at: Float, bx: Float, by: Float, bt: Float, result: (Boolean, Float, Float, Float) -> Unit) {
        val resT = 0.5f * (at + bt)
        val resX = cubicCalc(polynomials[layout.indexX]!!, resT)
        val resY = cubicCalc(polynomials[layout.indexY]!!, resT)

        val distSq = minDistanceSq(ax, ay, bx, by, resX, resY)
        val vmLinearX = 0.5f * (ax + bx)
        val vmLinearY = 0.5f * (ay + by)
        val diffX = abs(resX - vmLinearX)
        val diffY = abs(resY - vmLinearY)

        result.invoke(distSq > errorDistSq || diffX > error10 || diffY > error10, resX, resY, resT)
    }

    /**
     * The single-channel recursion used by getTForCubic, adding each failing midpoint t.
     */
    private fun subdivideRecursive(av: Float, at: Float, bv: Float, bt: Float, cubicCoefs: DIPoint4, error: Float) {
        subdivide(av, at, bv, bt, cubicCoefs, error) { success, v, t ->
            if (success) {
                subdivideRecursive(av, at, v, t, cubicCoefs, error)
                setT.add(t)
                subdivideRecursive(v, t, bv, bt, cubicCoefs, error)
            }
        }
    }

    /**
     * Returns the squared distance from the piece's t = 0 location to the segment from the last
     * emitted point to the point at curMinT.
     */
    private fun getXYErrorAtT0(curMinT: Float, prevX: Float, prevY: Float): Float {
        val cubicCoefsX = polynomials[layout.indexX]!!
        val cubicCoefsY = polynomials[layout.indexY]!!

        val nextX = cubicCalc(cubicCoefsX, curMinT)
        val nextY = cubicCalc(cubicCoefsY, curMinT)

        val zeroX = cubicCalc(cubicCoefsX, 0f)
        val zeroY = cubicCalc(cubicCoefsY, 0f)

        return minDistanceSq(prevX, prevY, nextX, nextY, zeroX, zeroY)
    }

    private fun getXYZErrorAtT0(curMinT: Float, prevX: Float, prevY: Float, prevZ: Float): Float {
        val cubicCoefsX = polynomials[layout.indexX]!!
        val cubicCoefsY = polynomials[layout.indexY]!!
        val cubicCoefsZ = polynomials[layout.indexZ]!!

        val nextX = cubicCalc(cubicCoefsX, curMinT)
        val nextY = cubicCalc(cubicCoefsY, curMinT)
        val nextZ = cubicCalc(cubicCoefsZ, curMinT)

        val zeroX = cubicCalc(cubicCoefsX, 0f)
        val zeroY = cubicCalc(cubicCoefsY, 0f)
        val zeroZ = cubicCalc(cubicCoefsZ, 0f)

        return minDistanceSq(prevX, prevY, prevZ, nextX, nextY, nextZ, zeroX, zeroY, zeroZ)
    }

    companion object {
        /**
         * Example: ends 0 and 1 with the cubic giving 0.7 at the middle t; the linear midpoint is
         * 0.5, the gap 0.2 exceeds 0.15, so it splits.
         */
        private fun subdivide(av: Float, at: Float, bv: Float, bt: Float, cubicCoefs: DIPoint4, error: Float, result: (Boolean, Float, Float) -> Unit) {
            val tm = 0.5f * (at + bt)
            val vm = cubicCalc(cubicCoefs, tm)
            val vmLinear = 0.5f * (av + bv)
            val res = abs(vm - vmLinear)
            result.invoke(res > error, vm, tm)
        }

        /**
         * Evaluates at t = 0 the line through (prevT, prevV) and (nextT, nV); with prevT -0.2,
         * prevV 1, nextT 0.3 and nV 2 this gives 1 + 0.2·1/0.5 = 1.4, which is compared with the
         * cubic's value at 0.
         */
        private fun getErrorAtT0(cubicCoefs: DIPoint4, nextT: Float, prevT: Float, prevV: Float): Float {
            val nV = cubicCalc(cubicCoefs, nextT)
            val zeroT = 0f
            val zeroV = cubicCalc(cubicCoefs, zeroT)
            val linearZeroV = prevV + (zeroT - prevT) * (nV - prevV) / (nextT - prevT)
            return abs(zeroV - linearZeroV)
        }

        /**
         * Squared distance from p to the segment v–w: the projection parameter is clamped to [0,
         * 1], and a zero-length segment gives the distance to v. For v (0,0), w (2,0), p (3,1) the
         * parameter 1.5 clamps to 1, so the result is 2.
         */
        private fun minDistanceSq(vx: Float, vy: Float, wx: Float, wy: Float, pX: Float, pY: Float): Float {
            val len2 = MathUtils.distanceSq(vx, vy, wx, wy);
            if (len2 == 0.0f) return MathUtils.distanceSq(pX, pY, vx, vy)

            val t = max(0.0f, min(1.0f, MathUtils.dot(pX - vx, pY - vy, wx - vx, wy - vy) / len2))

            val projectionX = vx + t * (wx - vx)
            val projectionY = vy + t * (wy - vy)

            return MathUtils.distanceSq(pX, pY, projectionX, projectionY)
        }

        /**
         * The 3D form of the segment distance, with the same clamping and zero-length rule.
         */
        private fun minDistanceSq(vx: Float, vy: Float, vz: Float, wx: Float, wy: Float, wz: Float,px: Float, py: Float, pz: Float): Float {
            val len2 = MathUtils.distanceSq(vx, vy, vz, wx, wy, wz)
            if (len2 == 0.0f) return MathUtils.distanceSq(px, py, pz, vx, vy, vz)

            val t = max(0.0f, min(1.0f, MathUtils.dot(px - vx, py - vy, pz - vz, wx - vx, wy - vy, wz - vz) / len2))

            val projectionX = vx + t * (wx - vx)
            val projectionY = vy + t * (wy - vy)
            val projectionZ = vz + t * (wz - vz)

            return MathUtils.distanceSq(px, py, pz, projectionX, projectionY, projectionZ)
        }

        /**
         * Power-basis cubic with x as the constant term and w as the t³ term; coefficients (1, 2,
         * 0, 1) at t 2 give 1 + 4 + 0 + 8 = 13.
         */
        private fun cubicCalc(coefs: DIPoint4, t: Float): Float = coefs.x + coefs.y * t + coefs.z * t * t + coefs.w * t * t * t
    }
}

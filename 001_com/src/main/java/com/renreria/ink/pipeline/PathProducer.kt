package com.renreria.ink.pipeline

import com.renreria.ink.FloatArrayList
import com.renreria.ink.PathPoint
import com.renreria.ink.PathPointLayout
import com.renreria.ink.Phase
import com.renreria.ink.PointerData
import com.renreria.ink.pipeline.base.DataProcessor
import com.renreria.ink.pipeline.base.ProcessorResult

/**
 * The PathProducer is a node in the pipeline that transforms a timed sequence of PointerData to a Path defined
 * with a shared Layout of one of the three following types: PathPoint, ControlPoint and BasicPoint.
 *
 * The difference between the different points in terms of quality is the order of the Bézier curves as well as
 * gradient continuity. For example the PathPoint has the highest quality due to subsequent BasicPoints having
 * matching derivatives.
 *
 * */
class PathProducer(layout: PathPointLayout,
                   pathPointCalculator: (PointerData?, PointerData?, PointerData?) -> PathPoint,
                   keepAllData: Boolean = false) : DataProcessor<PointerData, FloatArrayList>() {

    internal var inputBuffer = ArrayList<PointerData>()
    var layout: PathPointLayout = layout
        set(value) {
            field = value
            // Buffered inputs were computed under the old settings, so they are dropped.
            reset()
        }

    var pathPointCalculator: (PointerData?, PointerData?, PointerData?) -> PathPoint = pathPointCalculator
        set(value) {
            field = value
            reset()
        }

    init {
        this.keepAllData = keepAllData
        if (keepAllData) {
            allData = FloatArrayList()
        }
    }

    //----------------------------------
    //MARK: - Filtering -
    //----------------------------------

    /**
     * Insert a pointer data to the pipeline of processors. The node requires at least three input
     * pointer data samples before generating a finalized path point. When a finalized path point is
     * generated, it also requires the next pointer data sample, because the derivative of both the
     * current point and the previous must be computed.
     *
     * A prediction can be fed to the PathProducer, which improves the path points near the added input.
     * Note that multiple consecutive predictions are not supported. A new prediction overrides the previous.
     *
     * @param addition An input or finalized pointer data that gets appended to the resulting path
     * @param prediction A prediction. It is not stored; the predicted part of the path is computed with it
     * @return A FloatArrayList that contains a series of points to be appended to the path for the
     *         incoming input parameter.
     */
    override fun add(addition: PointerData?, prediction: PointerData?): ProcessorResult<FloatArrayList> {
        // The producer's phase must match the incoming point's phase, if a point is given. A
        // mismatch throws IllegalStateException.
        check(addition == null || addition.phase == this.phase) {
            "The phase of the addition (${addition?.phase}) doesn't match the phase of the PathProducer ($phase)."
        }
        val (addedGeometry, predictedGeometry) = calculateGeometry(addition = addition, prediction = prediction)

        if (keepAllData) {
            // Predicted geometry is never stored.
            allData!!.addAll(addedGeometry)
        }

        return ProcessorResult(addedGeometry, predictedGeometry)
    }

    /**
     * Resets the internal state of the PathProducer.
     * */
    override fun reset() {
        if (allData == null) {
            allData = FloatArrayList()
        } else {
            allData?.clear()
        }
        inputBuffer.clear()
        // After a reset the phase is END.
        phase = Phase.END
    }

    // -----------------
    // MARK: - Helpers -
    // -----------------

    private fun calculate(previous: PointerData?, current: PointerData?, next: PointerData?): PathPoint? {
        return current?.let { pathPointCalculator(previous, current, next) }
    }

    private fun calculateGeometry(addition: PointerData?, prediction: PointerData?): Pair<FloatArrayList, FloatArrayList> {
        // Store the input data
        addition?.apply { inputBuffer.add(this) }

        // Calculate points
        val addedGeometry = FloatArrayList()
        val predictedGeometry = FloatArrayList()

        // Only the last three inputs are used. The point for the second-to-last input is final
        // because its next sample is known. With a single input touch2 is null, so no point is
        // finalized.
        val touch1 = if (inputBuffer.size >= 3) inputBuffer[inputBuffer.size - 3] else null
        val touch2 = if (inputBuffer.size >= 2) inputBuffer[inputBuffer.size - 2] else null
        val touch3 = if (inputBuffer.size >= 1) inputBuffer[inputBuffer.size - 1] else null

        val addedPoint = calculate(touch1, touch2, touch3)

        // A null addition finalizes nothing, since the unchanged window would emit the same point
        // again.
        if (addition != null && addedPoint != null) {
            addedGeometry.addAll(addedPoint.asArray(layout))
        }

        // At END the last input is closed off with no next sample.
        if (this.phase == Phase.END) {
            val endPoint = calculate(touch2, touch3, null)
            if (endPoint != null) {
                addedGeometry.addAll(endPoint.asArray(layout))
            }
        } else {
            // Otherwise the last input is computed with the prediction as its next sample, and the
            // prediction itself ends the predicted part. Without a prediction only the first of
            // these is emitted.
            val predictivePoint = calculate(touch2, touch3, prediction)
            if (predictivePoint != null) {
                predictedGeometry.addAll(predictivePoint.asArray(layout))

                val terminationPoint = calculate(touch3, prediction, null)
                if (terminationPoint != null) {
                    predictedGeometry.addAll(terminationPoint.asArray(layout))
                }
            }
        }

        return Pair(addedGeometry, predictedGeometry)
    }
}

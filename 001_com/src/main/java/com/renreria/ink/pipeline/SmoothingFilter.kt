package com.renreria.ink.pipeline

import com.renreria.ink.FloatArrayList
import com.renreria.ink.Log
import com.renreria.ink.pipeline.base.DataSequenceProcessor
import com.renreria.ink.pipeline.base.ProcessorResult
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Smooths points of [dimsCount] dimensions with a convolution filter
 * and predicts further points when projecting.
 *
 * @see com.renreria.ink.pipeline.base.DataSequenceProcessor class interface
 */
class SmoothingFilter(
    dimsCount: Int,
    movingAverageWindowSize: Int = 15,
    keepAllData: Boolean = false
): DataSequenceProcessor<FloatArrayList, FloatArrayList>() {

    companion object {
        /**
         * Resamples the taps of data onto newCount taps by linear interpolation. For example, 15
         * taps resampled to 29 puts output 1 at fraction 14 * 1 / 28 = 0.5, which blends data[0]
         * and data[1] equally.
         */
        private fun resample(data: FloatArray, newCount: Int): FloatArray {
            val resized = FloatArray(newCount)
            var sum = 0.0
            for (i in 0 until newCount) {
                val fraction = (data.size - 1) * i / (newCount - 1f)
                val prevIdx = floor(fraction).toInt()
                val nextIdx = ceil(fraction).toInt()

                val t = fraction - floor(fraction)
                val value = ((1.0 - t) * data[prevIdx] + t * data[nextIdx]) * (data.size.toDouble() / newCount)
                sum += value
                resized[i] = value.toFloat()
            }
            // This scales the taps to sum to 1, so a constant input stays constant. It also
            // cancels the data.size / newCount factor, since every tap was scaled by it equally.
            val normalizer = (1.0 / sum).toFloat()
            for (i in resized.indices) {
                resized[i] *= normalizer
            }
            return resized
        }
    }

    // filter coefficients for moving average window size of 15.
    private val DEFAULT_PREDICTION_POINTS_COUNT = 4
    private val DEFAULT_MOVING_AVERAGE_WINDOW_SIZE = 15
    private val DEFAULT_FILTER = floatArrayOf(
        -6.0e-06f, -0.000139f, -0.000185f, 0.000414f, 0.002357f,
        0.003357f, -0.003135f, -0.023928f, -0.042909f, -0.017858f,
        0.096525f, 0.254692f, 0.347072f, 0.26881f, 0.114933f
    )

    private var buffer: FloatArrayList
    private var windowSize: Int?

    private var pointsCount: Int
    private var filter: FloatArray
    private var predictionPointsCount: Int
    var dimsCount = dimsCount
        set(value) {
            field = value
            // Buffered values use the old stride, so they are dropped.
            reset()
        }

    /**
     * Convolution filter size or prediction window size.
     */
    var movingAverageWindowSize = movingAverageWindowSize
        set(value) {
            // This uses integer division, so window 30 gives 8, window 7 gives 1, and any window
            // below 4 gives 0 prediction steps.
            predictionPointsCount = DEFAULT_PREDICTION_POINTS_COUNT * value / DEFAULT_MOVING_AVERAGE_WINDOW_SIZE
            field = value
            // The filter is always resampled from DEFAULT_FILTER, so repeated window changes do
            // not compound interpolation error.
            if (filter.size != value) {
                filter = resample(DEFAULT_FILTER, value)
            }
            windowSize = filter.size
            reset()
        }

    init {
        // set default filter (moving average with window size of 15)
        filter = DEFAULT_FILTER
        predictionPointsCount = DEFAULT_PREDICTION_POINTS_COUNT * movingAverageWindowSize / DEFAULT_MOVING_AVERAGE_WINDOW_SIZE
        if (filter.size != movingAverageWindowSize) {
            filter = resample(DEFAULT_FILTER, movingAverageWindowSize)
        }
        windowSize = filter.size
        pointsCount = 0
        buffer = FloatArrayList()

        this.keepAllData = keepAllData
        if (keepAllData) {
            allData = FloatArrayList()
        }
    }

    /**
     * Filters [addition] (projecting it when it is the last segment)
     * and projects [prediction].
     * It returns a ProcessorResult which holds:
     * - resulting value: the filtered added points.
     * - prediction: the projected prediction points.
     *   Prediction is NULL if no prediction was given.
     */
    override fun add(addition: FloatArrayList?, prediction: FloatArrayList?): ProcessorResult<FloatArrayList> {
        val addedPoints = addition?.let {
            // The final segment is projected so its trailing points catch up with the filter lag.
            // Projection then restores the buffer.
            if (isLastSegment) {
                return@let project(it)
            } else {
                return@let add(it)
            }
        }
        if (keepAllData && addedPoints != null) allData!!.addAll(addedPoints)

        // The prediction is projected from the current state, and the buffer is restored
        // afterwards.
        val predictionPoints: FloatArrayList? = prediction?.let {
            return@let project(it)
        }

        return ProcessorResult(addedPoints, predictionPoints)
    }

    /**
     * Cleans its internal cache and set the inner state to its default values.
     */
    override fun reset() {
        buffer.clear()
        if (allData == null) allData = FloatArrayList() else allData?.clear()
        pointsCount = 0
    }

    /**
     * Add [points] to this filter. [points] size must be a multiple of the dimension count [dimsCount].
     * @param points input data.
     * @return filtered input data.
     */
    internal fun add(points: FloatArrayList): FloatArrayList {
        if (points.size % dimsCount != 0)
            throw IllegalArgumentException("Points size ('${points.size}') must be multiple of the dimensions count ('$dimsCount').")

        // This counts the real points since reset. project uses it to decide how many predicted
        // outputs to emit.
        pointsCount += points.size / dimsCount

        val out = FloatArrayList()

        for (i in 0 until points.size / dimsCount) {
            val point = points.slice(i * dimsCount until (i + 1) * dimsCount)
            out.addAll(addImpl(point))
        }

        return out
    }

    private fun calculateFilteredBuffer(filter: FloatArray): FloatArrayList {
        val acc = FloatArrayList(dimsCount)

        // buffer holds windowSize points, oldest first. filter[i] weights point i, so the last tap
        // weights the newest point.
        for (i in 0 until windowSize!!) {
            for (dim in 0 until dimsCount) {
                if (acc.size <= dim) acc.add(0f)
                acc[dim] = acc[dim] + buffer[i * dimsCount + dim] * filter[i]
            }
        }

        return acc
    }

    private fun addImpl(point: FloatArrayList): FloatArrayList {
        if (point.size != dimsCount) {
            Log.e("[SmoothingFilter] point.size (${point.size}) != dimsCount ($dimsCount) ")
        }
        buffer.addAll(point)

        // At stroke start the first point is repeated at the front until the window is full. Each
        // output then draws only on points actually received.
        while (buffer.size < windowSize!! * dimsCount) buffer.addFirst(buffer.slice(0 until dimsCount))
        while (buffer.size > windowSize!! * dimsCount) buffer.removeFirst(dimsCount)

        return calculateFilteredBuffer(filter)
    }

    /**
     * Project [points] to the current state. [points] size must be a multiple of the dimension count [dimsCount].
     * @param points input data.
     * @return filtered input data.
     */
    internal fun project(points: FloatArrayList): FloatArrayList {
        if (points.size % dimsCount != 0)
            throw IllegalArgumentException("Points size ('${points.size}') must be multiple of the dimensions count ('$dimsCount').")

        // Empty input returns empty output without touching any state.
        if (points.isEmpty()) return FloatArrayList(0)

        // These copies are restored before returning, so projecting leaves the buffer and the
        // point count as they were.
        val originalBuffer = FloatArrayList(buffer) // copy current buffer
        val originalPointsCount = pointsCount

        val out = FloatArrayList()

        out.addAll(add(points.slice(0 until points.size - dimsCount)))

        val lastPoint = points.slice(points.size - dimsCount until points.size)
        // The last point is fed predictionPointsCount times to drain the filter lag. Only the
        // final pointsCount of those outputs are kept: with 4 steps and 2 points seen, just the
        // last 2 are emitted.
        for (i in 0 until predictionPointsCount) {
            val addition = addImpl(lastPoint)
            if (predictionPointsCount - i <= pointsCount) {
                out.addAll(addition)
            }
        }

        buffer = originalBuffer
        pointsCount = originalPointsCount

        return out
    }
}

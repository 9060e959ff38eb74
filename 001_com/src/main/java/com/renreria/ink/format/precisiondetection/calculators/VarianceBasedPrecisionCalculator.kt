package com.renreria.ink.format.precisiondetection.calculators

import com.renreria.ink.FloatArrayList
import com.renreria.ink.PathPoint
import com.renreria.ink.math.MathUtils
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

internal class VarianceBasedPrecisionCalculator(val qualityFactor: Double = 1.0) : PrecisionCalculator {

    override fun calculatePrecision(data: FloatArrayList, property: PathPoint.Property): Int {
        // An empty list has no deltas to measure.
        if(data.isEmpty()) {
            return 0
        }

        val deltaFractions = FloatArrayList(data.size - 1)
        var maxAbsoluteDelta = 0f
        (1 until data.size).forEach { i ->
            val delta = data[i] - data[i - 1]
            // Keeps only the fractional part of each step between neighbours, with the sign of the
            // step.
            deltaFractions.add(delta % 1)
            maxAbsoluteDelta = max(abs(delta), maxAbsoluteDelta)
        }

        // The maximum number of digits we can encode is MAX_PRECISION but can be limited due to the integer part size, the maximum
        // precision depends on how large the integer part can become.
        val integerPartLength = log10(maxAbsoluteDelta).toInt() + 1
        // For example, a largest delta of 250 gives log10 of about 2.4, an integer part of 3
        // digits and a maxPrecision of 6.
        val maxPrecision = max(0, MAX_PRECISION - integerPartLength)
        if (maxPrecision == 0) {
            return 0
        }

        val variance = MathUtils.variance(deltaFractions)
        // Standard deviation of the fractional parts.
        val standardDeviation: Double = sqrt(variance)

        // the amount of digits is data-dependent, since the variance depends on the data-set, but it's bounded:
        // the upper bound is the number of fractional digits in the worst case

        val maxDigits : Int = if (standardDeviation % 1 != 0.0) -floor(log10(standardDeviation)).toInt() else 0

        // scale by qualityFactor and cap at the maximum encodable precision
        return min((maxDigits * qualityFactor).roundToInt(), maxPrecision)
    }

    companion object {
        const val MAX_PRECISION = 9
    }
}

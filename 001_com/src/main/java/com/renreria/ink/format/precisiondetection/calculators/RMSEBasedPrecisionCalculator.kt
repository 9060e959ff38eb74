/*
 * Chooses how many decimal digits to keep for a float series by encoding it at rising precisions
 * and stopping once the reconstruction error stops falling. Each trial error is divided by the
 * series' L2 norm, so the comparison is relative to the data's size.
 */
package com.renreria.ink.format.precisiondetection.calculators

import com.renreria.ink.FloatArrayList
import com.renreria.ink.PathPoint
import com.renreria.ink.math.MathUtils
import kotlin.math.abs
import kotlin.math.roundToInt

internal class RMSEBasedPrecisionCalculator(val qualityFactor: Double = 1.0) : PrecisionCalculator {

    override fun calculatePrecision(data: FloatArrayList, property: PathPoint.Property): Int {
        val errors = DoubleArray(MAX_PRECISION + 1)
        var bestPrecision = 0
        var prevErr = Double.NaN
        var p = 0

        val l2Norm = MathUtils.l2Norm(data)
        // A zero norm would make every relative error a division by zero, so a fixed default is
        // returned.
        if (l2Norm == 0.0) {
            return DEFAULT_PRECISION
        }

        do {
            val err = PrecisionCalculator.calculateError(data, p++) / l2Norm
            // A NaN (encoding failed) or a non-falling error ends the search; e.g. errors 0.3,
            // 0.04, 0.004, 0.004 at precisions 0 to 3 give bestPrecision 2.
            val errorFell = !err.isNaN() && (prevErr.isNaN() || prevErr > err)
            if (errorFell) {
                bestPrecision = p - 1
                errors[bestPrecision] = err
                prevErr = err
            } else {
                break
            }

        } while (!(isZero(err)) && p <= MAX_PRECISION)

        return (bestPrecision * qualityFactor).roundToInt()
    }

    companion object {
        internal const val MAX_PRECISION = 8
        internal const val DEFAULT_PRECISION = 2

        private fun isZero(value: Double) = abs(value) < Double.MIN_VALUE
    }
}

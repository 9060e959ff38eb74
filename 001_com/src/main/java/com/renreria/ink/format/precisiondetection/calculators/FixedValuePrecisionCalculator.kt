package com.renreria.ink.format.precisiondetection.calculators

import com.renreria.ink.FloatArrayList
import com.renreria.ink.PathPoint

/**
 * Returns a fixed value as precision value.
 *
 * @property fixedPrecision fixed value to return.
 * @property autoAdjustOnIntegerOverflow auto adjust the precision in case that the encoded value does not fit into an integer.
 */
internal class FixedValuePrecisionCalculator(
        val fixedPrecision: Int,
        var autoAdjustOnIntegerOverflow: Boolean) : PrecisionCalculator {

    /**
     * The value is returned as is unless overflow adjustment is enabled.
     */
    override fun calculatePrecision(data: FloatArrayList, property: PathPoint.Property): Int {
        if (!autoAdjustOnIntegerOverflow) {
            return fixedPrecision
        } else {
            // Start one above so the first pre-decrement tries fixedPrecision itself; precision
            // then drops until encoding yields a non-NaN error.
            var precision = fixedPrecision + 1
            var err = Double.NaN
            while (err.isNaN()) {
                err = PrecisionCalculator.calculateError(data, --precision)
            }
            return precision
        }
    }
}

package com.renreria.ink.format.precisiondetection.calculators

import com.renreria.ink.FloatArrayList
import com.renreria.ink.PathPoint
import com.renreria.ink.format.util.NumericEncoding
import com.renreria.ink.math.MathUtils

/**
 * Chooses how many decimal digits a property's values are encoded with.
 */
internal interface PrecisionCalculator {

    fun calculatePrecision(data: FloatArrayList, property: PathPoint.Property): Int

    companion object {

        /**
         * Encodes data and decodes the encoded data with the given precision and calculates the root-
         * mean-square-error (RMSE) between input and reconstructed.
         */
        fun calculateError(data: FloatArrayList, precision: Int): Double {
            // NaN means the data could not be converted at this precision; callers treat it as a
            // precision too high to use.
            val enc = NumericEncoding.convertFloatsToInts(data, precision, false) ?: return Double.NaN
            val dec = NumericEncoding.convertIntsToFloats(enc, precision)
            return MathUtils.rmse(data, dec)
        }
    }
}

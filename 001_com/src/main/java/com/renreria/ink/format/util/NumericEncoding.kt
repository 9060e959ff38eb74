package com.renreria.ink.format.util

import com.renreria.ink.FloatArrayList
import com.renreria.ink.IntArrayList
import com.renreria.ink.PathPoint
import com.renreria.ink.PathPointLayout
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Fixed-point and delta encoding of channel values: a float v at precision p is stored as the
 * integer round(v * 10^p).
 */
internal object NumericEncoding {

    /**
     * Returns null when a value does not fit into an Int at this precision, or throws
     * IllegalArgumentException instead when [throwOnOverflow] is set.
     */
    fun convertFloatsToInts(values: List<Float>, precision: Int, throwOnOverflow: Boolean): IntArrayList? {
        val factor = 10.0.pow(precision)
        val result = IntArrayList(values.size)
        for (value in values) {
            val scaled = value * factor
            if (scaled.isNaN() || scaled < Int.MIN_VALUE || scaled > Int.MAX_VALUE) {
                if (throwOnOverflow) throw IllegalArgumentException("Value $value cannot be encoded as an integer with precision $precision.")
                return null
            }
            result.add(scaled.roundToLong().toInt())
        }
        return result
    }

    fun convertIntsToFloats(values: List<Int>, precision: Int): FloatArrayList {
        val factor = 10.0.pow(precision)
        val result = FloatArrayList(values.size)
        for (value in values) {
            result.add((value / factor).toFloat())
        }
        return result
    }

    /** Emits the first value, then each value minus the one before it. */
    fun deltaEncode(values: List<Int>, addToDestination: (Int) -> Unit) {
        var previous = 0
        for (value in values) {
            addToDestination(value - previous)
            previous = value
        }
    }

    /** Emits the running sums, undoing [deltaEncode]. */
    fun deltaDecode(values: List<Int>, addToDestination: (Int) -> Unit) {
        var sum = 0
        for (value in values) {
            sum += value
            addToDestination(sum)
        }
    }

    /**
     * Delta-decodes one property's values at the given precision, multiplies them by [scale] and
     * writes them into the interleaved [path]; a property absent from the layout is skipped.
     */
    fun deltaDecodePath(path: FloatArrayList, layout: PathPointLayout, property: PathPoint.Property, precision: Int, values: List<Int>, scale: Float = 1f) {
        val index = layout.indexOf(property)
        if (index == -1) return
        val factor = 10.0.pow(precision)
        var pointIndex = 0
        deltaDecode(values) {
            path[pointIndex * layout.size + index] = (it / factor * scale).toFloat()
            pointIndex++
        }
    }
}

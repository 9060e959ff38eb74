/*
 * PointerData holds one pointer sample: position, phase and a millisecond timestamp, plus optional
 * depth, force, radii and angles. It also derives values from the samples on either side of it in
 * a stroke. speed takes coordinate and time differences through the private minus operator.
 * computeValueBasedOnSpeed maps that speed linearly onto a caller-given value range.
 * computeNearestAzimuthAngle stores an unwrapped azimuth in computedAzimuthAngle, which the
 * following sample then reads, so samples must be processed in stroke order for the angles to stay
 * continuous.
 */
package com.renreria.ink

import com.renreria.ink.utils.PointUtils.Companion.isFiniteFloat
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min

data class PointerData(
    /**
     * The x component of the pointer input location.
     */
    var x: Float,
    /**
     * The y component of the pointer input location.
     */
    var y: Float,
    /**
     * The [Phase] of the pointer data.
     */
    var phase: Phase,
    /**
     * The timestamp of when the event occurred in milliseconds.
     */
    var timestamp: Long,

    var z: Float? = null,
    /**
     * The force of the pointer input, if available.
     */
    var force: Float? = null,
    var radiusX: Float? = null,
    var radiusY: Float? = null,
    /**
     * The altitude angle, if available.
     */
    var altitudeAngle: Float? = null,
    /**
     * The azimuth angle in radians, if available.
     */
    var azimuthAngle: Float? = null,
) {

    /**
     * Written only by computeNearestAzimuthAngle and used as the reference angle by the next
     * sample; equals, hashCode and toString ignore it.
     */
    var computedAzimuthAngle: Float? = null


    enum class Property {
        X, Y, Z, PHASE, TIMESTAMP, FORCE, RADIUS_X, RADIUS_Y, ALTITUDE_ANGLE, AZIMUTH_ANGLE
    }

    /**
     * Uses the widest span available: next minus previous when both exist, otherwise a one-sided
     * difference against the single neighbour. The result is distance per second, for example
     * dx=3, dy=4, dt=10 ms gives 5 / 0.01 = 500. Returns 0 when there is no neighbour.
     */
    fun speed(previous: PointerData?, next: PointerData?): Float {
        val (dx, dy, dt) = when {
            previous != null && next == null -> {
               this - previous
            }
            next != null && previous == null -> {
               next - this
            }
            previous != null && next != null -> {
              next - previous
            }
            else -> {
                return 0f
            }
        }
        // Only logs a negative or zero time gap; it does not change the result.
        check(dt)
        // A non-positive gap reports infinite speed rather than a negative or undefined value.
        if (dt <= 0) {
            return Float.POSITIVE_INFINITY
        }
        return	getMagnitude(dx, dy) / (dt / 1000f)
    }

    fun computeValueBasedOnSpeed(
        previous: PointerData?,
        next: PointerData?,
        minValue: Float,
        maxValue: Float,
        initialValue: Float? = null,
        finalValue: Float? = null,
        minSpeed: Float = 100f,
        maxSpeed: Float = 4000f,
        remap: ((Float) -> Float)? = null
    ): Float? {
        // The first sample takes initialValue if it is finite and positive; an out-of-range value
        // is only warned about, never clamped. Otherwise it gets remap(0) scaled into the range,
        // which is minValue when there is no remap.
        return if (previous == null) {
            if (isFiniteFloat(initialValue) && (initialValue!! > 0f)) {
                if (initialValue < minValue || initialValue > maxValue) {
                    Log.w("initialValue is outside of normalization - $initialValue ($minValue - $maxValue)")
                }
                initialValue
            } else {
                var normalized = 0f
                if (remap != null) {
                    normalized = remap(normalized)
                }
                minValue + normalized * (maxValue - minValue)
            }
        } else {
            // The last sample (next is null) uses finalValue under the same rules as initialValue.
            if (isFiniteFloat(finalValue) && (finalValue!! > 0f) && next == null) {
                if (finalValue < minValue || finalValue > maxValue) {
                    Log.w("finalValue is outside of normalization - $finalValue ($minValue - $maxValue)")
                }
                finalValue
            } else {
                val speed =  speed(previous, next)
                if (speed == Float.POSITIVE_INFINITY) {
                    // An infinite speed, meaning a zero or negative time gap, yields null instead
                    // of a value.
                    null
                } else {
                    // Clamps speed to [minSpeed, maxSpeed] and normalises it to 0..1. With the
                    // defaults, a speed of 2050 gives (2050 - 100) / 3900 = 0.5, the midpoint of
                    // the range.
                    val k = (min(max(speed, minSpeed), maxSpeed) - minSpeed) / (maxSpeed - minSpeed)
                    minValue + (if (remap != null) remap(k) else k) * (maxValue - minValue)
                }
            }
        }
    }

    /**
     * Shifts the azimuth angle by whole turns so that it lies within PI of the previous point's angle.
     */
    fun computeNearestAzimuthAngle(previous: PointerData?): Float? {
        if (azimuthAngle == null) {
            return null
        }
        if (previous != null) {
            // Returns null without updating computedAzimuthAngle, which keeps whatever it held
            // before.
            if (previous.azimuthAngle == null) {
                return null
            }
            val TWO_PI = PI.toFloat() * 2f
            val prev = previous.computedAzimuthAngle ?: previous.azimuthAngle!!
            // Adds the previous angle's whole turns, with toInt truncating toward zero, and the
            // diff check then corrects by one turn. For example, prev 6.1 and azimuth 0.1 give
            // 0.1; diff -6.0 < -PI, so the result becomes 0.1 + 2PI ≈ 6.38.
            computedAzimuthAngle = azimuthAngle!! + ((prev / TWO_PI).toInt() * TWO_PI)
            val diff = computedAzimuthAngle!! - prev
            if (diff >= PI.toFloat()) {
                computedAzimuthAngle = computedAzimuthAngle!! - TWO_PI
            } else if (diff < -PI.toFloat()) {
                computedAzimuthAngle = computedAzimuthAngle!! + TWO_PI
            }
        } else {
            computedAzimuthAngle = azimuthAngle
        }
        return computedAzimuthAngle!!
    }


    private fun check(timestamp: Long) {
        when {
            timestamp < 0L -> {
                Log.d("com.renreria.ink.PointerData.speed: Timestamp difference is negative and will result in a negative speed!")
            }
            timestamp == 0L -> {
                Log.d("com.renreria.ink.PointerData.speed: Timestamp difference is zero and will result in an infinite speed!")
            }
        }
    }

    private fun getMagnitude(x: Float, y: Float): Float {

        return Math.sqrt((x * x + y * y).toDouble()).toFloat()
    }

    /**
     * Returns (dx, dy, dt), with dt kept in milliseconds as a Long.
     */
    private operator fun minus(other: PointerData): Triple<Float, Float, Long> =
        Triple(this.x - other.x, this.y - other.y, this.timestamp - other.timestamp)

    /**
     * Compares all ten constructor fields with ==, so two NaN coordinates compare equal because
     * they are boxed Floats.
     */
    override fun equals(other: Any?): Boolean {
        return if (other == null || other::class != this::class) false
        else x == (other as PointerData).x &&
                y == other.y &&
                z == other.z &&
                phase == other.phase &&
                timestamp == other.timestamp &&
                force == other.force &&
                radiusX == other.radiusX &&
                radiusY == other.radiusY &&
                altitudeAngle == other.altitudeAngle &&
                azimuthAngle == other.azimuthAngle
    }

    /**
     * Hashes only x, y, phase and timestamp, a subset of what equals compares, so equal objects
     * still hash alike.
     */
    override fun hashCode(): Int {
        val prime = 17
        var result = x.hashCode()
        result = prime * result + y.hashCode()
        result = prime * result + phase.hashCode()
        result = prime * result + timestamp.hashCode()
        return result
    }

    override fun toString(): String {
        return "PointerData(" +
                "x=$x, " +
                "y=$y, " +
                "phase=$phase, " +
                "timestamp=$timestamp, " +
                "z=$z, " +
                "force=$force, " +
                "radiusX=$radiusX, " +
                "radiusY=$radiusY, " +
                "altitudeAngle=$altitudeAngle, " +
                "azimuthAngle=$azimuthAngle" +
                ")"
    }

}

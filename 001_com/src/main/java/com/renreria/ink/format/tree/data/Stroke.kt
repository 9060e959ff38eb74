/*
 * Represents one stroke as a spline with an optional style, an optional link to sensor data (its
 * id, an offset and an index mapping), a random seed and an optional precision scheme. Equality
 * compares the id and every field, while the hash uses the id alone, which stays consistent
 * because equal strokes share an id.
 */
package com.renreria.ink.format.tree.data

import com.renreria.ink.Spline
import com.renreria.ink.format.rendering.Style
import com.renreria.ink.format.util.PrecisionScheme
import com.renreria.ink.model.IdentifiableImpl
import com.renreria.ink.model.Identifier

class Stroke internal constructor(
    id: Identifier,
    val spline: Spline,
    val style: Style? = null,
    var sensorDataID: Identifier? = null,
    var sensorDataOffset: Int? = null,
    var sensorDataMapping: List<Int> = mutableListOf(),
    var randomSeed: Int = 0,
    var precisionScheme: PrecisionScheme? = null
): IdentifiableImpl(id) {

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (javaClass != other.javaClass) return false
        other as Stroke
        if (id != other.id) return false
        if (spline != other.spline) return false
        if (style != other.style) return false
        if (sensorDataID != other.sensorDataID) return false
        if (sensorDataOffset != other.sensorDataOffset) return false
        if (sensorDataMapping != other.sensorDataMapping) return false
        if (randomSeed != other.randomSeed) return false
        if (precisionScheme != other.precisionScheme) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * The copy gets a new Identifier, so it never equals its source; copy() is called on the
     * spline and the style, while the same sensorDataMapping list instance is passed to the copy.
     */
    internal fun clone(): Stroke {
        return Stroke(Identifier(), spline.copy(), style?.copy(), sensorDataID, sensorDataOffset, sensorDataMapping, randomSeed, precisionScheme)
    }
}

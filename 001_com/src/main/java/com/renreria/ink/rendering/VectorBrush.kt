/*
 * Picks one of several brush polygons by scale; the prototypes are kept sorted by minScale so the
 * lookup can scan forward, and equality covers the name, the prototype contents and the spacing.
 */
package com.renreria.ink.rendering

import com.renreria.ink.FloatArrayList

class VectorBrush(name: String, brushPrototypes: Array<BrushPrototype>, spacing: Float = 1.0f) : Brush(name) {

    var brushPrototypes: Array<BrushPrototype> = brushPrototypes.sortedBy { it.minScale }.toTypedArray()
        set(value) {
            // A new array is sorted in place, so the caller's own array is reordered too.
            if (value.size > 1) {
                value.sortBy { it.minScale }
            }
            field = value
        }
    val spacing: Float = spacing

    /**
     * Returns the last prototype whose minScale is not above scale: with minScales 0.5, 1 and 2,
     * scale 1.5 gives the second, scale 0.2 gives the first and scale 3 gives the last.
     */
    fun getPolygonForScale(scale: Float): FloatArrayList {
        val count = brushPrototypes.size
        for (i in 1 until count) {
            if (brushPrototypes[i].minScale > scale) {
                return brushPrototypes[i - 1].brushPolygon
            }
        }
        return brushPrototypes[count - 1].brushPolygon
    }


    override fun equals (other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as VectorBrush
        if (name != other.name) return false
        if (!brushPrototypes.contentEquals(other.brushPrototypes)) return false
        if (spacing != other.spacing) return false
        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 17 * result + brushPrototypes.contentHashCode()
        result = 17 * result + spacing.hashCode()
        return result
    }
}

/*
 * Holds vector and raster brushes in two lists kept in insertion order, plus a name index over
 * both kinds that getBrush reads. Each add call puts the brush in the index and then appends it,
 * so a later brush with the same name replaces the earlier one in the index while both stay in
 * their lists. Equality and hash code compare only the two lists, element by element in order; the
 * name index plays no part in them.
 */
package com.renreria.ink.format.rendering

import com.renreria.ink.rendering.Brush
import com.renreria.ink.rendering.VectorBrush

/**
 * Repository of brushes used while rendering.
 */
class BrushRepository {
    private val vectorBrushes: MutableList<VectorBrush> = ArrayList()
    private val rasterBrushes: MutableList<RasterBrush> = ArrayList()
    private val allBrushesMap: HashMap<String, Brush> = HashMap()

    /**
     * Returns the live list itself, unlike getAllVectorBrushes, which returns a copy.
     */
    internal fun getVectorBrushes(): List<VectorBrush> {
        return vectorBrushes
    }

    internal fun getRasterBrushes(): List<RasterBrush> {
        return rasterBrushes
    }

    fun addVectorBrush(vectorBrush: VectorBrush) {
        registerBrush(vectorBrush)
        vectorBrushes.add(vectorBrush)
    }

    fun addRasterBrush(rasterBrush: RasterBrush) {
        registerBrush(rasterBrush)
        rasterBrushes.add(rasterBrush)
    }

    fun getBrush(name: String): Brush? {
        return allBrushesMap[name]
    }

    fun getAllRasterBrushes(): List<RasterBrush> {
        return rasterBrushes.toList()
    }

    fun getAllVectorBrushes(): List<VectorBrush> {
        return vectorBrushes.toList()
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }

        if (javaClass != other.javaClass) {
            return false
        }

        val repository = other as BrushRepository
        if (rasterBrushes.size != repository.rasterBrushes.size || vectorBrushes.size != repository.vectorBrushes.size) {
            return false
        }

        for (i in rasterBrushes.indices) {
            if (rasterBrushes[i] != repository.rasterBrushes[i]) {
                return false
            }
        }

        for (i in vectorBrushes.indices) {
            if (vectorBrushes[i] != repository.vectorBrushes[i]) {
                return false
            }
        }
        return true
    }

    override fun hashCode(): Int {
        var result = 0
        for (idx in rasterBrushes.indices) {
            // Mixing in order with multiplier 17 makes the hash order-sensitive, in step with
            // equals, which compares position by position.
            result = 17 * result + rasterBrushes[idx].hashCode()
        }

        for (idx in vectorBrushes.indices) {
            result = 17 * result + vectorBrushes[idx].hashCode()
        }
        return result
    }

    private fun registerBrush(brush: Brush) {
        val name = brush.name
        allBrushesMap[name] = brush
    }
}

/*
 * Exposes a stroke's spline, vector brush, attributes, sensor-data offset and mappings, plus its
 * identifier.
 */
package com.renreria.ink.model

import com.renreria.ink.Spline
import com.renreria.ink.rendering.VectorBrush

interface InkStroke : Identifiable {
    val spline:Spline

    val vectorBrush: VectorBrush

    val strokeAttributes: StrokeAttributes

    val sensorDataOffset: Int

    val sensorDataMappings: Array<Int>
}

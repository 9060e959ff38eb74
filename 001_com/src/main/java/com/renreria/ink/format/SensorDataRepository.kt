package com.renreria.ink.format

import com.renreria.ink.format.tree.data.SensorData
import com.renreria.ink.model.Identifier

/**
 * The model's sensor data, keyed by id in insertion order; adding data with an id already held
 * replaces it.
 */
internal class SensorDataRepository {

    internal val data = LinkedHashMap<Identifier, SensorData>()

    fun add(sensorData: SensorData) {
        data[sensorData.id] = sensorData
    }

    fun contains(id: Identifier): Boolean = data.containsKey(id)

    operator fun get(id: Identifier): SensorData? = data[id]

    fun isNotEmpty(): Boolean = data.isNotEmpty()
}

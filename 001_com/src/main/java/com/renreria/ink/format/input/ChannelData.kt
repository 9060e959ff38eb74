package com.renreria.ink.format.input

import com.renreria.ink.IntArrayList
import com.renreria.ink.model.Identifier

/**
 * The data belonging to a channel.
 */
data class ChannelData internal constructor(

    /**
     * The id of the sensor channel representing the type of data.
     * @see InkSensorType
     */
    val sensorChannelId: Identifier) {

    /**
     * Because data is outside the primary constructor, the generated equals and hashCode ignore
     * it, and toString leaves it out as well.
     */
    internal var data: IntArrayList = IntArrayList.intArrayListOf()

    override fun toString(): String {
        return "ChannelData(sensorChannelId=$sensorChannelId)"
    }
}

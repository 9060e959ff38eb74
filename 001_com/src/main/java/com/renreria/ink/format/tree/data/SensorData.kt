/*
 * Holds one recording of sensor samples for an input context, with each channel's values stored as
 * ints under the channel's id. Floats are scaled by 10^precision and rounded on the way in, then
 * converted back on the way out. Timestamps are stored as offsets from a base timestamp, which is
 * the first timestamp added unless a base was set earlier. The private getChannelData creates a
 * channel's store on its first add, and the getters throw for a channel that never received data.
 * validateSensorData checks the stored channels against the sensor contexts it finds through the
 * input context repository.
 */
package com.renreria.ink.format.tree.data

import com.renreria.ink.FloatArrayList
import com.renreria.ink.IntArrayList
import com.renreria.ink.format.enums.InkState
import com.renreria.ink.format.input.ChannelData
import com.renreria.ink.format.input.InputContextRepository
import com.renreria.ink.format.input.SensorChannel
import com.renreria.ink.format.input.SensorChannelsContext
import com.renreria.ink.format.util.NumericEncoding
import com.renreria.ink.model.IdentifiableImpl
import com.renreria.ink.model.Identifier
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Its identity comes from IdentifiableImpl, but the equality below compares contents only, never
 * the id.
 */
class SensorData(
    id: Identifier,
    val inputContextId: Identifier,
    val state: InkState
) : IdentifiableImpl(id) {

    /**
     * An entry exists only once data has been added for that channel, and the validators treat a
     * missing entry as "no data".
     */
    internal val channels: HashMap<Identifier, ChannelData> = hashMapOf()
    /**
     * Tells addTimestamp and addTimestampData whether the base is already fixed; the timestamp
     * setter turns it on too.
     */
    private var isTimestampSet = false
    var timestamp: Long = 0L
        internal set(value) {
            // A base set from outside (a decoded file) is kept by later addTimestamp calls.
            field = value
            isTimestampSet = true
        }

    fun add(sensorChannel: SensorChannel, value: Int) {
        // Timestamp samples must go through addTimestamp so they are stored relative to the base.
        require(sensorChannel.typeURI != "will://input/3.0/channel/Timestamp") {
            "For sensor channels of type will://input/3.0/channel/Timestamp, you should use the addTimestamp(..) method."
        }
        val channelData = getChannelData(sensorChannel)
        channelData.data.add(value)
    }

    fun add(sensorChannel: SensorChannel, value: Float) {
        require(sensorChannel.typeURI != "will://input/3.0/channel/Timestamp") {
            "For sensor channels of type will://input/3.0/channel/Timestamp, you should use the addTimestamp(..) method."
        }
        val channelData = getChannelData(sensorChannel)
        // For example, 1.234f at precision 2 becomes 123.4 and is stored as 123, so digits beyond
        // the precision are lost.
        channelData.data.add(value.toInt(sensorChannel.precision))
    }

    fun addTimestamp(sensorChannel: SensorChannel, value: Long) {
        val channelData = getChannelData(sensorChannel)
        // The first timestamp becomes the base and is stored as 0; with a base of 1000, a later
        // 1016 is stored as 16.
        if (!isTimestampSet) {
            timestamp = value
            isTimestampSet = true
        }
        channelData.data.add((value - timestamp).toInt())
    }

    fun addInts(sensorChannel: SensorChannel, values: List<Int>) {
        val channelData = getChannelData(sensorChannel)
        channelData.data.addAll(values)
    }

    fun addFloats(sensorChannel: SensorChannel, values: List<Float>) {
        val channelData = getChannelData(sensorChannel)
        // The channel's precision is passed to NumericEncoding, and its result is asserted
        // non-null, so a null result throws.
        channelData.data.addAll(NumericEncoding.convertFloatsToInts(values, sensorChannel.precision, true)!!)
    }

    fun addTimestampData(sensorChannel: SensorChannel, values: List<Long>) {
        val channelData = getChannelData(sensorChannel)
        // When no base is set yet, an empty list throws here before anything is stored.
        if (!isTimestampSet) {
            timestamp = values[0]
            isTimestampSet = true
        }
        // Each timestamp is stored as its difference from the base.
        channelData.data.addAll(values.map { (it - timestamp).toInt() })
    }

    fun getChannelDataSize(sensorChannel: SensorChannel): Int {
        val channelData = channels[sensorChannel.id] ?: throw IllegalArgumentException("No channel data for sensor channel with id ${sensorChannel.id}")
        return channelData.data.size
    }

    fun getChannelDataAsTimestamps(sensorChannel: SensorChannel): List<Long> {
        val channelData = channels[sensorChannel.id] ?: throw IllegalArgumentException("No channel data for sensor channel with id ${sensorChannel.id}")
        // Adds the base back to each stored offset, so a stored 16 with a base of 1000 yields
        // 1016.
        return channelData.data.map { it + timestamp }
    }

    fun getChannelDataAsInts(sensorChannel: SensorChannel): IntArrayList {
        val channelData = channels[sensorChannel.id] ?: throw IllegalArgumentException("No channel data for sensor channel with id ${sensorChannel.id}")
        // Returns the stored list itself, so changes the caller makes to it change this sensor
        // data.
        return channelData.data
    }

    fun getChannelDataAsFloats(sensorChannel: SensorChannel): FloatArrayList {
        val channelData = channels[sensorChannel.id] ?: throw IllegalArgumentException("No channel data for sensor channel with id ${sensorChannel.id}")
        // Values added through add(Float) or addFloats were scaled by 10^precision on entry, and
        // they are read back with the same channel precision.
        return NumericEncoding.convertIntsToFloats(channelData.data, sensorChannel.precision)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The classes must match exactly, so an instance of a subclass never equals a SensorData.
        if (javaClass != other?.javaClass) return false

        other as SensorData

        if (inputContextId != other.inputContextId) return false
        if (state != other.state) return false
        if (channels != other.channels) return false
        // Two objects with the same timestamp value still differ if only one of them had its base
        // set.
        if (isTimestampSet != other.isTimestampSet) return false
        if (timestamp != other.timestamp) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the fields that equals compares, so equal sensor data with other ids hash alike.
        var result = inputContextId.hashCode()
        result = 17 * result + state.hashCode()
        result = 17 * result + channels.hashCode()
        // Leaving isTimestampSet out of the hash keeps it consistent, because equal objects always
        // share the other fields.
        result = 17 * result + timestamp.hashCode()
        return result
    }

    private fun getChannelData(sensorChannel: SensorChannel): ChannelData {
        // After the first call registers the channel, every later add for the same channel id
        // appends to the same list.
        return if (this.channels[sensorChannel.id] == null) {
            val channelData = ChannelData(sensorChannel.id)
            channels[sensorChannel.id] = channelData
            channelData
        } else {
            channels[sensorChannel.id]!!
        }
    }

    /**
     * The float times a Double power gives a Double, which is rounded to the nearest int;
     * roundToInt throws for NaN.
     */
    private fun Float.toInt(precision: Int) = (this * 10.0.pow(precision)).roundToInt()

    /**
     * Walks from the input context to its sensor context, then checks each channel group; the
     * first broken rule throws IllegalStateException and ends the check.
     */
    internal fun validateSensorData(inputContextRepo: InputContextRepository) {
        val inputCtx = inputContextRepo.inputContexts[inputContextId]
            ?: throw IllegalStateException("Sensor Data [$id] refers to a non-existent input context [$inputContextId]")
        val sensorCtx = inputContextRepo.sensorContexts[inputCtx.sensorContextId]
            ?: throw IllegalStateException("Input Context [$id] refers to a non-existent sensor context [${inputCtx.sensorContextId}]")
        sensorCtx._sensorChannelsContexts
            .forEach { sensorChCtx ->
                // determine if sensor channel context have X, Y and Timestamp channels
                val timestampChannel = sensorChCtx.getChannel("will://input/3.0/channel/Timestamp") ?: throw IllegalStateException("Sensor Channel Context ${sensorChCtx.id} contains no data timestamp channel definition")
                val xChannel = sensorChCtx.getChannel("will://input/3.0/channel/X")
                val yChannel = sensorChCtx.getChannel("will://input/3.0/channel/Y")

                // X and Y must be present together or absent together.
                if (xChannel != null && yChannel == null) {
                    throw IllegalStateException("A sensor channel group of sensor data [$id] contains a X channel, but no Y channel")
                } else if (xChannel == null && yChannel != null) {
                    throw IllegalStateException("A sensor channel group of sensor data [$id] contains a Y channel, but no X channel")
                }

                if (xChannel != null && yChannel != null) { // if a timestamp channel is present and both x and y are present, then we have a path channel context
                    // we now check if we have the timestamp channel data
                    val timestampChannelData = channels[timestampChannel.id]
                        ?: throw IllegalStateException("The main sensor channel group for sensor data [$id] does not contain timestamp data")

                    // for a path channel context, data for the timestamp channel size cannot be zero
                    if (timestampChannelData.data.isEmpty()) {
                        throw IllegalStateException("The main sensor channel group for sensor data [$id] has empty timestamp data")
                    }
                    // let's validate that all sensor channels have data of the same size as the timestamp channel
                    validateChannelPresenceAndSizeAlignment(sensorChCtx, timestampChannelData)
                    // Skips the checks below, which apply only to groups without X and Y.
                    return@forEach
                }

                // Without X and Y, data is optional: either every channel has data aligned with
                // the timestamps, or no channel has any.
                val timestampChannelData = channels[timestampChannel.id]
                if (timestampChannelData != null) {
                    validateChannelPresenceAndSizeAlignment(sensorChCtx, timestampChannelData)
                } else {
                    // let's validate that no channels have data
                    validateChannelAbsence(sensorChCtx)
                }
            }
    }

    /**
     * Every channel in the group needs data with as many values as the timestamp channel, so 5
     * timestamps need 5 X values.
     */
    internal fun validateChannelPresenceAndSizeAlignment(sensorChCtx: SensorChannelsContext, timestampChannelData: ChannelData) {
        sensorChCtx._channels
            .forEach { ch: SensorChannel ->
                val channelData = channels[ch.id]
                    ?: throw IllegalStateException("Sensor Data [$id] contains no data for channel [${ch.typeURI}, ${ch.id}]")

                if (channelData.data.size != timestampChannelData.data.size) {
                    throw IllegalStateException("Sensor Data [$id], channel [${ch.typeURI}, ${ch.id}] data size (${channelData.data.size}) not aligned with timestamp data size (${timestampChannelData.data.size})")
                }
            }
    }

    /**
     * A channel fails even when its stored list is empty, because only the presence of the entry
     * is checked.
     */
    internal fun validateChannelAbsence(sensorChCtx: SensorChannelsContext) {
        sensorChCtx._channels
            .forEach { ch: SensorChannel ->
                if (channels[ch.id] != null) {
                    throw IllegalStateException("Sensor Data [$id] should not contain data for channel [${ch.typeURI}, ${ch.id}]")
                }
            }
    }
}

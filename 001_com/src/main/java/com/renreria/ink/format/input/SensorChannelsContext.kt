package com.renreria.ink.format.input

import com.renreria.ink.format.enums.InkSensorMetricType
import com.renreria.ink.format.util.IdentifierBuilder
import com.renreria.ink.format.util.ScalarUnit
import com.renreria.ink.model.IdentifiableImpl
import com.renreria.ink.model.Identifier

/**
 * A collection of [SensorChannel].
 * This exists to help avoid the repeated specification of
 * input provider and device IDs for each [SensorChannel].
 * The latter are used to generate IDs
 * of contained [SensorChannel] as well as the ID of the
 * parent [SensorChannelsContext] itself.
 *
 * @constructor Constructs a sensor channel context comprising
 * the specified input provider and input device IDs and the
 * specified list of sensor channels along with the optional
 * sampling rate hint and latency.
 *
 * @property inputProviderID The ID of the input provider
 * @property inputDeviceID The ID of the input device
 */
class SensorChannelsContext(
    val inputProviderID: Identifier?,
    val inputDeviceID: Identifier,
    sensorChannels: Collection<SensorChannel>? = null,
    var samplingRateHint: Int? = null,
    var latency: Int? = null
) : IdentifiableImpl() {

    internal val _channels: ArrayList<SensorChannel>

    init {

        // The list is a copy of the caller's collection, so later changes to that collection do
        // not reach this context. The channel objects themselves are shared, and each one gets its
        // ID from this context's provider and device IDs.
        _channels = if (sensorChannels != null) ArrayList(sensorChannels)
        else ArrayList()
        sensorChannels?.forEach {
            it.generateId(inputProviderID, inputDeviceID)
        }
    }

    /**
     * The collection of sensor channels encoded in this context.
     */
    val all: List<SensorChannel>
        get() = _channels.toList()

    /**
     * Adds a sensor channel to this sensor channels context.
     *
     * @param sensorChannel The sensor channel to be added to this context.
     */
    fun add(sensorChannel: SensorChannel) {
        // The ID is generated before the channel is stored, so every stored channel carries an ID
        // tied to this context. Duplicate type URIs are not rejected.
        sensorChannel.generateId(inputProviderID, inputDeviceID)
        _channels.add(sensorChannel)
        // The ID is built from the channels, so it has to be resolved again after an add.
        invalidateId()
    }

    /**
     * Retrieves a specific channel from this sensor channels context.
     *
     * @param typeUri The type URI of the channel to be retrieved.
     * @return The sensor channel associated with the input type URI if exists,
     * or null otherwise.
     */
    fun getChannel(typeUri: String): SensorChannel? {
        // A linear scan in insertion order, so if two channels share a type URI, the first one
        // added wins.
        _channels.forEach {
            if (it.typeURI == typeUri) {
                return it
            }
        }
        // Also reached when the context holds no channels.
        return null
    }

    /**
     * @suppress
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        return (id == (other as SensorChannelsContext).id
                && inputProviderID == other.inputProviderID
                && inputDeviceID == other.inputDeviceID
                && _channels == other._channels
                && samplingRateHint == other.samplingRateHint
                && latency == other.latency)
    }

    /**
     * @suppress
     */
    override fun hashCode(): Int {
        // Combines the same fields that equals compares, with a multiplier of 17. A null provider
        // ID, sampling rate hint or latency contributes 0.
        var result = id.hashCode()
        result = 17 * result + (inputProviderID?.hashCode() ?: 0)
        result = 17 * result + inputDeviceID.hashCode()
        result = 17 * result + (samplingRateHint ?: 0)
        result = 17 * result + (latency ?: 0)
        result = 17 * result + _channels.hashCode()
        return result
    }

    /**
     * @suppress
     */
    override fun resolveId(): Identifier {
        // Channel IDs are appended in list order, so the same channels added in a different order
        // give a different ID.
        identifierBuilder.begin("SensorChannelsContext")
        _channels.forEach { sensorChannel ->
            identifierBuilder.append(sensorChannel.id)
        }
        // A missing hint or latency is appended as empty text rather than skipped.
        identifierBuilder.append(samplingRateHint?.let { it.toString() } ?: "")
        identifierBuilder.append(latency?.let { it.toString() } ?: "")
        identifierBuilder.append(inputProviderID)
        identifierBuilder.append(inputDeviceID)
        return identifierBuilder.build()
    }

    companion object {

        /**
         * Every instance of this class shares this one builder when resolving its ID.
         */
        private val identifierBuilder = IdentifierBuilder()

        /**
         * Creates a default sensor channels context along with
         * all available sensors channels.
         *
         * @param inkInputProviderID The artifact generator ID
         * @param inputDeviceID The input device ID
         * @param samplingRateHint A sampling rate hint for all sensor channels
         * @param latency A latency hint for all sensor channels
         *
         * @return A full default [SensorChannelsContext]
         */
        fun createDefault(
            inkInputProviderID: Identifier,
            inputDeviceID: Identifier,
            latency: Int? = null,
            samplingRateHint: Int? = null
        ): SensorChannelsContext {
            // Arguments are passed in the constructor's order: samplingRateHint before latency.
            // This factory's own parameters list latency first, so named arguments avoid swapping
            // them.
            return SensorChannelsContext(
                inkInputProviderID,
                inputDeviceID,
                listOf(
                    SensorChannel(
                        "will://input/3.0/channel/X",
                        InkSensorMetricType.LENGTH,
                        ScalarUnit.DIP,
                        0f,
                        0f,
                        2
                    ),
                    SensorChannel(
                        "will://input/3.0/channel/Y",
                        InkSensorMetricType.LENGTH,
                        ScalarUnit.DIP,
                        0f,
                        0f,
                        2
                    ),
                    SensorChannel(
                        "will://input/3.0/channel/Timestamp",
                        InkSensorMetricType.TIME,
                        ScalarUnit.MILLISECOND,
                        0f,
                        0f,
                        0
                    ),
                    SensorChannel(
                        "will://input/3.0/channel/Pressure",
                        InkSensorMetricType.NORMALIZED,
                        ScalarUnit.NORMALIZED,
                        0f,
                        0f,
                        2
                    ),
                    SensorChannel(
                        "will://input/3.0/channel/RadiusX",
                        InkSensorMetricType.LENGTH,
                        ScalarUnit.DIP,
                        0f,
                        0f,
                        2
                    ),
                    SensorChannel(
                        "will://input/3.0/channel/Altitude",
                        InkSensorMetricType.ANGLE,
                        ScalarUnit.RADIAN,
                        0f,
                        0f,
                        2
                    ),
                    SensorChannel(
                        "will://input/3.0/channel/Azimuth",
                        InkSensorMetricType.ANGLE,
                        ScalarUnit.RADIAN,
                        0f,
                        0f,
                        2
                    )
                ),
                samplingRateHint,
                latency
            )
        }

        /**
         * Creates a default simple sensor channels context along with
         * supported sensors channels.
         *
         * @param inkInputProviderID The artifact generator ID
         * @param inputDeviceID The input device ID
         * @param samplingRateHint A sampling rate hint for all sensor channels
         * @param latency A latency hint for all sensor channels
         *
         * @return A simple default [SensorChannelsContext]
         */
        internal fun createSimple(
            inkInputProviderID: Identifier,
            inputDeviceID: Identifier,
            latency: Int? = null,
            samplingRateHint: Int? = null
        ): SensorChannelsContext {
            // X, Y and Timestamp are exactly the channels that SensorContext needs: Timestamp is
            // mandatory, and X plus Y let the context become the default.
            return SensorChannelsContext(
                inkInputProviderID,
                inputDeviceID,
                listOf(
                    SensorChannel(
                        "will://input/3.0/channel/X",
                        InkSensorMetricType.LENGTH,
                        ScalarUnit.DIP,
                        0f,
                        0f,
                        2
                    ),
                    SensorChannel(
                        "will://input/3.0/channel/Y",
                        InkSensorMetricType.LENGTH,
                        ScalarUnit.DIP,
                        0f,
                        0f,
                        2
                    ),
                    SensorChannel(
                        "will://input/3.0/channel/Timestamp",
                        InkSensorMetricType.TIME,
                        ScalarUnit.MILLISECOND,
                        0f,
                        0f,
                        0
                    )
                ),
                samplingRateHint,
                latency
            )
        }
    }
}

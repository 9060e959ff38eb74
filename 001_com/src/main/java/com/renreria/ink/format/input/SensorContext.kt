package com.renreria.ink.format.input

import com.renreria.ink.format.util.IdentifierBuilder
import com.renreria.ink.model.IdentifiableImpl
import com.renreria.ink.model.Identifier

/**
 * The sensor context contains a collection of [SensorChannelsContext]s. A set
 * of channels to be used when producing stroke paths (a "default context")
 * is marked as such.
 */
class SensorContext : IdentifiableImpl() {

    internal val _sensorChannelsContexts = ArrayList<SensorChannelsContext>()

    /**
     * Only addSensorChannelsContext sets this, and nothing here ever clears it once it is set.
     */
    var defaultSensorChannelsContext: SensorChannelsContext? = null
        private set

    /**
     * Whether the sensor context has a default channel context set.
     */
    val hasDefaultSensorChannelsContext: Boolean
        get() = defaultSensorChannelsContext != null

    /**
     * Adds a sensorChannelsContext to the input context and designates
     * it as default, provided that the latter contains *at least* the
     * channels of [defaultSensorChannelGroupChannelTypes]
     *
     * @param sensorChannelsContext The sensorChannelsContext to be added
     */
    fun addSensorChannelsContext(sensorChannelsContext: SensorChannelsContext) {

        /* Check that the new sensor channels context contains a
         * Timestamp channel, assumed mandatory. */
        val hasMandatorySensorChannelGroupType = sensorChannelsContext._channels.any {
            // Only the first entry of the mandatory list is checked; the list holds just the
            // Timestamp type.
            it.typeURI == mandatorySensorChannelGroupChannelTypes[0]
        }
        // Rejected before any state changes, so a failed add leaves this context untouched.
        if (!hasMandatorySensorChannelGroupType)
            throw Exception("Sensor channels context is missing mandatory sensor channels!")
        sensorChannelsContext._channels.firstOrNull { allSensorChannelsMap.containsKey(it.id) }?.let {
            throw Exception("Sensor channel id ${it.id} already exists!")
        }

        /* Check that the new SensorChannelsContext can be set as
         * the default context or there is no default SensorChannelsContext. */
        val defaultChannels = sensorChannelsContext._channels.toList().filter {
            it.typeURI == defaultSensorChannelGroupChannelTypes[0] ||
                    it.typeURI == defaultSensorChannelGroupChannelTypes[1]
        }
        val defaultChannelCount = defaultChannels.size

        // With no default yet, a context holding both X and Y becomes the default. A context
        // holding only one of them throws. A context with neither is added as a non-default. Once
        // a default exists, any further context holding both throws.
        if (defaultSensorChannelsContext == null &&
            defaultChannelCount == defaultSensorChannelGroupChannelTypes.size
        ) {
            defaultSensorChannelsContext = sensorChannelsContext
        } else if (defaultSensorChannelsContext == null &&
            defaultChannelCount > 0 && defaultChannelCount < defaultSensorChannelGroupChannelTypes.size
        )
            throw Exception("The sensor channels context has insufficient channels to become the default context!")
        else if (defaultSensorChannelsContext != null &&
            defaultChannelCount == defaultSensorChannelGroupChannelTypes.size
        )
            throw Exception("Default sensor channels context is already set!")

        _sensorChannelsContexts.add(sensorChannelsContext)
        addSensorChannelsToMap(sensorChannelsContext._channels)
        // The ID is built from the contained contexts, so it has to be resolved again after an
        // add.
        invalidateId()
    }

    /**
     * All sensor channels groups encoded in this context.
     */
    val sensorChannelsContexts: List<SensorChannelsContext>
        get() = _sensorChannelsContexts.toList()

    /**
     * Checks if the input context contains a specific sensor channels context.
     *
     * @param sensorChannelsContext The sensorChannelsContext to check
     *
     * @return true if this SensorContext contains the input
     * sensorChannelsContext, false otherwise
     */
    fun containsSensorChannelsContext(sensorChannelsContext: SensorChannelsContext): Boolean {
        // Matches by ID, not by equals.
        return _sensorChannelsContexts.any { it.id == sensorChannelsContext.id }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        return (id == (other as SensorContext).id
                && _sensorChannelsContexts == other._sensorChannelsContexts)
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 17 * result + _sensorChannelsContexts.hashCode()
        return result
    }

    internal fun getSensorChannel(id: Identifier): SensorChannel {
        // Throws rather than returning null when the ID is unknown.
        return allSensorChannelsMap[id] ?: throw Exception("The input context does not contain a sensor channel with Id $id!")
    }

    private val allSensorChannelsMap = HashMap<Identifier, SensorChannel>()

    private fun addSensorChannelsToMap(sensorChannels: Collection<SensorChannel>) {
        sensorChannels.forEach {
            // A channel ID may appear only once across all contexts added here.
            if (allSensorChannelsMap.containsKey(it.id))
                throw Exception("Sensor channel id ${it.id} already exists!")
            allSensorChannelsMap[it.id] = it
        }
    }

    override fun resolveId(): Identifier {
        identifierBuilder.begin("SensorContext")
        // Contexts are appended in the order they were added.
        _sensorChannelsContexts.forEach { identifierBuilder.append(it.id) }
        return identifierBuilder.build()
    }

    companion object {

        private val identifierBuilder = IdentifierBuilder()

        /**
         * The types that compose a "mandatory" sensor channels context.
         */
        private val mandatorySensorChannelGroupChannelTypes = listOf(
            "will://input/3.0/channel/Timestamp"
        )

        /**
         * The types that compose a "default" sensor channels context.
         */
        private val defaultSensorChannelGroupChannelTypes = listOf(
            "will://input/3.0/channel/X",
            "will://input/3.0/channel/Y"
        )
    }
}

package com.renreria.ink.format.input

import com.renreria.ink.format.util.IdentifierBuilder
import com.renreria.ink.model.IdentifiableImpl
import com.renreria.ink.model.Identifier

/**
 * This entity describes a physical and logical background of the data collection process.
 * @property[environmentId] the id of the Environment.
 * @property[sensorContextId] the id of the SensorContext.
 */
data class InputContext(val environmentId: Identifier, val sensorContextId: Identifier): IdentifiableImpl() {

    /**
     * This replaces the equals generated for the data class, so the id is compared as well as both
     * fields.
     */
    override fun equals(other: Any?) : Boolean {
        if (other == null) {
            return false
        }
        other as InputContext

        return id == other.id &&
                environmentId == other.environmentId &&
                sensorContextId == other.sensorContextId
    }

    /**
     * Hashes are mixed as 17 * (17 * id + environment) + sensorContext, matching the fields
     * compared in equals.
     */
    override fun hashCode() = 17 * (17 * id.hashCode() + environmentId.hashCode()) + sensorContextId.hashCode()

    /**
     * Both inputs are vals, so the id depends only on values fixed at construction.
     */
    override fun resolveId(): Identifier {
        identifierBuilder.begin("InputContext")
        identifierBuilder.append(environmentId)
        identifierBuilder.append(sensorContextId)
        return identifierBuilder.build()
    }

    companion object {
        private val identifierBuilder = IdentifierBuilder()
    }
}

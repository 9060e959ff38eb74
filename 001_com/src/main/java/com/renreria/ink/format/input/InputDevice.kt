package com.renreria.ink.format.input

import com.renreria.ink.format.util.IdentifierBuilder
import com.renreria.ink.format.util.Sealable
import com.renreria.ink.model.IdentifiableImpl
import com.renreria.ink.model.Identifier

/**
 * The InputDevice describes the device that produced the input; its id is derived from its
 * properties.
 */
class InputDevice : IdentifiableImpl(), Sealable {

    internal var properties: HashMap<String, String> = hashMapOf()

    /**
     * Add a property to the InputDevice.
     * @param [key] the key of the property.
     * @param [value] the value of the property.
     */
    fun putProperty(key: String, value: String) {
        checkSeal()
        properties[key] = value
        invalidateId()
    }

    private var sealedFlag: Boolean = false

    override fun isSealed(): Boolean = sealedFlag

    override fun seal() {
        sealedFlag = true
    }

    override fun equals(other: Any?): Boolean {
        if (other !is InputDevice) return false
        return id == other.id && properties == other.properties
    }

    override fun hashCode() = 17 * id.hashCode() + properties.hashCode()

    override fun resolveId(): Identifier {
        identifierBuilder.begin("InputDevice")
        identifierBuilder.append(properties)
        return identifierBuilder.build()
    }

    private fun checkSeal() {
        if (sealedFlag) {
            throw IllegalAccessError("The ${InputDevice::class.java.simpleName} with id: $id is sealed and cannot be modified.")
        }
    }

    companion object {
        private val identifierBuilder = IdentifierBuilder()
    }
}

package com.renreria.ink.format.input

import com.renreria.ink.format.util.IdentifierBuilder
import com.renreria.ink.format.util.Sealable
import com.renreria.ink.model.IdentifiableImpl
import com.renreria.ink.model.Identifier

/**
 * The Environment is used to describe the environment of the input.
 */
class Environment : IdentifiableImpl(), Sealable {

    internal var properties: HashMap<String, String> = hashMapOf()

    /**
     * Add a property to the Environment.
     * @param [key] the key of the property.
     * @param [value] the value of the property.
     */
    fun putProperty(key: String, value: String) {
        // The check runs before the write, so a sealed Environment is left unchanged when the call
        // throws.
        checkSeal()
        properties[key] = value
        // The id is built from the properties, so every change calls invalidateId.
        invalidateId()
    }

    /**
     * Returns the property with the given [key].
     */
    fun getProperty(key: String): String? {
        return properties[key]
    }

    /**
     * Returns 'true' if there is a property for the specified [key].
     */
    fun containsProperty(key: String): Boolean {
        return properties.containsKey(key)
    }

    /**
     * Adds all properties from the specified [properties].
     */
    fun putAll(properties: Map<String, String>) {
        checkSeal()
        this.properties.putAll(properties)
        invalidateId()
    }

    /**
     * Returns a map of all properties.
     */
    fun getAll(): Map<String, String> {
        // This returns a new map, so callers cannot change the properties through it.
        return properties.toMap()
    }

    private var sealedFlag: Boolean = false

    override fun isSealed(): Boolean {
        return sealedFlag
    }

    /**
     * Sealing is one way here, since nothing shown clears the flag.
     */
    override fun seal() {
        sealedFlag = true
    }

    override fun equals(other: Any?) : Boolean {
        if (other == null) {
            return false
        }
        other as Environment

        return id == other.id &&
                properties == other.properties
    }

    override fun hashCode() = 17 * id.hashCode() + properties.hashCode()

    override fun resolveId() : Identifier {
        // The id depends only on the properties, so two environments with equal properties resolve
        // their ids from the same input.
        identifierBuilder.begin("Environment")
        identifierBuilder.append(properties)
        return identifierBuilder.build()
    }

    private fun checkSeal() {
        if (sealedFlag) {
            throw IllegalAccessError("The ${Environment::class.java.simpleName} with id: $id is sealed and cannot be modified.")
        } 
    }

    companion object {
        private val identifierBuilder = IdentifierBuilder()
    }
}

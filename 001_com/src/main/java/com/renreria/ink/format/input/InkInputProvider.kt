package com.renreria.ink.format.input

import com.renreria.ink.format.enums.InkInputType
import com.renreria.ink.format.util.IdentifierBuilder
import com.renreria.ink.format.util.Sealable
import com.renreria.ink.model.IdentifiableImpl
import com.renreria.ink.model.Identifier
import java.util.Locale

/**
 * This class is used to describe input providers.
 * @property[type] an instance of [InkInputType].
 */
class InkInputProvider(
    val type: InkInputType) : IdentifiableImpl(), Sealable {
    internal var properties: HashMap<String, String> = hashMapOf()

    /**
     * Add a property to the InkInputProvider.
     * @param [key] the key of the property.
     * @param [value] the value of the property.
     */
    fun putProperty(key: String, value: String) {
        // The check runs first, so a sealed provider keeps its properties when the call throws
        // IllegalAccessError.
        checkSeal()
        properties[key] = value
        // The id covers the type and the properties, so any change to the properties calls
        // invalidateId.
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
        // This returns a new map, so edits made to it never reach the provider.
        return properties.toMap()
    }

    private var sealedFlag: Boolean = false

    override fun isSealed(): Boolean {
        return sealedFlag
    }

    override fun seal() {
        sealedFlag = true
    }

    override fun equals(other: Any?) : Boolean {
        if (other == null) {
            return false
        }
        other as InkInputProvider

        return id == other.id &&
                type == other.type &&
                properties == other.properties
    }

    /**
     * The hashes are mixed in order: id 1, type 2 and properties 3 give 17 * (17 * 1 + 2) + 3 =
     * 326.
     */
    override fun hashCode() = 17 * (17 * id.hashCode() + type.hashCode()) + properties.hashCode()

    override fun resolveId(): Identifier {
        identifierBuilder.begin("InkInputProvider")
        // The type goes in by its enum name, so the id is built from the type name followed by the
        // properties.
        identifierBuilder.append(type.toString().uppercase(Locale.getDefault()))
        identifierBuilder.append(properties)
        return identifierBuilder.build()
    }

    private fun checkSeal() {
        if (isSealed()) {
            throw IllegalAccessError(
                    "The ${InkInputProvider::class.java.simpleName} with Id: $id is sealed and cannot be modified.")
        }
    }

    companion object {
        private val identifierBuilder = IdentifierBuilder()
    }
}

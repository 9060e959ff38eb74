/*
 * Keeps five insertion-ordered maps, one per kind of input item. All of them are filled through
 * one private put, which rejects a repeated id and then seals and stores the item. Only input
 * contexts and sensor contexts have public lookups by id. Equality and hashing take all five maps
 * together.
 */
package com.renreria.ink.format.input

import com.renreria.ink.format.util.Sealable
import com.renreria.ink.model.Identifier

/**
 * Holds the input configuration of a model, each kind keyed by id. Items with properties are
 * sealed when added, since their ids are derived from those properties.
 */
class InputContextRepository {

    internal val inputContexts = LinkedHashMap<Identifier, InputContext>()
    internal val inkInputProviders = LinkedHashMap<Identifier, InkInputProvider>()
    internal val inputDevices = LinkedHashMap<Identifier, InputDevice>()
    internal val environments = LinkedHashMap<Identifier, Environment>()
    internal val sensorContexts = LinkedHashMap<Identifier, SensorContext>()

    /**
     * This is true only when all five maps are empty; a single held item of any kind makes it
     * false.
     */
    val isEmpty: Boolean
        get() = inputContexts.isEmpty() && inkInputProviders.isEmpty() && inputDevices.isEmpty() &&
                environments.isEmpty() && sensorContexts.isEmpty()

    /** Each add throws IllegalArgumentException when an item with the same id is already held. */
    fun add(inputContext: InputContext) = put(inputContexts, inputContext.id, inputContext)

    fun add(inkInputProvider: InkInputProvider) = put(inkInputProviders, inkInputProvider.id, inkInputProvider)

    fun add(inputDevice: InputDevice) = put(inputDevices, inputDevice.id, inputDevice)

    fun add(environment: Environment) = put(environments, environment.id, environment)

    fun add(sensorContext: SensorContext) = put(sensorContexts, sensorContext.id, sensorContext)

    fun getInputContext(id: Identifier): InputContext? = inputContexts[id]

    fun getSensorContext(id: Identifier): SensorContext? = sensorContexts[id]

    private fun <T : Any> put(map: MutableMap<Identifier, T>, id: Identifier, item: T) {
        // The duplicate check runs before sealing, so a rejected item stays unsealed. Sealing
        // before the store keeps the key valid, because a sealed item such as InputDevice refuses
        // putProperty, which would reset its derived id.
        require(!map.containsKey(id)) { "${item::class.java.simpleName} with id $id already exists." }
        (item as? Sealable)?.seal()
        map[id] = item
    }

    override fun equals(other: Any?): Boolean {
        if (other !is InputContextRepository) return false
        return inputContexts == other.inputContexts && inkInputProviders == other.inkInputProviders &&
                inputDevices == other.inputDevices && environments == other.environments &&
                sensorContexts == other.sensorContexts
    }

    /**
     * Hashes the same five maps that equals compares, in the same order, so equal repositories
     * hash alike.
     */
    override fun hashCode(): Int = listOf(inputContexts, inkInputProviders, inputDevices, environments, sensorContexts).hashCode()
}

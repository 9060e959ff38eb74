package com.renreria.ink.format.migration

import com.renreria.ink.format.tree.nodes.Node
import com.renreria.ink.model.Identifier

/**
 * Contains a reference to the transformation context, which will be used by other transformations.
 */
class MigrationContext {

    /**
     * Map of old identifiers mapped to the new identifier
     */
    val replacedIdentifiersMap: HashMap<String, Identifier> = HashMap()

    /**
     * Map of old view names mapped to the new view name
     */
    val replacedViewNames: HashMap<String, String> = HashMap()

    /**
     * Map of (Item record id, Item node) pairs, collected during migration
     */
    internal val recordIdToNodeMap: HashMap<String, Node> = HashMap()

    /**
     * Merges [MigrationContext] provided as parameter with current context
     */
    fun merge(other: MigrationContext) {
        // On duplicate keys, entries from the other context overwrite this one's. Nothing is
        // cleared, so repeated merges accumulate.
        this.replacedIdentifiersMap.putAll(other.replacedIdentifiersMap)
        this.replacedViewNames.putAll(other.replacedViewNames)
        this.recordIdToNodeMap.putAll(other.recordIdToNodeMap)
    }
}

package com.renreria.ink.format.migration

import com.renreria.ink.model.Identifier

class MigrationStats {

    /**
     * Map of legacy node URIs to the new node URIs that replace them.
     */
    var modifiedNodeUris: HashMap<String, String> = HashMap()

    /**
     * In the 3.0.0 migration, these are the context's own map instances.
     */
    var replacedViewNames: HashMap<String, String> = HashMap()

    var replacedIdentifiersMap: HashMap<String, Identifier> = HashMap()
}

/*
 * Migrates a model in place by rewriting knowledge-graph node URIs. migrate copies the context's
 * replaced identifier and view-name maps into the result; these are the context's own HashMap
 * objects, not copies. For each record id in the context it builds a legacy URI with
 * URIBuilder3_0. Where that differs from the mapped node's current URI, it records the pair in
 * modifiedNodeUris. replaceEntities then rewrites every statement whose subject or object is a
 * recorded legacy URI and returns the same stats object.
 */
package com.renreria.ink.format.migration

import com.renreria.ink.Log
import com.renreria.ink.format.InkModel
import com.renreria.ink.format.semantics.SemanticTriple
import com.renreria.ink.format.util.URIBuilder3_0

internal class InkModelMigrator3_0_0 : InkModelMigrator {

    private var DEBUG = false

    override fun migrate(model: InkModel, migrationContext: MigrationContext): MigrationStats {
        Log.d("[InkModelMigrator3_0_0] Starting migration...")
        val res = MigrationStats()
        val uriBuilder30 = URIBuilder3_0()
        val replacedNamesMap = migrationContext.replacedViewNames
        for (entry in replacedNamesMap) {
            Log.d("[InkModelMigrator3_0_0] Replaced view name: ${entry.key} => ${entry.value}")
        }
        res.replacedIdentifiersMap = migrationContext.replacedIdentifiersMap
        res.replacedViewNames = migrationContext.replacedViewNames

        // create migrated uris
        val nodeMap = migrationContext.recordIdToNodeMap
        for (entry in nodeMap) {
            val legacyUri = uriBuilder30.buildNodeURI(entry.key)
            // Only differing URIs are recorded, so nodes whose URI is unchanged leave their
            // statements untouched.
            if (legacyUri != entry.value.uri) {
                res.modifiedNodeUris[legacyUri] = entry.value.uri
            }
        }

        // replace the entities uris
        replaceEntities(model, res.modifiedNodeUris)
        return res
    }

    /**
     * Replacements and removals are gathered into separate lists while iterating, and the graph is
     * changed only after the loop ends.
     */
    private fun replaceEntities(inkModel: InkModel, entities: HashMap<String, String>) {
        val newStatements = ArrayList<SemanticTriple>()
        val statementsToDelete = ArrayList<SemanticTriple>()
        for (statement in inkModel.knowledgeGraph.statements) {
            val subjReplacement = entities[statement.subj]
            val objReplacement = entities[statement.obj]
            // The predicate is kept as is; for example, a legacy subject "a" mapped to "b" with an
            // unmapped object gives the triple (b, pred, obj).
            if (subjReplacement != null || objReplacement != null) {

                val subjStr = subjReplacement ?: statement.subj
                val objStr = objReplacement ?: statement.obj

                val newStatement = SemanticTriple(subjStr, statement.pred, objStr)
                newStatements.add(newStatement)
                statementsToDelete.add(statement)
                Log.d("[InkModelMigrator3_0_0] Replace: $statement with $newStatement")
            }
        }
        inkModel.knowledgeGraph.removeAll(statementsToDelete)
        inkModel.knowledgeGraph.addAll(newStatements)
    }
}

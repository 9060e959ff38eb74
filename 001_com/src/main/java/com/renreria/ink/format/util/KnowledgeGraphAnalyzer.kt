package com.renreria.ink.format.util

import com.renreria.ink.Log
import com.renreria.ink.format.InkModel
import com.renreria.ink.format.semantics.SemanticTriple
import com.renreria.ink.format.semantics.Syntax
import com.renreria.ink.model.Identifier
import java.util.UUID

/*
    Tool around a knowledge graph - helps handle its cleanup
 */
class KnowledgeGraphAnalyzer(val inkModel: InkModel, val externalModelId: UUID? = null) {

    private var DEBUG = false

    companion object {
        val ignoreEntityTypesDuringUsageCheck = listOf(EntityType.NODE, EntityType.STROKE, EntityType.NODE_3_0)
        /**
         * Each pattern is paired with the regex group index that holds the entity's internal id.
         * Index 0 is the whole match, and -1 means the whole URI is the id. For example, in
         * "uim:stroke/<model-id>/<id>", group 2 is "/<model-id>" and group 4 is "<id>".
         */
        // Checked in this order: a bare "uim:node/<uuid>" also matches the NODE pattern, and is
        // the 3.0 form.
        val uimThingChecks: HashMap<EntityType, List<Pair<Regex, Int>>> = linkedMapOf(
                EntityType.NODE_3_0 to listOf(
                        Pair(
                                Regex("^(uim:node)(/[a-zA-Z0-9-]{36})$"),
                                -1 //UIM URI IS NODE INTERNAL ID
                        )
                ),
                EntityType.NODE to listOf(
                        Pair(
                                Regex("^(uim:node)(/[a-zA-Z0-9-]{36})?(/[a-zA-Z0-9-_]{1,})?(/)([a-zA-Z0-9-]{36})(#chunk=[0-9]+,[0-9]+)?$"),
                                0
                        )
                ),
                EntityType.STROKE to listOf(
                        Pair(
                                Regex("^(uim:stroke)(/[a-zA-Z0-9-]{36})?(/)([a-zA-Z0-9-]{36})$"),
                                4
                        )
                ),
                EntityType.NAMED_ENTITY to listOf(
                        Pair(
                                Regex("^(uim:ne)(/[a-zA-Z0-9-]{36})?(/)([a-zA-Z0-9-]{36})$"),
                                0
                        )
                )
        )
    }

    enum class EntityType {
        STROKE,
        NODE,
        NODE_3_0,
        NAMED_ENTITY,
        UNKNOWN
    }

    /**
     * One subject URI of the knowledge graph, with its triples and its links to other subjects in
     * both directions; analyze fills the lists and entityInstance in place.
     */
    data class Entity(
            val entityUri: String,
            val type: EntityType,
            var ontologyType: String? = null,
            val internalEntityId: String? = null,
            val externalModelId: String? = null,
            val isGloballyUnique: Boolean = false,
            val belongsToCurrentModel: Boolean = false,
            var entityInstance: Any? = null,
            val triples: MutableList<SemanticTriple> = mutableListOf(),
            val referencedEntities: MutableList<Entity> = mutableListOf(),
            val referencedByEntities: MutableList<Entity> = mutableListOf()) {
        internal fun printDebugInfo(prefix: String = "") {
            Log.d("[KnowledgeGraphAnalyzer]$prefix---")
            Log.d("[KnowledgeGraphAnalyzer]EntityUri: $entityUri")
            Log.d("[KnowledgeGraphAnalyzer]Type: $type")
            Log.d("[KnowledgeGraphAnalyzer]OntologyType: $ontologyType")
            Log.d("[KnowledgeGraphAnalyzer]InternalEntityId: $internalEntityId")
            Log.d("[KnowledgeGraphAnalyzer]ExternalModelId: $externalModelId")
            Log.d("[KnowledgeGraphAnalyzer]EntityInstance: $entityInstance")
            Log.d("[KnowledgeGraphAnalyzer]IsGloballyUnique: $isGloballyUnique")
            Log.d("[KnowledgeGraphAnalyzer]BelongsToCurrentModel: $belongsToCurrentModel")
            Log.d("[KnowledgeGraphAnalyzer]ReferencedEntities: ${referencedEntities.size}")
        }
    }

    /**
     * Holds the result of one analyze pass, keyed by subject URI.
     */
    class AnalysisResult {

        val entities = HashMap<String, Entity>()

    }

    /**
     * Classifies a URI by trying each pattern in uimThingChecks in insertion order and pulls out
     * the internal id and model id. A URI that matches nothing comes back as UNKNOWN with default
     * fields, so belongsToCurrentModel is false and analyze never resolves an instance for it.
     * Example: "uim:stroke/<m>/<id>" gives STROKE, internal id "<id>", model id "<m>" and
     * isGloballyUnique true.
     */
    fun determineEntityBasedOnUri(uri: String): Entity {
        var entityType: EntityType = EntityType.UNKNOWN
        var usedRegex: Regex? = null
        var internalEntityIdMatchIndex: Int = 0
        var isGloballyUnique = false
        // The first matching check decides the entity type
        search@ for ((type, regexes) in uimThingChecks) {
            for ((regex,idIdx) in regexes) {
                if (regex.matches(uri)) {
                    entityType = type
                    usedRegex = regex
                    internalEntityIdMatchIndex = idIdx
                    break@search
                }
            }
        }

        if (entityType != EntityType.UNKNOWN) {
            var internalEntityId: String? = null
            var modelId: String? = null
            // For the 3.0 form the whole URI is the id and no model id is extracted, so such
            // entities always count as belonging to the current model.
            if(internalEntityIdMatchIndex == -1) {
                internalEntityId = uri
            } else {
                val matches = usedRegex?.matchEntire(uri)
                // The id is taken only when no further match follows this full match.
                if (matches != null && matches.next() == null) {
                    val groups = matches.groups
                    // NODE has 7 groups and STROKE and NAMED_ENTITY have 5, so the indexes 0 and 4
                    // in uimThingChecks always fall in range.
                    if (internalEntityIdMatchIndex < groups.size) {
                        internalEntityId = groups[internalEntityIdMatchIndex]!!.value
                        // Group 2 is the optional "/<model-id>" segment in every multi-group
                        // pattern; it is null or empty when the URI omits it.
                        if (groups.size > 2) {
                            val modelSegment = groups[2]?.value ?: ""
                            if (modelSegment.length > 1) {
                                // Strip the separator
                                modelId = modelSegment.substring(1)
                            }
                        }
                    }
                }
            }
            isGloballyUnique = modelId != null
            // A URI without a model id counts as local. A URI with one counts as local only when
            // it equals externalModelId, so with no externalModelId any model-qualified URI is
            // foreign.
            val belongsToCurrentModel = modelId == null ||  modelId == externalModelId?.toString()
            return Entity(uri, entityType, null, internalEntityId, modelId, isGloballyUnique, belongsToCurrentModel)
        }
        return Entity(uri, entityType)
    }

    /**
     * Guards the cleanup and print methods, which read stats and need analyze to have run.
     */
    private fun assertAnalyzed() {
        if(stats == null) throw IllegalStateException("[AssertAnalyzed] Call Analyze() method first.")
    }

    /**
     * Null until analyze runs; each analyze call replaces it with a fresh result.
     */
    var stats: AnalysisResult? = null

    /**
     * Deletes graph statements about local NODE or STROKE subjects whose instance analyze could
     * not find, and about every NODE_3_0 subject whether it resolved or not.
     */
    fun cleanupInternals() {
        assertAnalyzed()
        val resolvedEntities = stats!!.entities
        val subjectsToBeRemoved = mutableListOf<String>()
        for(entity in resolvedEntities.values) {
            when (entity.type) {
                EntityType.NODE, EntityType.STROKE -> {
                    // Foreign entities are kept even without an instance, because analyze never
                    // looks them up.
                    if(entity.belongsToCurrentModel && entity.entityInstance == null && !subjectsToBeRemoved.contains(entity.entityUri))
                        subjectsToBeRemoved.add(entity.entityUri)
                }
                EntityType.NODE_3_0 -> {
                    subjectsToBeRemoved.add(entity.entityUri)
                }
                else -> {}
            }
        }
        Log.d("[KnowledgeGraphAnalyzer][CleanupInternals] To be removed: ${subjectsToBeRemoved.size}")
        if(subjectsToBeRemoved.size > 0) {
            // The first call passes the URI list alone; the second passes it as the third argument
            // with the first two null. Together they drop statements that name these URIs in
            // either position.
            inkModel.knowledgeGraph.remove(subjectsToBeRemoved)
            inkModel.knowledgeGraph.remove(null, null, subjectsToBeRemoved)
            // Re-analyzes only when something was removed, so stats match the trimmed graph.
            this.analyze()
        }
    }

    /**
     * Builds the entity map in three passes that must run in this order: group triples by subject,
     * resolve local instances, then link entities and read their ontology type.
     */
    fun analyze(): AnalysisResult {
        val res = AnalysisResult()
        for(knowledgeTriple in inkModel.knowledgeGraph.statements) {
            // An entity is created only for URIs that appear as a subject, so a URI used only as
            // an object never gets an entry.
            if(!res.entities.containsKey(knowledgeTriple.subj)) {
                res.entities[knowledgeTriple.subj] = determineEntityBasedOnUri(knowledgeTriple.subj)
            }
            val entity = res.entities[knowledgeTriple.subj]!!
            // Duplicate statements are stored once per subject.
            if(!entity.triples.contains(knowledgeTriple)) {
                entity.triples.add(knowledgeTriple)
            }
        }

        for ((entityId, entity) in res.entities) {
            // Only local entities with an extracted id are resolved. Foreign and UNKNOWN ones keep
            // a null instance.
            if (entity.internalEntityId != null && entity.belongsToCurrentModel) {
                when (entity.type) {
                    EntityType.NODE, EntityType.NODE_3_0 -> {
                        // This yields null when the id is absent from the map, which later marks
                        // the entity for removal.
                        val node = inkModel.map[entity.internalEntityId]
                        entity.entityInstance = node
                    }
                    EntityType.STROKE -> {
                        // Searches the stroke list linearly, wrapping the id in Identifier to
                        // compare by value.
                        val stroke = inkModel.strokeRepository.data.firstOrNull { s -> s.id == Identifier(entity.internalEntityId) }
                        entity.entityInstance = stroke
                    }
                    else -> {
                    }
                }
            }
        }

        // Now that we have entities as actual instances we can create links between entities
        for(resolvedEntityEntry in res.entities) {
            val entity = resolvedEntityEntry.value
            for(triple in entity.triples) {
                // Objects that are not themselves subjects, such as literals or URIs never used as
                // a subject, are skipped and make no link.
                val referencedEntity = res.entities[triple.obj] ?: continue
                // The contains checks keep each link once even when several triples join the same
                // pair.
                if (!entity.referencedEntities.contains(referencedEntity)) {
                    entity.referencedEntities.add(referencedEntity)
                }
                if (!referencedEntity.referencedByEntities.contains(entity)) {
                    referencedEntity.referencedByEntities.add(entity)
                }
            }
            // The first triple whose predicate is the RDF type predicate or the shorthand "@" sets
            // ontologyType; any later type triples are ignored.
            val ontologyTypePred = entity.triples.firstOrNull { p -> p.pred == Syntax.CommonRDF.PredRdfHasType || p.pred == "@" }
            if(ontologyTypePred != null) {
                entity.ontologyType = ontologyTypePred.obj
            }
        }

        stats = res
        return res
    }

    /**
     * Logs every entity with a "[n/total]" prefix, for example "[1/5]".
     */
    fun printStats() {
        Log.d("[KnowledgeGraphAnalyzer][PrintStats]")
        // The header line is logged before the check, so it appears even when the check throws.
        assertAnalyzed()
        var idx = 0
        for ((entityId, entity) in stats!!.entities) {
            entity.printDebugInfo("[${++idx}/${stats!!.entities.size}]")
        }
    }

    /**
     * Removes local named entities that no other subject points at. It does not re-run analyze, so
     * stats still list the removed entities until analyze is called again.
     */
    fun cleanupUnusedEntities() {
        assertAnalyzed()
        val resolvedEntities = stats!!.entities
        val subjectsToBeRemoved = mutableListOf<String>()
        for((id, entity) in resolvedEntities) {
            if(entity.type == EntityType.NAMED_ENTITY) {
                // Purge unused entities
                if (entity.belongsToCurrentModel && entity.referencedByEntities.size == 0 && !subjectsToBeRemoved.contains(entity.entityUri)) {
                    // Cleanup entities that have no references
                    subjectsToBeRemoved.add(entity.entityUri)
                }
            }
        }
        Log.d("[KnowledgeGraphAnalyzer][CleanupUnusedEntities] To be removed: ${subjectsToBeRemoved.size}")
        if(subjectsToBeRemoved.size > 0) {
            inkModel.knowledgeGraph.remove(subjectsToBeRemoved)
            inkModel.knowledgeGraph.remove(null, null, subjectsToBeRemoved)
        }
    }
}

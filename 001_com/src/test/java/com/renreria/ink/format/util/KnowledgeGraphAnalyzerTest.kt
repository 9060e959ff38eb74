/*
 * Builds an ink model with one stroke node and a knowledge graph that mixes triples about that
 * node, its stroke and a named entity with triples about stale, legacy and unreferenced subjects.
 * It then checks which instances and types KnowledgeGraphAnalyzer resolves and what the graph
 * holds after its two cleanup passes. A second test checks how the shape of a node URI decides its
 * entity type and whether it belongs to the current model.
 */
package com.renreria.ink.format.util

import com.renreria.ink.FloatArrayList
import com.renreria.ink.PathPoint
import com.renreria.ink.PathPointLayout
import com.renreria.ink.Spline
import com.renreria.ink.format.InkModel
import com.renreria.ink.format.semantics.Syntax
import com.renreria.ink.format.tree.data.Stroke
import com.renreria.ink.format.tree.groups.StrokeGroupNode
import com.renreria.ink.format.tree.nodes.StrokeNode
import com.renreria.ink.format.util.KnowledgeGraphAnalyzer.EntityType
import com.renreria.ink.model.Identifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import java.util.UUID

class KnowledgeGraphAnalyzerTest {

    @Test
    fun analyzeThenCleanupDropsStaleLegacyAndUnusedEntities() {
        val model = InkModel()
        val stroke = Stroke(Identifier(), Spline(FloatArrayList.floatArrayListOf(0f, 0f, 1f, 1f, 2f, 0f, 3f, 1f), PathPointLayout(PathPoint.Property.X, PathPoint.Property.Y)))
        val node = StrokeNode(stroke)
        model.inkTree.root = StrokeGroupNode().apply { add(node) }

        // The random UUIDs keep these URIs from matching any node in the model, so only the shape
        // of each string decides its entity type.
        val word = "uim:ne/${UUID.randomUUID()}"
        val unused = "uim:ne/${UUID.randomUUID()}"
        // No node in the main tree has this id, and its triple is expected to be gone after
        // cleanup.
        val stale = "uim:node/main/${UUID.randomUUID()}"
        val legacy = "uim:node/${UUID.randomUUID()}"
        val strokeUri = "uim:stroke/${stroke.id.toUUIDString()}"
        model.knowledgeGraph.apply {
            add(node.uri, Syntax.Semantics.PRED_HAS_NAMED_ENTITY_DEFINITION, word)
            add(word, Syntax.CommonRDF.PredRdfHasType, Syntax.ContentSegmentation.TYPE_WORD)
            add(unused, Syntax.Semantics.PRED_HAS_LABEL, "nobody points here")
            add(stale, Syntax.Semantics.PRED_IS, word)
            add(legacy, Syntax.Semantics.PRED_IS, word)
            add(strokeUri, Syntax.Semantics.PRED_HAS_LABEL, "ink")
        }

        val analyzer = KnowledgeGraphAnalyzer(model)
        val entities = analyzer.analyze().entities
        assertSame(node, entities[node.uri]!!.entityInstance)
        assertSame(stroke, entities[strokeUri]!!.entityInstance)
        assertEquals(Syntax.ContentSegmentation.TYPE_WORD, entities[word]!!.ontologyType)
        // word is referenced from three subjects: the node, the stale URI and the legacy URI.
        assertEquals(3, entities[word]!!.referencedByEntities.size)

        // Internals are cleaned first and unused entities after; the checks below look only at the
        // state after both passes.
        analyzer.cleanupInternals()
        analyzer.cleanupUnusedEntities()
        assertEquals(setOf(node.uri, word, strokeUri), model.knowledgeGraph.map { it.subj }.toSet())
        // One triple per remaining subject, so word keeps just its type triple.
        assertEquals(3, model.knowledgeGraph.size)
    }

    @Test
    fun bareNodeUriIsAlwaysTheLegacyFormAndTreeNodeUrisAreNodes() {
        val analyzer = KnowledgeGraphAnalyzer(InkModel())
        val uuid = UUID.randomUUID()
        // Both patterns match the bare form; typing must not depend on map iteration order.
        assertEquals(EntityType.NODE_3_0, analyzer.determineEntityBasedOnUri("uim:node/$uuid").type)
        assertEquals(EntityType.NODE, analyzer.determineEntityBasedOnUri("uim:node/hwr/$uuid#chunk=0,3").type)
        // A random UUID placed before /main makes the URI count as outside the current model.
        val foreign = analyzer.determineEntityBasedOnUri("uim:node/${UUID.randomUUID()}/main/$uuid")
        assertEquals(false, foreign.belongsToCurrentModel)
    }
}

/*
 * Round-trips a model through the 3.0 encoder and the general decoder to check how a legacy file
 * is migrated. Knowledge graph subjects are rewritten to the tree-qualified node URI form, and a
 * legacy view name is mapped to the current one.
 */
package com.renreria.ink.format.migration

import com.renreria.ink.FloatArrayList
import com.renreria.ink.PathPoint
import com.renreria.ink.PathPointLayout
import com.renreria.ink.Spline
import com.renreria.ink.format.InkModel
import com.renreria.ink.format.rendering.PathPointProperties
import com.renreria.ink.format.rendering.Style
import com.renreria.ink.format.semantics.Syntax
import com.renreria.ink.format.serialization.Will3Codec
import com.renreria.ink.format.tree.InkTree
import com.renreria.ink.format.tree.ViewTree
import com.renreria.ink.format.tree.data.Stroke
import com.renreria.ink.format.tree.groups.StrokeGroupNode
import com.renreria.ink.format.tree.nodes.StrokeNode
import com.renreria.ink.model.Identifier
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.util.UUID

class InkModelMigratorTest {

    @Test
    fun legacyFileGetsNodeUrisAndViewNamesRewritten() {
        val model = InkModel()
        val stroke = Stroke(Identifier(), Spline(FloatArrayList.floatArrayListOf(0f, 0f, 1f, 1f, 2f, 0f, 3f, 1f), PathPointLayout(PathPoint.Property.X, PathPoint.Property.Y)),
            Style("app://brush/round", 1, PathPointProperties(size = 2f)))
        val group = StrokeGroupNode()
        model.inkTree.root = group
        group.add(StrokeNode(stroke))
        // The view uses the legacy handwriting name, which decoding must turn into
        // Syntax.CommonViews.HWR.
        val view = InkTree(model, Syntax.CommonViews.LEGACY_HWR)
        view.root = StrokeGroupNode().apply { add(StrokeNode(stroke)) }
        model.views.add(ViewTree(view))
        // 3.0 files name nodes "uim:node/<record id>"; a legacy URI with no node is dropped.
        model.knowledgeGraph.add("uim:node/${group.id}", Syntax.Semantics.PRED_HAS_LABEL, "group")
        model.knowledgeGraph.add("uim:node/${UUID.randomUUID()}", Syntax.Semantics.PRED_HAS_LABEL, "gone")

        // encode3_0_0 writes the older layout, so decode has to migrate the data rather than read
        // it as it stands.
        val bytes = ByteArrayOutputStream().also { Will3Codec.encode3_0_0(model, it) }.toByteArray()
        val decoded = Will3Codec.decode(bytes)

        // Only the group's triple survives, now keyed by the main tree's name and the UUID string
        // of the group's id.
        assertEquals(listOf("uim:node/main/${group.id.toUUIDString()}"), decoded.knowledgeGraph.map { it.subj })
        assertEquals(listOf(Syntax.CommonViews.HWR), decoded.views.map { it.name })
    }
}

package com.renreria.ink.format

import com.renreria.ink.format.input.InputContextRepository
import com.renreria.ink.format.rendering.BrushRepository
import com.renreria.ink.format.semantics.TripleStore
import com.renreria.ink.format.tree.InkTree
import com.renreria.ink.format.tree.ViewTree
import com.renreria.ink.format.tree.nodes.Node
import com.renreria.ink.format.tree.nodes.StrokeNode
import com.renreria.ink.math.Matrix3D

/**
 * The ink model: the main ink tree with its strokes, named views over them, brushes, the input
 * configuration with its sensor data, a knowledge graph and document properties.
 */
class InkModel {

    var properties: HashMap<String, String> = hashMapOf()

    var knowledgeGraph: TripleStore = TripleStore()

    var brushRepository: BrushRepository = BrushRepository()

    var inputConfiguration: InputContextRepository = InputContextRepository()

    /**
     * Every node registered in a tree of this model, by URI.
     */
    internal val map: MutableMap<String, Node> = hashMapOf()

    internal val strokeRepository = StrokeRepository()

    internal val sensorDataRepository = SensorDataRepository()

    internal val views = ViewsRepository(this)

    /**
     * The main ink tree; it starts without a root. A tree built before it is assigned here (as the
     * decoders do) registered its nodes as a side tree, so its strokes are added to the model now.
     */
    var inkTree: InkTree = InkTree(this, "main")
        set(value) {
            field = value
            value.root?.forEach { if (it is StrokeNode) strokeRepository.add(it.data) }
        }

    var unitScaleFactor: Float = 1f

    var transform: Matrix3D = Matrix3D()

    /**
     * Unregisters the nodes of a view, so their URIs can be used again.
     */
    internal fun deregisterViewNodes(view: ViewTree) {
        view.tree.root?.let { view.tree.unregisterSubtree(it) }
    }
}

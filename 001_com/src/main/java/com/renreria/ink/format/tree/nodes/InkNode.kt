package com.renreria.ink.format.tree.nodes

import com.renreria.ink.format.InkModel
import com.renreria.ink.model.Identifier

/**
 * A node carrying ink data; it is told when it enters or leaves a tree of the model, and whether
 * that tree is the model's main ink tree.
 */
abstract class InkNode internal constructor(id: Identifier) : Node(id) {

    internal abstract fun register(inkModel: InkModel, isMainTree: Boolean)

    internal abstract fun unregister(inkModel: InkModel, isMainTree: Boolean)
}

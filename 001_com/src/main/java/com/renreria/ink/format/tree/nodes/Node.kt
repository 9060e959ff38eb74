package com.renreria.ink.format.tree.nodes

import com.renreria.ink.format.tree.InkTree
import com.renreria.ink.format.tree.groups.GroupNode
import com.renreria.ink.model.IdentifiableImpl
import com.renreria.ink.model.Identifier

/**
 * A node of an ink tree.
 */
abstract class Node internal constructor(id: Identifier) : IdentifiableImpl(id) {

    /**
     * The group holding this node, or null for a root or a detached node.
     */
    var parent: GroupNode? = null
        internal set

    /**
     * The tree this node is registered in, or null while it is outside any tree.
     */
    var tree: InkTree? = null
        internal set

    /**
     * The node's URI in the knowledge graph: `uim:node/<tree name>/<uuid>`, followed by a
     * `#chunk=<from>,<to>` fragment for partial strokes. A node outside any tree has no tree name,
     * which is also the form of the 3.0 format.
     */
    val uri: String
        get() = "uim:node" + (tree?.let { "/${it.name}" } ?: "") + "/" + id.toUUIDString() + uriFragment

    internal open val uriFragment: String
        get() = ""
}

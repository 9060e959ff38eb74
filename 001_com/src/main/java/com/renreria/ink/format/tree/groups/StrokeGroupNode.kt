/*
 * A group that takes only stroke nodes and nested stroke groups, keeping each child's list entry,
 * parent link and its registration in the owning tree in step. A group is registered or
 * unregistered with its whole subtree. With no tree, only the list and the parent link change.
 */
package com.renreria.ink.format.tree.groups

import com.renreria.ink.format.tree.nodes.Node
import com.renreria.ink.format.tree.nodes.StrokeNode
import com.renreria.ink.math.Rect
import com.renreria.ink.model.Identifier

/**
 * Represents a group of Stroke nodes in the tree.
 */
class StrokeGroupNode public constructor(
        id: Identifier = Identifier(),
        boundingBox: Rect? = null
) : GroupNode(id, boundingBox) {

    public fun add(node: StrokeNode) {
        addImpl(node)
        tree?.registerNode(node)
    }

    public fun add(node: StrokeGroupNode) {
        addImpl(node)
        tree?.registerSubTree(node)
    }

    public fun remove(node: StrokeNode) {
        removeImpl(node)
        tree?.unregisterNode(node)
    }

    public fun remove(node: StrokeGroupNode) {
        removeImpl(node)
        tree?.unregisterSubtree(node)
    }

    private fun addImpl(node: Node) {
        _children += node
        node.parent = this
    }

    /**
     * Only the first element equal to node is removed, and the parent link is cleared even when
     * nothing matched.
     */
    private fun removeImpl(node: Node) {
        _children -= node
        node.parent = null
    }

}

/*
 * A node that owns an ordered list of child nodes and iterates over itself and all its descendants
 * in pre-order through PreOrderIterator. Equality and hashing use only the runtime class and id,
 * so two groups with the same class and id are equal even when their children differ.
 */
package com.renreria.ink.format.tree.groups

import com.renreria.ink.format.tree.iterators.PreOrderIterator
import com.renreria.ink.format.tree.nodes.Node
import com.renreria.ink.math.Rect
import com.renreria.ink.model.Identifier

/**
 * Represents a group node in the tree.
 */
abstract class GroupNode internal constructor(
    id: Identifier = Identifier(),
    public var boundingBox: Rect? = null
) : Node(id), Iterable<Node> {

    /**
     * Subclasses change this list directly and PreOrderIterator reads it; children returns a new
     * copy.
     */
    internal val _children = mutableListOf<Node>()

    /**
     * Return a lightweight copy List of all children
     */
    public val children: List<Node>
        get() = _children.toList()

    /**
     * Pre-order iteration.
     *
     * @see [PreOrderIterator]
     */
    override fun iterator(): Iterator<Node> {
        return PreOrderIterator(this)
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        return if (javaClass != other.javaClass) false else this.id == (other as GroupNode).id
    }

    override fun hashCode(): Int {
        return this.id.hashCode()
    }
}

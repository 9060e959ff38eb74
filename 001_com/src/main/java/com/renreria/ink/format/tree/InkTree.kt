package com.renreria.ink.format.tree

import com.renreria.ink.format.InkModel
import com.renreria.ink.format.semantics.SemanticTriple
import com.renreria.ink.format.semantics.Syntax
import com.renreria.ink.format.tree.groups.GroupNode
import com.renreria.ink.format.tree.nodes.InkNode
import com.renreria.ink.format.tree.nodes.Node
import com.renreria.ink.format.tree.nodes.StrokeNode

/**
 * A tree structure for the stroke data.
 *
 * In order to be part of the ink tree, ink nodes must be created with the purpose of
 * being part of this tree.
 *
 * Iterating over the ink tree will go through objects living in the scope of the tree,
 * so if some objects are detached from their tree and isolated on their own, then they won't be iterated through.
 */
class InkTree(
    val inkModel: InkModel,
    val name: String = "main"
) : Iterable<Node> {

    constructor(root: GroupNode, inkModel: InkModel, name: String = "main") : this(inkModel, name) {
        this.root = root
    }

    /**
     * The root of the ink tree.
     * This node represents the root of the properties and transformations of the ink tree.
     */
    var root: GroupNode? = null
        set(value) {
            if (root != null && root == inkModel.inkTree.root) {
                //TODO Remove this node from the ink root to maintain acyclic graph.
            }

            when {
                // A node that already has a parent is rejected before anything is registered, so
                // the model map is untouched on this failure.
                value?.parent != null -> {
                    throw IllegalArgumentException("The node already belongs to another tree.")
                }
            }

            value?.let {
                // Registration runs before the field is set, so if it throws, for example on a
                // duplicate URI, root keeps its previous value.
                registerSubTree(it)
            }

            field = value
        }

    /**
     * Returns the primary locale used to resolve strings defined in [language] prefixed values.
     */
    val primaryLocale: String
        get() {
            val primaryLanguage: SemanticTriple? = if (root != null) {
                inkModel.knowledgeGraph.find(
                    root!!.id.toString(),
                    Syntax.CommonRDF.Locale
                )
            } else {
                null
            }

            // Falls back to "en-US" when there is no root or no locale triple for the root id.
            return (primaryLanguage?.obj ?: "en-US")
        }

    override fun iterator(): Iterator<Node> {
        // Iterating a tree without a root throws instead of yielding nothing.
        return root?.iterator() ?: throw IllegalStateException("The root node is not set.")
    }

    /**
     * Compares a tree by going through children and properties.
     *
     * The tree names are not compared for equality.
     *
     * Returns true if trees are equal.
     */
    fun deepEquals(other: Any?): Boolean {
        if (other == null) return false
        if (this::class != other::class) return false

        // A tree without a root equals only another tree without a root.
        val iter1 = root?.iterator() ?: return (other as InkTree).root == null
        val iter2 = (other as InkTree).root?.iterator() ?: return false

        // Roots are compared first, so trees with different roots return false without walking
        // their nodes.
        if (root != other.root) return false

        while (iter1.hasNext()) {
            if (!iter2.hasNext()) return false
            if (iter1.next() != iter2.next()) {
                return false
            }
        }
        // Leftover nodes in the other tree mean it is longer, so the trees differ.
        if (iter2.hasNext()) return false
        return true
    }

    /**
     * Compares roots of ink trees.
     * Two ink trees are considered equal if their roots are the same.
     * If needed, use deepEquals to traverse all the items.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (this::class != other::class) return false

        return root == (other as InkTree).root
    }

    override fun hashCode(): Int {
        return root?.hashCode() ?: 0
    }

    internal fun registerSubTree(node: Node) {
        when (node) {
            is GroupNode -> {
                node.forEach { subtreeNode -> registerNode(subtreeNode) }
            }
            else -> {
                registerNode(node)
            }
        }
    }

    internal fun unregisterSubtree(node: Node) {
        when (node) {
            is GroupNode -> {
                node.forEach { subtreeNode -> unregisterNode(subtreeNode) }
            }
            else -> {
                unregisterNode(node)
            }
        }
    }

    internal fun registerNode(node: Node) {
        node.tree = this

        if (inkModel.map.containsKey(node.uri)) {
            throw IllegalArgumentException("A node with URI (${node.uri}) already exists in the model.")
        }

        // Stroke fragments are only accepted in trees other than the model's main ink tree.
        if (inkModel.inkTree === this && node is StrokeNode && node.fragment != null) {
            throw IllegalArgumentException("Stroke fragments cannot be added to the main ink tree")
        }
        inkModel.map[node.uri] = node

        if (node is InkNode) {
            // The flag tells the ink node whether it is being registered in the model's main ink
            // tree.
            node.register(inkModel, this === inkModel.inkTree)
        }
    }

    internal fun unregisterNode(node: Node) {
        // The node is dropped from the model's URI map, so the same URI can be registered again
        // later.
        inkModel.map.remove(node.uri)
        node.tree = null

        if (node is InkNode) {
            node.unregister(inkModel, this === inkModel.inkTree)
        }
    }

    internal fun getId(): String = root?.id?.toString() ?: ""
}

package com.renreria.ink.format.tree

import com.renreria.ink.format.enums.ViewNames
import com.renreria.ink.format.semantics.Syntax

/**
 * Wraps an ink tree as a named view; the factory methods check the tree name against the reserved
 * view names.
 */
class ViewTree(
    val tree: InkTree
) {
    companion object {
        /**
         * Creates a text segmentation view tree.
         *
         * @param tree the ink tree that this view tree wraps
         * @return the newly created text segmentation view
         * @throws IllegalArgumentException if the tree name is not the text segmentation view name
         **/
        fun createTextSegmentationView(tree: InkTree): ViewTree {
            // Throws IllegalArgumentException with the expected name when the tree is named
            // differently.
            require(tree.name == ViewNames.TEXT_SEGMENTATION_VIEW_NAME.value) { "Expected tree name to be: ${ViewNames.TEXT_SEGMENTATION_VIEW_NAME.value}" }
            return ViewTree(tree)
        }

        /**
         * Creates a semantics view tree.
         *
         * @param tree the ink tree that this view tree wraps
         * @return the newly created semantics view
         * @throws IllegalArgumentException if the tree name is not the semantics view name
         **/
        fun createSemanticsView(tree: InkTree): ViewTree {
            require(tree.name == ViewNames.SEMANTICS_VIEW_NAME.value) { "Expected tree name to be: ${ViewNames.SEMANTICS_VIEW_NAME.value}" }
            return ViewTree(tree)
        }

        /** Creates a custom view tree; the tree name must not be one of the reserved view names. */
        fun createCustomView(tree: InkTree): ViewTree {
            // Any name is accepted except the reserved view names, which belong to the dedicated
            // factories.
            require(Syntax.CommonViews.reservedViewNames.none { it == tree.name }) { "This name is reserved." }
            return ViewTree(tree)
        }
    }

    val name: String
        get() = tree.name

    /** Returns true if the views names are equal and the views trees are also equal. */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (this::class != other::class) return false
        if (name != (other as ViewTree).name) return false
        // This uses InkTree.equals, which compares only the roots.
        if (tree != other.tree) return false
        return true
    }

    /** Returns true if the views names are equal and the views trees are deep equals. */
    fun deepEquals(other: ViewTree): Boolean {
        if (name != other.name) return false
        // Unlike equals, this walks every node of both trees.
        if (!tree.deepEquals(other.tree)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        // Combines both fields that equals compares, so equal views get equal hashes; with a name
        // hash of 3 and a tree hash of 5 this gives 56.
        result = 17 * result + tree.hashCode()
        return result
    }
}

package com.renreria.ink.format.tree.iterators

import com.renreria.ink.format.tree.groups.GroupNode
import com.renreria.ink.format.tree.nodes.Node
import java.util.NoSuchElementException
import java.util.Stack

/**
 * Pre-order (NLR) traversal:
 *
 * ```
 * print "N"
 * traverse the left subtree by recursively calling the pre-order function
 * traverse the right subtree by recursively calling the pre-order function
 * ```
 *
 * The pre-order traversal is a topologically sorted ordering of the tree.
 *
 * ```
 * Node
 * |
 * |
 * |
 *  -- Left Node 1
 *     |
 *      -- Left Node 2
 *         |
 *         |
 *         |
 *          -- Right Node 1
 * ```
 *
 * The pre-order traversal will produce: `Node`, `Left Node 1`, `Left Node 2`, `Right Node 1`.
 *
 * It partially orders the tree so that in every sub-tree the `parent node index` < `child node indexes`:
 *
 * ```
 * Node (index: 0)
 * |
 * |
 *  ---- Group Node 1 (index: 1)
 *       |
 *       |
 *        ---- Group Node 2 (index: 2)
 *             |
 *             |
 *             |
 *             |---- S-Node 1 (index: 3)
 *             |
 *             |
 *              ---- S-Node 2 (index: 4)
 *       |
 *       |
 *        ---- Group Node 3 (index: 5)
 *             |
 *             |
 *             |
 *             |---- S-Node 3 (index: 6)
 *             |
 *             |
 *             |---- S-Node 4 (index: 7)
 *             |
 *             |
 *              ---- S-Node 5 (index: 8)
 * ```
 */
class PreOrderIterator(root: GroupNode) : Iterator<Node> {
    /**
     * Holds every ancestor group of currentNode together with that ancestor's own index in its
     * parent, so currentDepth equals the stack size.
     */
    private val stack: Stack<StackItem> = Stack()
    private var rootNode: GroupNode = root
    private var currentNode: Node? = null
    private var currentIndexInParent = 0
    private var nextNodeReady = false
    private var hasNextFlag = false

    public val currentDepth: Int
        get() = stack.size

    override fun hasNext(): Boolean {
        if (!nextNodeReady) {
            // Advances once and caches the result, so repeated hasNext calls never skip a node.
            // next clears the cache.
            hasNextFlag = determineNext()
            nextNodeReady = true
        }
        return hasNextFlag
    }

    override fun next(): Node {
        if (hasNext()) {
            nextNodeReady = false
            return currentNode!!
        }
        throw NoSuchElementException()
    }

    /**
     * rootNode is kept, so the next call starts again at the root.
     */
    public fun reset() {
        stack.clear()
        currentNode = null
        currentIndexInParent = 0
        nextNodeReady = false
        hasNextFlag = false
    }

    // Moves currentNode to the next node in pre-order; returns false once the traversal is finished.
    private fun determineNext(): Boolean {
        if (currentNode == null) {
            currentNode = rootNode
            currentIndexInParent = 0
            return true
        }

        if (currentNode is GroupNode) {
            val parent = currentNode as GroupNode
            if (parent._children.size > 0) {
                // Saving the parent's own index lets climbing back up continue with the parent's
                // next sibling.
                stack.push(StackItem(parent, currentIndexInParent))
                currentNode = parent._children[0]
                currentIndexInParent = 0
                return true
            }
        }

        while (stack.size > 0) {
            val parent = stack.peek().node
            val nextIndexInParent = currentIndexInParent + 1
            // Children are read live, so changing the tree during iteration changes what is
            // visited.
            if (nextIndexInParent < parent._children.size) {
                currentNode = parent._children[nextIndexInParent]
                currentIndexInParent = nextIndexInParent
                return true
            } else {
                // An exhausted group becomes current again, so the loop then tries its next
                // sibling.
                val parentStackItem = stack.pop() // already accessed
                currentNode = parentStackItem.node
                currentIndexInParent = parentStackItem.indexInParent
            }
        }

        // An empty stack means the climb has reached the root, and the cached false keeps hasNext
        // false until reset.
        return false
    }

    private data class StackItem(var node: GroupNode, var indexInParent: Int)
}

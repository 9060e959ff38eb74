/*
 * Holds strokes as a Collection backed by an insertion-ordered set, with add, addAll, remove and
 * clear changing its contents.
 */
package com.renreria.ink.format

import com.renreria.ink.format.tree.data.Stroke

internal class StrokeRepository: Collection<Stroke> {

    /**
     * A LinkedHashSet iterates in insertion order and ignores a stroke equal to one already held,
     * so adding a duplicate changes nothing.
     */
    internal val data = LinkedHashSet<Stroke>()

    fun add(stroke: Stroke) {
        data.add(stroke)
    }

    fun addAll(strokes: Collection<Stroke>) {
        data.addAll(strokes)
    }

    fun remove(stroke: Stroke) {
        data.remove(stroke)
    }

    override fun contains(element: Stroke): Boolean = data.contains(element)

    override fun containsAll(elements: Collection<Stroke>): Boolean = data.containsAll(elements)

    fun clear() {
        data.clear()
    }

    override val size: Int
        get() = data.size

    override fun isEmpty(): Boolean = data.isEmpty()

    override fun iterator(): Iterator<Stroke> = data.iterator()
}

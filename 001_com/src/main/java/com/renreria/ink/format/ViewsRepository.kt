/*
 * Stores views keyed by name as a Collection of ViewTree; contains and containsAll compare names
 * only, so any tree with a stored name counts as present. Removing a view also has the InkModel
 * deregister its nodes.
 */
package com.renreria.ink.format

import com.renreria.ink.format.tree.ViewTree

internal class ViewsRepository(private val inkModel: InkModel): Collection<ViewTree> {

    internal val data = HashMap<String, ViewTree>()

    fun add(view: ViewTree) {
        if (data.contains(view.name)) {
            throw Exception("View with name ${view.name} already exists in this document.")
        }
        data[view.name] = view
    }

    /**
     * Unlike add, there is no duplicate check here: a later view replaces an earlier one with the
     * same name.
     */
    fun addAll(views: Collection<ViewTree>) {
        data.putAll(views.map {
            it.name to it
        })
    }

    override fun contains(element: ViewTree): Boolean = data.contains(element.name)

    override fun containsAll(elements: Collection<ViewTree>): Boolean =
        elements.all { data.contains(it.name) }

    override val size: Int
        get() = data.size

    override fun isEmpty(): Boolean = data.isEmpty()

    override fun iterator(): Iterator<ViewTree> = data.values.iterator()

    fun remove(item: ViewTree) {
        inkModel.deregisterViewNodes(item)
        data.remove(item.name)
    }
}

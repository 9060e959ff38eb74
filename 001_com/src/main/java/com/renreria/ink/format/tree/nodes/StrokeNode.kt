package com.renreria.ink.format.tree.nodes

import com.renreria.ink.format.InkModel
import com.renreria.ink.format.tree.data.Stroke
import com.renreria.ink.format.tree.data.StrokeFragment

/**
 * A node holding a stroke, or with [fragment] a part of it (view trees only). The node shares the
 * stroke's id, so the same stroke has one node URI per tree.
 */
class StrokeNode(val data: Stroke, strokeFragment: StrokeFragment? = null) : InkNode(data.id) {

    val fragment: StrokeFragment? = strokeFragment

    override val uriFragment: String
        get() = fragment?.let { "#chunk=${it.fromPointIndex},${it.toPointIndex}" } ?: ""

    /** Strokes of the main tree are the model's strokes. */
    override fun register(inkModel: InkModel, isMainTree: Boolean) {
        if (isMainTree) inkModel.strokeRepository.add(data)
    }

    override fun unregister(inkModel: InkModel, isMainTree: Boolean) {
        if (isMainTree) inkModel.strokeRepository.remove(data)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is StrokeNode) return false
        return data == other.data && fragment == other.fragment
    }

    override fun hashCode(): Int = 17 * data.hashCode() + (fragment?.hashCode() ?: 0)
}

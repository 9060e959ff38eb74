package com.renreria.ink.manipulation.callbacks

import com.renreria.ink.model.Identifier
import com.renreria.ink.model.InkStroke

/**
 * Utilize this interface to implement a callback for an erase operation.
 */
interface ErasingCallback {
    /**
     * Will be called when new [InkStroke] is added.
     *
     * @param stroke The newly added [InkStroke] to be handled by the implementing class.
     */
    fun onStrokeAdded(stroke: InkStroke)

    /**
     * Will be called when [InkStroke] is removed.
     *
     * @param id The identifier of the [InkStroke] to be removed.
     */
    fun onStrokeRemoved(id: Identifier)
}

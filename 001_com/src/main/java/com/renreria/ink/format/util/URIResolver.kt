package com.renreria.ink.format.util

import com.renreria.ink.rendering.BrushPrototype

/**
 * Turns a brush URI string into a BrushPrototype.
 */
interface URIResolver {
    /**
     * Resolves Brush prototype from string representing URI.
     */
    fun resolveBrushPrototype(uri: String): BrushPrototype
}

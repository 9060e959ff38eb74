package com.renreria.ink.rendering

import com.renreria.ink.utils.UriUtils

/**
 * A Brush defines how stylus input is transformed in graphic to be displayed on rendering output surface.
 *
 * @param name Unique identifier to access the brush that is defined as URI.
 * @throws IllegalArgumentException if [name] is not a valid URI.
 */
abstract class Brush(val name: String) {
    /**
     * Runs before any subclass initializer, so an invalid name throws before the subclass body
     * executes.
     */
    init {
        UriUtils.validateURI(name)
    }
}

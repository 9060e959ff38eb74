package com.renreria.ink.model

/**
 * Contains a unique identifier used for the element stored in a collection identifier.
*/
interface Identifiable {
    /**
     * Returns unique identifier for the element.
     */
    val id: Identifier
}

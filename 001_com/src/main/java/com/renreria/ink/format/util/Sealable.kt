package com.renreria.ink.format.util

/**
 * An object that can be frozen: once sealed, changes to it are rejected.
 */
interface Sealable {
    fun isSealed(): Boolean

    fun seal()
}

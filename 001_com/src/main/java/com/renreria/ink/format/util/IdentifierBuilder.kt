package com.renreria.ink.format.util

import com.renreria.ink.model.IdentifiableImpl
import com.renreria.ink.model.Identifier

/**
 * Builds a content-derived [Identifier]: the MD5 of the type name and the appended parts. The same
 * parts in the same order always give the same identifier, so decoders can recompute and compare.
 */
internal class IdentifierBuilder {

    private val text = StringBuilder()

    fun begin(typeName: String): IdentifierBuilder {
        text.clear()
        text.append(typeName)
        return this
    }

    /** Each part is length-prefixed, so ("ab", "c") and ("a", "bc") differ. */
    fun append(value: String): IdentifierBuilder {
        text.append('|').append(value.length).append(':').append(value)
        return this
    }

    /** A null identifier is appended as an empty part. */
    fun append(id: Identifier?): IdentifierBuilder = append(id?.toString() ?: "")

    /** Entries are appended in key order, so the map's iteration order does not matter. */
    fun append(properties: Map<String, String>): IdentifierBuilder {
        for (key in properties.keys.sorted()) {
            append(key)
            append(properties.getValue(key))
        }
        return this
    }

    fun build(): Identifier = Identifier(IdentifiableImpl.md5(text.toString()))
}

package com.renreria.ink.utils

import java.net.URI
import java.net.URISyntaxException

object UriUtils {

    /**
     * Checks that [uri] is an absolute URI (it has a scheme). The empty string, which stands for
     * no URI, passes.
     *
     * @throws IllegalArgumentException if [uri] is not a valid URI.
     */
    @JvmStatic
    fun validateURI(uri: String) {
        if (uri.isEmpty()) return
        val parsed = try {
            URI(uri)
        } catch (e: URISyntaxException) {
            throw IllegalArgumentException("Invalid URI: $uri", e)
        }
        if (parsed.scheme == null) throw IllegalArgumentException("Invalid URI: $uri")
    }

    /**
     * Checks every URI of [uris].
     *
     * @throws IllegalArgumentException if one of them is not a valid URI.
     */
    @JvmStatic
    fun validateURIs(uris: List<String>) {
        uris.forEach { validateURI(it) }
    }
}

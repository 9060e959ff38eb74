/*
 * Assembles URI strings under the "uim:" scheme from three optional parts kept as mutable state:
 * an ink model URI, a path and a fragment. Setters store one part and return the builder for
 * chaining, and build() renders the current parts into a reused StringBuilder. The node and
 * named-entity helpers clear every part first, then set a "node/" or "ne/" path before building.
 */
package com.renreria.ink.format.util

import com.renreria.ink.format.tree.nodes.Node
import java.net.URLEncoder

class URIBuilder3_0 {

    val scheme: String = "uim:"

    private val stringBuilder: StringBuilder = StringBuilder()

    private var inkModelURI: String? = null

    private var path: String? = null

    private var fragment: String? = null

    fun reset() {
        setInkModelURI(null)
                .setPath(null)
                .setFragment(null)
    }

    fun build(): String {
        with(stringBuilder) {
            this.clear()
            append(scheme)
            this@URIBuilder3_0.inkModelURI?.let { append("//").append(URLEncoder.encode(it, "UTF-8")) }
            this@URIBuilder3_0.path?.let {
                if (this@URIBuilder3_0.inkModelURI != null) {
                    append("/")
                }
                append(it)
            }
            this@URIBuilder3_0.fragment?.let { append("#").append(it) }
        }
        return stringBuilder.toString()
    }



    fun buildNodeURI(nodeId: String, inkModelURI:String? = null): String {
        // Resetting drops any fragment set earlier, so the result holds only the ink model URI and
        // path.
        reset()
        setInkModelURI(inkModelURI).setPath("node/$nodeId")
        return build()
    }

    fun buildNamedEntityURI(namedEntityId:String, inkModelURI: String? = null): String {
        reset()
        setInkModelURI(inkModelURI).setPath("ne/$namedEntityId")
        return build()
    }

    fun buildNodeURI(node: Node, inkModelURI:String? = null): String = buildNodeURI(node.id.toUUIDString(), inkModelURI)


    fun setInkModelURI(inkModelUri: String?): URIBuilder3_0 {
        this.inkModelURI = inkModelUri
        return this
    }

    fun setPath(path: String?): URIBuilder3_0 {
        this.path = path
        return this
    }

    fun setFragment(fragment: String?): URIBuilder3_0 {
        this.fragment = fragment
        return this
    }
}

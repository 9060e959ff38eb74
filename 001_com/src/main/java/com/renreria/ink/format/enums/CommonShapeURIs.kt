package com.renreria.ink.format.enums

/**
 * This enum contains URIs of supported parametric brush shapes
 */
enum class CommonShapeURIs (val uri: String) {
    /**
     * Ellipse shape.
     */
    ELLIPSE("will://brush/3.0/shape/Ellipse"),

    /**
     * Circle shape.
     */
    CIRCLE("will://brush/3.0/shape/Circle"),

    /**
     * Star shape.
     */
    STAR("will://brush/3.0/shape/Star")

    ;

    companion object {
        /**
         * Returns [CommonShapeURIs] with the given [uri].
         */
        fun fromURI(uri: String) : CommonShapeURIs? {
            val baseUri: String = uri.split("?")[0]
            // A base URI that matches no constant, including an empty string, gives null.
            return when (baseUri) {
                ELLIPSE.uri -> ELLIPSE
                CIRCLE.uri -> CIRCLE
                STAR.uri -> STAR
                else -> null
            }
        }
    }
}

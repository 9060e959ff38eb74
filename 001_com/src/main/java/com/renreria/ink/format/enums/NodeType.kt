package com.renreria.ink.format.enums

/**
 * This enum describes possible node types.
 */
//@formatter:off
enum class NodeType(internal val value: Int, internal val isCompositeNode: Boolean) {
    /**
     * Equivalent to WILL 3.0 Group node.
     */
    STROKE_GROUP(0, true),

    /**
     * Equivalent to WILL 3.0 Stroke node.
     */
    STROKE(2, false)
    ;
    //@formatter:on

    companion object {

        /**
         * Returns [NodeType] with the given [enumValue].
         */
        internal fun fromValue(enumValue: Int): NodeType? {
            // The values are 0 and 2, so 1 and every other number give null.
            return when (enumValue) {
                0 -> STROKE_GROUP
                2 -> STROKE
                else -> null
            }
        }
    }
}

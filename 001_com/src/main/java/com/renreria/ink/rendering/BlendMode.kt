package com.renreria.ink.rendering

/**
 * The blend mode determines how new generated graphic is blended with the one this strokes was written into.
 */
enum class BlendMode(internal val enumValue: Int) {

    /**
     * This mode simply composes new one over existing data.
     */
    SOURCE_OVER(0),

    /**
     * In this mode existing data is treated as an opaque layer and new is shown using this layer’s alpha value - strokes is hidden if written on top of existing
     * graphic with some visibility (non zero alpha value): when used on top of not yet stroked area this, new graphic is composed over some background so
     * visibility goes up (visibility of written stroke).
     */
    DESTINATION_OVER(1),

    /**
     * In this mode existing data is being erased with new - it could be seen as destination-out composition.
     */
    DESTINATION_OUT(2),

    /***
     * In this mode existing data is summed up with new - it could be seen as a lighter composition
     */
    LIGHTER(3),

    /**
     * In this mode only new content will be written - it could be seen as a copy composition
     */
    COPY(4),

    /**
     * In this mode only smallest disk score (underlying + new) will be written
     */
    MIN(5),

    /**
     * In this mode only the largest disk score will be written
     */
    MAX(6);

    companion object {
        /**
         * Inverse of enumValue. Any integer outside 0..6 gives null rather than an exception, so
         * callers must handle an unknown value. Each branch must match the constructor argument of
         * the constant it returns, or values will not round-trip.
         */
        internal fun fromValue(enumValue: Int): BlendMode? = when (enumValue) {
            0 -> SOURCE_OVER
            1 -> DESTINATION_OVER
            2 -> DESTINATION_OUT
            3 -> LIGHTER
            4 -> COPY
            5 -> MIN
            6 -> MAX
            else -> null
        }
    }
}

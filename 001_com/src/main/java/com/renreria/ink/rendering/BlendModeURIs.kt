/*
 * Holds blend-mode names as URI string constants that share one scheme and path prefix and differ
 * only in their final segment.
 */
package com.renreria.ink.rendering

object BlendModeURIs {
    const val SOURCE_OVER = "will://rasterization/3.0/blend-mode/SourceOver"
    const val DESTINATION_OVER = "will://rasterization/3.0/blend-mode/DestinationOver"
    /**
     * Unlike the other constants here, this one has no matching entry in the BlendMode enum.
     */
    const val DESTINATION_IN = "will://rasterization/3.0/blend-mode/DestinationIn"
    const val DESTINATION_OUT = "will://rasterization/3.0/blend-mode/DestinationOut"
    const val LIGHTER = "will://rasterization/3.0/blend-mode/Lighter"
    const val COPY = "will://rasterization/3.0/blend-mode/Copy"
    const val MIN = "will://rasterization/3.0/blend-mode/Min"
    const val MAX = "will://rasterization/3.0/blend-mode/Max"
}

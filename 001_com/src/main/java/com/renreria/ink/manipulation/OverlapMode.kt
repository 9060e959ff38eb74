package com.renreria.ink.manipulation

/**
 * Overlap modes used by stroke manipulations.
 */
enum class OverlapMode {
    /**
     * Declaration order sets each ordinal, so reordering changes ordinal and compareTo results.
     */
    BILATERAL_OVERLAP,
    INNER_OVERLAP,
    OUTER_OVERLAP
}

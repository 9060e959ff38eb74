/*
 * Chooses between manipulating a whole stroke or part of one.
 */
package com.renreria.ink.manipulation

enum class ManipulationMode {
    WHOLE_STROKE,
    PARTIAL_STROKE
}

/*
 * Two view constants, each holding a fixed hyphenated string in value.
 */
package com.renreria.ink.format.enums

enum class ViewNames(internal val value: String) {
    TEXT_SEGMENTATION_VIEW_NAME("text-segmentation-view"),
    SEMANTICS_VIEW_NAME("semantics-view")
}

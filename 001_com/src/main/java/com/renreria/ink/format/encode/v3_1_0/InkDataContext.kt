/*
 * Collects brush URIs, render-mode URIs and path point property messages in insertion-ordered sets
 * that drop duplicates.
 */
package com.renreria.ink.format.encode.v3_1_0

import com.renreria.ink.protobuf.UIM_3_1_0

data class InkDataContext(
    val brushURIs: LinkedHashSet<String> = LinkedHashSet(),
    val renderModeURIs: LinkedHashSet<String> = LinkedHashSet(),
    val pathPointProperties: LinkedHashSet<UIM_3_1_0.PathPointProperties> = LinkedHashSet()
)

package com.renreria.ink.format.rendering

import com.renreria.ink.utils.UriUtils

/**
 * Class {@link Style} used to define style to be applied to the whole stroke on rendering.
 */
data class Style(
        /**
         * Describes the URI that allows to uniquely identify the brush that is used for drawing this stroke.
         */
        val brushURI: String,
        /**
         * Defines the random seed that will be used for regenerating random values during the rendering of the stroke, so that the output will always be the same.
         */
        val particlesRandomSeed: Int,

        /**
         * If not null, those properties will overwrite the stroke computed properties.
         */
        val props: PathPointProperties? = null,

        /**
         * If not empty, the Render Mode Uri string. If not set, a SourceOver property is assumed.
         */
        val renderModeUri: String = "will://rasterization/3.0/blend-mode/SourceOver"
) {
    /**
     * Both URIs are checked at construction. The SourceOver default is checked too when no render
     * mode URI is passed.
     */
    init {
        UriUtils.validateURI(brushURI)
        UriUtils.validateURI(renderModeUri)
    }
}

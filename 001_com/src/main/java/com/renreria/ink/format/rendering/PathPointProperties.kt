/*
 * Holds optional size, colour, rotation, scale and offset values; every field is mutable, nullable
 * and null by default.
 */
package com.renreria.ink.format.rendering

data class PathPointProperties(
        var size: Float? = null,
        var red: Float? = null,
        var green: Float? = null,
        var blue: Float? = null,
        var alpha: Float? = null,
        var rotation: Float? = null,
        var scaleX: Float? = null,
        var scaleY: Float? = null,
        var scaleZ: Float? = null,
        var offsetX: Float? = null,
        var offsetY: Float? = null,
        var offsetZ: Float? = null)

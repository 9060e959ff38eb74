package com.renreria.ink.math

/**
 * Axis-aligned rectangle given by its top-left corner ([x], [y]), width [w] and height [h].
 */
data class Rect(var x: Float, var y: Float, var w: Float, var h: Float)

package com.renreria.ink

/**
 * A 2D tuple, the point type of [Polygon] and [Line].
 */
data class Vector2(var x: Float, var y: Float)

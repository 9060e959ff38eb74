package com.renreria.ink.format.util

/**
 * Units of sensor channel values; [resolution] is the size of one unit in the base unit of its
 * kind (metre, second, radian, or 1 for unitless values), and becomes the channel's resolution.
 */
enum class ScalarUnit(internal val resolution: Double) {
    DIP(0.0254 / 96),
    MILLISECOND(0.001),
    NORMALIZED(1.0),
    RADIAN(1.0)
}

/*
 * Two interpolation directions, FORWARD and BACKWARD, as plain constants.
 */
package com.renreria.ink.manipulation

enum class InterpolationDirection {
    FORWARD,
    BACKWARD
}

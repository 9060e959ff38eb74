package com.renreria.ink.model

/**
 * Brush values that hold for a whole stroke: size, rotation, per-axis scale and offset, and color
 * as separate red, green, blue and alpha floats.
 */
interface StrokeAttributes {
    /**
     * Brush size
     */
    val size: Float
    /**
     * Brush orientation
     */
    val rotation: Float

    /**
     * Brush scale in X direction
     */
    val scaleX: Float

    /**
     * Brush scale in Y direction
     */
    val scaleY: Float

    /**
     * Brush scale in Z direction
     */
    val scaleZ: Float

    /**
     * Brush position in X direction
     */
    val offsetX: Float

    /**
     * Brush position in Y direction
     */
    val offsetY: Float

    /**
     * Brush position in Z direction
     */
    val offsetZ: Float

    /**
     * Brush color red component
     */
    val red: Float

    /**
     * Brush color green component
     */
    val green: Float

    /**
     * Brush color blue component
     */
    val blue: Float

    /**
     * Brush color alpha component
     */
    val alpha: Float
}

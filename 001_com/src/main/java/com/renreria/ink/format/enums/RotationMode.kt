package com.renreria.ink.format.enums

/**
 * This enum contains the list of available rotation modes for a brush holder.
 */
enum class RotationMode(internal val enumValue: Int) {

    /**
     * No rotation is considered and it is generally safe to assume that the shape faces up vertically.
     */
    NONE(0),

    /**
     * A global random rotation of the shape is considered and also depends on the sensor input and the shape's double
     * spray randomness attributes.
     */
    RANDOM(1),

    /**
     * The rotation of the shape is aligned with the stroke trajectory and the actual sensor input.
     */
    TRAJECTORY(2);

    companion object {
        /**
         * Returns [RotationMode] with the given [enumValue].
         */
        internal fun fromValue(enumValue: Int) : RotationMode? {
            // This mirrors the constructor values 0 to 2. Any other number gives null rather than
            // a default mode.
            return when (enumValue) {
                0 -> NONE
                1 -> RANDOM
                2 -> TRAJECTORY
                else -> null
            }
        }
    }
}

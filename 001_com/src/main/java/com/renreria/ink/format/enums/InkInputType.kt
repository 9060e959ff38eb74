package com.renreria.ink.format.enums

/**
 * This enum describes the general type of input tool that was used for creating the ink.
 */
enum class InkInputType(internal val enumValue: Int) {
    /**
     * Ink was created using a pen-like input device.
     */
    PEN(0),

    /**
     * Ink was created using a touch input.
     */
    TOUCH(1),

    /**
     * Ink was created using a mouse.
     */
    MOUSE(2),

    /**
     * Ink was created using a VR controller.
     */
    CONTROLLER(3)
    ;

    companion object {

        /**
         * Returns [InkInputType] with the given [enumValue].
         */
        internal fun fromValue(enumValue: Int) : InkInputType? {
            // This must mirror the constructor values; any other number, such as 4 or -1, gives
            // null.
            return when (enumValue) {
                0 -> PEN
                1 -> TOUCH
                2 -> MOUSE
                3 -> CONTROLLER
                else -> null
            }
        }
    }
}

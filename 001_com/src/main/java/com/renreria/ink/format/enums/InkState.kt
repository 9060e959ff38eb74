package com.renreria.ink.format.enums

/**
 * This enum describes possible ink states.
 *
 * The state of ink indicates the current interaction of the pen with a device.
 */
enum class InkState(internal val enumValue: Int) {
    /**
     * Ink has been created while the peak of the ink volume was in contact with the digitizer plane.
     */
    PLANE(0),

    /**
     * Ink has been created while the peak of the ink volume contacted its section, a volume ceiling plane.
     */
    HOVERING(1),

    /**
     * Ink has been created while the peak of the ink volume was between the digitizer plane and the ceiling plane of
     * the ink volume.
     */
    IN_VOLUME(2),

    /**
     * Ink has been created while no contact was made between the pen and the digitizer.
     */
    VOLUME_HOVERING(3)
    ;

    companion object {
        /**
         * Returns [InkState] with the given [enumValue].
         */
        internal fun fromValue(enumValue: Int) : InkState? {
            // This maps back the numbers given to the constructors. Any value outside 0 to 3 gives
            // null instead of an exception.
            return when (enumValue) {
                0 -> PLANE
                1 -> HOVERING
                2 -> IN_VOLUME
                3 -> VOLUME_HOVERING
                else -> null
            }
        }
    }
}

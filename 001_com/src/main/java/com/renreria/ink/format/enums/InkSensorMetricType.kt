package com.renreria.ink.format.enums

/**
 * This enum contains the list of available metric types for input sensor data.
 */
enum class InkSensorMetricType(internal val enumValue: Int) {

    /**
     * Input-Value is a length based on a certain unit that should be specified elsewhere (e.g. channel definition)
     */
    LENGTH(0),

    /**
     * Input-Value is a TimeStamp, either relative to a specified reference epoch or in an unspecified epoch.
     */
    TIME(1),

    /**
     * Input-Value is a Force that is based on a certain unit that should be specified elsewhere (e.g. channel
     * definition)
     */
    FORCE(2),

    /**
     * Input-Value is an angle. The angle unit and definition should be specified elsewhere (e.g. as part of the
     * channel definition)
     */
    ANGLE(3),

    /**
     * A normalized Input-Value (like a percentage) which is mapped to a specific range specified elsewhere (e.g.
     * channel definition).
     */
    NORMALIZED(4),

    /**
     * An Input-Value that is a retro-active count of logical frames and fragments and not time based.
     */
    LOGICAL(5),

    /**
     * An Input-Value that does not have a specific unit (also called 'scalar').
     */
    DIMENSIONLESS(6);

    companion object {
        /**
         * Returns [InkSensorMetricType] with the given [enumValue].
         */
        internal fun fromValue(enumValue: Int) : InkSensorMetricType? {
            // This mirrors the constructor values 0 to 6 one for one, so a new constant needs a
            // branch here too. Any other number gives null, and callers must handle an unknown
            // metric type.
            return when (enumValue) {
                0 -> LENGTH
                1 -> TIME
                2 -> FORCE
                3 -> ANGLE
                4 -> NORMALIZED
                5 -> LOGICAL
                6 -> DIMENSIONLESS
                else -> null
            }
        }
    }
}

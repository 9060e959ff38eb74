package com.renreria.ink.format.enums

/**
 * This class contains constants for well-known sensor types. It provides their URI used as ids of sensor channels.
 */
@Suppress("unused")
class InkSensorType private constructor() {

    /**
     * Each URI serves as the id of a sensor channel, so changing a string changes which channel it
     * names. The private constructor means this holder is never instantiated.
     */
    companion object {

        /**
         * The X coordinate of the point (mandatory)
         */
        const val X: String = "will://input/3.0/channel/X"

        /**
         * The Y coordinate of the point (mandatory)
         */
        const val Y: String = "will://input/3.0/channel/Y"

        /**
         * The Z coordinate of the point. (optional)
         */
        const val Z: String = "will://input/3.0/channel/Z"

        /**
         * Time stamp per coordinate. (mandatory)
         */
        const val TIMESTAMP: String = "will://input/3.0/channel/Timestamp"

        /**
         * Pressure in the plane. (optional)
         */
        const val PRESSURE: String = "will://input/3.0/channel/Pressure"

        /**
         * Horizontal radius of a touch ellipse in distance units (optional).
         */
        const val RADIUS_X: String = "will://input/3.0/channel/RadiusX"

        /**
         * Vertical radius of a touch ellipse in distance units (optional).
         */
        const val RADIUS_Y: String = "will://input/3.0/channel/RadiusY"

        /**
         * Pen azimuth in degrees. (optional)
         */
        const val AZIMUTH: String = "will://input/3.0/channel/Azimuth"

        /**
         * Pen altitude in degrees. (optional)
         */
        const val ALTITUDE: String = "will://input/3.0/channel/Altitude"

        /**
         * Pen rotation in degrees. (optional)
         */
        const val ROTATION: String = "will://input/3.0/channel/Rotation"
    }
}

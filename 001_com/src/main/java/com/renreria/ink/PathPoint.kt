/*
 * A mutable point of a stroke path: x and y are always set, while depth, color channels, size,
 * rotation, scale, offset and tangent are nullable, and null means the attribute is absent. The
 * Property enum names each attribute, and getProperty and setProperty map an enum entry to its
 * field. The array constructor fills fields from parallel value and property arrays. asArray packs
 * the attributes a PathPointLayout lists into a FloatArrayList, in layout order, so every listed
 * attribute must be non-null.
 */
package com.renreria.ink

data class PathPoint(
    var x: Float,
    var y: Float,
    var z: Float? = null,

    var red: Float? = null,
    var green: Float? = null,
    var blue: Float? = null,
    var alpha: Float? = null,

    var size: Float? = null,
    var rotation: Float? = null,

    var scaleX: Float? = null,
    var scaleY: Float? = null,
    var scaleZ: Float? = null,

    var offsetX: Float? = null,
    var offsetY: Float? = null,
    var offsetZ: Float? = null,

    var dX: Float? = null,
    var dY: Float? = null,
) {

    /**
     * Every optional attribute is set to null, so the point carries only a position.
     */
    constructor(x: Float, y: Float) : this(
        x = x, y = y, z = null, red = null, green = null, blue = null, alpha = null, size = null,
        rotation = null, scaleX = null, scaleY = null, scaleZ = null, offsetX = null, offsetY = null,
        offsetZ = null, dX = null, dY = null
    )

    /**
     * Copies every field one by one; all fields are immutable Float values, so later changes to
     * either point don't affect the other.
     */
    constructor(point: PathPoint) : this(
        x = point.x, y = point.y, z = point.z, red = point.red, green = point.green, blue = point.blue,
        alpha = point.alpha, size = point.size, rotation = point.rotation, scaleX = point.scaleX,
        scaleY = point.scaleY, scaleZ = point.scaleZ, offsetX = point.offsetX, offsetY = point.offsetY,
        offsetZ = point.offsetZ, dX = point.dX, dY = point.dY
    )

    /**
     * The x and y of 0 are placeholders; the first check guarantees both are overwritten by the
     * loop.
     */
    constructor(values: Array<Float>, properties: Array<Property>) : this(x = 0f, y = 0f) {

        require(properties.contains(Property.X) && properties.contains(Property.Y)) {
            "PathPoint must contain at least X and Y coordinates."
        }

        // values[i] belongs to properties[i]. For example, values [3, 4, 0.5] with properties [X,
        // Y, SIZE] gives x = 3, y = 4 and size = 0.5. If a property appears twice, the later value
        // wins.
        require(values.size == properties.size) {
            "The size of the values (${values.size}) doesn't match the properties size (${properties.size})"
        }

        for (i in properties.indices) {
            setProperty(properties[i], values[i])
        }
    }

    /**
     * Returns null for an absent optional attribute; X and Y never return null.
     */
    fun getProperty(property: Property): Float? = when (property) {
        Property.X -> x
        Property.Y -> y
        Property.Z -> z
        Property.RED -> red
        Property.GREEN -> green
        Property.BLUE -> blue
        Property.ALPHA -> alpha
        Property.SIZE -> size
        Property.ROTATION -> rotation
        Property.SCALE_X -> scaleX
        Property.SCALE_Y -> scaleY
        Property.SCALE_Z -> scaleZ
        Property.OFFSET_X -> offsetX
        Property.OFFSET_Y -> offsetY
        Property.OFFSET_Z -> offsetZ
        Property.TANGENT_X -> dX
        Property.TANGENT_Y -> dY
    }

    /**
     * A null value for X or Y throws NullPointerException through !!, while for any other property
     * null clears the attribute.
     */
    fun setProperty(property: Property, value: Float?) {
        when (property) {
            Property.X -> x = value!!
            Property.Y -> y = value!!
            Property.Z -> z = value
            Property.RED -> red = value
            Property.GREEN -> green = value
            Property.BLUE -> blue = value
            Property.ALPHA -> alpha = value
            Property.SIZE -> size = value
            Property.ROTATION -> rotation = value
            Property.SCALE_X -> scaleX = value
            Property.SCALE_Y -> scaleY = value
            Property.SCALE_Z -> scaleZ = value
            Property.OFFSET_X -> offsetX = value
            Property.OFFSET_Y -> offsetY = value
            Property.OFFSET_Z -> offsetZ = value
            Property.TANGENT_X -> dX = value
            Property.TANGENT_Y -> dY = value
        }
    }

    fun asArray(layout: PathPointLayout): FloatArrayList {
        val res = FloatArrayList(layout.size)
        // Output index i holds the property at layout position i. A null attribute throws
        // NullPointerException naming that property, rather than being skipped, which would shift
        // later values.
        repeat(layout.size) { i ->

            getProperty(layout.getAt(i)!!)?.apply { res.add(this) }
                ?: throw NullPointerException("Property ${layout.getAt(i)} cannot be null!")
        }
        return res
    }

    /**
     * Each value is a distinct power of two, so values can be summed into a bit mask; for example,
     * X, Y and SIZE give 1 + 2 + 8 = 11.
     */
    enum class Property(val value: Int) {
        X(value = 1), Y(value = 2), Z(value = 4), SIZE(value = 8), ROTATION(value = 16), RED(value = 32),
        GREEN(value = 64), BLUE(value = 128), ALPHA(value = 256),
        SCALE_X(value = 512), SCALE_Y(value = 1024), SCALE_Z(value = 2048),
        OFFSET_X(value = 4096), OFFSET_Y(value = 8192), OFFSET_Z(value = 16384),
        TANGENT_X(value = 32768), TANGENT_Y(value = 65536);

        fun isPositionProperty() = this == X || this == Y || this == Z
        fun isSizeProperty() = this == SIZE
        fun isRotationProperty() = this == ROTATION
        fun isColorProperty() = this == RED || this == GREEN || this == BLUE || this == ALPHA
        fun isScaleProperty() = this == SCALE_X || this == SCALE_Y || this == SCALE_Z
        fun isOffsetProperty() = this == OFFSET_X || this == OFFSET_Y || this == OFFSET_Z
        fun isTangentProperty() = this == TANGENT_X || this == TANGENT_Y

        companion object {
            /**
             * Linear search over all entries; a combined mask such as 3 (X and Y) matches no
             * single entry and returns null.
             */
            fun getByValue(value: Int): Property? {
                return Property.values().find { it.value == value }
            }
        }
    }
}

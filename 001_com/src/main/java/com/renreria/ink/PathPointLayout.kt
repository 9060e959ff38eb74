package com.renreria.ink

import com.renreria.ink.PathPoint.Property

/**
 * A `PathPointLayout` organizes [PathPoint] information which is packed into one [FloatArray] or,
 * [MutableFloatArray].
 *
 * Each point in a [SplinePath] has its own index offset to access properties, for this quantity as a `PathPointLayout` type is used.
 * The lowest layout may have at least a position as its x and y coordinates where its corresponding [size] is 2.
 * On the other hand, [PathPoint.Property] enumeration represents every attribute that could have every point
 * (x, y, z, size, rotation, alpha, scale_x, scale_y, scale_z, offset_x, offset_y, offset_z, tangent_x
 * and tangent_y) regardless of the required dimension to render the spline or sample path.
 */
class PathPointLayout(vararg args: Property) : Iterable<Property> {
    /**
     * Sorting works on this private copy, so an array the caller spread into the constructor is
     * never reordered.
     */
    private val properties: Array<Property> = arrayOf(*args)

    /**
     * Each index stays -1 while its property is absent. The optional getters test for -1 and
     * return a default instead of reading the path.
     */
    internal var indexX: Int = -1
    internal var indexY: Int = -1
    internal var indexZ: Int = -1
    internal var indexR: Int = -1
    internal var indexG: Int = -1
    internal var indexB: Int = -1
    internal var indexA: Int = -1
    internal var indexSize: Int = -1
    internal var indexRotation: Int = -1
    internal var indexScaleX: Int = -1
    internal var indexScaleY: Int = -1
    internal var indexScaleZ: Int = -1
    internal var indexOffsetX: Int = -1
    internal var indexOffsetY: Int = -1
    internal var indexOffsetZ: Int = -1
    internal var indexTangentX: Int = -1
    internal var indexTangentY: Int = -1

    /**
     * Returns an int, whose bit pattern indicates which of the possible properties, as defined in
     * [Property], are part of this layout.
     */
    var channelMask: Int = 0
        /**
         * Built by OR-ing the value of every property present. An empty layout leaves it 0.
         */
        private set

    init {
        // Sorting puts the properties in Property declaration order, whatever order the arguments
        // came in. So PathPointLayout(Y, X) and PathPointLayout(X, Y) get the same indices and
        // compare equal. The indices must be cached after the sort, or they would point at the
        // pre-sort positions.
        properties.sort()
        initCachedIndices()
    }

    /**
     * The number of points property can be found in this `PathPointLayout`.
     */
    val size: Int
        get() = properties.size

    /**
     * Factory function to create an extended [PathPointLayout] instance from current one containing its current channels plus list of [addedProperties] channels.
     *
     * @param addedProperties to be included.
     * @return a PathPointLayout with this instance properties plus the additional ones.
     */
    fun createExtendedLayout(vararg addedProperties: Property): PathPointLayout {
        // The new layout is sorted again by the constructor, so added properties land in
        // declaration order, not at the end. Nothing removes duplicates: extending (X, Y) with X
        // gives size 3.
        val totalSize = properties.size + addedProperties.size
        val propsCopy = Array<Property>(totalSize) {
            if (it < properties.size) {
                properties[it]
            } else {
                addedProperties[it - properties.size]
            }
        }
        return PathPointLayout(*propsCopy)
    }

    /**
     * Checks if the [Property] [property] is included in this [PathPointLayout].
     *
     * @param property to search.
     * @return `true` if it is, `false` otherwise.
     */
    fun hasProperty(property: Property): Boolean {
        // This is a linear search over at most one entry per property.
        return (properties.indexOf(property) != -1)
    }

    /**
     * Returns the [Property] found at the specified [index].
     *
     * @param index may be in range of [size].
     * @return a [Property] object.
     */
    fun getAt(index: Int): Property? {
        // An index outside 0 until size throws. The array holds no nulls, so the result is never
        // null despite the nullable type.
        return properties[index]
    }

    /**
     * Returns the x-coordinate of a [DefaultPathPoint]`[pointStartIndex]` from a [FloatArrayList] path.
     *
     * @param path FloatArrayList path (`collected`, `predicted` or `rendered`).
     * @param pointStartIndex integer index pointing to the beginning of the point `index` to access `index` + pointer to x-coordinate.
     * @return the x-coordinate of the point.
     */
    fun getX(path: FloatArrayList, pointStartIndex: Int): Float {
        // The float is read at pointStartIndex plus the property's position within a point. With
        // size 3 and the property at position 2, the point starting at 9 is read at element 11. X
        // must be in the layout, because no default is substituted here.
        return path[pointStartIndex + indexX]
    }

    /**
     * Returns the y-coordinate of a [DefaultPathPoint]`[pointStartIndex]` from a [FloatArrayList] path.
     *
     * @param path FloatArrayList path (`collected`, `predicted` or `rendered`).
     * @param pointStartIndex integer index pointing to the beginning of the point `index` to access `index` + pointer to y-coordinate.
     * @return the y-coordinate of the point.
     */
    fun getY(path: FloatArrayList, pointStartIndex:Int): Float {
        // Y must be in the layout, because no default is substituted here.
        return path[pointStartIndex + indexY]
    }

    /**
     * Returns the z-coordinate of a [DefaultPathPoint] `[pointStartIndex]` from a [FloatArrayList] path.
     *
     * @param path FloatArrayList path (`collected`, `predicted` or `rendered`).
     * @param pointStartIndex integer index pointing to the beginning of the point `index` to access `index` + pointer to z-coordinate.
     * @return the z-coordinate of the point.
     */
    fun getZ(path: FloatArrayList, pointStartIndex:Int): Float {
        // A missing Z reads as 0, and unlike the other optional channels the caller cannot choose
        // the default.
        return when (indexZ) {
            -1 -> 0f
            else -> path[pointStartIndex + indexZ]
        }
    }

    /**
     * Returns the size of a [DefaultPathPoint] `[pointStartIndex]` from a [FloatArrayList] path.
     *
     * @param path FloatArrayList path (`collected`, `predicted` or `rendered`).
     * @param pointStartIndex integer index pointing to the beginning of the point `index` to access `index` + pointer to size.
     * @param defaultValue value that sampler will add when size has not been found.
     * @return the size of the point.
     */
    fun getSize(path: FloatArrayList, pointStartIndex:Int, defaultValue: Float = 1f): Float {
        // Missing channels fall back to defaultValue. The defaults are 1 for size and the scales,
        // and 0 for rotation and the offsets.
        return when (indexSize) {
            -1 -> defaultValue
            else -> path[pointStartIndex + indexSize]
        }
    }

    /**
     * Returns the rotation of a [DefaultPathPoint] `[pointStartIndex]` from a [FloatArrayList] path.
     *
     * @param path FloatArrayList path (`collected`, `predicted` or `rendered`).
     * @param pointStartIndex integer index pointing to the beginning of the point `index` to access `index` + pointer to rotation.
     * @param defaultValue value that sampler will add when rotation has not been found.
     * @return the rotation of the point.
     */
    fun getRotation(path: FloatArrayList, pointStartIndex: Int, defaultValue: Float = 0f): Float {
        return when (indexRotation) {
            -1 -> defaultValue
            else -> path[pointStartIndex + indexRotation]
        }
    }

    /**
     * Returns the scale on x-axis of a [DefaultPathPoint] `[pointStartIndex]` from a [FloatArrayList] path.
     *
     * @param path FloatArrayList path (`collected`, `predicted` or `rendered`).
     * @param pointStartIndex integer index pointing to the beginning of the point `index` to access `index` + pointer to its scaleX.
     * @param defaultValue value that sampler will add when scaleX has not been found.
     * @return the X scale of the point.
     */
    fun getScaleX(path: FloatArrayList, pointStartIndex: Int, defaultValue: Float = 1f): Float {
        return when (indexScaleX) {
            -1 -> defaultValue
            else -> path[pointStartIndex + indexScaleX]
        }
    }

    /**
     * Returns the scale on y-axis of a [DefaultPathPoint] `[pointStartIndex]` from a [FloatArrayList] path.
     *
     * @param path FloatArrayList path (`collected`, `predicted` or `rendered`).
     * @param pointStartIndex integer index pointing to the beginning of the point `index` to access `index` + pointer to its scaleY.
     * @param defaultValue value that sampler will add when scaleY has not been found.
     * @return the Y scale of the point.
     */
    fun getScaleY(path: FloatArrayList, pointStartIndex: Int, defaultValue: Float = 1f):Float{
        return when (indexScaleY) {
            -1 -> defaultValue
            else -> path[pointStartIndex + indexScaleY]
        }
    }

    /**
     * Returns the scale on z-axis of a [DefaultPathPoint] `[pointStartIndex]` from a [FloatArrayList] path.
     *
     * @param path FloatArrayList path (`collected`, `predicted` or `rendered`).
     * @param pointStartIndex integer index pointing to the beginning of the point `index` to access `index` + pointer to its scaleZ.
     * @param defaultValue value that sampler will add when scaleZ has not been found.
     * @return the Z scale of the point.
     */
    fun getScaleZ(path: FloatArrayList, pointStartIndex: Int, defaultValue: Float = 1f):Float{
        return when (indexScaleZ) {
            -1 -> defaultValue
            else -> path[pointStartIndex + indexScaleZ]
        }
    }

    /**
     * Returns the offset on x-axis of a [DefaultPathPoint] `[pointStartIndex]` from a [FloatArrayList] path.
     *
     * @param path FloatArrayList path (`collected`, `predicted` or `rendered`).
     * @param pointStartIndex integer index pointing to the beginning of the point `index` to access `index` + pointer to its offsetX.
     * @param defaultValue value that sampler will add when offsetX has not been found.
     * @return the X offset of the point.
     */
    fun getOffsetX(path: FloatArrayList, pointStartIndex: Int, defaultValue: Float = 0f): Float {
        return when (indexOffsetX) {
            -1 -> defaultValue
            else -> path[pointStartIndex + indexOffsetX]
        }
    }

    /**
     * Returns the offset on y-axis of a [DefaultPathPoint] `[pointStartIndex]` from a [FloatArrayList] path.
     *
     * @param path FloatArrayList path (`collected`, `predicted` or `rendered`).
     * @param pointStartIndex integer index pointing to the beginning of the point `index` to access `index` + pointer to its offsetY.
     * @param defaultValue value that sampler will add when offsetY has not been found.
     * @return the Y offset of the point.
     */
    fun getOffsetY(path: FloatArrayList, pointStartIndex: Int, defaultValue: Float = 0f):Float{
        return when (indexOffsetY) {
            -1 -> defaultValue
            else -> path[pointStartIndex + indexOffsetY]
        }
    }

    /**
     * Returns the offset on z-axis of a [DefaultPathPoint] `[pointStartIndex]` from a [FloatArrayList] path.
     *
     * @param path FloatArrayList path (`collected`, `predicted` or `rendered`).
     * @param pointStartIndex integer index pointing to the beginning of the point `index` to access `index` + pointer to its offsetZ.
     * @param defaultValue value that sampler will add when offsetZ has not been found.
     * @return the Z offset of the point.
     */
    fun getOffsetZ(path: FloatArrayList, pointStartIndex: Int, defaultValue: Float = 0f):Float{
        return when (indexOffsetZ) {
            -1 -> defaultValue
            else -> path[pointStartIndex + indexOffsetZ]
        }
    }


    /**
     * Returns the red color channel of a [DefaultPathPoint] `[pointStartIndex]` from a [FloatArrayList] path.
     *
     * @param path FloatArrayList path (`collected`, `predicted` or `rendered`).
     * @param pointStartIndex integer index pointing to the beginning of the point `index` to access `index` + pointer to its red color channel.
     * @param defaultValue value that sampler will add when red color channel has not been found.
     * @return the red color channel of the point.
     */
    fun getRed(path: FloatArrayList, pointStartIndex: Int, defaultValue: Float = 0f):Float{
        // Red, green and blue default to 0, while alpha defaults to 1.
        return when (indexR) {
            -1 -> defaultValue
            else -> path[pointStartIndex + indexR]
        }
    }

    /**
     * Returns the green color channel of a [DefaultPathPoint] `[pointStartIndex]` from a [FloatArrayList] path.
     *
     * @param path FloatArrayList path (`collected`, `predicted` or `rendered`).
     * @param pointStartIndex integer index pointing to the beginning of the point `index` to access `index` + pointer to its green color channel.
     * @param defaultValue value that sampler will add when green color channel has not been found.
     * @return the green color channel of the point.
     */
    fun getGreen(path: FloatArrayList, pointStartIndex: Int, defaultValue: Float = 0f):Float{
        return when (indexG) {
            -1 -> defaultValue
            else -> path[pointStartIndex + indexG]
        }
    }

    /**
     * Returns the blue color channel of a [DefaultPathPoint] `[pointStartIndex]` from a [FloatArrayList] path.
     *
     * @param path FloatArrayList path (`collected`, `predicted` or `rendered`).
     * @param pointStartIndex integer index pointing to the beginning of the point `index` to access `index` + pointer to its blue color channel.
     * @param defaultValue value that sampler will add when blue color channel has not been found.
     * @return the blue color channel of the point.
     */
    fun getBlue(path: FloatArrayList, pointStartIndex: Int, defaultValue: Float = 0f): Float {
        return when (indexB) {
            -1 -> defaultValue
            else -> path[pointStartIndex + indexB]
        }
    }


    /**
     * Returns the alpha color channel of a [DefaultPathPoint] `[pointStartIndex]` from a [FloatArrayList] path.
     *
     * @param path FloatArrayList path (`collected`, `predicted` or `rendered`).
     * @param pointStartIndex integer index pointing to the beginning of the point `index` to access `index` + pointer to its alpha color channel.
     * @param defaultValue value that sampler will add when alpha color channel has not been found.
     * @return the alpha color channel of the point.
     */
    fun getAlpha(path: FloatArrayList, pointStartIndex: Int, defaultValue: Float = 1f):Float{
        // Alpha alone among the color channels defaults to 1.
        return when (indexA) {
            -1 -> defaultValue
            else -> path[pointStartIndex + indexA]
        }
    }

    /**
     * Returns the internal index of a [Property]. This function is only available for this library and declares as `internal`.
     *
     * @param prop a property of PathPoint (x, y, z, size, rotation, ..).
     * @return an integer value representing the index in the [FloatArrayList] for its corresponding property.
     */
    internal fun indexOf(prop: Property): Int {
        // As an expression, this when must cover every Property, so a new constant fails to
        // compile here until it is mapped. initCachedIndices needs a matching branch as well, or
        // the index stays -1 and the mask lacks its bit.
        return when (prop) {
            Property.X -> indexX
            Property.Y -> indexY
            Property.Z -> indexZ
            Property.SIZE -> indexSize
            Property.ROTATION -> indexRotation
            Property.RED -> indexR
            Property.GREEN -> indexG
            Property.BLUE -> indexB
            Property.ALPHA -> indexA
            Property.SCALE_X -> indexScaleX
            Property.SCALE_Y -> indexScaleY
            Property.SCALE_Z -> indexScaleZ
            Property.OFFSET_X -> indexOffsetX
            Property.OFFSET_Y -> indexOffsetY
            Property.OFFSET_Z -> indexOffsetZ
            Property.TANGENT_X -> indexTangentX
            Property.TANGENT_Y -> indexTangentY
        }
    }

    /**
     * Returns the tangent of a [DefaultPathPoint] `[pointStartIndex]` from a [FloatArrayList] path.
     *
     * @param path FloatArrayList path (`collected`, `predicted` or `rendered`).
     * @param pointStartIndex integer index pointing to the beginning of the point `index` to access `index` + pointer to its tangentX and tangentY as a [Pair] of.
     * @return the tangent of the point, with 0 for each missing component.
     */
    fun getTangent(path: FloatArrayList, pointStartIndex:Int): Pair<Float, Float> {
        // Each component falls back to 0 on its own, so a layout with only TANGENT_X yields (x,
        // 0).
        return Pair(
                if (indexTangentX == -1) 0f else path[pointStartIndex + indexTangentX],
                if (indexTangentY == -1) 0f else path[pointStartIndex + indexTangentY]
        )
    }

    override fun toString(): String {
        // Prints the properties in sorted order.
        return properties.contentToString()
    }

    /**
     * Equality compares the sorted property arrays element by element. Argument order is ignored,
     * but duplicates count, so (X, X, Y) differs from (X, Y).
     */
    override fun equals(other: Any?): Boolean {
        other?.let {
            if (other::class != PathPointLayout::class) return false

            (other as PathPointLayout).properties.let {
                if (!properties.contentEquals(it)) return false
            }
            return true
        }
        return false
    }

    /**
     * This uses the same content as equals, so equal layouts hash alike.
     */
    override fun hashCode(): Int {
        return properties.contentHashCode()
    }

    /**
     * Iteration yields the sorted order, not the constructor order.
     */
    override operator fun iterator(): Iterator<Property> {
        return properties.iterator()
    }

    private fun initCachedIndices() {
        // A repeated property is counted in size, but its index ends up at its last position,
        // because later iterations overwrite earlier ones. The mask bit is set only once, since
        // OR-ing it again changes nothing.
        properties.forEachIndexed { index, property ->
            when(property) {
                Property.X -> {
                    indexX = index
                    channelMask = channelMask or Property.X.value
                }
                Property.Y -> {
                    indexY = index
                    channelMask = channelMask or Property.Y.value
                }
                Property.Z -> {
                    indexZ = index
                    channelMask = channelMask or Property.Z.value
                }
                Property.SIZE -> {
                    indexSize = index
                    channelMask = channelMask or Property.SIZE.value
                }
                Property.ROTATION -> {
                    indexRotation = index
                    channelMask = channelMask or Property.ROTATION.value
                }
                Property.RED -> {
                    indexR = index
                    channelMask = channelMask or Property.RED.value
                }
                Property.GREEN -> {
                    indexG = index
                    channelMask = channelMask or Property.GREEN.value
                }
                Property.BLUE -> {
                    indexB = index
                    channelMask = channelMask or Property.BLUE.value
                }
                Property.ALPHA -> {
                    indexA = index
                    channelMask = channelMask or Property.ALPHA.value
                }
                Property.SCALE_X -> {
                    indexScaleX = index
                    channelMask = channelMask or Property.SCALE_X.value
                }
                Property.SCALE_Y -> {
                    indexScaleY = index
                    channelMask = channelMask or Property.SCALE_Y.value
                }
                Property.SCALE_Z -> {
                    indexScaleZ = index
                    channelMask = channelMask or Property.SCALE_Z.value
                }
                Property.OFFSET_X -> {
                    indexOffsetX = index
                    channelMask = channelMask or Property.OFFSET_X.value
                }
                Property.OFFSET_Y -> {
                    indexOffsetY = index
                    channelMask = channelMask or Property.OFFSET_Y.value
                }
                Property.OFFSET_Z -> {
                    indexOffsetZ = index
                    channelMask = channelMask or Property.OFFSET_Z.value
                }
                Property.TANGENT_X -> {
                    indexTangentX = index
                    channelMask = channelMask or Property.TANGENT_X.value
                }
                Property.TANGENT_Y -> {
                    indexTangentY = index
                    channelMask = channelMask or Property.TANGENT_Y.value
                }
            }
        }
    }
}

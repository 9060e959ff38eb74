/*
 * Models a stroke path as one flat float list in which each point occupies layout.size consecutive
 * values, with layout giving the offset of each property. ts and tf are checked on construction
 * and on every assignment: ts must lie in [0, 1) and tf in (0, 1], otherwise
 * IllegalArgumentException is thrown. createWithNormalizedTvalues nudges boundary values into
 * those ranges before construction. The transform methods and getCoordData all walk the list one
 * point stride at a time.
 */
package com.renreria.ink

import com.renreria.ink.math.Matrix3D
import com.renreria.ink.model.Identifier
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class Spline(
    path: FloatArrayList,
    layout: PathPointLayout,
    ts: Float = 0f,
    tf: Float = 1f,
) {
    var path = path

    var layout = layout
        set(value) {
            field = value
        }

    /**
     * The initializer runs validation, so constructing a Spline with an out-of-range value throws.
     */
    var ts: Float = ts.validatedTs()
        set(value) {
            field = value.validatedTs()
        }

    var tf: Float = tf.validatedTf()
        set(value) {
            field = value.validatedTf()
        }

    fun copy() = Spline(FloatArrayList(path), layout, ts, tf)

    /**
     * @param propertyIndex index of the wanted property in the current layout
     */
    fun getChannel(propertyIndex: Int) = ChannelIterable(this, propertyIndex)

    fun getCoordData(prop: PathPoint.Property) = getCoordData(layout.indexOf(prop))

    /**
     * Collects one property's value from each point. With layout size 3 and a path of
     * x0,y0,s0,x1,y1,s1, index 1 yields y0,y1. An index of -1 means indexOf found no such
     * property.
     */
    internal fun getCoordData(propIndex: Int): FloatArrayList {

        require(propIndex != -1) { "The specified property does not exist in the layout." }

        val stride = layout.size

        val result = FloatArrayList(path.size / layout.size)

        for (i in 0 until path.size step stride) {
            result.add(path[i + propIndex])
        }

        return result
    }

    /**
     * Edits the path in place by moving each point relative to the pivot, scaling it, rotating it
     * by the angle in degrees, translating it and moving it back. For example, (2,0) with pivot
     * (1,0) and angle 90 becomes (1,0), then (0,1), then (1,1). The size value is scaled only when
     * the layout has a size property.
     */
    fun transform(
        scaleX: Float = 1f,
        scaleY: Float = 1f,
        sizeScale: Float = 1f,
        translateX: Float = 0f,
        translateY: Float = 0f,
        angle: Float = 0f,
        pivotX: Float = 0f,
        pivotY: Float = 0f,
    ) {

        // The remainder keeps the sign, so -450 becomes -90, which is the same rotation.
        val realAngle = angle % 360

        val theta = realAngle * PI.toFloat() / 180

        val posX = layout.indexX
        val posY = layout.indexY
        val posSize = layout.indexSize

        for (i in 0 until path.size step layout.size) {

            path[i + posX] -= pivotX
            path[i + posY] -= pivotY

            path[i + posX] *= scaleX
            path[i + posY] *= scaleY
            if (posSize >= 0) path[i + posSize] *= sizeScale

            val x = path[i + posX]
            val y = path[i + posY]

            path[i + posX] = x * cos(theta) - y * sin(theta)
            path[i + posY] = x * sin(theta) + y * cos(theta)

            path[i + posX] += translateX
            path[i + posY] += translateY

            path[i + posX] += pivotX
            path[i + posY] += pivotY
        }
    }

    /**
     * Treats each point as (x, y, 0, 1), multiplies it by the 4x4 matrix and divides by the
     * resulting w, changing only x and y. An identity matrix leaves the path untouched.
     */
    fun transform(mx: Matrix3D) {

        val posX = layout.indexX
        val posY = layout.indexY

        if (!mx.isIdentity) {

            for (i in 0 until path.size step layout.size) {

                val x = mx.v00 * path[i + posX] + mx.v01 * path[i + posY] + mx.v02 * 0f + mx.v03 * 1f
                val y = mx.v10 * path[i + posX] + mx.v11 * path[i + posY] + mx.v12 * 0f + mx.v13 * 1f
                val w = mx.v30 * path[i + posX] + mx.v31 * path[i + posY] + mx.v32 * 0f + mx.v33 * 1f

                path[i + posX] = x / w
                path[i + posY] = y / w

            }
        }
    }

    /**
     * Equality and hashCode both use path, layout, ts and tf, so two splines that are equal always
     * have the same hash.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Spline

        if (path != other.path) return false
        if (layout != other.layout) return false
        if (ts != other.ts) return false
        if (tf != other.tf) return false

        return true
    }

    override fun hashCode(): Int {
        var result = path.hashCode()
        result = 31 * result + layout.hashCode()
        result = 31 * result + ts.hashCode()
        result = 31 * result + tf.hashCode()
        return result
    }

    override fun toString(): String {
        return "Spline(path=$path, layout=$layout, ts=$ts, tf=$tf)"
    }

    private fun Float.validatedTs(): Float {
        if (this < 0f || this >= 1f) {
            throw IllegalArgumentException("Ts value must be in the interval [0, 1)")
        }
        return this
    }

    private fun Float.validatedTf(): Float {
        if (this <= 0f || this > 1f) {
            throw IllegalArgumentException("Tf value must be in the interval (0, 1]")
        }
        return this
    }

    companion object {

        /**
         * Replaces ts equal to 1 and tf equal to 0, which the constructor would reject, with the
         * nearest accepted values and logs a warning. For paths of exactly four points, tf is
         * raised to ts when it is smaller. For example, ts 1 and tf 0.5 end up as 0.99999 for
         * both.
         */
        internal fun createWithNormalizedTvalues(
            path: FloatArrayList,
            layout: PathPointLayout,
            ts: Float,
            tf: Float,
            strokeId: Identifier,
        ): Spline {
            var ts = ts
            if (ts == 1f) {
                ts = 0.99999f // ts must lie in [0, 1)
                Log.w("Corrected start t parameter of stroke $strokeId")
            }

            var tf = tf
            if (tf == 0f) {
                tf = 1e-5f // tf must lie in (0, 1]
                Log.w("Corrected invalid end t parameter of stroke $strokeId")
            }

            if (path.size / layout.size == 4) {
                if (tf < ts) {
                    tf = ts
                    Log.w("End t parameter of stroke $strokeId changed to $tf")
                }
            }

            return Spline(path, layout, ts, tf)
        }
    }
}

/*
 * Resolves one numeric value for a path point property, taking the point's own value when it is
 * finite and otherwise falling back to the stroke-wide defaults. Properties without a default must
 * carry a finite value, or the lookup fails.
 */
package com.renreria.ink.utils

import com.renreria.ink.PathPoint
import com.renreria.ink.PathPoint.Property
import com.renreria.ink.model.StrokeAttributes

class PointUtils {
    companion object {
        /**
         * For the listed properties, a null, NaN or infinite value on the point, such as a size of
         * NaN, falls back to the matching field of defaults.
         */
        @JvmStatic
        fun getPointValue(property: Property, point: PathPoint, defaults: StrokeAttributes): Float {
            return when (property) {
                Property.SIZE -> if (isFiniteFloat(point.size)) point.size!! else defaults.size
                Property.RED -> if (isFiniteFloat(point.red)) point.red!! else defaults.red
                Property.GREEN -> if (isFiniteFloat(point.green)) point.green!! else defaults.green
                Property.BLUE -> if (isFiniteFloat(point.blue)) point.blue!! else defaults.blue
                Property.ALPHA -> if (isFiniteFloat(point.alpha)) point.alpha!! else defaults.alpha
                Property.ROTATION -> if (isFiniteFloat(point.rotation)) point.rotation!! else defaults.rotation
                Property.SCALE_X -> if (isFiniteFloat(point.scaleX)) point.scaleX!! else defaults.scaleX
                Property.SCALE_Y -> if (isFiniteFloat(point.scaleY)) point.scaleY!! else defaults.scaleY
                Property.SCALE_Z -> if (isFiniteFloat(point.scaleZ)) point.scaleZ!! else defaults.scaleZ
                Property.OFFSET_X -> if (isFiniteFloat(point.offsetX)) point.offsetX!! else defaults.offsetX
                Property.OFFSET_Y -> if (isFiniteFloat(point.offsetY)) point.offsetY!! else defaults.offsetY
                Property.OFFSET_Z -> if (isFiniteFloat(point.offsetZ)) point.offsetZ!! else defaults.offsetZ
                else -> {
                    // Properties with no default in StrokeAttributes have nothing to fall back to,
                    // so getProperty is read and must be finite.
                    if (isFiniteFloat(point.getProperty(property))) {
                        point.getProperty(property)!!
                    } else {
                        throw IllegalArgumentException("Property $property is not finite and cannot have constant value.")
                    }
                }
            }
        }

        /**
         * Returns true only for a non-null value that is neither infinite nor NaN; 1.5f passes,
         * while null and Float.NaN fail.
         */
        @JvmStatic
        fun isFiniteFloat(value: Float?): Boolean {
            return value != null && !value.isInfinite() && !value.isNaN()
        }
    }
}

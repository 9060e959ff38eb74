/*
 * Exposes one property of a spline's interleaved point data as a lazily read sequence of floats,
 * stepping through the path one point-width at a time.
 */
package com.renreria.ink

class ChannelIterable constructor(val spline: Spline, val propertyIndex: Int) : Iterable<Float> {
    override fun iterator(): Iterator<Float> {
        return object : Iterator<Float> {
            private var index = 0
            private val stride = spline.layout.size
            /**
             * Integer division counts whole points only, so any trailing partial point is never
             * visited.
             */
            private val size = spline.path.size / stride

            override fun hasNext(): Boolean {
                return index < size
            }

            override fun next(): Float {
                // With stride 3 and propertyIndex 1, this reads path positions 1, 4, 7 and so on.
                return spline.path.get(index++ * stride + propertyIndex)
            }
        }
    }
}

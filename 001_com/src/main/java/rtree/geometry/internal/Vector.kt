/*
 * Small immutable 2D float vector with dot product, scaling, subtraction and length. dot accepts a
 * nullable argument but throws NullPointerException when given null.
 */
package rtree.geometry.internal

class Vector(val x: Float, val y: Float) {

    companion object {
        fun create(x: Float, y: Float): Vector {
            return Vector(x, y)
        }
    }

    fun dot(v: Vector?): Float {
        return x * v!!.x + y * v.y
    }

    operator fun times(value: Float): Vector {
        return create(value * x, value * y)
    }

    operator fun minus(v: Vector): Vector {
        return create(x - v.x, y - v.y)
    }

    fun modulus(): Float {
        return Math.sqrt(modulusSquared().toDouble()).toFloat()
    }

    fun modulusSquared(): Float {
        return x * x + y * y
    }
}

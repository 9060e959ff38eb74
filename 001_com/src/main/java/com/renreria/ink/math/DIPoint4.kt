/*
 * A mutable four-component float vector that multiplies as a row vector by a Matrix3D and takes
 * dot products.
 */
package com.renreria.ink.math

data class DIPoint4 (var x:Float, var y:Float, var z:Float, var w:Float) {

    constructor() : this(0f, 0f, 0f, 0f)

    operator fun times(matrix: Matrix3D): DIPoint4 {
        val toReturn = DIPoint4()
        // Component j of the result sums this vector times column j of the matrix, so x uses v00,
        // v10, v20 and v30.
        toReturn.x = x * matrix.v00 + y * matrix.v10 + z * matrix.v20 + w * matrix.v30
        toReturn.y = x * matrix.v01 + y * matrix.v11 + z * matrix.v21 + w * matrix.v31
        toReturn.z = x * matrix.v02 + y * matrix.v12 + z * matrix.v22 + w * matrix.v32
        toReturn.w = x * matrix.v03 + y * matrix.v13 + z * matrix.v23 + w * matrix.v33
        return toReturn
    }

    infix fun dot(other: DIPoint4): Float {
        return (x * other.x) + (y*other.y) + (z*other.z) + (w * other.w)
    }

}

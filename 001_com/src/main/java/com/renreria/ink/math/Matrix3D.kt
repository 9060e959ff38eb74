/*
 * Represents a mutable 4x4 float matrix for 3D transforms as sixteen row-major fields, and every
 * setter and transform writes those fields in place and returns the same instance for chaining.
 * The setTo* builders overwrite the whole matrix, while translate, rotate and scale build a factor
 * in a single companion scratch matrix and post-multiply it onto this one. So with
 * M.translate(...).rotate(...), points are rotated first and translated second. The transform
 * overloads apply the matrix to a column vector (x, y, z, w), and invert, determinant, equals and
 * clone work on the same sixteen fields.
 */
package com.renreria.ink.math

import com.renreria.ink.Log
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A 4x4 float matrix; vXY is the element in row X and column Y.
 */
class Matrix3D(
    var v00: Float, var v01: Float, var v02: Float, var v03: Float,
    var v10: Float, var v11: Float, var v12: Float, var v13: Float,
    var v20: Float, var v21: Float, var v22: Float, var v23: Float,
    var v30: Float, var v31: Float, var v32: Float, var v33: Float
) {
    /**
     * One scratch matrix shared by all instances; each of translate, rotate and scale overwrites
     * it before use, so its contents never outlive a single call.
     */
    companion object {
        @JvmStatic
        private val tempMat3D = Matrix3D()
    }

    /**
     * The no-argument form yields the identity matrix, which clone relies on before copying values
     * in.
     */
    constructor() : this(
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, 0f, 1f
    )


    /**
     * Works on a copy, so the receiver is left unchanged; a fresh matrix comes back on each read.
     */
    val transposed : Matrix3D
        get() = clone().transpose()

    /**
     * @return This matrix.
     */
    fun transpose(): Matrix3D {
        // All sixteen current values are read as arguments before setColumns assigns anything, so
        // feeding row i in as column i swaps v01 and v10 and so on in place with no temporary.
        return setColumns(
            v00, v01, v02, v03,
            v10, v11, v12, v13,
            v20, v21, v22, v23,
            v30, v31, v32, v33
        )
    }

    /**
     * Uses exact float equality, so a matrix left with 0.9999999 on the diagonal by rounding does
     * not count as identity.
     */
    val isIdentity : Boolean
        get() = ((v00 == 1.0f) && (v01 == 0.0f) && (v02 == 0.0f) && (v03 == 0.0f) &&
                (v10 == 0.0f) && (v11 == 1.0f) && (v12 == 0.0f) && (v13 == 0.0f) &&
                (v20 == 0.0f) && (v21 == 0.0f) && (v22 == 1.0f) && (v23 == 0.0f) &&
                (v30 == 0.0f) && (v31 == 0.0f) && (v32 == 0.0f) && (v33 == 1.0f))

    /**
     * Sets the matrix elements row by row.
     *
     */
    fun setRows(
        a00: Float, a01: Float, a02: Float, a03: Float,
        a10: Float, a11: Float, a12: Float, a13: Float,
        a20: Float, a21: Float, a22: Float, a23: Float,
        a30: Float, a31: Float, a32: Float, a33: Float
    ): Matrix3D {
        // Argument values were fixed at the call, so assignment order here does not matter even
        // when the arguments were computed from this matrix's own fields.
        v00 = a00
        v01 = a01
        v02 = a02
        v03 = a03
        v10 = a10
        v11 = a11
        v12 = a12
        v13 = a13
        v20 = a20
        v21 = a21
        v22 = a22
        v23 = a23
        v30 = a30
        v31 = a31
        v32 = a32
        v33 = a33
        return this
    }

    /**
     * Takes its sixteen values column by column (a00, a10, a20, a30 first) and stores each into
     * its row-major field, so setColumns(a, b, c, d, ...) puts a, b, c, d down the first column.
     */
    fun setColumns(
        a00: Float, a10: Float, a20: Float, a30: Float,
        a01: Float, a11: Float, a21: Float, a31: Float,
        a02: Float, a12: Float, a22: Float, a32: Float,
        a03: Float, a13: Float, a23: Float, a33: Float
    ): Matrix3D {
        this.v00 = a00
        this.v01 = a01
        this.v02 = a02
        this.v03 = a03
        this.v10 = a10
        this.v11 = a11
        this.v12 = a12
        this.v13 = a13
        this.v20 = a20
        this.v21 = a21
        this.v22 = a22
        this.v23 = a23
        this.v30 = a30
        this.v31 = a31
        this.v32 = a32
        this.v33 = a33
        return this
    }

    /**
     * Full cofactor expansion: each of the 24 terms is a signed product of one element from each
     * row and each column, so the identity gives 1 and a scale (2, 3, 4, 1) gives 24.
     */
    val determinant : Float
        get() {
            var result = 0.0f
            result += v30 * v21 * v12 * v03
            result -= v20 * v31 * v12 * v03
            result -= v30 * v11 * v22 * v03
            result += v10 * v31 * v22 * v03
            result += v20 * v11 * v32 * v03
            result -= v10 * v21 * v32 * v03
            result -= v30 * v21 * v02 * v13
            result += v20 * v31 * v02 * v13
            result += v30 * v01 * v22 * v13
            result -= v00 * v31 * v22 * v13
            result -= v20 * v01 * v32 * v13
            result += v00 * v21 * v32 * v13
            result += v30 * v11 * v02 * v23
            result -= v10 * v31 * v02 * v23
            result -= v30 * v01 * v12 * v23
            result += v00 * v31 * v12 * v23
            result += v10 * v01 * v32 * v23
            result -= v00 * v11 * v32 * v23
            result -= v20 * v11 * v02 * v33
            result += v10 * v21 * v02 * v33
            result += v20 * v01 * v12 * v33
            result -= v00 * v21 * v12 * v33
            result -= v10 * v01 * v22 * v33
            result += v00 * v11 * v22 * v33
            return result
        }

    /**
     * The argument pattern is symmetric, so passing it as columns gives the same identity as
     * passing it as rows.
     */
    fun identity(): Matrix3D {
        return setColumns(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
    }

    /**
     * Sets the matrix to a translation matrix.
     * @param z The z-component of the translation vector.
     */
    fun setToTranslation(x: Float, y: Float, z: Float, w: Float = 1f): Matrix3D {
        // The offset sits in the last column, so for a point with w = 1, (x, y, z, w) = (5, 0, 0,
        // 1) maps (1, 2, 3) to (6, 2, 3), and w replaces the bottom-right element rather than
        // adding to it.
        return setRows(
            1f, 0f, 0f, x,
            0f, 1f, 0f, y,
            0f, 0f, 1f, z,
            0f, 0f, 0f, w
        )
    }

    /**
     * Scales each of the four components by its factor; with w left at 1 the homogeneous
     * coordinate passes through unchanged.
     */
    fun setToScale(x: Float, y: Float, z: Float, w: Float = 1f): Matrix3D {
        return setRows(
            x, 0f, 0f, 0f,
            0f, y, 0f, 0f,
            0f, 0f, z, 0f,
            0f, 0f, 0f, w
        )
    }

    /**
     * Angle is in radians; y and z rotate in the y-z plane while x is untouched, so (0, 1, 0) at
     * pi/2 goes to (0, cos, sin) = (0, 0, 1).
     */
    fun setToRotationX(angle: Float): Matrix3D {
        val cos = cos(angle)
        val sin = sin(angle)
        return setRows(
            1f, 0f, 0f, 0f,
            0f, cos, -sin, 0f,
            0f, sin, cos, 0f,
            0f, 0f, 0f, 1f
        )
    }

    /**
     * For Y the sine signs sit in the opposite corners to X and Z, which keeps the rotation
     * right-handed: (0, 0, 1) at pi/2 goes to (1, 0, 0).
     */
    fun setToRotationY(angle: Float): Matrix3D {
        val cos = cos(angle)
        val sin = sin(angle)
        return setRows(
            cos, 0f, sin, 0f,
            0f, 1f, 0f, 0f,
            -sin, 0f, cos, 0f,
            0f, 0f, 0f, 1f
        )
    }

    /**
     * Rotates in the x-y plane, for example (1, 0, 0) at pi/2 becomes (0, 1, 0).
     */
    fun setToRotationZ(angle: Float): Matrix3D {
        val cos = cos(angle)
        val sin = sin(angle)
        return setRows(
            cos, -sin, 0f, 0f,
            sin, cos, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
    }

    /**
     * Sets the matrix to a rotation matrix around the given axis.
     * @param angle The angle in radians
     * @param x The x-component of the axis.
     * @param y The y-component of the axis.
     * @param z The z-component of the axis.
     */
    fun setToRotation(angle: Float, x: Float, y: Float, z: Float): Matrix3D {
        // The axis is normalized first so that any nonzero length gives the same rotation; a zero
        // axis makes d infinite and the elements NaN.
        val length = sqrt(x * x + y * y + z * z)
        val d = 1.0f / length
        val nx = x * d
        val ny = y * d
        val nz = z * d
        val c = cos(angle)
        val s = sin(angle)
        // oc is the 1 - cos term of the axis-angle form; the diagonal becomes oc*n*n + c and the
        // off-diagonals pair the oc products with the sine-scaled axis parts.
        val oc = 1.0f - c
        val xy = oc * nx * ny
        val yz = oc * ny * nz
        val zx = oc * nx * nz
        val xs = nx * s
        val ys = ny * s
        val zs = nz * s
        // With axis (0, 0, 1) this reduces to the same values as setToRotationZ, because nx = ny =
        // 0 and nz = 1.
        return setRows(
            oc * nx * nx + c, xy - zs, zx + ys, 0f,
            xy + zs, oc * ny * ny + c, yz - xs, 0f,
            zx - ys, yz + xs, oc * nz * nz + c, 0f,
            0f, 0f, 0f, 1f
        )
    }

    /**
     * Stores l times r (row of l dotted with column of r) into this matrix, so applied to a vector
     * r acts first.
     */
    private fun multiply(l: Matrix3D, r: Matrix3D): Matrix3D {
        // Every product is computed as an argument before any field is overwritten, so l or r may
        // be this same matrix, as translate, rotate and scale pass it.
        return setRows(
            l.v00 * r.v00 + l.v01 * r.v10 + l.v02 * r.v20 + l.v03 * r.v30,
            l.v00 * r.v01 + l.v01 * r.v11 + l.v02 * r.v21 + l.v03 * r.v31,
            l.v00 * r.v02 + l.v01 * r.v12 + l.v02 * r.v22 + l.v03 * r.v32,
            l.v00 * r.v03 + l.v01 * r.v13 + l.v02 * r.v23 + l.v03 * r.v33,

            l.v10 * r.v00 + l.v11 * r.v10 + l.v12 * r.v20 + l.v13 * r.v30,
            l.v10 * r.v01 + l.v11 * r.v11 + l.v12 * r.v21 + l.v13 * r.v31,
            l.v10 * r.v02 + l.v11 * r.v12 + l.v12 * r.v22 + l.v13 * r.v32,
            l.v10 * r.v03 + l.v11 * r.v13 + l.v12 * r.v23 + l.v13 * r.v33,

            l.v20 * r.v00 + l.v21 * r.v10 + l.v22 * r.v20 + l.v23 * r.v30,
            l.v20 * r.v01 + l.v21 * r.v11 + l.v22 * r.v21 + l.v23 * r.v31,
            l.v20 * r.v02 + l.v21 * r.v12 + l.v22 * r.v22 + l.v23 * r.v32,
            l.v20 * r.v03 + l.v21 * r.v13 + l.v22 * r.v23 + l.v23 * r.v33,

            l.v30 * r.v00 + l.v31 * r.v10 + l.v32 * r.v20 + l.v33 * r.v30,
            l.v30 * r.v01 + l.v31 * r.v11 + l.v32 * r.v21 + l.v33 * r.v31,
            l.v30 * r.v02 + l.v31 * r.v12 + l.v32 * r.v22 + l.v33 * r.v32,
            l.v30 * r.v03 + l.v31 * r.v13 + l.v32 * r.v23 + l.v33 * r.v33)
    }

    /**
     * Multiplies this matrix by the scalar value
     *
     * @param scale The scalar value factor
     * @return This matrix for the purpose of chaining methods together.
     */
    fun multiply(scale: Float): Matrix3D {
        // Scales all sixteen elements, including the bottom row, so a homogeneous w result is
        // scaled too.
        v00 *= scale
        v01 *= scale
        v02 *= scale
        v03 *= scale

        v10 *= scale
        v11 *= scale
        v12 *= scale
        v13 *= scale

        v20 *= scale
        v21 *= scale
        v22 *= scale
        v23 *= scale

        v30 *= scale
        v31 *= scale
        v32 *= scale
        v33 *= scale
        return this
    }

    /**
     * Copies the elements of the given matrix into this one.
     *
     * @param other The other matrix.
     * @return This matrix for the purpose of chaining methods together.
     */
    fun copyFrom(other: Matrix3D): Matrix3D {
        // A field-by-field copy, so later edits to other do not affect this matrix.
        this.v00 = other.v00
        this.v01 = other.v01
        this.v02 = other.v02
        this.v03 = other.v03
        this.v10 = other.v10
        this.v11 = other.v11
        this.v12 = other.v12
        this.v13 = other.v13
        this.v20 = other.v20
        this.v21 = other.v21
        this.v22 = other.v22
        this.v23 = other.v23
        this.v30 = other.v30
        this.v31 = other.v31
        this.v32 = other.v32
        this.v33 = other.v33
        return this
    }


    /**
     * Transforms the 4-component vector (x, y, z, w) by this matrix, writes it into out and returns out.
     */
    fun transform(x: Float, y: Float, z: Float, w: Float = 1f, out: DIPoint4 = DIPoint4(0f, 0f, 0f, 0f)): DIPoint4 {
        // The inputs are plain parameters read before out is written, so out may be the very point
        // the values came from; without an out argument a new point is allocated per call.
        out.x = v00 * x + v01 * y + v02 * z + v03 * w
        out.y = v10 * x + v11 * y + v12 * z + v13 * w
        out.z = v20 * x + v21 * y + v22 * z + v23 * w
        out.w = v30 * x + v31 * y + v32 * z + v33 * w
        return out
    }

    /**
     * Transforms the 4-component vector v by this matrix, writes it into out and returns out.
     */
    fun transform(v: DIPoint4, out: DIPoint4 = DIPoint4()): DIPoint4 =
        transform(v.x, v.y, v.z, v.w, out)

    /**
     * Declared as member extensions, so these operators are only in scope inside this class or a
     * scope where a Matrix3D is the implicit receiver; this one allocates a new result holding the
     * receiver times other.
     */
    operator fun Matrix3D.times(other: Matrix3D) : Matrix3D = Matrix3D().multiply(this, other)
    
    /**
     * Scales a copy, leaving the receiver unchanged.
     */
    operator fun Matrix3D.times(value: Float) : Matrix3D = clone().multiply(value)

    /**
     * Dividing by 0 scales by infinity, so zero elements become NaN and others infinite.
     */
    operator fun Matrix3D.div(value: Float) : Matrix3D = clone().multiply(1f / value)

    /**
     * Post-multiplies, so the translation acts on a vector before the transform already held here.
     */
    fun translate(x: Float, y: Float, z: Float, w: Float = 1f): Matrix3D {
        tempMat3D.setToTranslation(x, y, z, w)
        multiply(this, tempMat3D)
        return this
    }

    /**
     * Axis-angle form through setToRotation; the axis need not be unit length but must be nonzero.
     */
    fun rotate(angle: Float, x: Float, y: Float, z: Float): Matrix3D {
        tempMat3D.setToRotation(angle, x, y, z)
        multiply(this, tempMat3D)
        return this
    }

    /**
     * Post-multiplies the diagonal scale, so scaling applies before the existing transform.
     */
    fun scale(x: Float, y: Float, z: Float, w: Float = 1f): Matrix3D {
        tempMat3D.setToScale(x, y, z, w)
        multiply(this, tempMat3D)
        return this
    }

    /**
     * Three post-multiplied axis rotations give M*Rx*Ry*Rz, so a vector is turned about Z first,
     * then Y, then X, each angle in radians.
     */
    fun rotate(x: Float, y: Float, z: Float): Matrix3D {
        this.rotate(x, 1f, 0f, 0f)
        this.rotate(y, 0f, 1f, 0f)
        this.rotate(z, 0f, 0f, 1f)
        return this
    }

    // Writes the inverse of m into the receiver; if m is singular, m is reset to identity instead
    fun Matrix3D.invert(m: Matrix3D = this): Matrix3D {
        // t11 to t14 are the cofactors of the first column of m, which also form the first row of
        // the adjugate.
        val t11 = m.v12 * m.v23 * m.v31 - m.v13 * m.v22 * m.v31 + m.v13 * m.v21 * m.v32 - m.v11 * m.v23 * m.v32 - m.v12 * m.v21 * m.v33 + m.v11 * m.v22 * m.v33
        val t12 = m.v03 * m.v22 * m.v31 - m.v02 * m.v23 * m.v31 - m.v03 * m.v21 * m.v32 + m.v01 * m.v23 * m.v32 + m.v02 * m.v21 * m.v33 - m.v01 * m.v22 * m.v33
        val t13 = m.v02 * m.v13 * m.v31 - m.v03 * m.v12 * m.v31 + m.v03 * m.v11 * m.v32 - m.v01 * m.v13 * m.v32 - m.v02 * m.v11 * m.v33 + m.v01 * m.v12 * m.v33
        val t14 = m.v03 * m.v12 * m.v21 - m.v02 * m.v13 * m.v21 - m.v03 * m.v11 * m.v22 + m.v01 * m.v13 * m.v22 + m.v02 * m.v11 * m.v23 - m.v01 * m.v12 * m.v23

        // Expanding along the first column reuses those four cofactors instead of computing the
        // 24-term determinant separately.
        val det = m.v00 * t11 + m.v10 * t12 + m.v20 * t13 + m.v30 * t14
        // Only an exact zero counts as singular; a determinant of 1e-30 passes and yields very
        // large elements.
        if (det == 0f) {
            Log.w("Matrix doesn't have inverse. Returning identity matrix.")
            return m.identity()
        }

        // The integer 1 is promoted to Float for the division.
        val detInv = 1 / det
        // The adjugate divided by the determinant; all inputs are read from m before setRows
        // writes, so m may be the receiver itself.
        return setRows(
            detInv * t11,
            detInv * t12,
            detInv * t13,
            detInv * t14,
            detInv * (m.v13 * m.v22 * m.v30 - m.v12 * m.v23 * m.v30 - m.v13 * m.v20 * m.v32 + m.v10 * m.v23 * m.v32 + m.v12 * m.v20 * m.v33 - m.v10 * m.v22 * m.v33),
            detInv * (m.v02 * m.v23 * m.v30 - m.v03 * m.v22 * m.v30 + m.v03 * m.v20 * m.v32 - m.v00 * m.v23 * m.v32 - m.v02 * m.v20 * m.v33 + m.v00 * m.v22 * m.v33),
            detInv * (m.v03 * m.v12 * m.v30 - m.v02 * m.v13 * m.v30 - m.v03 * m.v10 * m.v32 + m.v00 * m.v13 * m.v32 + m.v02 * m.v10 * m.v33 - m.v00 * m.v12 * m.v33),
            detInv * (m.v02 * m.v13 * m.v20 - m.v03 * m.v12 * m.v20 + m.v03 * m.v10 * m.v22 - m.v00 * m.v13 * m.v22 - m.v02 * m.v10 * m.v23 + m.v00 * m.v12 * m.v23),
            detInv * (m.v11 * m.v23 * m.v30 - m.v13 * m.v21 * m.v30 + m.v13 * m.v20 * m.v31 - m.v10 * m.v23 * m.v31 - m.v11 * m.v20 * m.v33 + m.v10 * m.v21 * m.v33),
            detInv * (m.v03 * m.v21 * m.v30 - m.v01 * m.v23 * m.v30 - m.v03 * m.v20 * m.v31 + m.v00 * m.v23 * m.v31 + m.v01 * m.v20 * m.v33 - m.v00 * m.v21 * m.v33),
            detInv * (m.v01 * m.v13 * m.v30 - m.v03 * m.v11 * m.v30 + m.v03 * m.v10 * m.v31 - m.v00 * m.v13 * m.v31 - m.v01 * m.v10 * m.v33 + m.v00 * m.v11 * m.v33),
            detInv * (m.v03 * m.v11 * m.v20 - m.v01 * m.v13 * m.v20 - m.v03 * m.v10 * m.v21 + m.v00 * m.v13 * m.v21 + m.v01 * m.v10 * m.v23 - m.v00 * m.v11 * m.v23),
            detInv * (m.v12 * m.v21 * m.v30 - m.v11 * m.v22 * m.v30 - m.v12 * m.v20 * m.v31 + m.v10 * m.v22 * m.v31 + m.v11 * m.v20 * m.v32 - m.v10 * m.v21 * m.v32),
            detInv * (m.v01 * m.v22 * m.v30 - m.v02 * m.v21 * m.v30 + m.v02 * m.v20 * m.v31 - m.v00 * m.v22 * m.v31 - m.v01 * m.v20 * m.v32 + m.v00 * m.v21 * m.v32),
            detInv * (m.v02 * m.v11 * m.v30 - m.v01 * m.v12 * m.v30 - m.v02 * m.v10 * m.v31 + m.v00 * m.v12 * m.v31 + m.v01 * m.v10 * m.v32 - m.v00 * m.v11 * m.v32),
            detInv * (m.v01 * m.v12 * m.v20 - m.v02 * m.v11 * m.v20 + m.v02 * m.v10 * m.v21 - m.v00 * m.v12 * m.v21 - m.v01 * m.v10 * m.v22 + m.v00 * m.v11 * m.v22)
        )
    }

    /**
     * Compares all sixteen elements with exact float equality, with no tolerance.
     */
    override fun equals(other: Any?): Boolean {
        return other is Matrix3D &&
            v00 == other.v00 && v01 == other.v01 && v02 == other.v02 && v03 == other.v03 &&
            v10 == other.v10 && v11 == other.v11 && v12 == other.v12 && v13 == other.v13 &&
            v20 == other.v20 && v21 == other.v21 && v22 == other.v22 && v23 == other.v23 &&
            v30 == other.v30 && v31 == other.v31 && v32 == other.v32 && v33 == other.v33
    }

    /**
     * Folds the sixteen element hashes in row-major order with the usual multiplier of 31.
     */
    override fun hashCode(): Int {
        var result = v00.hashCode()
        result = 31 * result + v01.hashCode()
        result = 31 * result + v02.hashCode()
        result = 31 * result + v03.hashCode()
        result = 31 * result + v10.hashCode()
        result = 31 * result + v11.hashCode()
        result = 31 * result + v12.hashCode()
        result = 31 * result + v13.hashCode()
        result = 31 * result + v20.hashCode()
        result = 31 * result + v21.hashCode()
        result = 31 * result + v22.hashCode()
        result = 31 * result + v23.hashCode()
        result = 31 * result + v30.hashCode()
        result = 31 * result + v31.hashCode()
        result = 31 * result + v32.hashCode()
        result = 31 * result + v33.hashCode()
        return result
    }

    /**
     * Prints one bracketed line per row inside an outer pair of brackets.
     */
    override fun toString(): String {
        var s = "[\n"
        s += "[$v00, $v01, $v02, $v03]\n"
        s += "[$v10, $v11, $v12, $v13]\n"
        s += "[$v20, $v21, $v22, $v23]\n"
        s += "[$v30, $v31, $v32, $v33]\n"
        s += "]"

        return s
    }

    /**
     * Returns a row-major snapshot; later changes to the matrix do not show in the lists.
     */
    fun toList(): List<List<Float>> {
        return listOf(
            listOf(v00, v01, v02, v03),
            listOf(v10, v11, v12, v13),
            listOf(v20, v21, v22, v23),
            listOf(v30, v31, v32, v33)
        )
    }

    /**
     * Starts from an identity matrix and overwrites all sixteen elements, so the result is
     * independent of this one.
     */
    fun clone(): Matrix3D {
        return Matrix3D().copyFrom(this)
    }
}

/*
 * Spline data is turned into per-property Catmull-Rom cubics here, for subclasses that produce an
 * InterpolatedSpline. initPrivateState must run first: it sets inputStride from the input layout
 * and sizes polynomials to match. calculatePolynomials then reads four consecutive points and
 * stores one coefficient vector per property. getDerivativeOf differentiates such a vector. It
 * does so against the shared coefficientsVector, whose components are not set in this class.
 */
package com.renreria.ink.pipeline

import com.renreria.ink.FloatArrayList
import com.renreria.ink.InterpolatedSpline
import com.renreria.ink.PathPoint
import com.renreria.ink.PathPointLayout
import com.renreria.ink.Spline
import com.renreria.ink.math.DIPoint4
import com.renreria.ink.math.Matrix3D
import com.renreria.ink.pipeline.base.DataSequenceProcessor

/**
 * A processor doing an interpolation of the received spline data,
 * represents it in the format of [InterpolatedSpline].
 */
abstract class SplineInterpolator(
    var calculateDerivatives: Boolean = false,
    keepAllData: Boolean = false
): DataSequenceProcessor<Spline, InterpolatedSpline>(keepAllData = keepAllData) {

    companion object {
        internal val catmullRomPolynomialCoefficentsMatrix = Matrix3D(
            0f, -0.5f, 1f, -0.5f,
            1f, 0f, -2.5f, 1.5f,
            0f, 0.5f, 2f, -1.5f,
            0f, 0f, -0.5f, 0.5f
        )
    }

    /**
     * Holds one coefficient vector per input property, indexed like the point layout, and is null
     * until calculatePolynomials fills it.
     */
    internal var polynomials = arrayOfNulls<DIPoint4>(0)

    private val coefficientDerivativesVector: DIPoint4 = DIPoint4(0F, 0F, 0F, 0F)
    /**
     * getDerivativeOf dots against whatever values this holds, so callers must fill it before each
     * call.
     */
    internal val coefficientsVector: DIPoint4 = DIPoint4(0F, 0F, 0F, 0F)

    internal var lastLayout = PathPointLayout()
    internal var layout = PathPointLayout()
    internal var inputStride = 0

    internal fun initPrivateState(layout: PathPointLayout) {
        lastLayout = layout
        this.layout = computeLayout(layout)
        // The stride comes from the input layout, not the extended one, because
        // calculatePolynomials indexes the incoming spline path with it.
        inputStride = layout.size
        polynomials = arrayOfNulls(inputStride)

        // Replaces any accumulated output with an empty spline that uses the output layout,
        // including tangents if requested.
        if (keepAllData) {
            allData = InterpolatedSpline(FloatArrayList(), this.layout)
        }
    }

    internal fun computeLayout(value: PathPointLayout): PathPointLayout {
        var resultLayout = value

        if (calculateDerivatives) {
            resultLayout = value.createExtendedLayout(
                *arrayOf(PathPoint.Property.TANGENT_X, PathPoint.Property.TANGENT_Y)
            )
        }

        return resultLayout
    }

    /**
     * The vector is read as coefficients of (1, t, t², t³) and shifted down one power. For
     * example, (1, 2, 3, 4) becomes (2, 6, 12, 0). The scratch vector is overwritten on every
     * call.
     */
    internal fun getDerivativeOf(polyVec: DIPoint4): Float {
        coefficientDerivativesVector.x = polyVec.y
        coefficientDerivativesVector.y = 2 * polyVec.z
        coefficientDerivativesVector.z = 3 * polyVec.w
        coefficientDerivativesVector.w = 0f
        return coefficientDerivativesVector dot coefficientsVector
    }

    private val c: DIPoint4 = DIPoint4(0F, 0F, 0F, 0F)

    /**
     * Computes the Catmull-Rom polynomial coefficients of every property
     * for the path piece of [spline] starting at [pathPieceIndex].
     */
    internal fun calculatePolynomials(spline: Spline, pathPieceIndex: Int) {
        // Piece k reads points k through k+3, so the path must hold at least (k+4)*inputStride
        // floats.
        val offsetC0 = inputStride * (pathPieceIndex + 0) // preceding
        val offsetC1 = inputStride * (pathPieceIndex + 1)
        val offsetC2 = inputStride * (pathPieceIndex + 2)
        val offsetC3 = inputStride * (pathPieceIndex + 3)

        for (i in 0 until inputStride) {
            c.x = spline.path[offsetC0 + i]
            c.y = spline.path[offsetC1 + i]
            c.z = spline.path[offsetC2 + i]
            c.w = spline.path[offsetC3 + i]

            polynomials[i] = c * catmullRomPolynomialCoefficentsMatrix
        }
    }
}

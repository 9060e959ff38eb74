package com.renreria.ink.manipulation

import com.renreria.ink.model.Identifier

/**
 * Represents an identifier for a point in the input stream for manipulation.
 *
 * @param id The unique identifier for a point.
 *
 * @param strokeId The unique identifier for [InkStroke].
 *
 * @param controlPointIndex The zero-based index of the corresponding knot control point in the succession of control points of the [InkStroke]
 * defined by [strokeId].
 *
 * @param t The position of the point relative to its nearest previous knot control point in the succession of control points of the referenced [InkStroke].
 */
data class PointIdentifier(val id: Int, val strokeId: Identifier, val controlPointIndex: Int, val t: Float)

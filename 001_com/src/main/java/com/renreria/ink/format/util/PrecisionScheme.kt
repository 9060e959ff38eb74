package com.renreria.ink.format.util

/**
 * Decimal digits kept for each channel group when a stroke is stored compressed. The five
 * precisions pack into [maskValue], four bits each: position in the lowest bits, then size,
 * rotation, scale and offset.
 */
data class PrecisionScheme(
    var positionPrecision: Int,
    var sizePrecision: Int,
    var rotationPrecision: Int,
    var scalePrecision: Int,
    var offsetPrecision: Int
) {

    constructor(mask: Int) : this(mask and 0xF, mask shr 4 and 0xF, mask shr 8 and 0xF, mask shr 12 and 0xF, mask shr 16 and 0xF)

    val maskValue: Int
        get() {
            val precisions = listOf(positionPrecision, sizePrecision, rotationPrecision, scalePrecision, offsetPrecision)
            return precisions.foldRight(0) { precision, mask -> mask shl 4 or precision }
        }

    companion object {
        const val MAX_PRECISION = 15
    }
}

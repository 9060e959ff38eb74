/*
 * Fills in a PrecisionScheme for each stroke that has none. It groups the spline's layout
 * properties into position, size, rotation, scale and offset channel groups. For each property,
 * the calculator gives a precision for that channel's coordinate data, and each group keeps the
 * smallest value among its properties. When collectStats is set, each classified property also
 * adds a sample of precision, error, minimum and maximum under its group's stat type. Groups that
 * no property lowered are set to 0 before the scheme is assigned to the stroke.
 */
package com.renreria.ink.format.precisiondetection

import com.renreria.ink.format.precisiondetection.calculators.PrecisionCalculator
import com.renreria.ink.format.tree.data.Stroke
import com.renreria.ink.format.util.PrecisionScheme

/**
 * Default precision detector implementation that is used when detecting precisions in stroke data.
 */
internal class DefaultPrecisionDetector(val calculator: PrecisionCalculator) : PrecisionDetector() {

    override fun determinePrecisionsImpl(strokes: Collection<Stroke>) {
        for (stroke in strokes) {
            // Strokes that already carry a scheme are skipped, so precisions set earlier are never
            // overwritten.
            if (stroke.precisionScheme != null) continue
            val layout = stroke.spline.layout
            // Every group starts at MAX_PRECISION so that the first Math.min for a group takes
            // that property's calculated precision.
            val precisionScheme = PrecisionScheme(PrecisionScheme.MAX_PRECISION, PrecisionScheme.MAX_PRECISION, PrecisionScheme.MAX_PRECISION, PrecisionScheme.MAX_PRECISION, PrecisionScheme.MAX_PRECISION)
            for (property in layout) {
                val coordinateData = stroke.spline.getCoordData(property)
                val precision = calculator.calculatePrecision(coordinateData, property)
                // The when both updates the matching group and yields its stat type; a property in
                // no group hits continue, which skips its statistics as well.
                val statType = when {
                    property.isPositionProperty() -> {
                        // For example, x at precision 3 and y at precision 2 leave
                        // positionPrecision at 2.
                        precisionScheme.positionPrecision = Math.min(precision, precisionScheme.positionPrecision)
                        PrecisionDetector.StatType.CHANNEL_GROUP_POSITION
                    }
                    property.isSizeProperty() -> {
                        precisionScheme.sizePrecision = Math.min(precision, precisionScheme.sizePrecision)
                        PrecisionDetector.StatType.CHANNEL_GROUP_SIZE
                    }
                    property.isRotationProperty() -> {
                        precisionScheme.rotationPrecision = Math.min(precision, precisionScheme.rotationPrecision)
                        PrecisionDetector.StatType.CHANNEL_GROUP_ROTATION
                    }
                    property.isScaleProperty() -> {
                        precisionScheme.scalePrecision = Math.min(precision, precisionScheme.scalePrecision)
                        PrecisionDetector.StatType.CHANNEL_GROUP_SCALE
                    }
                    property.isOffsetProperty() -> {
                        precisionScheme.offsetPrecision = Math.min(precision, precisionScheme.offsetPrecision)
                        PrecisionDetector.StatType.CHANNEL_GROUP_OFFSET
                    }
                    else -> continue
                }
                if (collectStats) {
                    val error = PrecisionCalculator.calculateError(coordinateData, precision)
                    // When statistics are collected, the channel's coordinate data must be
                    // non-empty; min() and max() give null on empty data, and !! then throws.
                    val minValue = coordinateData.min()!!
                    val maxValue = coordinateData.max()!!
                    addSampleStatistics(
                            statType,
                            precision,
                            error,
                            minValue,
                            maxValue
                    )
                }
            }

            //Normalize each channel's precision to 0 if it is still MAX_PRECISION
            precisionScheme.positionPrecision = if (precisionScheme.positionPrecision >= PrecisionScheme.MAX_PRECISION) 0 else precisionScheme.positionPrecision
            precisionScheme.sizePrecision = if (precisionScheme.sizePrecision >= PrecisionScheme.MAX_PRECISION) 0 else precisionScheme.sizePrecision
            precisionScheme.rotationPrecision = if (precisionScheme.rotationPrecision >= PrecisionScheme.MAX_PRECISION) 0 else precisionScheme.rotationPrecision
            precisionScheme.scalePrecision = if (precisionScheme.scalePrecision >= PrecisionScheme.MAX_PRECISION) 0 else precisionScheme.scalePrecision
            precisionScheme.offsetPrecision = if (precisionScheme.offsetPrecision >= PrecisionScheme.MAX_PRECISION) 0 else precisionScheme.offsetPrecision
            // A stroke whose layout holds only position properties ends with size, rotation, scale
            // and offset at 0; a calculated precision at or above MAX_PRECISION also becomes 0.
            stroke.precisionScheme = precisionScheme
        }
    }

}

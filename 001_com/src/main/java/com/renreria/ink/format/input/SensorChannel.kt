package com.renreria.ink.format.input

import com.renreria.ink.format.enums.InkSensorMetricType
import com.renreria.ink.format.util.IdentifierBuilder
import com.renreria.ink.format.util.ScalarUnit
import com.renreria.ink.model.IdentifiableImpl
import com.renreria.ink.model.Identifier

/**
 * One channel of sensor input, such as X, Y or Timestamp.
 *
 * @property typeURI the channel type URI, e.g. will://input/3.0/channel/X
 * @property metric what the values measure
 * @property resolution the size of one value unit in the base unit of the metric
 * @property minValue the lowest value the channel produces
 * @property maxValue the highest value the channel produces
 * @property precision decimal digits kept when values are stored as integers
 */
class SensorChannel(
    val typeURI: String,
    val metric: InkSensorMetricType,
    val resolution: Double,
    val minValue: Float,
    val maxValue: Float,
    val precision: Int
) : IdentifiableImpl() {

    constructor(typeURI: String, metric: InkSensorMetricType, unit: ScalarUnit, minValue: Float, maxValue: Float, precision: Int) :
            this(typeURI, metric, unit.resolution, minValue, maxValue, precision)

    private var inputProviderId: Identifier? = null
    private var inputDeviceId: Identifier? = null

    /**
     * Ties the channel to its provider and device; the id is then derived from them and the
     * channel's own fields, so the same channel always gets the same id.
     */
    internal fun generateId(providerId: Identifier?, deviceId: Identifier) {
        inputProviderId = providerId
        inputDeviceId = deviceId
        invalidateId()
    }

    override fun resolveId(): Identifier {
        identifierBuilder.begin("SensorChannel")
        identifierBuilder.append(inputProviderId)
        identifierBuilder.append(inputDeviceId)
        identifierBuilder.append(typeURI)
        identifierBuilder.append(metric.toString())
        identifierBuilder.append(resolution.toString())
        identifierBuilder.append(minValue.toString())
        identifierBuilder.append(maxValue.toString())
        identifierBuilder.append(precision.toString())
        return identifierBuilder.build()
    }

    override fun equals(other: Any?): Boolean {
        if (other !is SensorChannel) return false
        return id == other.id && typeURI == other.typeURI && metric == other.metric &&
                resolution == other.resolution && minValue == other.minValue &&
                maxValue == other.maxValue && precision == other.precision
    }

    override fun hashCode(): Int = 17 * id.hashCode() + typeURI.hashCode()

    companion object {
        private val identifierBuilder = IdentifierBuilder()
    }
}

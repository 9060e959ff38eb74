/*
 * Subclasses supply determinePrecisionsImpl to choose precisions for a set of strokes, and
 * determinePrecisions wraps that call. It first clears earlier statistics, runs the subclass, and
 * then, when collectStats is on, fills in mean error and usage for every recorded precision.
 * Samples reach the tables through addSampleStatistics, which also files each one under TOTAL. Two
 * sorted maps hold this state across those calls, and the print methods read them and throw when
 * collection is off.
 */
package com.renreria.ink.format.precisiondetection

import com.renreria.ink.format.tree.data.Stroke
import java.util.SortedMap
import kotlin.math.max
import kotlin.math.min

abstract class PrecisionDetector {

    enum class StatType {
        TOTAL,
        CHANNEL_GROUP_POSITION,
        CHANNEL_GROUP_SIZE,
        CHANNEL_GROUP_ROTATION,
        CHANNEL_GROUP_SCALE,
        CHANNEL_GROUP_OFFSET
    }

    /**
     * Accumulated figures for one precision within one stat type; meanTotalError and usage keep
     * their initial values until determinePrecisions derives them.
     */
    data class PrecisionStat(
            var samplesCount: Int,
            var totalError: Double,
            var minError: Double,
            var maxError: Double,
            var meanTotalError: Double,
            var usage: Float,
            var sampleMinVal: Float,
            var sampleMaxVal: Float
    )

    /**
     * Keyed by stat type, then by precision; sorted maps make printing follow enum order and
     * ascending precision.
     */
    private val statistics = sortedMapOf<StatType, SortedMap<Int, PrecisionStat>>()
    /**
     * Number of samples per stat type, used as the denominator for usage.
     */
    private val statisticCounts = sortedMapOf<StatType, Int>()
    /**
     * When false, addSampleStatistics records nothing and both print methods throw.
     */
    var collectStats = false

    init {
        reset()
    }

    protected abstract fun determinePrecisionsImpl(strokes: Collection<Stroke>)

    fun determinePrecisions(strokes: Collection<Stroke>) {
        reset()

        determinePrecisionsImpl(strokes)

        if(collectStats) {
            for ((statType, statDistribution) in statistics) {
                for (stat in statDistribution.values) {
                    // The mean is the error sum over sample count, e.g. total 6.0 over 3 samples
                    // gives 2.0.
                    stat.meanTotalError = if (stat.samplesCount > 0) {
                        stat.totalError / stat.samplesCount
                    } else Double.NaN

                    // Usage is a percentage of the stat type's samples, e.g. 3 of 12 gives 25.0; a
                    // type enters the maps only together with its first sample, so its count is at
                    // least 1 here.
                    stat.usage = if (statisticCounts[statType]!! > 0) {
                        (stat.samplesCount.toFloat() / statisticCounts[statType]!!) * 100.0f
                    }
                    else Float.NaN
                }
            }
        }
    }

    fun printStats() {
        if(!collectStats) {
            throw IllegalStateException("Stats collection is disabled.")
        }

        for ((statType, statDistribution) in statistics) {
            println("*******")
            for ((precision, stat) in statDistribution) {
                println("Stat Type: $statType | Precision: $precision")
                println(" -> Count: ${stat.samplesCount} (${stat.usage}%)")
                println(" -> Min/Max Error: ${stat.minError} / ${stat.maxError}")
                println(" -> Sample Min/Max Value: ${stat.sampleMinVal} / ${stat.sampleMaxVal}")
                println(" -> TotalError: ${stat.totalError} / ${stat.meanTotalError} (mean)")
            }
        }
        println("*******")
    }

    /**
     * Prints only the TOTAL row and returns the summed error of all its precisions, or 0.0 when no
     * sample was recorded.
     */
    internal fun printTotalStatsCompact(prefix: String = "") : Double {
        if(!collectStats) {
            throw IllegalStateException("Stats collection is disabled.")
        }

        var totalError = 0.0
        for ((statType, statDistribution) in statistics) {
            if(statType != StatType.TOTAL) continue

            if(prefix.length > 0) {
                print("$prefix | ")
            }

            var countString = "Precisions: "
            for ((index, entry) in statDistribution.entries.withIndex()) {
                val (precision, stat) = entry
                val usage = String.format("%.2f", stat.usage)
                val meanTotalError = String.format("%.2f", stat.meanTotalError)
                totalError += stat.totalError

                countString += "$precision (usage: ${usage}% | meanError: ${meanTotalError})"

                // The separator goes only between entries, not after the last one.
                if(index + 1 < statDistribution.size) {
                    countString += " | "
                }
            }

            val totalErrorFormatted = String.format("%.2f", totalError)
            println("Total error: $totalErrorFormatted | $countString")
        }

        return totalError
    }

    private fun reset() {
        statistics.clear()
        statisticCounts.clear()
    }

    /**
     * A non-TOTAL sample recurses once into TOTAL before its own type is updated, so TOTAL counts
     * every sample.
     */
    internal fun addSampleStatistics(statType: StatType, bestPrecision: Int, bestError: Double, sampleMinVal: Float, sampleMaxVal: Float) {
        if(!collectStats) return

        // Every sample is also counted towards the TOTAL statistics
        if(statType != StatType.TOTAL) {
            this.addSampleStatistics(StatType.TOTAL, bestPrecision, bestError, sampleMinVal, sampleMaxVal)
        }

        if (!statistics.containsKey(statType)) {
            statistics[statType] = sortedMapOf<Int, PrecisionStat>()
            statisticCounts[statType] = 0
        }

        if (!statistics[statType]!!.containsKey(bestPrecision)) {
            // The infinities let the first sample set min error and the sample range; maxError
            // starts at 0.0.
            statistics[statType]!![bestPrecision] = PrecisionStat(0, 0.0, Double.POSITIVE_INFINITY, 0.0, Double.NaN, 0.0f, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY)
        }

        statistics[statType]!![bestPrecision]!!.run {
            this.samplesCount += 1
            this.totalError += bestError
            this.minError = min(this.minError, bestError)
            this.maxError = max(this.maxError, bestError)
            this.sampleMinVal = min(this.sampleMinVal, sampleMinVal)
            this.sampleMaxVal = max(this.sampleMaxVal, sampleMaxVal)
        }

        // Incremented for each sample, so this count equals the sum of samplesCount across
        // precisions of the type.
        statisticCounts[statType] = statisticCounts[statType]!! + 1
    }

}

/*
 * Checks that the precision detector, driven by each precision calculator, gives a stroke one
 * precision per channel group, and that the fixed calculator lowers its precision for large
 * values. The detect helper builds a fresh three-channel stroke and runs one detector over it with
 * stats collection on. It then returns the scheme the detector set on that stroke, together with
 * the total error from the compact stats print.
 */
package com.renreria.ink.format.precisiondetection

import com.renreria.ink.FloatArrayList
import com.renreria.ink.PathPoint
import com.renreria.ink.PathPointLayout
import com.renreria.ink.Spline
import com.renreria.ink.format.precisiondetection.calculators.FixedValuePrecisionCalculator
import com.renreria.ink.format.precisiondetection.calculators.PrecisionCalculator
import com.renreria.ink.format.precisiondetection.calculators.RMSEBasedPrecisionCalculator
import com.renreria.ink.format.precisiondetection.calculators.VarianceBasedPrecisionCalculator
import com.renreria.ink.format.tree.data.Stroke
import com.renreria.ink.format.util.PrecisionScheme
import com.renreria.ink.model.Identifier
import org.junit.Assert.assertEquals
import org.junit.Test

class PrecisionDetectorTest {

    // Points of X, Y, SIZE: positions need two decimals, sizes one.
    private fun stroke() = Stroke(Identifier(), Spline(FloatArrayList.floatArrayListOf(
        1f, 0f, 1.5f,
        1.25f, 0.5f, 2f,
        2.75f, 1.5f, 2.5f,
        3f, 2.25f, 3f), PathPointLayout(PathPoint.Property.X, PathPoint.Property.Y, PathPoint.Property.SIZE)))

    /**
     * A new stroke is built on each call because the detector writes its scheme into the stroke it
     * is given. Stats collection is switched on before determinePrecisions so that the returned
     * total comes from this run.
     */
    private fun detect(calculator: PrecisionCalculator): Pair<PrecisionScheme, Double> {
        val s = stroke()
        val detector = DefaultPrecisionDetector(calculator).apply { collectStats = true }
        detector.determinePrecisions(listOf(s))
        // The !! asserts that the detector set a scheme on the stroke.
        return s.precisionScheme!! to detector.printTotalStatsCompact()
    }

    @Test
    fun eachCalculatorChoosesPrecisionsPerChannelGroup() {
        // RMSE: the lowest precision with no error left; groups without channels get 0.
        val (rmse, rmseError) = detect(RMSEBasedPrecisionCalculator())
        assertEquals(PrecisionScheme(2, 1, 0, 0, 0), rmse)
        assertEquals(0.0, rmseError, 1e-9)
        // A scheme rebuilt from its packed mask must equal the original, so the mask loses
        // nothing.
        assertEquals(rmse, PrecisionScheme(rmse.maskValue))

        // Variance of the deltas' fractions: one digit for the positions, none for the even sizes.
        val (variance, varianceError) = detect(VarianceBasedPrecisionCalculator())
        assertEquals(PrecisionScheme(1, 0, 0, 0, 0), variance)
        // The expected error is the sum of three terms, checked to within 1e-3.
        assertEquals(0.0354 + 0.025 + 0.3536, varianceError, 1e-3)

        // With the flag off, the fixed value 3 goes to both filled groups, and the empty groups
        // still get 0.
        assertEquals(PrecisionScheme(3, 3, 0, 0, 0), detect(FixedValuePrecisionCalculator(3, false)).first)
    }

    @Test
    fun fixedPrecisionIsLoweredUntilValuesFitAnInt() {
        val data = FloatArrayList.floatArrayListOf(1e9f)
        // 1e9 times 10^k is above Int.MAX_VALUE (about 2.147e9) for every k of 1 or more, so with
        // the flag on the precision drops from 3 all the way to 0.
        assertEquals(0, FixedValuePrecisionCalculator(3, true).calculatePrecision(data, PathPoint.Property.X))
        // A delta of 0.0 with an expected NaN passes only when the result is NaN too, since
        // assertEquals on doubles treats two NaNs as equal.
        assertEquals(Double.NaN, PrecisionCalculator.calculateError(data, 1), 0.0)
    }
}

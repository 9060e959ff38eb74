package com.renreria.ink.format.tree.data

/**
 * A fragment spans points fromPointIndex..toPointIndex with t-values bounding where it starts and
 * ends. For example, (2, 5) covers four points and is the smallest fragment allowed.
 */
data class StrokeFragment(val fromPointIndex: Int, val toPointIndex: Int, val fromTValue: Float = 0.0f, val toTValue: Float = 1.0f) {

    init {
        require(fromPointIndex >= 0) { "fromPointIndex value must be non-negative" }
        // A gap of 3 gives four points, so for example fromPointIndex 2 needs toPointIndex of at
        // least 5.
        require((toPointIndex - fromPointIndex) >= 3) { "At least 4 points are required (toPointIndex - fromPointIndex >= 3)" }
        require(fromTValue >= 0.0f && fromTValue < 1.0f) { "fromTValue value must be in the interval [0, 1)" }
        require(toTValue > 0.0f && toTValue <= 1.0f) { "toTValue value must be in the interval (0, 1]" }
        // With exactly four points, both t-values fall at the same place, so the end must come
        // after the start. For example, (0, 3, 0.5f, t) needs t > 0.5f.
        require(if (fromPointIndex == toPointIndex - 3) {
            toTValue > fromTValue
        } else true) { "The value must be in the interval (fromTValue, 1]" }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (this::class != other::class) return false

        other as StrokeFragment

        if (fromPointIndex != other.fromPointIndex) return false
        if (toPointIndex != other.toPointIndex) return false
        if (fromTValue != other.fromTValue) return false
        if (toTValue != other.toTValue) return false

        return true
    }

    override fun hashCode(): Int {
        var result = fromPointIndex
        // Multiplier 17 combines all four fields, matching the fields compared in equals.
        result = 17 * result + toPointIndex
        result = 17 * result + fromTValue.hashCode()
        result = 17 * result + toTValue.hashCode()
        return result
    }

    internal companion object {

        /**
         * Test if both fragments are overlapping.
         *
         * Two fragments of points - `[fp1 .. tp1)` with `(ft1,tt1)` t-values interval (the first t-value included but
         * excluded the second one) and `[fp2 .. tp2)` with `(ft2,tt2)` t-values interval (the first t-value
         * excluded but included in the second one) are overlapping if the following logic condition is true:
         *
         * ```
         * 1.    (fp1 < tp2 - 3 or (fp1 == tp2 - 3 and ft1 <= tt2))     // The first begin is lower or equal to the second end
         * 2. and(tp1 - 3 > fp2 or (tp1 - 3 == fp2 and tt1 >= ft2))     // The first end is greater or equal to the second begin
         * ```
         *
         * We can also test that the two fragments are not overlapping by negating the logical condition:
         *
         * ```
         * 1.    (fp1 >= tp2 - 3 and (fp1 != tp2 - 3 or ft1 > tt2))     // The first begin is greater than the second end
         * 2. or(tp1 - 3 <= fp2 and (tp1 - 3 != fp2 or tt1 < ft2))     // The first end is lower than the second begin
         * ```
         *
         * @param firstFragment first fragment to test for intersecting. It can be `null`.
         * @param secondFragment second fragment to test for intersecting. It can be `null`.
         *
         * @return `true` if the two fragments are overlapping or if either of them is `null`.
         */
        internal fun areFragmentsOverlapping(firstFragment: StrokeFragment?, secondFragment: StrokeFragment?): Boolean {
            if (firstFragment != null && secondFragment != null) {
                // toPointIndex - 3 is the position a fragment's end is compared at. When positions
                // are equal, t-values break the tie, inclusively.
                val beginALessOrEqualToEndB = firstFragment.fromPointIndex < secondFragment.toPointIndex - 3 ||
                        firstFragment.fromPointIndex == secondFragment.toPointIndex - 3 && firstFragment.fromTValue <= secondFragment.toTValue
                // Example: (0, 5, 0.2f, 1f) and (2, 6, 0f, 0.5f) give 0 < 3 above, and here 2 == 2
                // with 1f >= 0f, so they overlap.
                val endAGreaterOrEqualToBeginB = firstFragment.toPointIndex - 3 > secondFragment.fromPointIndex ||
                        firstFragment.toPointIndex - 3 == secondFragment.fromPointIndex && firstFragment.toTValue >= secondFragment.fromTValue
                return beginALessOrEqualToEndB && endAGreaterOrEqualToBeginB
            }
            // A null fragment on either side counts as overlapping.
            return true
        }
    }
}

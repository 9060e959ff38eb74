package com.renreria.ink

/**
 * Represents a part of collected and predicted events coming from an InProgressStroke.
 */
class PathSegment {
    /**
     * Returns true if this PathSegment represents the first collected and predicted events of a InProgressStroke.
     *
     * @return true if this segment represents the first chunk
     */
    var isFirst = false
        private set

    /**
     * Returns true if this PathSegment represents the last collected and predicted events of a InProgressStroke.
     *
     * @return true if this segment represents the last chunk
     */
    var isLast = false
        private set

    /**
     * The accumulated values up to the latest added value.
     */
    var accumulatedAddition = FloatArrayList()
        private set

    /**
     * The last added prediction.
     */
    var lastPrediction = FloatArrayList()
        private set

    /**
     * BEGIN swaps in new lists rather than clearing the old ones, so lists a caller still holds
     * are left intact. Additions are then appended in every phase, including BEGIN.
     */
    fun add(phase: Phase, added: FloatArrayList?, predicted: FloatArrayList?) {
        when (phase) {
            Phase.BEGIN -> {
                accumulatedAddition = FloatArrayList()
                lastPrediction = FloatArrayList()
                isFirst = true
                isLast = false
            }
            // isFirst is left as it is, so a stroke with only BEGIN and END reports both flags.
            Phase.END -> isLast = true
            else -> { }
        }
        added?.let { accumulatedAddition.addAll(it) }
        // The prediction is replaced, not appended, and the caller's list is kept by reference. A
        // null prediction keeps the previous one.
        predicted?.let { lastPrediction = it }
    }

    fun reset() {
        // Unlike BEGIN, this empties the lists in place, which also empties any reference a caller
        // kept.
        accumulatedAddition.clear()
        lastPrediction.clear()
        isFirst = false
        isLast = false
    }
}

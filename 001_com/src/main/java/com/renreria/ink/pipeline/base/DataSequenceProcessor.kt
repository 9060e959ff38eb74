/*
 * Tracks whether each input is the first or last piece of a segment and resets the processor when
 * a new segment starts, leaving the processing itself to the subclass's add.
 */
package com.renreria.ink.pipeline.base

abstract class DataSequenceProcessor<Input, Output> (allData: Output? = null, keepAllData: Boolean = false) {

    open var allData = allData
        internal set

    open var keepAllData = keepAllData
        set(value) {
            field = value
            reset()
        }

    protected var isFirstSegment: Boolean = false
    /**
     * Starts true, so the very first call may begin a segment without an earlier last piece.
     */
    protected var isLastSegment: Boolean = true

    fun add(isFirst: Boolean, isLast: Boolean, input: ProcessorResult<Input>): ProcessorResult<Output> {
        return add(isFirst, isLast, input.addition, input.prediction)
    }
    fun add(isFirst: Boolean, isLast: Boolean, addition: Input?, prediction: Input?): ProcessorResult<Output> {
        // Checked before the flags change, so a rejected call leaves the segment state unchanged.
        if (isFirst && !isLastSegment)
            throw IllegalStateException("Cannot start new segment before the previous is ended")
        isFirstSegment = isFirst
        isLastSegment = isLast
        if (isFirst) {
            reset()
        }
        return add(addition, prediction)
    }

    abstract fun reset()
    protected abstract fun add(addition: Input?, prediction: Input?): ProcessorResult<Output>

}

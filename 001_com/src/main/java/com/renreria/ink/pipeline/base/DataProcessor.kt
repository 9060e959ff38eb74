/*
 * Guards a processor with a phase state machine. add checks and records the requested phase before
 * handing the data to the subclass's add, and entering BEGIN resets the processor first.
 */
package com.renreria.ink.pipeline.base

import com.renreria.ink.Phase

abstract class DataProcessor<Input, Output>(
    allData: Output? = null, keepAllData: Boolean = false, phase: Phase = Phase.END
) {
    open var allData = allData
        internal set

    var keepAllData = keepAllData
        set(value) {
            field = value
            reset()
        }

    open var phase = phase
        internal set

    fun add(phase: Phase, addition: Input?, prediction: Input?): ProcessorResult<Output> {
        return if (movePhase(phase)) {
            add(addition, prediction)
        } else {
            throw IllegalStateException("Cannot move from phase ${this.phase} to phase $phase")
        }
    }

    abstract fun reset()
    protected abstract fun add(addition: Input?, prediction: Input?): ProcessorResult<Output>

    /**
     * Allowed moves are END to BEGIN, BEGIN to UPDATE or END, and UPDATE to UPDATE or END. Because
     * the default phase is END, the first call must use BEGIN.
     */
    private fun movePhase(to: Phase): Boolean {
        return if (phase == Phase.END && to != Phase.BEGIN) {
            false
        } else if (phase == Phase.BEGIN && to != Phase.END && to != Phase.UPDATE) {
            false
        } else if (phase == Phase.UPDATE && to != Phase.UPDATE && to != Phase.END) {
            false
        } else {
            if (to == Phase.BEGIN) {
                this.reset()
            }
            this.phase = to
            true
        }
    }

}

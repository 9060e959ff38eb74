/*
 * Each incoming batch of point lists is reduced with the simplified(epsilon) extension, and the
 * prediction is passed on untouched. When keepAllData is on, the simplified lists are appended to
 * allData. reset empties allData, or creates it if it does not exist yet.
 */
package com.renreria.ink.pipeline

import com.renreria.ink.simplified
import com.renreria.ink.FloatArrayList
import com.renreria.ink.pipeline.base.DataSequenceProcessor
import com.renreria.ink.pipeline.base.ProcessorResult

/**
 * Simplifies input data, reduces number of data points.
 * @property epsilon Maximum of distance of a point from its approximated value.
 */
class PolygonSimplifier(
    var epsilon: Float,
    keepAllData: Boolean = false
): DataSequenceProcessor<ArrayList<FloatArrayList>, ArrayList<FloatArrayList>>() {

    init {
        this.keepAllData = keepAllData
        if (keepAllData) {
            allData = ArrayList()
        }
    }

    override fun add(addition: ArrayList<FloatArrayList>?, prediction: ArrayList<FloatArrayList>?): ProcessorResult<ArrayList<FloatArrayList>> {
        val addedPoints: ArrayList<FloatArrayList>? = addition?.let {
            it.simplified(epsilon)
        }

        // allData is only created in init when keepAllData is true, or by reset, so the !! relies
        // on one of those having run.
        if (keepAllData && addedPoints != null) {
            allData!!.addAll(addedPoints)
        }
        return ProcessorResult(addedPoints, prediction)
    }

    override fun reset() {
        if (allData == null) allData = ArrayList()
        else allData?.clear()
    }
}

package com.renreria.ink.pipeline

import com.renreria.ink.FloatArrayList
import com.renreria.ink.PolygonUtils
import com.renreria.ink.pipeline.base.DataSequenceProcessor
import com.renreria.ink.pipeline.base.ProcessorResult
import com.renreria.ink.utils.Bounds

/**
 * The PolygonMerger is a node in the pipeline that takes polygons with points in a shared Layout
 * and merges them, optionally within the given polygon bounds.
 *
 */
class PolygonMerger(keepAllData: Boolean = false) : DataSequenceProcessor<ArrayList<FloatArrayList>, ArrayList<FloatArrayList>>() {

    var polygonBounds: Bounds? = null

    init {
        this.keepAllData = keepAllData
        if (keepAllData) {
            allData = ArrayList<FloatArrayList>()
        }
        polygonBounds = null
    }

    /**
     * The add() method of the PolygonMerger takes an array of FloatArrayList containing point coordinates
     * and returns the merged polygons. The prediction is passed through unchanged.
     *
     * @param addition array of polygons, each of the point coordinates in the shared layout format
     */
    override fun add(addition: ArrayList<FloatArrayList>?, prediction: ArrayList<FloatArrayList>?): ProcessorResult<ArrayList<FloatArrayList>> {
        // A null addition yields a null result. The prediction is passed on without merging.
        val addedData = addition?.let { PolygonUtils.mergePolygons(it, polygonBounds) }
        if (keepAllData && addedData != null) {
            // Only merged additions are kept, and predictions are never stored.
            allData!!.addAll(addedData)
        }
        return ProcessorResult(addedData, prediction)
    }

    /**
     * Resets the internal state.
     */
    override fun reset() {
        // allData is created even when keepAllData is false, so the non-null assertion in add
        // holds after a reset.
        if (allData == null) {
            allData = ArrayList<FloatArrayList>()
        } else {
            allData?.clear()
        }
    }
}

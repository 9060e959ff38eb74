/*
 * Keeps ink strokes in a spatial index so that erasing and selecting paths can find them and cut
 * them apart. Adding a stroke samples its spline, and each sample's brush outline becomes an
 * R-tree entry whose key holds the sample number, stroke id, control point index and t.
 * splineEntries keeps those entries per stroke in sample order, so hit samples can be mapped back
 * to positions on the spline. Erase and select search the tree with polygons and turn the hits
 * into sample ranges. They then either drop or report whole strokes, or cut each hit stroke into
 * new strokes made by strokeFactory, add those and remove the original. Erase, select and the
 * getStrokes queries run on one single-threaded context through runBlocking, and every add or
 * delete assigns a new tree.
 */
package com.renreria.ink.manipulation

import com.renreria.ink.transform
import com.renreria.ink.FloatArrayList
import com.renreria.ink.Spline
import com.renreria.ink.manipulation.callbacks.ErasingCallback
import com.renreria.ink.manipulation.callbacks.SelectingCallback
import com.renreria.ink.math.Rect
import com.renreria.ink.model.Identifier
import com.renreria.ink.model.InkStroke
import com.renreria.ink.model.InkStrokeFactory
import com.renreria.ink.model.StrokeAttributes
import com.renreria.ink.pipeline.ConvexHullChainProducer
import com.renreria.ink.rendering.VectorBrush
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import rtree.Entries
import rtree.Entry
import rtree.RTree
import rtree.geometry.Geometries
import rtree.geometry.internal.PolygonFloat
import kotlin.math.max
import kotlin.math.min

/**
 * Provides data model for searching with ink strokes.
 *
 * @param strokeFactory the [InkStrokeFactory] instance used for creating new ink strokes.
 * @param processingMode internal mode used to distribute operations within the spatial model.
 *                       With [InternalProcessingMode.OFFLOAD_JOBS] newly created strokes are added and replaced strokes are removed
 *                       by jobs launched on the manipulation context; otherwise this is done in place.
 *                       The jobs finish before the call returns.
 */
class SpatialModel(internal val strokeFactory: InkStrokeFactory, internal val processingMode: InternalProcessingMode = InternalProcessingMode.OFFLOAD_JOBS) {

    /**
     * Control points by which slice bounds are widened on each side, clamped to 0 and to the
     * control point count; e.g. a boundary sample at control point 5 gives a start of 3 and an end
     * of 7.
     */
    private val CONTROL_POINT_OFFSET = 2

    /**
     * Spatial index of all sample outlines; add and delete return a new tree, so every change must
     * be assigned back to this field.
     */
    private var tree = RTree.create<PointIdentifier, PolygonFloat>()

    /**
     * Per stroke, the entries in the order add created them; for a stroke added once, a list index
     * equals the entry's sample number, which process and the produceSpline helpers rely on.
     */
    private var splineEntries = HashMap<Identifier, ArrayList<Entry<PointIdentifier, PolygonFloat>>>()
    private var strokes = HashMap<Identifier, InkStroke>()
    private var lastSplineId = 0

    /**
     * The thread on which erase, select and the getStrokes queries run; a job launched on it
     * queues behind the block that launched it.
     */
    internal val manipulationContext = newSingleThreadContext("ManipulationContext")

    private val overlapMode = OverlapMode.BILATERAL_OVERLAP
    /**
     * Samples by which selection pieces overlap: 1 in the fixed bilateral mode, so outer pieces
     * reach one sample into a selected range and inner pieces begin and end one sample inside it.
     */
    private val overlapAmount: Int = when (overlapMode) {
        OverlapMode.BILATERAL_OVERLAP -> 1
        OverlapMode.INNER_OVERLAP -> 2
        OverlapMode.OUTER_OVERLAP -> 0
    }

    /**
     * Add a [InkStroke] to [SpatialModel].
     */
    fun add(stroke: InkStroke) {
        val id = stroke.id
        strokes[id] = stroke
        // An entry list that already exists for this id is reused and appended to.
        if (splineEntries[stroke.id] == null) {
            splineEntries[stroke.id] = ArrayList()
        }
        val entries = splineEntries[stroke.id]!!

        // Sample numbers restart at 0 on each call and follow the order in which discretize
        // reports samples; computeRanges and process treat them as list positions.
        var pointId = 0
        discretize(stroke.spline, stroke.strokeAttributes) { index, t, point ->
            val mx = createTransform(point, 0, stroke.spline.layout)
            // The brush outline is taken at the scale computed for this sample and moved into
            // place on a copy by the sample's transform.
            val shell = stroke.vectorBrush.getPolygonForScale(computeMaxScale(point, 0, stroke.spline.layout)).copy()
            shell.transform(mx)

            val proto = PolygonFloat(shell)

            val pointIdentifier = PointIdentifier(pointId++, stroke.id, index, t)
            val entry = Entries.entry(pointIdentifier, proto)
            entries.add(entry)
            tree = tree.add(entry)
        }
    }

    /**
     * Returns [InkStroke] by the specified [Identifier].
     * @param id the [Identifier] of the [InkStroke] to return.
     */
    operator fun get(id: Identifier): InkStroke? {
        return strokes[id]
    }

    /**
     * Delete an existing [InkStroke] from the [SpatialModel].
     * @param id the [Identifier] of the ink stroke to delete.
     *
     * @return true if the [InkStroke] was deleted, false otherwise.
     */
    fun remove(id: Identifier): Boolean {
        // Acts only when both maps hold the id, and deletes all of the stroke's entries from the
        // tree in one call; runs on the calling thread.
        if (strokes.containsKey(id) && splineEntries.containsKey(id)) {
            val list = splineEntries[id]!!

            tree = tree.delete(list)
            splineEntries.remove(id)
            strokes.remove(id)
            return true
        }
        return false
    }

    /**
     * Erase a [Spline] described erasing path by current [SpatialModel].
     *
     * @param eraser the [Spline] describing erasing path.
     * @param brush the [VectorBrush] used for drawing an eraser.
     * @param manipulationMode the mode of performing the erasing.
     * @param callback [ErasingCallback] callback interface to notify erased ink stroke regions.
     * @param constants the [StrokeAttributes] contains constants of spline, it is optional.
     */
    fun erase(eraser: Spline, brush: VectorBrush, manipulationMode: ManipulationMode, callback: ErasingCallback, constants : StrokeAttributes? = null) {
        if (eraser.path.size == 0) {
            return
        }

        // All tree and map work runs on the single-threaded manipulation context. Jobs launched
        // there cannot start until this block returns, so added pieces and removed originals are
        // never seen by the searches of the same call. runBlocking returns only once they are done,
        // so the caller's next call never runs beside them.
        runBlocking(manipulationContext) {
            // The path that discretize returns is walked in steps of layout.size, one sample per
            // step.
            val part = discretize(eraser, constants, null)

            val ranges = HashMap<Identifier, ArrayList<IntRange>>()
            val intersections = HashMap<Identifier, ArrayList<FloatArrayList>>()

            // Outline of the previous sample; the convex hull of it and the current outline covers
            // the eraser's sweep between the two samples.
            var previousProto = FloatArrayList.floatArrayListOf()

            var i = 0
            while (i < part.path.size) {
                val mx = createTransform(part.path, i, part.layout)
                val proto = brush.getPolygonForScale(computeMaxScale(part.path, i, part.layout)).copy()
                proto.transform(mx)

                var hull = FloatArrayList(proto.size + previousProto.size)
                hull.addAll(previousProto)
                hull.addAll(proto)

                hull = ConvexHullChainProducer.convexHullMonotoneChain(hull)
                previousProto = proto.copy()
                // The first sample has no predecessor, so it only seeds previousProto; with 3
                // samples the searches use the hulls of samples 0 to 1 and 1 to 2, and a
                // one-sample eraser erases nothing.
                if (i == 0) {
                    i += part.layout.size
                    continue
                }

                val shell = PolygonFloat(hull)
                // Whole-stroke mode removes hit strokes at once, hull by hull; partial mode
                // gathers ranges and, once per hull and stroke, the hull itself for the later cut.
                if (manipulationMode == ManipulationMode.WHOLE_STROKE) {
                    processWholeStrokeErasing(shell, callback)
                } else {
                    computeRanges(shell, ranges) { id ->
                        if (intersections[id] == null) {
                            intersections[id] = ArrayList()
                        }
                        intersections[id]!!.add(hull)
                    }
                }
                i += part.layout.size
            }

            // Cutting waits until every hull has been searched, so each stroke's ranges from the
            // whole path are sorted and merged together.
            if (manipulationMode == ManipulationMode.PARTIAL_STROKE) {
                processPartialStrokeErasing(ranges, intersections, callback)
            }

        }
    }

    /**
     * Erase a [FloatArrayList] described erasing path by current [SpatialModel].
     *
     * @param eraser the [FloatArrayList] describing erasing path as vector shell.
     * @param manipulationMode the mode of performing the erasing.
     * @param callback [ErasingCallback] callback interface to notify erased ink stroke regions.
     */
    fun erase(eraser: ArrayList<FloatArrayList>, manipulationMode: ManipulationMode, callback: ErasingCallback) {
        if (eraser.size == 0) {
            return
        }

        runBlocking(manipulationContext) {
            val ranges = HashMap<Identifier, ArrayList<IntRange>>()
            val intersections = HashMap<Identifier, ArrayList<FloatArrayList>>()

            // Each shell is searched as given; no sweep hull is built between neighbouring shells.
            for (hull in eraser) {
                val shell = PolygonFloat(hull)
                if (manipulationMode == ManipulationMode.WHOLE_STROKE) {
                    processWholeStrokeErasing(shell, callback)
                } else {
                    computeRanges(shell, ranges) { id ->
                        if (intersections[id] == null) {
                            intersections[id] = ArrayList()
                        }
                        intersections[id]!!.add(hull)
                    }
                }
            }
            if (manipulationMode == ManipulationMode.PARTIAL_STROKE) {
                processPartialStrokeErasing(ranges, intersections, callback)
            }
        }
    }

    /**
     * Select ink strokes with [Spline] described selection path by current [SpatialModel].
     *
     * @param selector the [Spline] describing selection path.
     * @param manipulationMode the mode of performing the selecting.
     * @param callback [SelectingCallback] callback interface to notify selected ink stroke regions.
     */
    fun select(selector: Spline, manipulationMode: ManipulationMode, callback: SelectingCallback) {
        if (selector.path.size == 0) {
            return
        }

        // Builds a closed x,y outline from the samples; e.g. with layout size 3, x at 0 and y at
        // 1, the path x0,y0,p0,x1,y1,p1 gives x0,y0,x1,y1,x0,y0.
        val closed = FloatArrayList.floatArrayListOf()

        val xIndex = selector.layout.indexX
        val yIndex = selector.layout.indexY
        var i = 0
        while (i < selector.path.size) {
            closed.add(selector.path[i + xIndex])
            closed.add(selector.path[i + yIndex])
            i += selector.layout.size
        }
        // Repeats the first point so the outline closes back on its start.
        closed.add(selector.path[xIndex])
        closed.add(selector.path[yIndex])
        select(closed, manipulationMode, callback)
    }

    /**
     * Select ink strokes with [FloatArrayList] described selection path by current [SpatialModel].
     *
     * @param selector the [FloatArrayList] describing selection path as vector shell.
     * @param manipulationMode the mode of performing the selecting.
     * @param callback [SelectingCallback] callback interface to notify selected ink stroke regions.
     */
    fun select(selector: FloatArrayList, manipulationMode: ManipulationMode, callback: SelectingCallback) {
        if (selector.size == 0) {
            return
        }

        // Nothing fills this list, so every slice made by select gets an empty hull list.
        val intersections = ArrayList<FloatArrayList>()
        val polygon = PolygonFloat(selector)

        runBlocking(manipulationContext) {
            if (manipulationMode == ManipulationMode.WHOLE_STROKE) {
                val affectedStrokes = ArrayList<Identifier>()
                // Whole-stroke selection reports each touched stroke once, in order of first hit,
                // and changes nothing.
                tree.search(polygon) {
                    val id = it.value().strokeId
                    if (!affectedStrokes.contains(id)) {
                        affectedStrokes.add(id)
                        callback.onStrokeSelected(id)
                    }
                }
            } else {
                val ranges = HashMap<Identifier, ArrayList<IntRange>>()
                computeRanges(polygon, ranges)

                for ((splineId, rangeList) in ranges) {
                    // process walks ranges in order, so they are sorted before merging.
                    var affectedRanges = rangeList.sorted()
                    affectedRanges = affectedRanges.merged()

                    // Passes only for one range from 0 to n, the entry count; since computeRanges
                    // ends each range one past the hit sample, a hit on the last of n samples
                    // gives an end of n. The stroke is then reported selected and left uncut.
                    if (affectedRanges.size == 1 && affectedRanges[0].first == 0 && affectedRanges[0].last == splineEntries[splineId]!!.size) {
                        callback.onStrokeSelected(splineId)
                        continue
                    }

                    // The original is reported removed before its pieces are reported added.
                    callback.onStrokeRemoved(splineId)

                    // Each piece becomes a stroke built from the original and the piece's first
                    // point and count, and inner pieces are also reported selected.
                    // strokes[splineId] is still present here because the original is removed only
                    // after process, or later still in a queued job.
                    process(affectedRanges, splineId, ManipulationType.SELECT, intersections) { newSpline, firstPointIndex, pointsCount, isInner ->
                        val newStroke = strokeFactory.createStroke(newSpline, strokes[splineId]!!, firstPointIndex, pointsCount)
                        if (processingMode == InternalProcessingMode.OFFLOAD_JOBS) {
                            launch(manipulationContext) { add(newStroke) }
                        } else {
                            add(newStroke)
                        }

                        callback.onStrokeAdded(newStroke)
                        if (isInner) {
                            callback.onStrokeSelected(newStroke.id)
                        }
                    }

                    // Offload mode queues the removal behind the piece adds, so the original stays
                    // in the maps until this block ends; the other mode removes it at once.
                    if (processingMode == InternalProcessingMode.OFFLOAD_JOBS) {
                        launch(manipulationContext) {
                            tree = tree.delete(splineEntries[splineId]!!)

                            splineEntries.remove(splineId)
                            strokes.remove(splineId)
                        }
                    } else {
                        tree = tree.delete(splineEntries[splineId]!!)
                        splineEntries.remove(splineId)
                        strokes.remove(splineId)
                    }
                }
            }
        }
    }

    /**
     * Return [HashMap] of all ink strokes added to current [SpatialModel].
     */
    fun getStrokes():HashMap<Identifier, InkStroke> = runBlocking(manipulationContext) {strokes}

    /**
     * Return list of all [Identifier]s of all ink strokes added to current [SpatialModel] and belonged to the specified rectangle.
     *
     * @param rect rectangle as [Rect].
     */
    fun getStrokes(rect: Rect):ArrayList<Identifier> = runBlocking(manipulationContext) {
        // Each stroke whose sample outlines meet the rectangle from (x, y) to (x + w, y + h) is
        // listed once, in order of first hit.
        val affectedStrokes = ArrayList<Identifier>()
        tree.search(Geometries.rectangle(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h)) {
            val value = it.value()
            if (!affectedStrokes.contains(value.strokeId)) {
                affectedStrokes.add(value.strokeId)
            }
        }
        affectedStrokes
    }

    /**
     * Clear all ink strokes and belonged data from current [SpatialModel].
     */
    fun reset() {
        // Replaces the tree and both maps with new empty ones on the calling thread.
        tree = RTree.create<PointIdentifier, PolygonFloat>()

        strokes = HashMap()
        splineEntries = HashMap()
        lastSplineId = 0
    }

    /**
     * Each hit entry adds a range from one sample before it to one after; e.g. sample 0 gives 0..1
     * and sample 4 gives 3..5. Ranges pile up in the caller's map across calls, while
     * onStrokeAffected and the returned list fire once per stroke per call, so erase stores each
     * hitting hull once per stroke.
     */
    internal fun computeRanges(polygon: PolygonFloat, ranges: HashMap<Identifier, ArrayList<IntRange>> = HashMap(), onStrokeAffected: ((Identifier) -> Unit)? = null): ArrayList<Identifier> {
        val affectedStrokes = ArrayList<Identifier>()

        tree.search(polygon) {
            val value = it.value()
            val currentRange = IntRange(max(0, value.id - 1), value.id + 1)

            if (ranges.containsKey(value.strokeId)) {
                ranges[value.strokeId]?.add(currentRange)
            } else {
                ranges[value.strokeId] = arrayListOf(currentRange)
            }

            if (!affectedStrokes.contains(value.strokeId)) {
                affectedStrokes.add(value.strokeId)
                onStrokeAffected?.invoke(value.strokeId)
            }
        }
        return affectedStrokes
    }

    /**
     * Walks the sorted hit ranges. Each gap from the end of the previous range (0 at first) to the
     * next range's first sample gives an outer piece, and for selection each range also gives an
     * inner piece.
     */
    internal fun process(rangeList : ArrayList<IntRange>, strokeId: Identifier, manipulationType: ManipulationType, intersections: ArrayList<FloatArrayList>, callback: (Spline, Int, Int, Boolean) -> Unit) {
        val stroke = strokes[strokeId]!!
        val lastPointIndex = splineEntries[strokeId]!!.size - 1
        var last = 0

        // With 10 entries and one range 3..5, rEnd is 1, so a second pass uses the made-up range
        // 9..9 to cut the tail 5..9; erase keeps 0..3 and 5..9, and select also yields the inner
        // 3..5. A last range reaching sample 9 or beyond leaves no tail, and the loop stops at it.
        val rEnd = if (rangeList.last().last >= lastPointIndex) {
            rangeList.size - 1
        } else {
            rangeList.size
        }
        var i = 0
        do {
            val range: IntRange = if (i < rangeList.size) {
                rangeList[i]
            } else {
                IntRange(lastPointIndex, lastPointIndex)
            }

            // A range starting at sample 0 leaves no head piece.
            if (range.first > 0) {
                val startPointIndex = last
                val endPointIndex = range.first
                if (manipulationType == ManipulationType.SELECT) {
                    produceSplineFromRangeSelection(stroke, startPointIndex, endPointIndex, overlapAmount, false, intersections, callback)
                } else {
                    produceSplineFromRangeErase(stroke, startPointIndex, endPointIndex, intersections, callback)
                }
            }

            if (manipulationType == ManipulationType.SELECT && i < rangeList.size) {
                val startPointIndex = range.first
                val endPointIndex = range.last
                // Inner pieces shrink by overlapAmount at each end unless the range spans less
                // than twice that; with overlap 1, range 2..6 runs from sample 3 to sample 5.
                val overlap = if (range.last - range.first < 2 * overlapAmount) 0 else -overlapAmount
                produceSplineFromRangeSelection(stroke, startPointIndex, endPointIndex, overlap, true, intersections, callback)
            }
            last = range.last
        } while (i++ != rEnd)
    }

    /**
     * Gives slice a window at each end instead of one point: the start lies between the sample
     * before startPointIndex and startPointIndex, and the end between endPointIndex and the next
     * sample. Each window's control points are widened by CONTROL_POINT_OFFSET, and slice also
     * gets the eraser hulls.
     */
    private fun produceSplineFromRangeErase(stroke: InkStroke, startPointIndex: Int, endPointIndex: Int, intersections: ArrayList<FloatArrayList>, callback: (Spline, Int, Int, Boolean) -> Unit) {
        val entries = splineEntries[stroke.id]!!
        val splineSize = stroke.spline.path.size / stroke.spline.layout.size

        var minFrom = 0
        var maxFrom = 0
        var startTmin = stroke.spline.ts
        var startTmax = stroke.spline.ts
        // A piece starting at sample 0 starts at the spline's ts and control point 0;
        // startPointIndex 5 instead uses the t of samples 4 and 5 and their control points less 2,
        // floored at 0.
        if (startPointIndex > 0) {
            val minStartValue = entries[startPointIndex - 1].value()
            val maxStartValue = entries[startPointIndex].value()
            startTmin = minStartValue.t
            startTmax = maxStartValue.t
            minFrom = max(minStartValue.controlPointIndex - CONTROL_POINT_OFFSET, 0)
            maxFrom = max(maxStartValue.controlPointIndex - CONTROL_POINT_OFFSET, 0)
        }

        var minTo = splineSize
        var maxTo = splineSize
        var endTmin = stroke.spline.tf
        var endTmax = stroke.spline.tf
        // A piece ending at the last entry keeps the spline's tf and full control point count; the
        // next-sample lookup is clamped to the last entry.
        if (endPointIndex < entries.size - 1) {
            val minEndValue = entries[endPointIndex].value()
            val maxEndValue = entries[min(endPointIndex + 1, entries.size - 1)].value()
            endTmin = minEndValue.t
            endTmax = maxEndValue.t
            minTo = min(minEndValue.controlPointIndex + CONTROL_POINT_OFFSET, splineSize)
            maxTo = min(maxEndValue.controlPointIndex + CONTROL_POINT_OFFSET, splineSize)
        }
        produceSpline(stroke, minFrom, maxFrom, minTo, maxTo, startTmin, startTmax, endTmin, endTmax, intersections, false, false, callback)
    }

    /**
     * One bound per end, moved outward by overlapAmount samples (inward when it is negative) and
     * clamped to the entry list; e.g. outer piece 0..3 with overlap 1 ends at sample 4's t and its
     * control point plus 2, capped at the count.
     */
    private fun produceSplineFromRangeSelection(stroke: InkStroke, startPointIndex: Int, endPointIndex: Int, overlapAmount: Int, isInnerSegment: Boolean, intersections: ArrayList<FloatArrayList>, callback: (Spline, Int, Int, Boolean) -> Unit) {
        val entries = splineEntries[stroke.id]!!
        val splineSize = stroke.spline.path.size / stroke.spline.layout.size

        var from = 0
        var startT = stroke.spline.ts
        if (startPointIndex > 0) {
            from = max(startPointIndex - overlapAmount, 0)
            val fromValue = entries[from].value()
            startT = fromValue.t
            from = max(fromValue.controlPointIndex - CONTROL_POINT_OFFSET, 0)
        }
        var to = splineSize
        var endT = stroke.spline.tf
        if (endPointIndex < entries.size - 1) {
            to = min(endPointIndex + overlapAmount, entries.size - 1)
            val toValue = entries[to].value()
            endT = toValue.t
            to = min(toValue.controlPointIndex + CONTROL_POINT_OFFSET, splineSize)
        }
        produceSpline(stroke, from, from, to, to, startT, startT, endT, endT, intersections, true, isInnerSegment, callback)
    }

    /**
     * Slices the original spline and, only when slice returns a spline, passes it on with the
     * start index and the count (end minus start) that slice reports; reverse is true from
     * selection and false from erase.
     */
    private fun produceSpline(stroke: InkStroke, minFrom: Int, maxFrom: Int, minTo: Int, maxTo: Int, minFromT: Float, maxFromT: Float, minToT: Float, maxToT: Float, intersections: ArrayList<FloatArrayList>, reverse: Boolean, isInnerSegment: Boolean, callback: (Spline, Int, Int, Boolean) -> Unit) {
        var index = 0
        var count = 0
        val spline = stroke.spline.slice(stroke.strokeAttributes, minFrom, maxFrom, minTo, maxTo, minFromT, maxFromT, minToT, maxToT, intersections, stroke.vectorBrush, reverse, isInnerSegment) { startIndex, endIndex ->
            index = startIndex
            count = endIndex - startIndex
        }
        spline?.let {
            callback(it, index, count, isInnerSegment)
        }
    }

    /**
     * Reassigning tree inside the search leaves the search running on the tree it began with, so
     * later hits on a removed stroke still arrive; the strokes check makes each stroke reported
     * and deleted once.
     */
    private fun processWholeStrokeErasing(shell: PolygonFloat, callback: ErasingCallback) {
        tree.search(shell) {
            val strokeId = it.value().strokeId
            if (strokes.containsKey(strokeId)) {
                callback.onStrokeRemoved(strokeId)

                val list = splineEntries[strokeId]!!

                tree = tree.delete(list)
                splineEntries.remove(strokeId)
                strokes.remove(strokeId)
            }
        }
    }

    /**
     * Every stroke in ranges has a hull list, because computeRanges records a stroke's range and
     * hull in the same call, which the !! below relies on. Being a CoroutineScope extension lets
     * it launch adds and removals on manipulationContext within erase's runBlocking block.
     */
    private fun CoroutineScope.processPartialStrokeErasing(ranges: HashMap<Identifier, ArrayList<IntRange>>, intersections: HashMap<Identifier, ArrayList<FloatArrayList>>, callback: ErasingCallback) {
        for ((strokeId, rangeList) in ranges) {
            // The original is reported removed before its pieces; erase pieces are reported added
            // only, never selected.
            callback.onStrokeRemoved(strokeId)

            val affectedRanges = rangeList.sorted()
            val mergedRanges = affectedRanges.merged()

            process(mergedRanges, strokeId, ManipulationType.ERASE, intersections[strokeId]!!) { newSpline, startIndex, count, isInner ->
                val newStroke = strokeFactory.createStroke(newSpline, strokes[strokeId]!!, startIndex, count)
                if (processingMode == InternalProcessingMode.OFFLOAD_JOBS) {
                    launch(manipulationContext) { add(newStroke) }
                } else {
                    add(newStroke)
                }

                callback.onStrokeAdded(newStroke)
            }

            if (processingMode == InternalProcessingMode.OFFLOAD_JOBS) {
                launch(manipulationContext) {
                    tree = tree.delete(splineEntries[strokeId]!!)

                    splineEntries.remove(strokeId)
                    strokes.remove(strokeId)
                }
            } else {
                tree = tree.delete(splineEntries[strokeId]!!)
                splineEntries.remove(strokeId)
                strokes.remove(strokeId)
            }
        }
    }
}

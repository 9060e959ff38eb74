/*
 * Turns a file of pointer samples into one stroke, stores it in an ink model and reads it back.
 * Each sample runs through every pipeline stage in order, with first and last flags marking the
 * stroke's ends. The outline pieces are merged after the loop, while the spline producer's
 * collected data becomes the saved stroke. Input errors print a message and exit with status 1.
 */
package com.renreria.ink.example

import com.renreria.ink.FloatArrayList
import com.renreria.ink.PathPoint
import com.renreria.ink.PathPointLayout
import com.renreria.ink.Phase
import com.renreria.ink.PointerData
import com.renreria.ink.format.InkModel
import com.renreria.ink.merge
import com.renreria.ink.format.enums.CommonShapeURIs
import com.renreria.ink.format.rendering.Style
import com.renreria.ink.format.serialization.Will3Codec
import com.renreria.ink.format.tree.data.Stroke
import com.renreria.ink.format.tree.groups.StrokeGroupNode
import com.renreria.ink.format.tree.nodes.StrokeNode
import com.renreria.ink.model.Identifier
import com.renreria.ink.pipeline.BrushApplier
import com.renreria.ink.pipeline.ConvexHullChainProducer
import com.renreria.ink.pipeline.CurvatureBasedInterpolator
import com.renreria.ink.pipeline.PathProducer
import com.renreria.ink.pipeline.PolygonMerger
import com.renreria.ink.pipeline.PolygonSimplifier
import com.renreria.ink.pipeline.SmoothingFilter
import com.renreria.ink.pipeline.SplineProducer
import com.renreria.ink.rendering.BrushPrototype
import com.renreria.ink.rendering.VectorBrush
import java.io.File
import java.io.IOException
import kotlin.system.exitProcess

/**
 * The README's example: reads pointer samples ("x y timestamp" a line), builds the stroke's outline
 * with a round vector brush, puts the stroke into an ink model, writes the model as a .uim file and
 * reads that file back.
 */
fun main(args: Array<String>) {
    if (args.size != 2) fail("usage: InkExample <samples.txt> <output.uim>")
    val samples = readSamples(File(args[0]))
    val brushUri = "app://example/brush/round"
    val shape = CommonShapeURIs.CIRCLE.uri
    val brush = VectorBrush(brushUri, arrayOf(BrushPrototype.createNormalized(BrushPrototype.resolveShape(shape), 0f, shape)))
    val layout = PathPointLayout(PathPoint.Property.X, PathPoint.Property.Y, PathPoint.Property.SIZE)

    // Every path point takes the sample's position and a fixed size of 3, filling the X, Y, SIZE
    // layout.
    val producer = PathProducer(layout, { _, current, _ -> PathPoint(current!!.x, current.y, size = 3f) })
    val smoother = SmoothingFilter(layout.size)
    val splines = SplineProducer(layout, keepAllData = true)
    val interpolator = CurvatureBasedInterpolator()
    val applier = BrushApplier(brush)
    val hulls = ConvexHullChainProducer()
    val merger = PolygonMerger()
    val simplifier = PolygonSimplifier(0.1f)
    val outline = ArrayList<FloatArrayList>()
    samples.forEachIndexed { i, sample ->
        val first = i == 0
        val last = i == samples.size - 1
        // With three samples the phases are BEGIN, UPDATE, END; readSamples requires two or more,
        // so the first sample is never also the last.
        val phase = if (first) Phase.BEGIN else if (last) Phase.END else Phase.UPDATE
        // The sample is copied with the phase chosen here, replacing the UPDATE that readSamples
        // put on every sample.
        val smoothed = smoother.add(first, last, producer.add(phase, sample.copy(phase = phase), null))
        // Each stage takes the previous stage's output, so the order of these calls is the order
        // of the pipeline.
        val polygons = hulls.add(first, last, applier.add(first, last, interpolator.add(first, last, splines.add(first, last, smoothed))))
        outline.addAll(simplifier.add(first, last, merger.add(first, last, polygons)).addition!!)
    }
    // Each step adds the outline of the new part; their union is the outline of the whole stroke.
    val merged = outline.merge()
    println("outline: ${merged.size} polygon(s), ${merged.sumOf { it.size / 2 }} vertices")

    val model = InkModel()
    model.brushRepository.addVectorBrush(brush)
    model.inkTree.root = StrokeGroupNode().apply {
        // allData is read only after the loop has fed every sample; the spline producer was built
        // with keepAllData = true.
        add(StrokeNode(Stroke(Identifier(), splines.allData!!, Style(brushUri, 0))))
    }
    val output = File(args[1])
    // use closes the stream even when encoding throws.
    output.outputStream().use { Will3Codec.encode(model, it) }

    val read = Will3Codec.decode(output.readBytes())
    val strokes = read.strokeRepository.toList()
    println("read ${output.path}: ${strokes.size} stroke(s)")
    for (stroke in strokes) {
        // The path is a flat float list, so with the three-property layout a path of 30 floats
        // gives 10 points.
        val points = stroke.spline.path.size / stroke.spline.layout.size
        println("stroke ${stroke.id}: $points spline points, brush ${stroke.style?.brushURI}")
    }
    println("brushes: ${read.brushRepository.getVectorBrushes().joinToString { it.name }}")
}

/** One sample a line: x, y and a timestamp in milliseconds, separated by spaces or commas. */
private fun readSamples(file: File): List<PointerData> {
    val lines = try { file.readLines() } catch (e: IOException) { fail("cannot read ${file.path}: ${e.message}") }
    val samples = lines.withIndex().filter { it.value.isNotBlank() }.map { (i, line) ->
        val fields = line.trim().split(Regex("[\\s,]+"))
        val x = fields.getOrNull(0)?.toFloatOrNull()
        val y = fields.getOrNull(1)?.toFloatOrNull()
        val t = fields.getOrNull(2)?.toLongOrNull()
        if (fields.size != 3 || x == null || y == null || t == null)
            // i counts blank lines too, because withIndex runs before the filter, so the reported
            // line number matches the file.
            fail("${file.path}:${i + 1}: expected \"x y timestamp\", found \"$line\"")
        PointerData(x, y, Phase.UPDATE, t)
    }
    if (samples.size < 2) fail("${file.path}: a stroke needs at least two samples")
    return samples
}

/**
 * Returning Nothing lets fail stand in expressions, such as the catch branch that must yield
 * lines.
 */
private fun fail(message: String): Nothing {
    System.err.println(message)
    exitProcess(1)
}

/*
 * Round-trips a fully populated ink model through the 3.1.0 and 3.0.0 encodings of Will3Codec and
 * compares every repository, tree, view, graph and property of the result with the source. The
 * builder changes with a legacy flag: the 3.0.0 model gets style properties with only size and
 * red, and a compressed stroke without a precision scheme. The 3.1.0 model gets full properties
 * and a scheme. A resolver that answers with the triangle prototype stands in for brush shapes
 * stored only as URIs. A third test covers nulls, strokes without style and colour rounding in
 * both versions.
 */
package com.renreria.ink.format.serialization

import com.renreria.ink.FloatArrayList.Companion.floatArrayListOf
import com.renreria.ink.PathPoint.Property.ALPHA
import com.renreria.ink.PathPoint.Property.RED
import com.renreria.ink.PathPoint.Property.SIZE
import com.renreria.ink.PathPoint.Property.X
import com.renreria.ink.PathPoint.Property.Y
import com.renreria.ink.PathPointLayout
import com.renreria.ink.Spline
import com.renreria.ink.format.InkModel
import com.renreria.ink.format.encode.v3_0_0.encode
import com.renreria.ink.format.encode.v3_1_0.encode as encode310
import com.renreria.ink.format.enums.CommonShapeURIs
import com.renreria.ink.format.enums.InkInputType
import com.renreria.ink.format.enums.InkState
import com.renreria.ink.format.enums.RotationMode
import com.renreria.ink.format.input.Environment
import com.renreria.ink.format.input.InkInputProvider
import com.renreria.ink.format.input.InputContext
import com.renreria.ink.format.input.InputDevice
import com.renreria.ink.format.input.SensorChannelsContext
import com.renreria.ink.format.input.SensorContext
import com.renreria.ink.format.rendering.PathPointProperties
import com.renreria.ink.format.rendering.RasterBrush
import com.renreria.ink.format.rendering.Style
import com.renreria.ink.format.semantics.Syntax
import com.renreria.ink.format.tree.InkTree
import com.renreria.ink.format.tree.ViewTree
import com.renreria.ink.format.tree.data.SensorData
import com.renreria.ink.format.tree.data.Stroke
import com.renreria.ink.format.tree.data.StrokeFragment
import com.renreria.ink.format.tree.groups.StrokeGroupNode
import com.renreria.ink.format.tree.nodes.StrokeNode
import com.renreria.ink.format.util.PrecisionScheme
import com.renreria.ink.format.util.URIResolver
import com.renreria.ink.math.Matrix3D
import com.renreria.ink.math.Rect
import com.renreria.ink.model.Identifier
import com.renreria.ink.rendering.BlendMode
import com.renreria.ink.rendering.BrushPrototype
import com.renreria.ink.rendering.VectorBrush
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream

class Will3CodecTest {

    /**
     * The decoded custom brush is expected to equal a brush built on this exact prototype.
     */
    private val triangle = BrushPrototype.createNormalized(floatArrayListOf(0f, 0f, 1f, 0f, 0.5f, 1f), 0.5f, "app://shape/triangle")
    /**
     * Answers every URI with the triangle, whatever the URI is.
     */
    private val resolver = object : URIResolver {
        override fun resolveBrushPrototype(uri: String) = triangle
    }

    /** Two strokes sharing sensor data (the second compressed with per-point colour), a view, brushes, input, triples. */
    private fun model(legacy: Boolean): InkModel {
        val model = InkModel()
        model.properties["title"] = "doc"
        // The transform is not the identity, so losing it on decode fails the transform
        // comparison.
        model.transform = Matrix3D().setToScale(2f, 2f, 1f)
        val circle = CommonShapeURIs.CIRCLE.uri
        model.brushRepository.addVectorBrush(VectorBrush("app://brush/round", arrayOf(BrushPrototype.createNormalized(BrushPrototype.resolveShape(circle), 0f, circle))))
        model.brushRepository.addVectorBrush(VectorBrush("app://brush/custom", arrayOf(triangle)))
        val cube = floatArrayListOf(0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
        // An indexed 3D prototype: four vertices of three floats each, and two triangles over
        // indices 0 to 3.
        model.brushRepository.addVectorBrush(VectorBrush("app://brush/3d", arrayOf(BrushPrototype(cube, intArrayOf(0, 1, 2, 0, 2, 3)))))
        model.brushRepository.addRasterBrush(RasterBrush("app://brush/pencil", 2f, 0.5f, RotationMode.RANDOM, listOf(byteArrayOf(1, 2)),
            listOf("app://tex/shape"), byteArrayOf(3), "app://tex/fill", 4f, 4f, true, BlendMode.MAX))

        val env = Environment().apply { putProperty("os", "test") }
        val provider = InkInputProvider(InkInputType.PEN)
        val device = InputDevice().apply { putProperty("dev", "tablet") }
        // The channels are tied to the ids of the provider and device that are added to the input
        // configuration below.
        val channels = SensorChannelsContext.createSimple(provider.id, device.id, latency = 5)
        val sensorContext = SensorContext().apply { addSensorChannelsContext(channels) }
        val inputContext = InputContext(env.id, sensorContext.id)
        model.inputConfiguration.apply { add(env); add(provider); add(device); add(sensorContext); add(inputContext) }
        // The second sensor data is referred to by no stroke, and is kept too.
        val (sensorData, _) = listOf(InkState.PLANE, InkState.HOVERING).map { state ->
            SensorData(Identifier(), inputContext.id, state).also { data ->
                for (channel in channels.all) {
                    // Timestamp channels get four longs 16 apart; every other channel gets the
                    // same four floats.
                    if (channel.typeURI.endsWith("Timestamp")) data.addTimestampData(channel, listOf(1000L, 1016L, 1032L, 1048L))
                    else data.addFloats(channel, listOf(1f, 2.5f, 3f, 4.25f))
                }
                model.sensorDataRepository.add(data)
            }
        }

        // The legacy style sets only size and red and leaves the other properties unset; the other
        // branch passes all twelve values by position.
        val props = if (legacy) PathPointProperties(size = 2f, red = 1f)
                    else PathPointProperties(1f, 1f, 0f, 0f, 1f, 0f, 1f, 1f, 1f, 0f, 0f, 0f)
        // The raw stroke has four points of x, y and size, mapped to points 0 to 3 of the first
        // sensor data.
        val raw = Stroke(Identifier(), Spline(floatArrayListOf(0f, 0f, 1f, 1f, 1f, 1f, 2f, 0f, 1.5f, 3f, 1f, 1f), PathPointLayout(X, Y, SIZE)),
            Style("app://brush/round", 7, props), sensorData.id, 0, listOf(0, 1, 2, 3), 7)
        // The compressed stroke has four points of x, y, red and alpha, plus the spline arguments
        // 0.25 and 0.75. It gets a precision scheme only when legacy is false.
        val compressed = Stroke(Identifier(), Spline(floatArrayListOf(0f, 0f, 1f, 1f, 1.25f, 1f, 0f, 1f, 2.5f, 0f, 1f, 0f, 3.75f, 1f, 0f, 1f),
            PathPointLayout(X, Y, RED, ALPHA), 0.25f, 0.75f), Style("app://brush/pencil", 3), sensorData.id, 0, listOf(0, 1, 2, 3), 3,
            if (legacy) null else PrecisionScheme(2, 2, 2, 2, 2))
        val group = StrokeGroupNode(Identifier(), Rect(0f, 0f, 4f, 2f))
        model.inkTree.root = StrokeGroupNode().apply { add(StrokeNode(raw)); add(group) }
        group.add(StrokeNode(compressed))
        val view = InkTree(model, "custom")
        // The view reaches the same compressed stroke through a StrokeFragment, so the fragment
        // has to survive decoding too.
        view.root = StrokeGroupNode().apply { add(StrokeNode(compressed, StrokeFragment(0, 3))) }
        model.views.add(ViewTree(view))

        // The triple's subject is the inner group's URI, which ties the graph to a tree node.
        model.knowledgeGraph.add(group.uri, Syntax.CommonRDF.PredRdfHasType, "app://type/word")
        model.knowledgeGraph.add("app://doc", "app://pred/author", "someone")
        return model
    }

    /**
     * Sensor data is compared twice: once by repository equality, and once through the state, the
     * timestamp and each channel's values turned into lists.
     */
    private fun assertSameModel(expected: InkModel, actual: InkModel) {
        assertEquals(expected.strokeRepository.toList(), actual.strokeRepository.toList())
        assertEquals(expected.brushRepository, actual.brushRepository)
        assertEquals(expected.inputConfiguration, actual.inputConfiguration)
        assertEquals(expected.sensorDataRepository.data, actual.sensorDataRepository.data)
        assertEquals(expected.sensorDataRepository.data.mapValues { (_, d) -> Triple(d.state, d.timestamp, d.channels.mapValues { it.value.data.toList() }) },
            actual.sensorDataRepository.data.mapValues { (_, d) -> Triple(d.state, d.timestamp, d.channels.mapValues { it.value.data.toList() }) })
        assertTrue(expected.inkTree.deepEquals(actual.inkTree))
        assertEquals(expected.views.map { it.name }, actual.views.map { it.name })
        // Only the first view's structure is compared; the builder adds exactly one view.
        assertTrue(expected.views.first().deepEquals(actual.views.first()))
        assertEquals(expected.knowledgeGraph, actual.knowledgeGraph)
        assertEquals(expected.properties, actual.properties)
        assertEquals(expected.transform, actual.transform)
        // A group without bounds stays without; a group with bounds keeps them.
        assertNull(actual.inkTree.root!!.boundingBox)
        assertEquals(listOf(0f, 0f, 4f, 2f), (actual.inkTree.root!!.children[1] as StrokeGroupNode).boundingBox!!.let { listOf(it.x, it.y, it.w, it.h) })
    }

    @Test
    fun modelRoundTripsThroughUim310() {
        val model = model(legacy = false)
        val bytes = ByteArrayOutputStream().also { Will3Codec.encode(model, it) }.toByteArray()
        // The custom brush shape comes back through the resolver; compressed per-point colours too.
        val decoded = Will3Codec.decode(bytes, resolver)
        assertSameModel(model, decoded)
        // unitScaleFactor is compared only in the 3.1.0 round trip.
        assertEquals(model.unitScaleFactor, decoded.unitScaleFactor)
    }

    @Test
    fun modelRoundTripsThroughUim300() {
        val model = model(legacy = true)
        // Shared sensor data is written once, unreferenced sensor data is written too.
        assertEquals(2, model.encode().inputData.sensorDataCount)
        // Style without properties leaves them unset rather than failing.
        assertFalse(model.encode().inkData.getStrokes(1).style.hasProperties())
        // decode reads both versions' bytes with the same call; no version is passed to it.
        val bytes = ByteArrayOutputStream().also { Will3Codec.encode3_0_0(model, it) }.toByteArray()
        // 3D brush prototypes keep their indices; unset property wrappers stay null.
        assertSameModel(model, Will3Codec.decode(bytes, resolver))
    }

    @Test
    fun nullsAndColoursOfStyleAndTriplesAreEncodedAsUnsetOrRounded() {
        val model = InkModel()
        model.knowledgeGraph.add("app://doc", null, "x")
        // Four points of two floats each, with no size channel.
        val spline = Spline(floatArrayListOf(0f, 0f, 1f, 1f, 2f, 0f, 3f, 1f), PathPointLayout(X, Y))
        model.inkTree.root = StrokeGroupNode().apply {
            add(StrokeNode(Stroke(Identifier(), spline, Style("app://brush/a", 0, PathPointProperties(size = 2f)))))
            // The second stroke has no style at all.
            add(StrokeNode(Stroke(Identifier(), spline)))
        }
        // A null predicate is written as empty in both versions; a stroke without style in 3.0.0.
        assertEquals("", model.knowledgeGraph.encode310().getStatements(0).predicate)
        assertEquals("", model.encode().knowledgeGraph.getStatements(0).predicate)
        assertFalse(Stroke(Identifier(), spline).encode().hasStyle())
        // Constant colours are rounded as spline colours are; absent colour is decoded as absent.
        assertEquals(128, PathPointProperties(red = 0.5f, alpha = 1f).encode310(PathPointLayout(X, Y)).color ushr 24)
        val bytes = ByteArrayOutputStream().also { Will3Codec.encode(model, it) }.toByteArray()
        val props = Will3Codec.decode(bytes).strokeRepository.first().style!!.props!!
        assertNull(props.red)
        assertEquals(2f, props.size)
        // A stroke with no style reads back from both versions with an empty brush URI.
        val legacy = ByteArrayOutputStream().also { Will3Codec.encode3_0_0(model, it) }.toByteArray()
        // Both byte arrays are decoded without a resolver.
        for (file in listOf(bytes, legacy)) {
            assertEquals("", Will3Codec.decode(file).strokeRepository.last().style!!.brushURI)
        }
    }
}

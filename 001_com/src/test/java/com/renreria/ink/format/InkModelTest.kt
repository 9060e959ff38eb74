/*
 * Builds ink models end to end and checks the bookkeeping behind them. It covers input items
 * sealing and rejecting repeated ids, sensor values stored as scaled integers, and strokes
 * entering and leaving the model's stroke list as main-tree nodes come and go. It also covers node
 * URIs in the model's map for main and view trees, and the rules on fragments, sensor data
 * equality and view names.
 */
package com.renreria.ink.format

import com.renreria.ink.FloatArrayList
import com.renreria.ink.PathPoint
import com.renreria.ink.PathPointLayout
import com.renreria.ink.Spline
import com.renreria.ink.format.enums.CommonShapeURIs
import com.renreria.ink.format.enums.InkInputType
import com.renreria.ink.format.enums.InkState
import com.renreria.ink.format.enums.ViewNames
import com.renreria.ink.format.input.Environment
import com.renreria.ink.format.input.InkInputProvider
import com.renreria.ink.format.input.InputContext
import com.renreria.ink.format.input.InputDevice
import com.renreria.ink.format.input.SensorChannelsContext
import com.renreria.ink.format.input.SensorContext
import com.renreria.ink.format.rendering.PathPointProperties
import com.renreria.ink.format.rendering.Style
import com.renreria.ink.format.semantics.Syntax
import com.renreria.ink.format.tree.InkTree
import com.renreria.ink.format.tree.ViewTree
import com.renreria.ink.format.tree.data.SensorData
import com.renreria.ink.format.tree.data.Stroke
import com.renreria.ink.format.tree.data.StrokeFragment
import com.renreria.ink.format.tree.groups.StrokeGroupNode
import com.renreria.ink.format.tree.nodes.StrokeNode
import com.renreria.ink.model.Identifier
import com.renreria.ink.rendering.BrushPrototype
import com.renreria.ink.rendering.VectorBrush
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class InkModelTest {

    /**
     * Each call makes a new stroke with a random id and six x, y points. Its brush URI matches the
     * vector brush added to the model below.
     */
    private fun stroke(sensorDataId: Identifier? = null) = Stroke(
        Identifier(),
        Spline(FloatArrayList.floatArrayListOf(0f, 0f, 1f, 1f, 2f, 1f, 3f, 0f, 4f, 2f, 5f, 1f), PathPointLayout(PathPoint.Property.X, PathPoint.Property.Y)),
        Style("app://brush/round", 7, PathPointProperties(size = 2f, red = 1f, alpha = 1f)),
        sensorDataID = sensorDataId
    )

    @Test
    fun buildsAModelWithTreesViewsBrushesInputAndSensorData() {
        val model = InkModel()
        model.brushRepository.addVectorBrush(VectorBrush("app://brush/round",
            arrayOf(BrushPrototype.createNormalized(BrushPrototype.resolveShape(CommonShapeURIs.CIRCLE.uri), 0f, CommonShapeURIs.CIRCLE.uri))))

        // Input configuration: environment, provider, device, sensor context and input context.
        val env = Environment().apply { putProperty("os", "test") }
        val provider = InkInputProvider(InkInputType.PEN)
        // The property is set before device.id is read on the next line, because putProperty
        // resets the derived id that the channels are built from.
        val device = InputDevice().apply { putProperty("dev.name", "tablet") }
        val channels = SensorChannelsContext.createDefault(provider.id, device.id)
        val sensorContext = SensorContext().apply { addSensorChannelsContext(channels) }
        val inputContext = InputContext(env.id, sensorContext.id)
        model.inputConfiguration.apply { add(env); add(provider); add(device); add(sensorContext); add(inputContext) }
        assertTrue(env.isSealed())
        // A second input context built from the same environment and sensor context ids gets the
        // same id, so add refuses it.
        assertThrows(IllegalArgumentException::class.java) { model.inputConfiguration.add(InputContext(env.id, sensorContext.id)) }

        // Sensor data with a value for every channel, checked against the configuration.
        val sensorData = SensorData(Identifier(), inputContext.id, InkState.PLANE)
        for (channel in channels.all) {
            // Timestamp channels take long values; every other channel takes floats.
            if (channel.typeURI.endsWith("Timestamp")) sensorData.addTimestampData(channel, listOf(1000L, 1016L))
            else sensorData.addFloats(channel, listOf(1.234f, 2.5f))
        }
        sensorData.validateSensorData(model.inputConfiguration)
        // At the X channel's precision of 2, 1.234 scales to 123.4 and rounds to 123, and 2.5
        // becomes 250.
        assertEquals(listOf(123, 250), sensorData.getChannelDataAsInts(channels.getChannel("will://input/3.0/channel/X")!!).toList())
        model.sensorDataRepository.add(sensorData)

        // Main tree: registering adds the strokes to the model.
        val first = stroke(sensorData.id)
        val second = stroke()
        val root = StrokeGroupNode().apply { add(StrokeNode(first)) }
        // Assigning the root registers its subtree in the main tree. Later adds into the attached
        // group register at once, which is why second follows first.
        model.inkTree.root = root
        val group = StrokeGroupNode()
        root.add(group)
        group.add(StrokeNode(second))
        assertEquals(listOf(first, second), model.strokeRepository.toList())
        // The main tree is named main, so its node URIs take the form uim:node/main/<uuid>.
        assertTrue(model.map.containsKey("uim:node/main/${first.id.toUUIDString()}"))

        // A view may hold fragments of the main tree's strokes; its node URIs carry the tree name.
        val view = InkTree(model, "hwr")
        // Both nodes wrap the same stroke and even overlap at points 2 and 3, yet their chunk
        // fragments give them distinct URIs.
        view.root = StrokeGroupNode().apply { add(StrokeNode(first, StrokeFragment(0, 3))); add(StrokeNode(first, StrokeFragment(2, 5))) }
        model.views.add(ViewTree(view))
        assertTrue(model.map.containsKey("uim:node/hwr/${first.id.toUUIDString()}#chunk=2,5"))
        // View nodes do not register strokes, so the count stays at the two from the main tree.
        assertEquals(2, model.strokeRepository.size)

        model.knowledgeGraph.add(model.inkTree.root!!.id.toString(), Syntax.CommonRDF.Locale, "de-DE")
        assertEquals("de-DE", model.inkTree.primaryLocale)

        // Removing a view releases its node URIs; removing a main-tree node drops its stroke.
        model.views.remove(model.views.first())
        assertFalse(model.map.keys.any { it.startsWith("uim:node/hwr/") })
        // Removing a node from a group of the main tree unregisters it, which drops second from
        // the stroke list.
        group.remove(group.children[0] as StrokeNode)
        assertEquals(listOf(first), model.strokeRepository.toList())
    }

    @Test
    fun mainTreeRejectsFragmentsButAFreshViewTreeAcceptsThem() {
        val model = InkModel()
        val s = stroke()
        val root = StrokeGroupNode().apply { add(StrokeNode(s)) }
        model.inkTree.root = root
        // The fragment node is refused as soon as it is added under a root of the main tree.
        assertThrows(IllegalArgumentException::class.java) {
            root.add(StrokeNode(s, StrokeFragment(0, 3)))
        }
        // The view's root is still null while its nodes register; the model's fresh main tree
        // (also rootless) must not count as the same tree.
        val fresh = InkModel()
        val view = InkTree(fresh, "hwr")
        view.root = StrokeGroupNode().apply { add(StrokeNode(s, StrokeFragment(0, 3))) }
        // There are two entries: the view's root group and its one fragment node.
        assertEquals(2, fresh.map.size)
        assertTrue(fresh.strokeRepository.isEmpty())
    }

    @Test
    fun sensorDataEqualInContentsButNotInIdHashAlike() {
        val timestamp = SensorChannelsContext.createDefault(Identifier(), Identifier()).getChannel("will://input/3.0/channel/Timestamp")!!
        val inputContextId = Identifier()
        val (a, b) = List(2) { SensorData(Identifier(), inputContextId, InkState.PLANE).apply { addTimestampData(timestamp, listOf(1000L, 1016L)) } }
        // The two differ only in id, so equality and the hash ignore the id and look only at the
        // contents.
        assertEquals(a, b)
        assertEquals(1, hashSetOf(a, b).size)
    }

    @Test
    fun semanticsAndTextSegmentationViewsHaveDistinctNames() {
        assertNotEquals(ViewNames.TEXT_SEGMENTATION_VIEW_NAME.value, ViewNames.SEMANTICS_VIEW_NAME.value)
        val model = InkModel()
        // createSemanticsView refuses a tree that carries the text segmentation view's name.
        assertThrows(IllegalArgumentException::class.java) {
            ViewTree.createSemanticsView(InkTree(model, ViewNames.TEXT_SEGMENTATION_VIEW_NAME.value))
        }
    }
}

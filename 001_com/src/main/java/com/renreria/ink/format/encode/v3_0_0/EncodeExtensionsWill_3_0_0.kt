/*
 * Converts the in-memory ink model into Will3_0_0 protobuf messages through encode extension
 * functions, one per model type. InkModel.encode drives the whole pass. It writes the input
 * configuration, sensor data, brushes, knowledge graph and transform, then walks the ink tree.
 * During that walk it appends each stroke to the document and records the stroke's position in a
 * stroke index, which nodes and views use to refer to strokes by number. The functions that build
 * a single message take a shared builder from SerializationContext, clear it so no field of an
 * earlier message carries over, and build an immutable message before the builder is reused. The
 * ink tree has to be encoded before the views, because views only read the stroke index.
 */
package com.renreria.ink.format.encode.v3_0_0

import com.google.protobuf.ByteString
import com.renreria.ink.PathPoint
import com.renreria.ink.format.InkModel
import com.renreria.ink.format.enums.NodeType
import com.renreria.ink.format.input.ChannelData
import com.renreria.ink.format.input.Environment
import com.renreria.ink.format.input.InkInputProvider
import com.renreria.ink.format.input.InputContext
import com.renreria.ink.format.input.InputContextRepository
import com.renreria.ink.format.input.InputDevice
import com.renreria.ink.format.input.SensorChannel
import com.renreria.ink.format.input.SensorChannelsContext
import com.renreria.ink.format.input.SensorContext
import com.renreria.ink.format.rendering.BrushRepository
import com.renreria.ink.format.rendering.PathPointProperties
import com.renreria.ink.format.rendering.RasterBrush
import com.renreria.ink.format.rendering.Style
import com.renreria.ink.format.semantics.SemanticTriple
import com.renreria.ink.format.semantics.TripleStore
import com.renreria.ink.format.tree.InkTree
import com.renreria.ink.format.tree.ViewTree
import com.renreria.ink.format.tree.data.SensorData
import com.renreria.ink.format.tree.data.Stroke
import com.renreria.ink.format.tree.groups.StrokeGroupNode
import com.renreria.ink.format.tree.iterators.PreOrderIterator
import com.renreria.ink.format.tree.nodes.Node
import com.renreria.ink.format.tree.nodes.StrokeNode
import com.renreria.ink.format.util.NumericEncoding
import com.renreria.ink.math.Matrix3D
import com.renreria.ink.math.Rect
import com.renreria.ink.protobuf.Will3_0_0
import com.renreria.ink.rendering.BrushPrototype
import com.renreria.ink.rendering.VectorBrush

fun ChannelData.encode(): Will3_0_0.ChannelData {
    val builder = SerializationContext.channelDataBuilder.clear()

    // Ids are written in their string form here and in every other message below.
    builder.sensorChannelID = sensorChannelId.toString()

    // The raw data goes through NumericEncoding.deltaEncode, and each integer it passes to the
    // callback is appended to values in the order emitted, so the stored values are the
    // delta-encoded form rather than the raw samples.
    NumericEncoding.deltaEncode(data) { i -> builder.addValues(i) }

    return builder.build()
}

fun Environment.encode(): Will3_0_0.Environment {
    val builder = SerializationContext.envBuilder.clear()

    builder.id = this.id.toString()
    // The properties map becomes a list of name and value pairs through HashMap.encode.
    builder.addAllProperties(this.properties.encode())

    return builder.build()
}

fun InkInputProvider.encode(): Will3_0_0.InkInputProvider {
    val builder = SerializationContext.inkInputProviderBuilder.clear()

    builder.id = this.id.toString()
    // typeValue takes the raw enum number instead of a generated enum constant.
    builder.typeValue = this.type.enumValue
    builder.addAllProperties(this.properties.encode())

    return builder.build()
}

fun InputContext.encode(): Will3_0_0.InputContext {
    val builder = SerializationContext.inputContextBuilder.clear()

    builder.id = this.id.toString()
    builder.environmentID = this.environmentId.toString()
    builder.sensorContextID = this.sensorContextId.toString()

    return builder.build()
}

fun InputContextRepository.encode(): Will3_0_0.InputContextData {
    val builder = SerializationContext.inputContextDataBuilder.clear()

    // Only the map values are written, in each map's iteration order; the keys are dropped, and
    // each encoded value carries its own id field.
    inputContexts.forEach { builder.addInputContexts(it.value.encode()) }
    inkInputProviders.forEach { builder.addInkInputProviders(it.value.encode()) }
    inputDevices.forEach { builder.addInputDevices(it.value.encode()) }
    environments.forEach { builder.addEnvironments(it.value.encode()) }
    sensorContexts.forEach { builder.addSensorContexts(it.value.encode()) }

    return builder.build()
}

fun InputDevice.encode(): Will3_0_0.InputDevice {
    val builder = SerializationContext.inkInputDeviceBuilder.clear()

    builder.id = this.id.toString()
    builder.addAllProperties(this.properties.encode())

    return builder.build()
}

fun SensorChannel.encode(): Will3_0_0.SensorChannel {
    val builder = SerializationContext.sensorChannelBuilder.clear()

    builder.id = this.id.toString()
    builder.min = this.minValue
    builder.max = this.maxValue
    // forNumber maps the model's enum number to the protobuf constant; a number the protobuf enum
    // lacks yields null, which the generated setter rejects with an exception.
    builder.metric = Will3_0_0.InkSensorMetricType.forNumber(this.metric.enumValue)
    builder.resolution = this.resolution
    builder.type = this.typeURI
    builder.precision = this.precision

    return builder.build()
}

fun SensorChannelsContext.encode(): Will3_0_0.SensorChannelsContext {
    val builder = SerializationContext.sensorChannelsContextBuilder.clear()

    builder.id = this.id.toString()
    builder.inputDeviceID = this.inputDeviceID.toString()
    builder.inkInputProviderID = this.inputProviderID.toString()


    // latency and samplingRateHint are wrapped in their own messages and set only when non-null,
    // so an absent value stays distinguishable from zero; the nested builder is cleared before it
    // is filled.
    latency?.let {
        builder.latencyBuilder.clear()
        builder.latencyBuilder.value = it
        builder.latency = builder.latencyBuilder.build()
    }

    samplingRateHint?.let {
        builder.samplingRateHintBuilder.clear()
        builder.samplingRateHintBuilder.value = it
        builder.samplingRateHint = builder.samplingRateHintBuilder.build()
    }

    // Channels are written in list order. A channel with the timestamp type URI must have
    // precision 0; for example, precision 2 on such a channel throws IllegalArgumentException and
    // aborts the whole encode.
    this._channels.forEach {
        if (it.typeURI == "will://input/3.0/channel/Timestamp" && it.precision != 0)
            throw IllegalArgumentException("Cannot encode TIMESTAMP channel values: expected precision of 0, but ${it.precision} is configured.")

        builder.addChannels(it.encode())
    }

    return builder.build()
}

fun SensorContext.encode(): Will3_0_0.SensorContext {
    val builder = SerializationContext.sensorContextBuilder.clear()

    builder.id = this.id.toString()

    // Each sensor channels context is encoded in list order, together with its channels.
    this._sensorChannelsContexts.forEach {
        builder.addSensorChannelsContext(it.encode())
    }

    return builder.build()
}

fun BrushRepository.encode(): Will3_0_0.Brushes {
    val builder = SerializationContext.brushesBuilder.clear()

    // Vector brushes and raster brushes go into separate repeated fields, each in the repository's
    // order.
    getVectorBrushes().forEach { builder.addVectorBrushes(it.encode()) }
    getRasterBrushes().forEach { builder.addRasterBrushes(it.encode()) }

    return builder.build()
}

fun PathPointProperties.encode(): Will3_0_0.PathPointProperties {
    val builder = SerializationContext.renderingPropsBuilder.clear()


    // Each property is wrapped in a Float32 built with a fresh builder and is set only when
    // non-null, so an unset property stays absent rather than reading as 0.
    alpha?.let { builder.alpha = Will3_0_0.Float32.newBuilder().setValue(it).build() }
    red?.let { builder.red = Will3_0_0.Float32.newBuilder().setValue(it).build() }
    green?.let { builder.green = Will3_0_0.Float32.newBuilder().setValue(it).build() }
    blue?.let { builder.blue = Will3_0_0.Float32.newBuilder().setValue(it).build() }
    size?.let { builder.size = Will3_0_0.Float32.newBuilder().setValue(it).build() }
    rotation?.let { builder.rotation = Will3_0_0.Float32.newBuilder().setValue(it).build() }
    scaleX?.let { builder.scaleX = Will3_0_0.Float32.newBuilder().setValue(it).build() }
    scaleY?.let { builder.scaleY = Will3_0_0.Float32.newBuilder().setValue(it).build() }
    scaleZ?.let { builder.scaleZ = Will3_0_0.Float32.newBuilder().setValue(it).build() }
    offsetX?.let { builder.offsetX = Will3_0_0.Float32.newBuilder().setValue(it).build() }
    offsetY?.let { builder.offsetY = Will3_0_0.Float32.newBuilder().setValue(it).build() }
    offsetZ?.let { builder.offsetZ = Will3_0_0.Float32.newBuilder().setValue(it).build() }

    return builder.build()
}

fun Style.encode(): Will3_0_0.Style {
    val builder = SerializationContext.styleBuilder.clear()

    builder.particlesRandomSeed = particlesRandomSeed
    builder.brushURI = brushURI
    // properties is left unset when props is null.
    props?.let { builder.properties = it.encode() }
    builder.renderModeURI = renderModeUri

    return builder.build()
}

fun BrushPrototype.encode(): Will3_0_0.BrushPrototype {
    val builder = SerializationContext.brushPrototypeBuilder.clear()

    // The shape is either referenced by URI or written inline as geometry, never both; a prototype
    // with shapeURI set writes no coordinates at all.
    shapeURI?.let {
        builder.shapeURI = it
    } ?: run {
        // getValuesXYZ returns three lists, which are destructured into X, Y and Z; X and Y are
        // written whenever there is no URI.
        val (xValues, yValues, zValues) = getValuesXYZ()
        builder.addAllCoordX(xValues)
        builder.addAllCoordY(yValues)
        // Z coordinates and indices are written only for a 3D prototype.
        if (!is2D()) {
            builder.addAllCoordZ(zValues)
            builder.addAllIndices(indices.toList())
        }
    }
    // size comes from minScale and is written in both branches.
    builder.size = minScale

    return builder.build()
}

fun VectorBrush.encode(): Will3_0_0.VectorBrush {
    val builder = SerializationContext.vectorBrushBuilder.clear()

    builder.name = name
    // Prototypes are encoded in list order, each with its own shared builder, so the vector brush
    // builder is left untouched while they are built.
    builder.addAllPrototype(this.brushPrototypes.map { it.encode() })
    builder.spacing = spacing

    return builder.build()
}

fun RasterBrush.encode(): Will3_0_0.RasterBrush {
    val builder = SerializationContext.rasterBrushBuilder.clear()

    builder.name = name
    builder.fillWidth = fillWidth
    builder.fillHeight = fillHeight
    builder.randomizeFill = randomizeFill
    builder.rotationMode = Will3_0_0.RotationMode.forNumber(rotationMode.enumValue)
    builder.scattering = scattering
    builder.spacing = spacing
    builder.addAllShapeTextureURI(shapeTextureURIs)
    // ByteString.copyFrom copies the array, so later changes to fillTexture do not alter the
    // message.
    builder.fillTexture = ByteString.copyFrom(fillTexture)
    builder.fillTextureURI = fillTextureURI
    builder.blendMode = Will3_0_0.BlendMode.forNumber(blendMode.enumValue)

    // One shape texture is appended per byte array, in list order; its pairing with
    // shapeTextureURIs depends only on the order of the two lists.
    shapeTextures.forEach {
        builder.addShapeTexture(ByteString.copyFrom(it))
    }

    return builder.build()
}

fun TripleStore.encode(): Will3_0_0.TripleStore {
    val tripleStoreBuilder = SerializationContext.tripleStoreBuilder.clear()
    // Two shared builders are used: one for the store, and one that is reused for every statement
    // and cleared at the start of each pass, so fields of one triple never carry into the next.
    val semanticTripleBuilder = SerializationContext.semanticTripleBuilder.clear()

    for (statement: SemanticTriple in statements) {
        semanticTripleBuilder.clear()

        semanticTripleBuilder.`object` = statement.obj
        // A null predicate is written as the empty string, because protobuf string setters reject
        // null.
        semanticTripleBuilder.predicate = statement.pred ?: ""
        semanticTripleBuilder.subject = statement.subj

        tripleStoreBuilder.addStatements(semanticTripleBuilder.build())
    }

    return tripleStoreBuilder.build()
}

fun SensorData.encode(): Will3_0_0.SensorData {
    val builder = SerializationContext.sensorDataBuilder.clear()

    builder.id = this.id.toString()
    builder.inputContextID = this.inputContextId.toString()
    // The state is mapped through forNumber in the same way as the sensor metric.
    builder.state = Will3_0_0.InkState.forNumber(this.state.enumValue)
    builder.timestamp = this.timestamp

    // One ChannelData is written per map value, in the map's iteration order, and each one is
    // delta encoded.
    for(channel in this.channels.values) {
        builder.addDataChannels(channel.encode())
    }

    return builder.build()
}

fun Stroke.encode(): Will3_0_0.Stroke {
    val builder = SerializationContext.strokeBuilder.clear()
    // this@encode is the Stroke receiver; the start and end parameters come from the spline's ts
    // and tf.
    builder.id = this@encode.id.toString()
    builder.startParameter = spline.ts
    builder.endParameter = spline.tf

    this@encode.style?.let { builder.style = it.encode() }
    // The sensor data link fields are optional and are written only when present.
    if (this@encode.sensorDataID != null) {
        builder.sensorDataID = this@encode.sensorDataID.toString()
    }
    this@encode.sensorDataOffset?.let {
        builder.sensorDataOffset = it
    }
    this@encode.sensorDataMapping?.let {
        builder.addAllSensorDataMapping(it)
    }
    // Each layout entry names the property of the spline channel at the same index. For example,
    // layout [X, Y, SIZE] sends getChannel(0) to splineX, getChannel(1) to splineY and
    // getChannel(2) to size. Properties not listed in the when are skipped.
    spline.layout.forEachIndexed { index, property ->
        val channelData = spline.getChannel(index)
        when (property) {
            PathPoint.Property.X       -> builder.addAllSplineX(channelData)
            PathPoint.Property.Y       -> builder.addAllSplineY(channelData)
            PathPoint.Property.Z       -> builder.addAllSplineZ(channelData)
            PathPoint.Property.SCALE_X -> builder.addAllScaleX(channelData)
            PathPoint.Property.SCALE_Y -> builder.addAllScaleY(channelData)
            PathPoint.Property.SCALE_Z -> builder.addAllScaleZ(channelData)
            PathPoint.Property.ROTATION -> builder.addAllRotation(channelData)
            PathPoint.Property.SIZE    -> builder.addAllSize(channelData)
            PathPoint.Property.RED    -> builder.addAllRed(channelData)
            PathPoint.Property.GREEN    -> builder.addAllGreen(channelData)
            PathPoint.Property.BLUE    -> builder.addAllBlue(channelData)
            PathPoint.Property.ALPHA    -> builder.addAllAlpha(channelData)
            PathPoint.Property.OFFSET_X    -> builder.addAllOffsetX(channelData)
            PathPoint.Property.OFFSET_Y    -> builder.addAllOffsetY(channelData)
            PathPoint.Property.OFFSET_Z    -> builder.addAllOffsetZ(channelData)
            else -> {}
        }
    }
    return builder.build()
}

fun InkTree.encode(strokesIndex: HashMap<Stroke, Int>, sensorDataIndex: HashMap<SensorData, Int>, docBuilder: Will3_0_0.InkObject.Builder? = null): List<Will3_0_0.Node> {
    val nodes = mutableListOf<Will3_0_0.Node>()
    // A tree without a root encodes to an empty list.
    val root = this.root ?: return nodes

    // strokeCounter numbers strokes in the order they are appended to inkData, so index n in
    // strokesIndex points to the n-th stroke there.
    var strokeCounter = 0

    // A pre-order visit writes each parent before its children; with the depth stored on every
    // node, a reader can rebuild the nesting from the flat list.
    val iterator = PreOrderIterator(root)
    while (iterator.hasNext()) {
        val node = iterator.next()

        // Strokes are appended and indexed only when docBuilder is given, which InkModel.encode
        // does for the main tree; view trees pass none and only look up indices already recorded.
        if (docBuilder != null && node is StrokeNode) {
            docBuilder.inkDataBuilder.addStrokes(node.data.encode())
            strokesIndex[node.data] = strokeCounter++

            if (node.data.sensorDataID != null) {
                // A stroke that names sensor data not held in the repository stops the whole
                // encode rather than writing a dangling reference. The data itself is written once
                // by InkModel.encode.
                inkModel.sensorDataRepository[node.data.sensorDataID!!]
                        ?: throw IllegalStateException("Missing sensor data from storage! Id: ${node.data.sensorDataID}")
            }
        }

        // currentDepth is the depth of the node the iterator has just returned.
        val pbNode = node.encode(iterator.currentDepth, strokesIndex)
        pbNode?.let { nodes.add(it) }
    }

    return nodes
}

/**
 * Builds one flat node record holding the id and depth; the node's class decides which
 * type-specific fields follow.
 */
fun Node.encode(depth: Int, strokesIndex: HashMap<Stroke, Int>): Will3_0_0.Node? {
    val builder = SerializationContext.nodeBuilder.clear()

    builder.id = this.id.toString()
    builder.depth = depth

    when(this) {
        is StrokeGroupNode -> {
            // group node type
            builder.typeValue = NodeType.STROKE_GROUP.value
            this.boundingBox?.let { builder.groupBoundingBox = it.encode() }
        }

        is StrokeNode -> {
            // stroke node type
            builder.typeValue = NodeType.STROKE.value
            // The stroke must already be in strokesIndex; a stroke that appears in a view but not
            // in the main ink tree makes the !! throw NullPointerException.
            builder.index = strokesIndex[this.data]!!

            // A fragment limits the node to the range of the stroke's points from fromPointIndex
            // to toPointIndex.
            this.fragment?.let {
                builder.chunkFromIndex = it.fromPointIndex
                builder.chunkToIndex = it.toPointIndex
            }
        }
    }

    return builder.build()
}

/**
 * A view's tree is encoded without a document builder, so it adds no strokes and resolves each
 * stroke through the index filled by the main tree.
 */
fun ViewTree.encode(pathsIndex: HashMap<Stroke, Int>, sensorDataIndex: HashMap<SensorData, Int>): Will3_0_0.View {
    val builder = SerializationContext.viewBuilder.clear()

    builder.name = this.name
    builder.addAllTree(this.tree.encode(pathsIndex, sensorDataIndex))
    return builder.build()
}

/**
 * One Property is produced per map entry, in the map's iteration order, which HashMap does not
 * fix; the shared propertyBuilder is cleared for each entry.
 */
fun HashMap<String, String>.encode(): List<Will3_0_0.Property> {
    val list = mutableListOf<Will3_0_0.Property>()
    this.forEach { (key, value) -> list.add(SerializationContext.propertyBuilder.clear().apply {
        this.name = key
        this.value = value
    }.build()) }
    return list
}

/**
 * Each vRC entry is copied to the mRC field with the same row and column, covering all 16 entries.
 */
fun Matrix3D.encode(): Will3_0_0.Matrix4 {
    val builder = SerializationContext.matrixBuilder.clear()

    builder.m00 = this.v00
    builder.m01 = this.v01
    builder.m02 = this.v02
    builder.m03 = this.v03
    builder.m10 = this.v10
    builder.m11 = this.v11
    builder.m12 = this.v12
    builder.m13 = this.v13
    builder.m20 = this.v20
    builder.m21 = this.v21
    builder.m22 = this.v22
    builder.m23 = this.v23
    builder.m30 = this.v30
    builder.m31 = this.v31
    builder.m32 = this.v32
    builder.m33 = this.v33

    return builder.build()
}

fun Rect.encode(): Will3_0_0.Rectangle {
    val builder = SerializationContext.rectangleBuilder.clear()

    builder.x = this.x
    builder.y = this.y
    // w and h map to width and height.
    builder.width = this.w
    builder.height = this.h

    return builder.build()
}

fun InkModel.encode(): Will3_0_0.InkObject {
    val docBuilder = SerializationContext.inkDocBuilder.clear()
    // Sensor data is appended to this builder below, so it starts with an empty list.
    docBuilder.inputDataBuilder.clear()

    docBuilder.inputDataBuilder.inputContextData = inputConfiguration.encode()
    // Every sensor data is written once, whether one stroke, several or none refer to it.
    sensorDataRepository.data.values.forEach { docBuilder.inputDataBuilder.addSensorData(it.encode()) }
    docBuilder.brushes = brushRepository.encode()
    docBuilder.knowledgeGraph = knowledgeGraph.encode()
    // The transform is written only when it is not the identity, so an absent transform stands for
    // the identity.
    if (!this.transform.isIdentity) {
        docBuilder.transform = this.transform.encode()
    }

    // The stroke index is filled by the ink tree walk and then shared by all views.
    val strokesIndex = hashMapOf<Stroke, Int>()
    val sensorDataIndex = hashMapOf<SensorData, Int>()
    // This call has to run before the views are encoded, because it fills strokesIndex.
    val nodes = inkTree.encode(strokesIndex, sensorDataIndex, docBuilder)
    docBuilder.addAllInkTree(nodes)
    docBuilder.addAllProperties(properties.encode())
    // Views are encoded in list order, and each one resolves strokes through the same index.
    docBuilder.addAllViews(views.map { viewTree ->
        viewTree.encode(strokesIndex, sensorDataIndex)
    })


    return docBuilder.build()
}

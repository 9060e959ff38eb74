/*
 * Turns an in-memory ink model into UIM 3.1.0 protobuf messages: brushes, ink data with strokes
 * and sensor data, input context data, the stroke tree and its views, properties and the knowledge
 * graph. Each encoder takes one shared builder from SerializationContext, clears it, fills it from
 * the receiver and builds. Because the builder is shared, it must not be reused while an enclosing
 * encoder of the same kind is still filling it. encodeDataAndStructure drives the main pass: it
 * walks the main tree in pre-order, encoding each stroke into the ink data and recording its
 * position in a map, then encodes the views against that map. An InkDataContext collects brush
 * URIs, render mode URIs and path point property sets as strokes are seen, and strokes refer to
 * them by 1-based index.
 */
package com.renreria.ink.format.encode.v3_1_0

import com.google.protobuf.ByteString
import com.renreria.ink.PathPoint
import com.renreria.ink.PathPointLayout
import com.renreria.ink.format.InkModel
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
import com.renreria.ink.format.semantics.TripleStore
import com.renreria.ink.format.tree.InkTree
import com.renreria.ink.format.tree.ViewTree
import com.renreria.ink.format.tree.data.SensorData
import com.renreria.ink.format.tree.data.Stroke
import com.renreria.ink.format.tree.data.StrokeFragment
import com.renreria.ink.format.tree.groups.StrokeGroupNode
import com.renreria.ink.format.tree.iterators.PreOrderIterator
import com.renreria.ink.format.tree.nodes.Node
import com.renreria.ink.format.tree.nodes.StrokeNode
import com.renreria.ink.format.util.NumericEncoding
import com.renreria.ink.math.Matrix3D
import com.renreria.ink.math.Rect
import com.renreria.ink.model.Identifier
import com.renreria.ink.protobuf.UIM_3_1_0 as UIM
import com.renreria.ink.rendering.BrushPrototype
import com.renreria.ink.rendering.VectorBrush
import kotlin.math.roundToInt

/**
 * Brushes live in the model's brush repository, so this delegates the whole job to
 * BrushRepository.encode.
 */
internal fun InkModel.encodeBrushes() : UIM.Brushes {
    return brushRepository.encode()
}

/**
 * Clears the shared builder first because it still holds the previous call's brushes; vector
 * brushes are added before raster brushes, each in the order the repository returns them.
 */
internal fun BrushRepository.encode() : UIM.Brushes {
    return SerializationContext.brushesBuilder.synchronized {
        clear()
        for (vectorBrush in this@encode.getVectorBrushes()) {
            addVectorBrushes(vectorBrush.encode())
        }
        for (rasterBrush in this@encode.getRasterBrushes()) {
            addRasterBrushes(rasterBrush.encode())
        }

        build()
    }
}

/**
 * Prototypes are encoded in list order through their own shared builder, which is separate from
 * the vector brush builder, so the nested calls do not clear this one.
 */
internal fun VectorBrush.encode() : UIM.VectorBrush {
    return SerializationContext.vectorBrushBuilder.synchronized {
        clear()
        name = this@encode.name
        addAllPrototype(brushPrototypes.map { it.encode() })
        spacing = this@encode.spacing

        build()
    }
}

internal fun RasterBrush.encode() : UIM.RasterBrush {
    return SerializationContext.rasterBrushBuilder.synchronized {
        clear()
        name = this@encode.name
        fillWidth = this@encode.fillWidth
        fillHeight = this@encode.fillHeight
        randomizeFill = this@encode.randomizeFill
        // forNumber maps the brush's enum number to the protobuf constant; a number with no
        // matching constant gives null, which the generated setter rejects with an exception.
        rotationMode = UIM.RotationMode.forNumber(this@encode.rotationMode.enumValue)
        scattering = this@encode.scattering
        spacing = this@encode.spacing
        addAllShapeTextureURI(this@encode.shapeTextureURIs)
        // ByteString.copyFrom copies the array, so later changes to the brush's texture bytes do
        // not alter the encoded message.
        fillTexture = ByteString.copyFrom(this@encode.fillTexture)
        fillTextureURI = this@encode.fillTextureURI
        blendMode = UIM.BlendMode.forNumber(this@encode.blendMode.enumValue)
        // Each shape texture is copied into its own ByteString and appended in list order.
        for (shapeTexture in this@encode.shapeTextures) {
            addShapeTexture(ByteString.copyFrom(shapeTexture))
        }
        build()
    }
}

internal fun BrushPrototype.encode() : UIM.BrushPrototype {
    return SerializationContext.brushPrototypeBuilder.synchronized {
        clear()
        // A prototype is written either as a shape URI or as explicit geometry, never both; the
        // URI wins when it is present.
        if (this@encode.shapeURI != null) {
            shapeURI = this@encode.shapeURI
        } else {
            // X and Y coordinates are written for any geometry; Z values and indices are written
            // only when the prototype is not 2D.
            val (xValues, yValues, zValues) = getValuesXYZ()
            addAllCoordX(xValues)
            addAllCoordY(yValues)
            if (!is2D()) {
                addAllCoordZ(zValues)
            }

            if (!is2D()) {
                addAllIndices(this@encode.indices.toList())
            }
        }
        // size is taken from minScale in both branches.
        size = minScale

        build()
    }
}

/**
 * Builds the three top-level data messages together because they share state: strokes reached in
 * the main tree go into the ink data, their positions go into strokesIndex for the structure, and
 * the style tables gathered in context go back into the ink data. inkData is null when the stroke
 * repository is empty, and inkStructure is null when the main tree has no root. inputData is built
 * whenever encoding finishes without an exception.
 */
internal fun InkModel.encodeDataAndStructure() : Triple<UIM.InkData?, UIM.InputData?, UIM.InkStructure?> {
    var inkData: UIM.InkData? = null
    var inputData: UIM.InputData? = null
    var inkStructure: UIM.InkStructure? = null
    SerializationContext.inkDataBuilder.synchronized inkDataBuilder@{
        clear()
        unitScaleFactor = this@encodeDataAndStructure.unitScaleFactor
        // An identity transform is left out of the message.
        if (!this@encodeDataAndStructure.transform.isIdentity) {
            transform = this@encodeDataAndStructure.transform.encode()
        }
        SerializationContext.inputDataBuilder.synchronized inputDataBuilder@{
            clear()
            val context = InkDataContext()
            // Each sensor data entry is checked against the input configuration before it is
            // encoded.
            if (this@encodeDataAndStructure.sensorDataRepository.isNotEmpty()) {
                this@encodeDataAndStructure.sensorDataRepository.data.values.forEach {
                    //validate sensor data for will 3.1.0 protocol
                    it.validateSensorData(this@encodeDataAndStructure.inputConfiguration)
                    addSensorData(it.encode())
                }
            }

            // Maps each stroke to its 0-based position in the ink data's stroke list; it is filled
            // while the main tree is encoded and read by the views afterwards.
            val strokesIndex = HashMap<Stroke, Int>()
            SerializationContext.inkStructureBuilder.synchronized {
                clear()
                type = UIM.StructureType.STROKE
                SerializationContext.inkTreeBuilder.synchronized {
                    clear()
                    // The main tree must be named main; any other name throws
                    // IllegalArgumentException before anything is written to the structure.
                    require(this@encodeDataAndStructure.inkTree.name == "main") { "Expected main three to have name 'main', but got ${this@encodeDataAndStructure.inkTree.name}" }
                    // Passing both builders makes the tree encoder add each stroke to the ink data
                    // as it is reached, so stroke order in the ink data follows the pre-order
                    // walk.
                    addAllTree(
                        this@encodeDataAndStructure.inkTree.encode(
                            strokesIndex,
                            context,
                            this@inputDataBuilder,
                            this@inkDataBuilder
                        )
                    )
                    // This inkTreeBuilder block closes before the views are encoded, because
                    // ViewTree.encode clears and reuses the same builder.
                    inkTree = build()
                }
                // Views must come after the main tree: their stroke nodes look up strokesIndex,
                // and a stroke missing from it makes Node.encode throw.
                addAllViews(this@encodeDataAndStructure.views.map { it.encode(strokesIndex, context) })
                if (this@encodeDataAndStructure.inkTree.root != null) {
                    inkStructure = build()
                }
            }
            // The style tables are copied only now, after the main tree has added every stroke's
            // brush URI, render mode URI and properties to context; list order here is what the
            // 1-based indices in the strokes refer to.
            this@inkDataBuilder.addAllBrushURIs(context.brushURIs)
            this@inkDataBuilder.addAllRenderModeURIs(context.renderModeURIs)
            this@inkDataBuilder.addAllProperties(context.pathPointProperties)
            // Input context data is attached only when the input configuration has content.
            if (!this@encodeDataAndStructure.inputConfiguration.isEmpty) {
                inputContextData = this@encodeDataAndStructure.inputConfiguration.encode()
            }
            // inputData is built inside the ink data builder block but is not added to it; it is
            // returned as a separate message.
            inputData = build()
        }
        if (this@encodeDataAndStructure.strokeRepository.isNotEmpty()) {
            inkData = build()
        }
    }
    return Triple(inkData, inputData, inkStructure)
}

/**
 * Copies all 16 entries of the 4x4 matrix, each v entry to the m field with the same row and
 * column, with no reordering.
 */
internal fun Matrix3D.encode() : UIM.Matrix {
    return SerializationContext.matrixBuilder.synchronized {
        clear()
        m00 = this@encode.v00
        m01 = this@encode.v01
        m02 = this@encode.v02
        m03 = this@encode.v03
        m10 = this@encode.v10
        m11 = this@encode.v11
        m12 = this@encode.v12
        m13 = this@encode.v13
        m20 = this@encode.v20
        m21 = this@encode.v21
        m22 = this@encode.v22
        m23 = this@encode.v23
        m30 = this@encode.v30
        m31 = this@encode.v31
        m32 = this@encode.v32
        m33 = this@encode.v33

        build()
    }
}

internal fun ChannelData.encode() : UIM.ChannelData {
    return SerializationContext.channelDataBuilder.synchronized {
        clear()
        sensorChannelID = sensorChannelId.encode()
        val encodedData = ArrayList<Int>()
        // NumericEncoding.deltaEncode reports each encoded integer through the callback; they are
        // collected first and then added in one call.
        NumericEncoding.deltaEncode(data.toList()) { encodedData.add(it) }
        addAllValues(encodedData.toList())
        build()
    }
}

/**
 * Properties are written as one Property message per map entry, through HashMap.encode below.
 */
internal fun Environment.encode() : UIM.Environment {
    return SerializationContext.envBuilder.synchronized {
        clear()
        id = this@encode.id.encode()
        addAllProperties(this@encode.properties.encode())
        build()
    }
}

internal fun InkInputProvider.encode() : UIM.InkInputProvider {
    return SerializationContext.inkInputProviderBuilder.synchronized {
        clear()
        id = this@encode.id.encode()
        // typeValue sets the raw enum number, so no forNumber lookup is needed here.
        typeValue = this@encode.type.enumValue
        addAllProperties(this@encode.properties.encode())
        build()
    }
}

internal fun InputContext.encode() : UIM.InputContext {
    return SerializationContext.inputContextBuilder.synchronized {
        clear()
        id = this@encode.id.encode()
        environmentID = this@encode.environmentId.encode()
        sensorContextID = this@encode.sensorContextId.encode()
        build()
    }
}

/**
 * Each section is written in the iteration order of its map; the entry key is not written, only
 * the value's own encoding.
 */
internal fun InputContextRepository.encode() : UIM.InputContextData {
    return SerializationContext.inputContextDataBuilder.synchronized {
        clear()
        inputContexts.forEach {
            addInputContexts(it.value.encode())
        }
        inkInputProviders.forEach {
            addInkInputProviders(it.value.encode())
        }
        inputDevices.forEach {
            addInputDevices(it.value.encode())
        }
        environments.forEach {
            addEnvironments(it.value.encode())
        }
        sensorContexts.forEach {
            addSensorContexts(it.value.encode())
        }
        build()
    }
}

internal fun InputDevice.encode() : UIM.InputDevice {
    return SerializationContext.inkInputDeviceBuilder.synchronized {
        clear()
        id = this@encode.id.encode()
        addAllProperties(this@encode.properties.encode())
        build()
    }
}

/**
 * minValue, maxValue, resolution and precision are copied unchanged; metric is mapped to the
 * protobuf enum by number.
 */
internal fun SensorChannel.encode() : UIM.SensorChannel {
    return SerializationContext.sensorChannelBuilder.synchronized {
        clear()
        id = this@encode.id.encode()
        min = this@encode.minValue
        max = this@encode.maxValue
        metric = UIM.InkSensorMetricType.forNumber(this@encode.metric.enumValue)
        resolution = this@encode.resolution
        type = this@encode.typeURI
        precision = this@encode.precision
        build()
    }
}

internal fun SensorChannelsContext.encode() : UIM.SensorChannelsContext {
    return SerializationContext.sensorChannelsContextBuilder.synchronized {
        clear()
        id = this@encode.id.encode()
        inputDeviceID = this@encode.inputDeviceID.encode()
        // Optional ids and numbers are set only when present, so absent values stay unset in the
        // message.
        inputProviderID?.let { inkInputProviderID = it.encode() }
        this@encode.latency?.let { latency = it }
        this@encode.samplingRateHint?.let { samplingRateHint = it }
        this@encode._channels.forEach {
            // A channel whose type URI is the timestamp channel must have precision 0; any other
            // precision throws before that channel is added.
            if (it.typeURI == "will://input/3.0/channel/Timestamp" && it.precision != 0) {
                throw IllegalArgumentException("Cannot encode TIMESTAMP channel values: expected precision of 0, but ${it.precision} is configured.")
            }
            addChannels(it.encode())
        }
        build()
    }
}

internal fun SensorContext.encode() : UIM.SensorContext {
    return SerializationContext.sensorContextBuilder.synchronized {
        clear()
        id = this@encode.id.encode()
        // Channel contexts are encoded in list order, and each one may throw on a timestamp
        // channel with non-zero precision.
        this@encode._sensorChannelsContexts.forEach {
            addSensorChannelsContext(it.encode())
        }

        build()
    }
}

internal fun SensorData.encode() : UIM.SensorData {
    return SerializationContext.sensorDataBuilder.synchronized {
        clear()
        id = this@encode.id.encode()
        inputContextID = this@encode.inputContextId.encode()
        // state maps by enum number, the timestamp is copied as is, and each channel's values are
        // delta encoded by ChannelData.encode.
        state = UIM.InkState.forNumber(this@encode.state.enumValue)
        timestamp = this@encode.timestamp
        this@encode.channels.forEach {
            addDataChannels(it.value.encode())
        }
        build()
    }
}

/**
 * Writes a stroke's id, spline range, sensor data link, seed, style indices and point data. Brush
 * URIs, render mode URIs and property sets are stored once in inkDataContext and referenced by
 * 1-based index, so 0 can stand for the default or for no style. Point data goes to splineData
 * when the stroke has no precision scheme and to splineCompressed otherwise.
 */
internal fun Stroke.encode(inkDataContext: InkDataContext) : UIM.Stroke {
    return SerializationContext.strokeBuilder.synchronized {
        clear()
        id = this@encode.id.encode()
        // startParameter and endParameter take the spline's ts and tf values unchanged.
        startParameter = this@encode.spline.ts
        endParameter = this@encode.spline.tf

        this@encode.sensorDataID?.let {
            sensorDataID = it.encode()
        }
        this@encode.sensorDataOffset?.let {
            sensorDataOffset = it
        }
        // sensorDataMapping is added as a whole list, and only when it is not null.
        sensorDataMapping?.let {
            addAllSensorDataMapping(it)
        }
        randomSeed = this@encode.randomSeed

        // Example: with an empty brush list, a first URI A is appended and gets index 1 and a
        // second URI B gets 2; a later stroke with A finds it at position 0 and gets index 1
        // again.
        this@encode.style?.brushURI?.let { brushURI ->
            val idx = inkDataContext.brushURIs.indexOf(brushURI)
            if (idx < 0) { // this uri was not yet in list
                inkDataContext.brushURIs.add(brushURI)

                brushURIIndex = inkDataContext.brushURIs.size // index 0 is kept for the default URI, list entries are 1-based
            } else {
                brushURIIndex = idx + 1 // index 0 is kept for the default URI, list entries are 1-based
            }
        }
        // An empty render mode URI and the SourceOver URI are both left unset, so their index
        // stays at the value clear() left; any other URI is deduplicated like the brush URIs.
        this@encode.style?.renderModeUri?.let { renderUri ->
            if (renderUri.isNotEmpty()) {
                if (renderUri != "will://rasterization/3.0/blend-mode/SourceOver") {
                    val idx = inkDataContext.renderModeURIs.indexOf(renderUri)
                    if (idx < 0) { // this uri was not yet in list
                        inkDataContext.renderModeURIs.add(renderUri)

                        renderModeURIIndex = inkDataContext.renderModeURIs.size // index 0 is kept for the default URI, list entries are 1-based
                    } else {
                        renderModeURIIndex = idx + 1 // index 0 is kept for the default URI, list entries are 1-based
                    }
                }
            }
        }

        this@encode.style?.props?.let { props ->
            val styleProto = props.encode(spline.layout)
            val idx = inkDataContext.pathPointProperties.indexOf(styleProto)
            if (idx < 0) { // this style was not yet in list
                inkDataContext.pathPointProperties.add(styleProto)

                propertiesIndex = inkDataContext.pathPointProperties.size // index 0 means no style, list entries are 1-based
            } else {
                propertiesIndex = idx + 1  // index 0 means no style, list entries are 1-based
            }
        }

        // With no precision scheme, floats are stored as they are. Otherwise positions, size,
        // rotation, scale and offset become integers at the scheme's precisions and are delta
        // encoded; colours are 0..255 integers in both forms, delta encoded when compressed.
        val ps = precisionScheme
        // Only one of splineData and splineCompressed is set per stroke, decided by whether a
        // precision scheme is present.
        if (ps == null) {
            splineDataBuilder.synchronized {
                clear()
                this@encode.copyProperty(PathPoint.Property.X) { addSplineX(it) }
                this@encode.copyProperty(PathPoint.Property.Y) { addSplineY(it) }
                this@encode.copyProperty(PathPoint.Property.Z) { addSplineZ(it) }
                // Colours are clamped to 0..1 by copyProperty, then scaled and rounded, so 0.5
                // becomes 128 and 1 becomes 255.
                this@encode.copyProperty(PathPoint.Property.RED) { addRed((it * 255f).roundToInt()) }
                this@encode.copyProperty(PathPoint.Property.GREEN) { addGreen((it * 255f).roundToInt()) }
                this@encode.copyProperty(PathPoint.Property.BLUE) { addBlue((it * 255f).roundToInt()) }
                this@encode.copyProperty(PathPoint.Property.ALPHA) { addAlpha((it * 255f).roundToInt()) }
                // Size, rotation, scale and offset stay floats in this form; a property missing
                // from the layout adds no values.
                this@encode.copyProperty(PathPoint.Property.SIZE) { addSize(it) }
                this@encode.copyProperty(PathPoint.Property.ROTATION) { addRotation(it) }
                this@encode.copyProperty(PathPoint.Property.SCALE_X) { addScaleX(it) }
                this@encode.copyProperty(PathPoint.Property.SCALE_Y) { addScaleY(it) }
                this@encode.copyProperty(PathPoint.Property.SCALE_Z) { addScaleZ(it) }
                this@encode.copyProperty(PathPoint.Property.OFFSET_X) { addOffsetX(it) }
                this@encode.copyProperty(PathPoint.Property.OFFSET_Y) { addOffsetY(it) }
                this@encode.copyProperty(PathPoint.Property.OFFSET_Z) { addOffsetZ(it) }
                splineData = build()
            }
        } else {
            splineCompressedBuilder.synchronized {
                clear()
                // X, Y and Z all use the scheme's position precision; a property missing from the
                // layout is skipped by deltaEncode.
                this@encode.deltaEncode(
                    PathPoint.Property.X,
                    ps.positionPrecision
                ) { addSplineX(it) }
                this@encode.deltaEncode(
                    PathPoint.Property.Y,
                    ps.positionPrecision
                ) { addSplineY(it) }
                this@encode.deltaEncode(
                    PathPoint.Property.Z,
                    ps.positionPrecision
                ) { addSplineZ(it) }

                // Colours are multiplied by 255 and converted with precision 0, which puts them in
                // the 0..255 range before delta encoding.
                this@encode.deltaEncode(PathPoint.Property.RED, 0, 255f) { addRed(it) }
                this@encode.deltaEncode(PathPoint.Property.GREEN, 0, 255f) { addGreen(it) }
                this@encode.deltaEncode(PathPoint.Property.BLUE, 0, 255f) { addBlue(it) }
                this@encode.deltaEncode(PathPoint.Property.ALPHA, 0, 255f) { addAlpha(it) }
                // Size and rotation each have their own precision, while the three scale
                // properties share one precision and the three offset properties share another.
                this@encode.deltaEncode(
                    PathPoint.Property.SIZE,
                    ps.sizePrecision
                ) { addSize(
                    (it)
                ) }
                this@encode.deltaEncode(
                    PathPoint.Property.ROTATION,
                    ps.rotationPrecision
                ) { addRotation(
                    (it)
                ) }
                this@encode.deltaEncode(
                    PathPoint.Property.SCALE_X,
                    ps.scalePrecision
                ) { addScaleX(
                    (it)
                ) }
                this@encode.deltaEncode(
                    PathPoint.Property.SCALE_Y,
                    ps.scalePrecision
                ) { addScaleY(
                    (it)
                ) }
                this@encode.deltaEncode(
                    PathPoint.Property.SCALE_Z,
                    ps.scalePrecision
                ) { addScaleZ(
                    (it)
                ) }
                this@encode.deltaEncode(
                    PathPoint.Property.OFFSET_X,
                    ps.offsetPrecision
                ) { addOffsetX(
                    (it)
                ) }
                this@encode.deltaEncode(
                    PathPoint.Property.OFFSET_Y,
                    ps.offsetPrecision
                ) { addOffsetY(
                    (it)
                ) }
                this@encode.deltaEncode(
                    PathPoint.Property.OFFSET_Z,
                    ps.offsetPrecision
                ) { addOffsetZ(
                    (it)
                ) }
                // maskValue stores the scheme's precisions next to the compressed values.
                precisions = ps.maskValue
                splineCompressed = build()
            }
        }
        build()
    }
}

/**
 * Reads one property of every point, multiplies each value by preMultiplier, turns the floats into
 * integers at the given precision with NumericEncoding and sends the delta encoded integers to
 * addToDestination. It returns without calling addToDestination when the layout lacks the
 * property, so absent properties produce no values.
 */
internal fun Stroke.deltaEncode(
    property: PathPoint.Property, precision: Int, preMultiplier: Float = 1f, addToDestination: (Int) -> Unit) {
    val index = spline.layout.indexOf(property)
    if (index == -1) {
        return
    }
    val values = ArrayList<Float>()
    copyProperty(property) { values.add(it * preMultiplier) }
    val intValues = NumericEncoding.convertFloatsToInts(values, precision, true)
    // The !! relies on convertFloatsToInts returning a list for these inputs; a null result throws
    // NullPointerException.
    NumericEncoding.deltaEncode(intValues!!, addToDestination)
}

/**
 * The spline path is a flat array holding one group of layout.size floats per point. Example:
 * layout X, Y, SIZE (size 3) and a path of 9 floats give 3 points; SIZE sits at layout index 2, so
 * values are read from path positions 2, 5 and 8.
 */
internal fun Stroke.copyProperty(property: PathPoint.Property, addToDestination: (Float) -> Unit) {
    // Integer division drops a trailing partial point if the path length is not a multiple of the
    // layout size.
    val count = spline.path.size / spline.layout.size  //the number of points in the spline
    var index = spline.layout.indexOf(property)
    if (index != -1) {
        for (i in 0 until count) {
            //for some properties only values in range [0, 1] should be allowed
            if (property == PathPoint.Property.ALPHA || property == PathPoint.Property.RED || property == PathPoint.Property.GREEN || property == PathPoint.Property.BLUE) {
                addToDestination(clamp(spline.path[index], 0f, 1f))
            } else {
                addToDestination(spline.path[index])
            }
            index += spline.layout.size
        }
    }
}

/**
 * NaN passes through unchanged, since both comparisons are false for it.
 */
private fun clamp(value: Float, min: Float, max: Float): Float {
    return if (value < min) min else if (value > max) max else value
}

/**
 * Walks the tree in pre-order and returns one node message per visited node, each carrying its
 * depth so the flat list can be read back as a tree. Only when both builders are given, as for the
 * main tree, are stroke nodes encoded into the ink data and numbered 0, 1, 2 in visit order.
 * Without them, as for views, strokesIndex must already hold every stroke the tree refers to. An
 * absent root gives an empty list.
 */
internal fun InkTree.encode(strokesIndex: HashMap<Stroke, Int>, inkDataContext: InkDataContext, inputDataBuilder: UIM.InputData.Builder? = null, inkDataBuilder: UIM.InkData.Builder? = null) : List<UIM.Node> {
    val result = ArrayList<UIM.Node>()
    root?.let {
        var strokeCounter = 0
        val iter = PreOrderIterator(it)
        while (iter.hasNext()) {
            val node = iter.next()
            // The sensor data check runs before the stroke is added, so a stroke that refers to
            // unknown sensor data stops encoding with IllegalStateException.
            if (inputDataBuilder != null && inkDataBuilder != null && node is StrokeNode) {
                node.data.sensorDataID?.let { id ->
                    if (!inkModel.sensorDataRepository.contains(id)) {
                        throw IllegalStateException("Missing sensor data [${node.data.sensorDataID}] from sensorDataRepository! Referred by stroke with id: ${node.data.id}")
                    }
                }
                inkDataBuilder.addStrokes(node.data.encode(inkDataContext))
                // The map is keyed by the Stroke object, so lookups depend on Stroke's equals and
                // hashCode; the counter matches the stroke's position in the ink data's stroke
                // list.
                strokesIndex[node.data] = strokeCounter
                strokeCounter++
            }

            // Encoding comes after the stroke entry is recorded, because Node.encode looks the
            // stroke up in strokesIndex.
            val pbNode = node.encode(iter.currentDepth, strokesIndex)
            if (pbNode != null) {
                result.add(pbNode)
            }
        }
    }
    return result
}

/**
 * Group nodes carry their id and bounds, and stroke nodes carry the index of their stroke and an
 * optional fragment interval; any other node type gets only its depth.
 */
internal fun Node.encode(depth: Int, strokesIndex: HashMap<Stroke, Int>) : UIM.Node? {
    return SerializationContext.nodeBuilder.synchronized {
        clear()
        this.depth = depth
        when (val node = this@encode) {
            is StrokeGroupNode -> {
                val bounds = node.boundingBox
                // Bounds are left out when absent or when x, y, width and height are all zero.
                if (!(bounds == null || bounds.x == 0f && bounds.y == 0f && bounds.w == 0f && bounds.h == 0f)) {
                    this.bounds = bounds.encode()
                }
                groupID = node.id.encode()
            }
            is StrokeNode -> {
                // Throws NullPointerException if the stroke was not recorded, for example when a
                // view refers to a stroke that is not in the main tree.
                index = strokesIndex[node.data]!!
                node.fragment?.let {
                    interval = it.encode()
                }
            }
        }
        build()
    }
}

/**
 * Copies the fragment's start and end point indices and t values unchanged.
 */
internal fun StrokeFragment.encode() : UIM.Interval {
    return SerializationContext.intervalBuilder.synchronized {
        clear()
        fromIndex = this@encode.fromPointIndex
        toIndex = this@encode.toPointIndex
        fromTValue = this@encode.fromTValue
        toTValue = this@encode.toTValue
        build()
    }
}

/**
 * Uses the same inkTreeBuilder as the main tree, so it must not be called while that builder is
 * being filled. The tree is encoded without ink data builders, so strokes are only looked up by
 * index and not encoded again.
 */
internal fun ViewTree.encode(pathsIndex: HashMap<Stroke, Int>, inkDataContext: InkDataContext) : UIM.InkTree {
    return SerializationContext.inkTreeBuilder.synchronized {
        clear()
        name = this@encode.name
        addAllTree(tree.encode(pathsIndex, inkDataContext))
        build()
    }
}

/**
 * Copies the rectangle as x, y, width and height.
 */
internal fun Rect.encode() : UIM.Rectangle {
    return SerializationContext.rectangleBuilder.synchronized {
        clear()
        x = this@encode.x
        y = this@encode.y
        width = this@encode.w
        height = this@encode.h
        build()
    }
}

/**
 * Writes only the style values a stroke does not carry per point. Each field is skipped when the
 * layout has that property, when the value is null, or when it equals its default (size and scale
 * 1, rotation and offset 0).
 */
internal fun PathPointProperties.encode(layout : PathPointLayout) : UIM.PathPointProperties {
    return SerializationContext.renderingPropsBuilder.synchronized {
        clear()
        var colorR = 0
        if (this@encode.red != null && !layout.hasProperty(PathPoint.Property.RED))
            // Rounded as in the spline data, so 0.5 gives 128.
            colorR = (this@encode.red!! * 255f).roundToInt()

        var colorG = 0
        if (this@encode.green != null && !layout.hasProperty(PathPoint.Property.GREEN))
            colorG = (this@encode.green!! * 255f).roundToInt()

        var colorB = 0
        if (this@encode.blue != null && !layout.hasProperty(PathPoint.Property.BLUE))
            colorB = (this@encode.blue!! * 255f).roundToInt()

        var colorA = 0
        if (this@encode.alpha != null && !layout.hasProperty(PathPoint.Property.ALPHA))
            colorA = (this@encode.alpha!! * 255f).roundToInt()

        // Packs the four 0..255 channels into one Int as R, G, B, A from high byte to low.
        // Example: red 1, green 0.5, blue 0 and alpha 1 give 255, 128, 0, 255, packed as
        // 0xFF8000FF, which is -8388353 as a signed Int. A channel carried per point stays 0 here.
        color = colorR shl 24 or (colorG shl 16) or (colorB shl 8) or (colorA)

        if (this@encode.size != null && this@encode.size != 1f && !layout.hasProperty(PathPoint.Property.SIZE))
            size = this@encode.size!!

        if (this@encode.rotation != null && this@encode.rotation != 0f && !layout.hasProperty(PathPoint.Property.ROTATION))
            rotation = this@encode.rotation!!

        if (this@encode.scaleX != null && this@encode.scaleX != 1f && !layout.hasProperty(PathPoint.Property.SCALE_X))
            scaleX = this@encode.scaleX!!

        if (this@encode.scaleY != null && this@encode.scaleY != 1f && !layout.hasProperty(PathPoint.Property.SCALE_Y))
            scaleY = this@encode.scaleY!!

        if (this@encode.scaleZ != null && this@encode.scaleZ != 1f && !layout.hasProperty(PathPoint.Property.SCALE_Z))
            scaleZ = this@encode.scaleZ!!

        if (this@encode.offsetX != null && this@encode.offsetX != 0f && !layout.hasProperty(PathPoint.Property.OFFSET_X))
            offsetX = this@encode.offsetX!!

        if (this@encode.offsetY != null && this@encode.offsetY != 0f && !layout.hasProperty(PathPoint.Property.OFFSET_Y))
            offsetY = this@encode.offsetY!!

        if (this@encode.offsetZ != null && this@encode.offsetZ != 0f && !layout.hasProperty(PathPoint.Property.OFFSET_Z))
            offsetZ = this@encode.offsetZ!!

        build()
    }
}

/**
 * Writes the model's string properties as one Properties message.
 */
internal fun InkModel.encodeProperties(): UIM.Properties {
    return SerializationContext.propertiesBuilder.synchronized {
        clear()
        val props = this@encodeProperties.properties
        addAllProperties(props.encode())
        build()
    }
}

/**
 * Produces one Property per entry in the map's iteration order; each entry uses the shared
 * property builder, cleared before it is filled.
 */
internal fun HashMap<String, String>.encode() : List<UIM.Property> {
    return map {
        SerializationContext.propertyBuilder.synchronized {
            clear()
            name = it.key
            value = it.value
            build()
        }
    }
}

internal fun InkModel.encodeKnowledgeGraph() : UIM.TripleStore {
    return this.knowledgeGraph.encode()
}

internal fun TripleStore.encode() : UIM.TripleStore {
    return SerializationContext.tripleStoreBuilder.synchronized {
        clear()
        // One statement builder is cleared and refilled for each statement, and each built
        // statement is added to the store in order.
        SerializationContext.semanticTripleBuilder.synchronized {
            for (statement in this@encode.statements) {
                clear()
                setObject(statement.obj)
                // Protobuf setters reject null, so a missing predicate is replaced before the
                // call.
                setPredicate(statement.pred ?: "")
                setSubject(statement.subj)

                addStatements(build())
            }
        }
        build()
    }
}

/**
 * Copies the identifier's bytes into a ByteString.
 */
internal fun Identifier.encode() : ByteString? {
    return ByteString.copyFrom(this.toByteArray())
}

/*
 * Decodes a WILL 3.0.0 protobuf ink document into an in-memory InkModel, using extension functions
 * on the generated message types. InkObject.decode is the entry point and fills the model in a
 * fixed order: input configuration, then sensor data, strokes, brushes, the main ink tree, views,
 * knowledge graph, transform and properties. Later steps read what earlier steps stored. Sensor
 * data needs the input configuration, strokes are checked against the sensor data repository, and
 * tree nodes point into the stroke list by position. Many decoders compare the id stored in the
 * message with the id of the newly built object and throw on mismatch. Tree and view decoding add
 * replaced ids, node lookups and renamed views to a shared MigrationContext.
 */
package com.renreria.ink.format.decode.v3_0_0

import com.renreria.ink.FloatArrayList
import com.renreria.ink.Log
import com.renreria.ink.PathPoint
import com.renreria.ink.PathPointLayout
import com.renreria.ink.Spline
import com.renreria.ink.format.InkModel
import com.renreria.ink.format.enums.CommonShapeURIs
import com.renreria.ink.format.enums.InkInputType
import com.renreria.ink.format.enums.InkSensorMetricType
import com.renreria.ink.format.enums.InkState
import com.renreria.ink.format.enums.RotationMode
import com.renreria.ink.format.input.ChannelData
import com.renreria.ink.format.input.Environment
import com.renreria.ink.format.input.InkInputProvider
import com.renreria.ink.format.input.InputContext
import com.renreria.ink.format.input.InputContextRepository
import com.renreria.ink.format.input.InputDevice
import com.renreria.ink.format.input.SensorChannel
import com.renreria.ink.format.input.SensorChannelsContext
import com.renreria.ink.format.input.SensorContext
import com.renreria.ink.format.migration.MigrationContext
import com.renreria.ink.format.rendering.BrushRepository
import com.renreria.ink.format.rendering.PathPointProperties
import com.renreria.ink.format.rendering.RasterBrush
import com.renreria.ink.format.rendering.Style
import com.renreria.ink.format.semantics.SemanticTriple
import com.renreria.ink.format.semantics.Syntax
import com.renreria.ink.format.semantics.TripleStore
import com.renreria.ink.format.tree.InkTree
import com.renreria.ink.format.tree.ViewTree
import com.renreria.ink.format.tree.data.SensorData
import com.renreria.ink.format.tree.data.Stroke
import com.renreria.ink.format.tree.data.StrokeFragment
import com.renreria.ink.format.tree.groups.GroupNode
import com.renreria.ink.format.tree.groups.StrokeGroupNode
import com.renreria.ink.format.tree.nodes.Node
import com.renreria.ink.format.tree.nodes.StrokeNode
import com.renreria.ink.format.util.NumericEncoding
import com.renreria.ink.format.util.URIResolver
import com.renreria.ink.math.Matrix3D
import com.renreria.ink.math.Rect
import com.renreria.ink.model.Identifier
import com.renreria.ink.protobuf.Will3_0_0
import com.renreria.ink.rendering.BlendMode
import com.renreria.ink.rendering.BrushPrototype
import com.renreria.ink.rendering.VectorBrush
import java.util.Stack

/**
 * Builds into the passed inkModel when one is given, otherwise into a new one. Any exception
 * thrown by a nested decoder, such as an id mismatch or a missing sensor data reference, aborts
 * the whole decode.
 */
internal fun Will3_0_0.InkObject.decode(uriResolver: URIResolver? = null, migrationContext: MigrationContext, inkModel: InkModel? = null): InkModel {
    //Need to create the document first, because all objects will require document access
    val doc = inkModel ?: InkModel()

    //Input context data
    with(inputData.inputContextData) {
        // Must run before sensor data is decoded, because SensorData.decode looks up input and
        // sensor contexts in doc.inputConfiguration.
        doc.inputConfiguration = decode()
    }

    //Sensor data
    for(pbSensorData in inputData.sensorDataList){
        // Sensor data is registered before strokes so that the reference check on each stroke
        // below can succeed.
        doc.sensorDataRepository.add(pbSensorData.decode(doc))
    }

    //Paths
    val paths = ArrayList<Stroke>()
    inkData.strokesList.forEach { pbStroke: Will3_0_0.Stroke ->
        if(pbStroke.sensorDataID != null && pbStroke.sensorDataID != "") {
            // An empty sensorDataID means the stroke has no sensor data; a non-empty one must name
            // sensor data that is already in the repository, or decoding stops.
            if (!doc.sensorDataRepository.contains(pbStroke.sensorDataID.toIdentifier()))
                throw Exception("SensorData with id '${pbStroke.sensorDataID}' not found for path with id ${pbStroke.id}")
        }
        pbStroke.decode().also { path ->
            doc.strokeRepository.add(path)
            // Keeps file order, because tree nodes select their stroke by position in this list.
            paths.add(path)
        }
    }

    //Brushes
    doc.brushRepository = brushes.decode(uriResolver)

    //Ink tree
    doc.inkTree = inkTreeList.decode(paths, doc, migrationContext)!!

    //Views
    for(pbView in viewsList){
        // A null result means a view with a reserved name held overlapping stroke nodes and was
        // discarded; it is left out rather than failing the document.
        val view = pbView.decode(paths, doc, migrationContext)
        if (view != null){
            doc.views.add(view)
        }
    }

    //Semantics
    doc.knowledgeGraph = knowledgeGraph.decode()

    //Transform
    if (hasTransform() && (transform != null)) {
        // The transform is copied only when the message carries one, so the model's existing
        // transform is otherwise left as it was.
        doc.transform = transform.decode()
    }

    //Properties
    doc.properties = propertiesList.decode()

    return doc
}

/**
 * The stored values are delta encoded; deltaDecode hands each decoded value to the callback in
 * order, and each is appended to the channel data.
 */
fun Will3_0_0.ChannelData.decode(): ChannelData {
    return ChannelData(sensorChannelID.toIdentifier()).also { channelData ->
        NumericEncoding.deltaDecode(valuesList) {
            channelData.data.add(it)
        }
    }
}

/**
 * Properties are assigned first, then the stored id is compared with the built object's id, and
 * only a matching environment is sealed.
 */
fun Will3_0_0.Environment.decode(): Environment {
    return Environment().also {
        it.properties = propertiesList.decode()
        if(id.toIdentifier() != it.id)
            throw Exception("Incorrect environment hash sum!")
        it.seal()
    }
}

fun Will3_0_0.InkInputProvider.decode(): InkInputProvider {
    // An unknown input type number makes fromValue return null, and the non-null assertion then
    // throws.
    return InkInputProvider(InkInputType.fromValue(type.number)!!).also {
        it.properties = propertiesList.decode()
        if(id.toIdentifier() != it.id)
            throw Exception("Incorrect input provider hash sum!")
        it.seal()
    }
}

/**
 * Built from the environment and sensor context ids alone, with no properties and no seal call;
 * the id check is the same as for the other input entities.
 */
fun Will3_0_0.InputContext.decode(): InputContext {
    return InputContext(environmentID.toIdentifier(), sensorContextID.toIdentifier()).also {
        if(id.toIdentifier() != it.id)
            throw Exception("Incorrect input context hash sum!")
    }
}

/**
 * Entities are added in a fixed order: input contexts, input providers, devices, environments and
 * sensor contexts. An exception from add is logged and the entry is skipped, so the first
 * registered copy wins. An exception from decode is outside the try and still fails the document.
 */
fun Will3_0_0.InputContextData.decode(): InputContextRepository {
    return InputContextRepository().apply {
        inputContextsList.forEach {
            // Consume InputContexts from pbData and add them to the repository.
            val inputContext = it.decode()
            try {
                this.add(inputContext)
            } catch (ex: Exception) {
                Log.w("Ignoring InputContext with id ${inputContext.id}, since it is already registered.")
            }
        }
        inkInputProvidersList.forEach {
            // Consume InkInputProviders from pbData and add them to the repository.
            val inputProvider = it.decode()
            try {
                this.add(inputProvider)
            } catch (ex: Exception) {
                Log.w("Ignoring InkInputProvider with id ${inputProvider.id}, since it is already registered.")
            }
        }
        inputDevicesList.forEach {
            // Consume InputDevices from pbData and add them to the repository.
            val inputDevice = it.decode()
            try {
                this.add(inputDevice)
            } catch (ex: Exception) {
                Log.w("Ignoring InputDevice with id ${inputDevice.id}, since it is already registered.")
            }
        }
        environmentsList.forEach {
            // Consume Environments from pbData and add them to the repository.
            val environment = it.decode()
            try {
                this.add(environment)
            } catch (ex: Exception) {
                Log.w("Ignoring Environment with id ${environment.id}, since it is already registered.")
            }
        }
        sensorContextsList.forEach {
            // Consume SensorContexts from pbData and add them to the repository.
            val sensorContext = it.decode()
            try {
                this.add(sensorContext)
            } catch (ex: Exception) {
                Log.w("Ignoring SensorContext with id ${sensorContext.id}, since it is already registered.")
            }
        }
    }
}

fun Will3_0_0.InputDevice.decode(): InputDevice {
    return InputDevice().also {
        it.properties = propertiesList.decode()
        if(id.toIdentifier() != it.id)
            throw Exception("Incorrect input device hash sum!")
        it.seal()
    }
}

/**
 * An unknown metric value makes fromValue return null, and the non-null assertion then throws; the
 * other fields are passed through unchanged.
 */
fun Will3_0_0.SensorChannel.decode(): SensorChannel {
    return SensorChannel(
        type,
        InkSensorMetricType.fromValue(metricValue)!!,
        resolution,
        min,
        max,
        precision
    )
}

fun Will3_0_0.SensorChannelsContext.decode(): SensorChannelsContext {
    val channels = channelsList.map { it.decode() }
    // A missing or malformed input provider id leaves the provider unset.
    val inputProviderId = try {
        inkInputProviderID.toIdentifier()
    } catch (e: Exception) {
        null
    }
    return SensorChannelsContext(inputProviderId, inputDeviceID.toIdentifier(), channels).also {
        // Latency and sampling rate hint are optional wrapper fields and are copied only when
        // present. They are set before the id comparison below.
        if (hasLatency() && (latency != null)) {
            it.latency = latency.value
        }
        if (hasSamplingRateHint() && (samplingRateHint != null)) {
            it.samplingRateHint = samplingRateHint.value
        }

        if(id.toIdentifier() != it.id)
            throw Exception("Incorrect sensor channels context hash sum!")
    }
}

fun Will3_0_0.SensorContext.decode(): SensorContext {
    // Channel contexts are added in message order before the id comparison, so the built object's
    // id is taken after all of them are attached.
    return SensorContext().also { sensorContext ->
        this.sensorChannelsContextList.forEach {
            sensorContext.addSensorChannelsContext(it.decode())
        }
        if(id.toIdentifier() != sensorContext.id)
            throw Exception("Incorrect sensor context hash sum!")
    }
}

/**
 * Raster brushes are added before vector brushes. Only vector brushes receive the resolver, which
 * their prototypes may need to look up shapes by URI.
 */
fun Will3_0_0.Brushes.decode(uriResolver: URIResolver? = null): BrushRepository {
    var brushes = BrushRepository()

    if (rasterBrushesList.size > 0) {
        rasterBrushesList.forEach { pbRasterBrush ->
            brushes.addRasterBrush(pbRasterBrush.decode())
        }
    }

    if (vectorBrushesList.size > 0) {
        vectorBrushesList.forEach { pbVectorBrush ->
            brushes.addVectorBrush(pbVectorBrush.decode(uriResolver))
        }
    }

    return brushes
}

fun Will3_0_0.PathPointProperties.decode(): PathPointProperties {
    // Each property is a wrapper field, so an absent value becomes null and stays distinct from an
    // explicit zero.
    return PathPointProperties(
        size = if (hasSize()) size.value else null,
        red = if (hasRed()) red.value else null,
        green = if (hasGreen()) green.value else null,
        blue = if (hasBlue()) blue.value else null,
        alpha = if (hasAlpha()) alpha.value else null,
        rotation = if (hasRotation()) rotation.value else null,
        scaleX = if (hasScaleX()) scaleX.value else null,
        scaleY = if (hasScaleY()) scaleY.value else null,
        scaleZ = if (hasScaleZ()) scaleZ.value else null,
        offsetX = if (hasOffsetX()) offsetX.value else null,
        offsetY = if (hasOffsetY()) offsetY.value else null,
        offsetZ = if (hasOffsetZ()) offsetZ.value else null
    )
}

fun Will3_0_0.Style.decode(): Style {
    // An empty or missing render mode URI falls back to the SourceOver blend mode URI.
    val renderModeId = if (!this@decode.renderModeURI.isNullOrEmpty()) {
        this.renderModeURI
    } else {
        "will://rasterization/3.0/blend-mode/SourceOver"
    }
    return Style(
        brushURI = this.brushURI,
        particlesRandomSeed = this.particlesRandomSeed,
        props = if (hasProperties()) this.properties.decode() else null,
        renderModeUri = renderModeId
    )
}

/**
 * There are three cases. A shape URI with no X coordinates is resolved by URI. Explicit
 * coordinates build the shape directly. Anything else, such as no URI and no coordinates, is
 * rejected with IllegalArgumentException.
 */
fun Will3_0_0.BrushPrototype.decode(uriResolver: URIResolver? = null): BrushPrototype {
    if (this.shapeURI != "" && this.coordXCount == 0) {

        val shapeURI = this.shapeURI
        // A URI that CommonShapeURIs recognises is expanded locally. Any other URI is handed to
        // the resolver, and a missing resolver, or one that returns null, throws.
        val commonShapeURI = CommonShapeURIs.fromURI(shapeURI)
        return if (commonShapeURI != null) {
            val shapeVectors = BrushPrototype.resolveShape(shapeURI)
            val normalizedShapeURI = if (this.shapeURI != "") this.shapeURI else null
            BrushPrototype.createNormalized(shapeVectors, this.size, normalizedShapeURI)
        } else {
            uriResolver?.resolveBrushPrototype(shapeURI) ?: throw IllegalArgumentException("Missing brush prototype and URIResolver not provided.")
        }
    } else if (this.coordXCount != 0) {

        // X and Y counts must match, and Z must be either empty or the same length. For example, 3
        // X, 3 Y and 2 Z values are rejected.
        if (this.coordXCount == this.coordYCount && (this.coordZCount <= 0 || this.coordZCount == this.coordYCount)) {
            // Coordinates are interleaved per vertex. For example, X=[0,1], Y=[0,2] and no Z give
            // [0,0,1,2], while with Z=[5,6] they give [0,0,5,1,2,6].
            val shapeVectors = FloatArrayList(this.coordXCount + this.coordYCount + this.coordZCount)
            for (i in 0 until this.coordXCount) {
                shapeVectors.add(this.coordXList[i])
                shapeVectors.add(this.coordYList[i])
                if (this.coordZCount > 0) {
                    shapeVectors.add(this.coordZList[i])
                }
            }

            val normalizedShapeURI = if (this.shapeURI != "") this.shapeURI else null

            // A 2D outline is normalised with the brush size. A 3D shape is built as given,
            // together with the message's index list.
            return when (this.coordZCount) {
                0 -> BrushPrototype.createNormalized(shapeVectors, this.size, normalizedShapeURI)
                else -> BrushPrototype(
                    shapeVectors,
                    this.indicesList.toIntArray(),
                    this.size,
                    if (this.shapeURI.isNotEmpty()) this.shapeURI else null
                )
            }
        } else {
            throw IllegalArgumentException("Brush prototype is invalid.")
        }
    } else {
        throw IllegalArgumentException("Brush prototype is invalid.")
    }
}

fun Will3_0_0.VectorBrush.decode(uriResolver: URIResolver? = null): VectorBrush {
    val prototypes = Array(prototypeCount) {
        prototypeList[it].decode(uriResolver)
    }
    // A spacing of 0, which is also what an unset float reads as, is replaced by 1.
    return VectorBrush(name, prototypes, if (spacing == 0f) 1f else spacing)
}

fun Will3_0_0.RasterBrush.decode(): RasterBrush {
    // Unknown rotation mode or blend mode values make fromValue return null, and the non-null
    // assertions then throw. Textures are copied out as byte arrays.
    return RasterBrush(
            name,
            spacing,
            scattering,
            RotationMode.fromValue(this.rotationModeValue)!!,
            shapeTextureList.map{ it.toByteArray() },
            shapeTextureURIList,
            fillTexture.toByteArray(),
            fillTextureURI,
            fillWidth,
            fillHeight,
            randomizeFill,
            BlendMode.fromValue(blendModeValue)!!
    )
}

fun Will3_0_0.TripleStore.decode(): TripleStore {
    return TripleStore().also { tripleStore ->
        statementsList.forEach {
            // The backticks are needed because object is a Kotlin keyword.
            tripleStore.add(SemanticTriple(it.subject, it.predicate, it.`object` ))
        }
    }
}

/**
 * Requires the model's input configuration to be decoded already. Each channel is stored under the
 * id of the sensor channel found in the sensor context of this data's input context.
 */
fun  Will3_0_0.SensorData.decode(inkModel: InkModel): SensorData {
    return SensorData(
        id.toIdentifier(),
        inputContextID.toIdentifier(),
        InkState.fromValue(state.number)!!)
        .also { sensorData ->

            sensorData.timestamp = timestamp

            val inputContext = inkModel.inputConfiguration.getInputContext(inputContextID.toIdentifier())
            dataChannelsList.forEach { pbChannel ->
            val sensorContext = inkModel.inputConfiguration.getSensorContext(inputContext!!.sensorContextId)!!
                sensorData.channels[sensorContext.getSensorChannel(pbChannel.sensorChannelID.toIdentifier()).id] = pbChannel.decode()
            }

            if(id.toIdentifier() != sensorData.id)
                throw Exception("Incorrect sensor data hash sum!")

        }
}

internal fun Will3_0_0.Stroke.decode(): Stroke {
    // The layout contains only the properties whose value list is non-empty, always in the order
    // X, Y, Z, RED, GREEN, BLUE, ALPHA, SIZE, ROTATION, SCALE_X/Y/Z, OFFSET_X/Y/Z. That order
    // fixes each property's column within a point.
    val pathPointPropsMutableList = mutableListOf<PathPoint.Property>()
    if (splineXCount > 0) pathPointPropsMutableList.add(PathPoint.Property.X)
    if (splineYCount > 0) pathPointPropsMutableList.add(PathPoint.Property.Y)
    if (splineZCount > 0) pathPointPropsMutableList.add(PathPoint.Property.Z)
    if (redCount > 0) pathPointPropsMutableList.add(PathPoint.Property.RED)
    if (greenCount > 0) pathPointPropsMutableList.add(PathPoint.Property.GREEN)
    if (blueCount > 0) pathPointPropsMutableList.add(PathPoint.Property.BLUE)
    if (alphaCount > 0) pathPointPropsMutableList.add(PathPoint.Property.ALPHA)
    if (sizeCount > 0) pathPointPropsMutableList.add(PathPoint.Property.SIZE)
    if (rotationCount > 0) pathPointPropsMutableList.add(PathPoint.Property.ROTATION)
    if (scaleXCount > 0) pathPointPropsMutableList.add(PathPoint.Property.SCALE_X)
    if (scaleYCount > 0) pathPointPropsMutableList.add(PathPoint.Property.SCALE_Y)
    if (scaleZCount > 0) pathPointPropsMutableList.add(PathPoint.Property.SCALE_Z)
    if (offsetXCount > 0) pathPointPropsMutableList.add(PathPoint.Property.OFFSET_X)
    if (offsetYCount > 0) pathPointPropsMutableList.add(PathPoint.Property.OFFSET_Y)
    if (offsetZCount > 0) pathPointPropsMutableList.add(PathPoint.Property.OFFSET_Z)

    val layout = PathPointLayout(*pathPointPropsMutableList.toTypedArray())
    // Sized for splineXCount points times the stride, and every slot is written by index below.
    // The point count comes from splineXCount, so each other present list must have at least that
    // many entries, or indexing throws.
    val pathData = FloatArrayList(splineXCount * layout.size, true)
    val stride = layout.size
    layout.forEachIndexed { propertyIndex, property ->
        for (pointIndex in 0 until splineXCount) {
            // Points are stored row by row. For example, with layout X, Y, SIZE (stride 3), the
            // size of point 2 goes to index 2*3+2 = 8.
            pathData[pointIndex * stride + propertyIndex] = when (property) {
                PathPoint.Property.X -> splineXList[pointIndex]
                PathPoint.Property.Y -> splineYList[pointIndex]
                PathPoint.Property.Z -> splineZList[pointIndex]
                PathPoint.Property.SCALE_X -> scaleXList[pointIndex]
                PathPoint.Property.SCALE_Y -> scaleYList[pointIndex]
                PathPoint.Property.SCALE_Z -> scaleZList[pointIndex]
                PathPoint.Property.ROTATION -> rotationList[pointIndex]
                PathPoint.Property.SIZE -> sizeList[pointIndex]
                PathPoint.Property.RED -> getRed(pointIndex)
                PathPoint.Property.GREEN -> getGreen(pointIndex)
                PathPoint.Property.BLUE -> getBlue(pointIndex)
                PathPoint.Property.ALPHA -> getAlpha(pointIndex)
                PathPoint.Property.OFFSET_X -> offsetXList[pointIndex]
                PathPoint.Property.OFFSET_Y -> offsetYList[pointIndex]
                PathPoint.Property.OFFSET_Z -> offsetZList[pointIndex]
                else -> 0f
            }
        }
    }
    val style = style.decode()
    val identifier = id.toIdentifier()

    return Stroke(
            identifier,
            spline = Spline.createWithNormalizedTvalues(pathData, layout,
                    startParameter, endParameter, strokeId = identifier),
            style = style,
            sensorDataID = if (sensorDataID!="") sensorDataID?.toIdentifier() else null,
            sensorDataOffset = sensorDataOffset,
            sensorDataMapping = sensorDataMappingList,
            randomSeed = style.particlesRandomSeed
    ).also {
        if(id.toIdentifier() != it.id)
            throw Exception("Incorrect path hash sum!")
    }
}

/**
 * The records are a pre-order list in which each record carries its depth, and the first record
 * must be the depth-0 root group. The stack size always equals the depth of the current parent's
 * children. Work is done in a local migration context that is merged only when the tree is kept,
 * so a tree that throws or is discarded leaves the caller's context untouched.
 */
fun List<Will3_0_0.Node>.decode(paths: List<Stroke>, inkDoc: InkModel, migrationContext: MigrationContext, name: String = "main"): InkTree? {
        val strokeNodeRegister = HashMap<Identifier, MutableList<StrokeNode>>()
        val localMigrationContext = MigrationContext()
        if (isNullOrEmpty() || this.first().depth != 0)
            throw Exception("Tree format not valid.")

        // Create first node.
        val root = createNode(first(), paths, localMigrationContext)
        // If the first record is not a group node, this cast throws.
        val tree = InkTree(root as GroupNode, inkDoc, name)
        var prevNode: Node = root
        var parent: Node = root
        val stack = Stack<Node>()
        for (idx in 1 until size) {
            val record = get(idx)

            // A deeper record makes the previous node the new parent, after pushing the old one.
            // For example, with root, G at depth 1 and S at depth 2, the stack becomes [root,
            // root] and S goes under G. A following depth-1 record pops once, back to root.
            if (record.depth > stack.count()) {
                stack.push(parent)
                parent = prevNode
            } else if (record.depth < stack.count())
                // Several levels can be closed at once; each pop restores the parent saved one
                // level up.
                while (record.depth < stack.count())
                    stack.pop().also { parent = it }

            val node = createNode(record, paths, localMigrationContext)

            when (node) {
                is StrokeNode -> {
                    //Check that strokes do not overlap unless we are dealing with the main view
                    if (name != "main") {
                        // Outside the main tree, each stroke may appear in several nodes only if
                        // their fragments do not overlap. The register lists every node seen so
                        // far for each stroke id.
                        when (val strokeNodeList = strokeNodeRegister[node.data.id]) {
                            null -> {
                                strokeNodeRegister[node.data.id] = mutableListOf(node)
                            }
                            else -> {
                                strokeNodeList.forEach { strokeNode: StrokeNode ->
                                    if (StrokeFragment.areFragmentsOverlapping(strokeNode.fragment, node.fragment)) {
                                        // We cancel tree parsing if we knew that the illegal view was not reserved.
                                        if (name !in Syntax.CommonViews.reservedViewNames) {
                                            // An overlap in a view whose name is not reserved is
                                            // an error for the whole document. An overlap in a
                                            // reserved view only discards that view.
                                            throw IllegalStateException("View Tree [$name] contains duplicated or overlapping stroke nodes for stroke ${node.data.id}")
                                        } else {
                                            Log.w("View Tree [$name] discarded due to duplicated or overlapping stroke nodes for stroke ${node.data.id}.")
                                            // cancel early, since tree would be discarded anyway by the caller.
                                            return null
                                        }
                                    }
                                }
                                strokeNodeList.add(node)
                            }
                        }
                    }

                    (parent as StrokeGroupNode).add(node)
                }

                is StrokeGroupNode -> {
                    (parent as StrokeGroupNode).add(node)
                }
            }

            prevNode = node
        }

        // Reached only after every record has been attached.
        migrationContext.merge(localMigrationContext)
        return tree
    }

private fun createNode(record: Will3_0_0.Node, paths: List<Stroke>, migrationContext: MigrationContext): Node {
    // An id that Identifier cannot parse is replaced by a fresh one, and the original string is
    // mapped to it so later references can be migrated.
    val id = try {
        Identifier(record.id)
    } catch (e: Exception) {
        Identifier().also {
            migrationContext.replacedIdentifiersMap[record.id] = it
        }
    }

    val node = when (record.type){
        Will3_0_0.NodeType.STROKE_GROUP -> {

            val bbox = when {
                record.groupBoundingBox == null -> null
                // A bounding box with all four values at zero is treated as absent.
                record.groupBoundingBox.x == 0f &&
                        record.groupBoundingBox.y == 0f &&
                        record.groupBoundingBox.width == 0f &&
                        record.groupBoundingBox.height == 0f  -> null
                else -> record.groupBoundingBox.decode()
            }
            StrokeGroupNode(id, bbox)
        }
        // record.index selects the stroke by its position in the decoded stroke list. A chunk
        // range of 0 to 0 means the whole stroke, so no fragment is set.
        Will3_0_0.NodeType.STROKE     -> StrokeNode(paths[record.index], strokeFragment = when {
            record.chunkFromIndex == 0 && record.chunkToIndex == 0 -> null
            else -> StrokeFragment(record.chunkFromIndex, record.chunkToIndex)
        })
        else -> throw Exception("Unknown NodeType: ${record.type}")
    }.also {
        // Keyed by the record's original id string, including ids that were replaced above.
        migrationContext.recordIdToNodeMap[record.id] = it
    }

    return node
}

fun Will3_0_0.View.decode(paths: List<Stroke>, inkModel: InkModel, migrationContext: MigrationContext): ViewTree? {

    // Legacy view names are mapped to their replacements, and each rename is recorded in the
    // migration context. Unknown names are kept as they are.
    val viewName = viewNameReplacementMap[this.name]?.let { replacement: String ->
        migrationContext.replacedViewNames[this.name] = replacement
        replacement
    } ?: this.name

    // Returns null when the tree decoder discards the view because of overlapping stroke nodes.
    return this.treeList.decode(paths, inkModel, migrationContext, viewName)?.let { tree ->
        ViewTree(tree)
    }
}

fun MutableList<Will3_0_0.Property>.decode():  HashMap<String, String>{
    val hashmap = hashMapOf<String, String>()
    // When names repeat, the later property overwrites the earlier one.
    this.forEach {
        hashmap[it.name] = it.value
    }
    return hashmap
}

/* matrix4 / matrix3d */
fun Will3_0_0.Matrix4.decode(): Matrix3D = Matrix3D(
        m00, m01, m02, m03,
        m10, m11, m12, m13,
        m20, m21, m22, m23,
        m30, m31, m32, m33
)

/**
 * Throws whatever Identifier's string constructor throws for an unparseable id. Callers such as
 * SensorChannelsContext.decode and createNode catch that case.
 */
private fun String.toIdentifier() = Identifier(this)

// Replacement names for legacy view names
private val viewNameReplacementMap = hashMapOf(
        "will://views/3.0/HWR" to "hwr",
        "will://views/3.0/NER" to "ner"
)

// Rect
fun Will3_0_0.Rectangle.decode(): Rect = Rect(x, y, width, height)

/*
 * Extension functions turn parsed 3.1.0 protobuf messages into the ink model: brushes become a
 * BrushRepository, input data becomes the input configuration and sensor data repository, ink data
 * becomes a list of strokes, and the ink structure becomes the main tree and the view trees.
 * Several decoders write directly into a shared InkModel, so their order matters. InputData must
 * be decoded before InkData, because stroke decoding checks that referenced sensor data is already
 * in the repository, and sensor data decoding needs the input configuration. InkData must fill the
 * strokes list before InkStructure decoding indexes into it. Many decoders compare the identifier
 * stored in the message with the one the rebuilt object reports, and they throw when the two
 * differ.
 */
package com.renreria.ink.format.decode.v3_1_0

import com.google.protobuf.ByteString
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
import com.renreria.ink.format.tree.data.StrokeFragment
import com.renreria.ink.format.tree.groups.GroupNode
import com.renreria.ink.format.tree.groups.StrokeGroupNode
import com.renreria.ink.format.tree.nodes.Node
import com.renreria.ink.format.tree.nodes.StrokeNode
import com.renreria.ink.format.util.NumericEncoding
import com.renreria.ink.format.util.PrecisionScheme
import com.renreria.ink.format.util.URIResolver
import com.renreria.ink.math.Matrix3D
import com.renreria.ink.math.Rect
import com.renreria.ink.model.Identifier
import com.renreria.ink.protobuf.UIM_3_1_0 as UIM
import com.renreria.ink.rendering.BlendMode
import com.renreria.ink.rendering.BrushPrototype
import com.renreria.ink.rendering.VectorBrush

import java.util.Stack

/**
 * Raster brushes are added before vector brushes, each in message order. The resolver is passed
 * only to vector brushes, whose prototypes may need it. When a model is given, the repository is
 * also assigned to it, and it is returned either way.
 */
fun UIM.Brushes.decode(inkModel: InkModel? = null, uriResolver: URIResolver? = null): BrushRepository {
    val brushes = BrushRepository()

    rasterBrushesList.forEach {
        brushes.addRasterBrush(it.decode())
    }

    vectorBrushesList.forEach {
        brushes.addVectorBrush(it.decode(uriResolver))
    }

    inkModel?.brushRepository = brushes

    return brushes
}

fun UIM.RasterBrush.decode(): RasterBrush {
    val rasterBrushName: String = this.name
    // A zero spacing reads as unset and becomes 1.0. Scattering and the fill values are taken as
    // stored, so zero stays zero for them.
    val spacing: Float = if (this.spacing == 0f) 1.0f else this.spacing
    val scattering: Float = this.scattering
    // The fromValue results are force-unwrapped, so an enum value that fromValue maps to null
    // throws here. The same holds for the blend mode below.
    val rotationMode: RotationMode = RotationMode.fromValue(this.rotationModeValue)!!
    // Each texture ByteString is turned into a byte array, keeping list order, and the URI lists
    // are taken as they are.
    val shapeTextures: List<ByteArray> = this.shapeTextureList.map { it.toByteArray() }
    val shapeTextureURIs: List<String> = this.shapeTextureURIList
    val fillTexture: ByteArray = this.fillTexture.toByteArray()
    val fillTextureURI: String = this.fillTextureURI
    val fillWidth: Float = this.fillWidth
    val fillHeight: Float = this.fillHeight
    val randomizeFill: Boolean = this.randomizeFill
    val blendMode: BlendMode = BlendMode.fromValue(this.blendModeValue)!!

    return RasterBrush(rasterBrushName, spacing, scattering, rotationMode, shapeTextures, shapeTextureURIs, fillTexture, fillTextureURI, fillWidth, fillHeight, randomizeFill, blendMode)
}

fun UIM.VectorBrush.decode(uriResolver: URIResolver? = null): VectorBrush {
    val vectorBrushName: String = this.name
    // Prototypes are decoded by index in stored order, each with the same resolver, and any one
    // that fails aborts the whole brush.
    val vectorBrushPrototypes: Array<BrushPrototype> = Array(prototypeCount) { i -> this.getPrototype(i).decode(uriResolver) }
    // Zero spacing is treated as unset and defaults to 1.0, as for raster brushes.
    val vectorBrushSpacing: Float = if (this.spacing == 0f) 1.0f else this.spacing

    return VectorBrush(vectorBrushName, vectorBrushPrototypes, vectorBrushSpacing)
}

fun UIM.BrushPrototype.decode(uriResolver: URIResolver? = null): BrushPrototype {
    // The first branch applies when no coordinates are stored but a shape URI is. The shape then
    // comes from the known-shape table or, failing that, from the resolver.
    val prototype = if ((this.coordXCount == 0) && (this.shapeURI != "")){
        when {
            // The shape URI refers to one of the known prototype shapes
            CommonShapeURIs.fromURI(this.shapeURI) != null -> {
                // A known shape is resolved to its vectors and normalized at the stored size, and
                // the URI is kept on the result.
                val shapeVectors = BrushPrototype.resolveShape(this.shapeURI)
                BrushPrototype.createNormalized(shapeVectors, this.size, if (this.shapeURI != "") this.shapeURI else null)
            }

            // The shape URI refers to a custom shape prototype
            uriResolver != null -> uriResolver.resolveBrushPrototype(this.shapeURI)

            // No brush prototypes added to UIM and no URI resolver provided
            else -> throw IllegalArgumentException("Missing brush prototype and URIResolver not provided.")
        }
    }
    // The coordinates of the prototype are stored explicitly
    else if ((this.coordXCount != 0) && (this.coordXCount == this.coordYCount) && (this.coordZCount <= 0 || this.coordZCount == this.coordYCount)) {
        // Coordinates are accepted only when X and Y have the same nonzero count and Z is either
        // absent or has that same count. The capacity is the total float count, e.g. three 2D
        // points give 3 + 3 + 0 = 6.
        val points = FloatArrayList(this.coordXCount + this.coordYCount + this.coordZCount)

        // The per-axis lists are interleaved point by point, so three 2D points become x0, y0, x1,
        // y1, x2, y2. With Z, each point takes three slots.
        for(i in 0 until this.coordXCount) {
            points.add(this.getCoordX(i))
            points.add(this.getCoordY(i))
            if (this.coordZCount > 0)
                points.add(this.getCoordZ(i))
        }

        // An empty URI string is stored as null on the prototype.
        val shapeURI = if (this.shapeURI != "") this.shapeURI else null

        // 2D points go through createNormalized with the size. 3D points keep the stored index
        // list and size and are passed to the constructor directly.
        if(this.coordZCount == 0)
            BrushPrototype.createNormalized(points, this.size, shapeURI)
        else
            BrushPrototype(points, this.indicesList.toIntArray(), size, if(this.shapeURI.isEmpty()) null else this.shapeURI)
    }
    else {
        // Any other mix is rejected, such as X and Y counts that differ, or no coordinates and no
        // URI.
        throw IllegalArgumentException("Brush prototype is invalid.")
    }

    return prototype
}

/**
 * Strokes are decoded in message order and appended to the caller's list, which is also returned.
 * That list later backs node indices in InkStructure decoding, so its order must match the stored
 * strokes.
 */
fun UIM.InkData.decode(inkModel: InkModel, paths: MutableList<Stroke>): List<Stroke> {
    // decode paths, checking that the referenced sensor data exists
    strokesList.forEach { pbStroke ->
        val sensorDataID = pbStroke.sensorDataID.toIdentifier()

        // A stroke may omit sensor data with an empty id. A non-empty id must already be in the
        // model's sensor data repository, so sensor data has to be decoded first.
        if (sensorDataID != null && !inkModel.sensorDataRepository.contains(sensorDataID)) {
            throw Exception("SensorData with id '${pbStroke.sensorDataID}' not found for path with id ${pbStroke.id}")
        }
        val stroke = pbStroke.decode(this)

        paths.add(stroke)
    }

    // The scale factor is copied as stored, including zero when the field is unset.
    inkModel.unitScaleFactor = this.unitScaleFactor

    // The model's transform is replaced only when the message carries one.
    if(this.hasTransform() && this.transform != null) {
        inkModel.transform = this.transform.decode()
    }

    return paths
}

/**
 * Builds the point layout, then the interleaved point data in that layout, then the style, and
 * wraps the result in a Spline and a Stroke. Brush, properties and render mode are stored as
 * 1-based indices into the shared lists of InkData, with 0 meaning none.
 */
fun UIM.Stroke.decode(inkData: UIM.InkData): Stroke {
    // path data layout
    val pathPointLayout = this.extractPathLayout()

    val pathData = this.extractPathData(pathPointLayout)

    // For example, brushURIIndex 3 reads getBrushURIs(2), while 0 gives -1 and an empty brush URI.
    val brushURIIndex = this.brushURIIndex - 1
    val brushURI = if(brushURIIndex < 0) "" else inkData.getBrushURIs(brushURIIndex)

    // A properties index of 0 leaves properties null. Otherwise the shared entry is decoded afresh
    // for this stroke.
    val propertiesIndex = this.propertiesIndex - 1
    var properties: PathPointProperties? = null
    if(propertiesIndex >= 0) {
        properties = inkData.getProperties(propertiesIndex).decode()
    }

    // Decode render mode index
    val renderModeURIIndex = this.renderModeURIIndex - 1
    // A render mode index of 0 falls back to the fixed source-over URI.
    val renderModeURI = when {
        renderModeURIIndex < 0 -> "will://rasterization/3.0/blend-mode/SourceOver"
        else -> inkData.getRenderModeURIs(renderModeURIIndex)
    }

    val style = Style(brushURI, this.randomSeed, properties, renderModeURI)

    // An empty sensor data id becomes null, and the offset and mapping list are passed on
    // unchanged.
    val sensorDataID = if(this.sensorDataID.isEmpty) null else this.sensorDataID.toIdentifier()
    // Only compressed strokes keep a precision scheme, built from the same precisions field that
    // drove delta decoding of their channels.
    val precisionScheme: PrecisionScheme? = if(this.dataCase == UIM.Stroke.DataCase.SPLINECOMPRESSED) PrecisionScheme(this.precisions) else null

    // The stroke id is force-unwrapped, so a stroke with an empty id throws here.
    val path = Spline.createWithNormalizedTvalues(
            pathData, pathPointLayout,
            startParameter, endParameter,
            this.id.toIdentifier()!!)

    val stroke = Stroke(
        this.id.toIdentifier()!!,
        path,
        style,
            sensorDataID,
            this.sensorDataOffset,
            this.sensorDataMappingList,
    this.randomSeed,
        precisionScheme)

    // The decoded identifier is compared with the id the Stroke reports, and a mismatch aborts
    // decoding.
    if(this.id.toIdentifier() != stroke.id)
        throw Exception("Incorrect path hash sum!")

    return stroke
}

/**
 * The layout lists, in a fixed order, each property whose list is non-empty: X, Y, Z, the four
 * colour channels, size, rotation, scale X/Y/Z and offset X/Y/Z. That order fixes each property's
 * slot in a point. For example, X, Y and SIZE give a 3-float point with size in slot 2.
 */
private fun UIM.Stroke.extractPathLayout(): PathPointLayout {
    val pathProperties = arrayListOf<PathPoint.Property>()

    when(this.dataCase) {
        UIM.Stroke.DataCase.SPLINEDATA -> {
            requireNotNull(splineData) { "Data case is $dataCase, but splineData is null." }

            if (splineData.splineXCount > 0)
                pathProperties.add(PathPoint.Property.X)

            if (splineData.splineYCount > 0)
                pathProperties.add(PathPoint.Property.Y)

            if (splineData.splineZCount > 0)
                pathProperties.add(PathPoint.Property.Z)

            if (splineData.redCount > 0)
                pathProperties.add(PathPoint.Property.RED)

            if (splineData.greenCount > 0)
                pathProperties.add(PathPoint.Property.GREEN)

            if (splineData.blueCount > 0)
                pathProperties.add(PathPoint.Property.BLUE)

            if (splineData.alphaCount > 0)
                pathProperties.add(PathPoint.Property.ALPHA)

            if (splineData.sizeCount > 0)
                pathProperties.add(PathPoint.Property.SIZE)

            if (splineData.rotationCount > 0)
                pathProperties.add(PathPoint.Property.ROTATION)

            if (splineData.scaleXCount > 0)
                pathProperties.add(PathPoint.Property.SCALE_X)

            if (splineData.scaleYCount > 0)
                pathProperties.add(PathPoint.Property.SCALE_Y)

            if (splineData.scaleZCount > 0)
                pathProperties.add(PathPoint.Property.SCALE_Z)

            if (splineData.offsetXCount > 0)
                pathProperties.add(PathPoint.Property.OFFSET_X)

            if (splineData.offsetYCount > 0)
                pathProperties.add(PathPoint.Property.OFFSET_Y)

            if (splineData.offsetZCount > 0)
                pathProperties.add(PathPoint.Property.OFFSET_Z)
        }

        // The compressed case applies the same rule, so both encodings of the same channels yield
        // the same layout.
        UIM.Stroke.DataCase.SPLINECOMPRESSED -> {
            requireNotNull(splineCompressed) { "Data case is $dataCase, but splineCompressed is null." }

            if (splineCompressed.splineXCount > 0)
                pathProperties.add(PathPoint.Property.X)

            if (splineCompressed.splineYCount > 0)
                pathProperties.add(PathPoint.Property.Y)

            if (splineCompressed.splineZCount > 0)
                pathProperties.add(PathPoint.Property.Z)

            if (splineCompressed.redCount > 0)
                pathProperties.add(PathPoint.Property.RED)

            if (splineCompressed.greenCount > 0)
                pathProperties.add(PathPoint.Property.GREEN)

            if (splineCompressed.blueCount > 0)
                pathProperties.add(PathPoint.Property.BLUE)

            if (splineCompressed.alphaCount > 0)
                pathProperties.add(PathPoint.Property.ALPHA)

            if (splineCompressed.sizeCount > 0)
                pathProperties.add(PathPoint.Property.SIZE)

            if (splineCompressed.rotationCount > 0)
                pathProperties.add(PathPoint.Property.ROTATION)

            if (splineCompressed.scaleXCount > 0)
                pathProperties.add(PathPoint.Property.SCALE_X)

            if (splineCompressed.scaleYCount > 0)
                pathProperties.add(PathPoint.Property.SCALE_Y)

            if (splineCompressed.scaleZCount > 0)
                pathProperties.add(PathPoint.Property.SCALE_Z)

            if (splineCompressed.offsetXCount > 0)
                pathProperties.add(PathPoint.Property.OFFSET_X)

            if (splineCompressed.offsetYCount > 0)
                pathProperties.add(PathPoint.Property.OFFSET_Y)

            if (splineCompressed.offsetZCount > 0)
                pathProperties.add(PathPoint.Property.OFFSET_Z)
        }

        else -> throw Exception("Unknown Stroke DataCase: $dataCase")
    }

    return PathPointLayout(*pathProperties.toTypedArray())
}

/**
 * Returns all points as one flat list with layout.size floats per point, and takes the point count
 * from the X list in both cases.
 */
private fun UIM.Stroke.extractPathData(layout: PathPointLayout): FloatArrayList {
    val pathData = when(this.dataCase) {
        UIM.Stroke.DataCase.SPLINEDATA -> {
            requireNotNull(splineData) { "Data case is $dataCase, but splineData is null." }

            // the per-channel lists are interleaved into a per-point layout
            val pathData = FloatArrayList(splineData.splineXCount * layout.size, true)

            // propertyIndex is the property's slot within a point. It advances once per layout
            // entry, following the order of iteration.
            var propertyIndex = 0
            for(property in layout) {
                // Every channel in the layout must have exactly as many values as X, so 5 X values
                // and 4 sizes fail here. If X is empty it is not in the layout and the point count
                // is 0, so any other non-empty channel fails this check.
                require(validateChannelSize(splineData, property, splineData.splineXCount)) { "Property $property is part of the layout, but its data size is not correct." }

                for(i in 0 until splineData.splineXCount) {
                    // This is the position of the property in point i. With layout X, Y, SIZE
                    // (size 3), the size of point 2 lands at 2 * 3 + 2 = 8.
                    val index = i * layout.size + propertyIndex

                    when(property) {
                        PathPoint.Property.X -> pathData[index] = splineData.getSplineX(i)
                        PathPoint.Property.Y -> pathData[index] = splineData.getSplineY(i)
                        PathPoint.Property.Z -> pathData[index] = splineData.getSplineZ(i)
                        PathPoint.Property.SCALE_X -> pathData[index] = splineData.getScaleX(i)
                        PathPoint.Property.SCALE_Y -> pathData[index] = splineData.getScaleY(i)
                        PathPoint.Property.SCALE_Z -> pathData[index] = splineData.getScaleZ(i)
                        PathPoint.Property.ROTATION -> pathData[index] = splineData.getRotation(i)
                        PathPoint.Property.SIZE -> pathData[index] = splineData.getSize(i)
                        // Colour channels hold 0–255 values and are scaled to 0–1, so 204 becomes
                        // 0.8.
                        PathPoint.Property.RED -> pathData[index] = splineData.getRed(i) / 255.0f
                        PathPoint.Property.GREEN -> pathData[index] = splineData.getGreen(i) / 255.0f
                        PathPoint.Property.BLUE -> pathData[index] = splineData.getBlue(i) / 255.0f
                        PathPoint.Property.ALPHA -> pathData[index] = splineData.getAlpha(i) / 255.0f
                        PathPoint.Property.OFFSET_X -> pathData[index] = splineData.getOffsetX(i)
                        PathPoint.Property.OFFSET_Y -> pathData[index] = splineData.getOffsetY(i)
                        PathPoint.Property.OFFSET_Z -> pathData[index] = splineData.getOffsetZ(i)
                        else -> {}
                    }
                }

                propertyIndex++
            }

            pathData
        }

        UIM.Stroke.DataCase.SPLINECOMPRESSED -> {
            requireNotNull(splineCompressed) { "Data case is $dataCase, but splineCompressed is null." }

            // the delta encoded per-channel lists are decoded into a per-point layout
            val pathData = FloatArrayList(splineCompressed.splineXCount * layout.size, true)

            // Each channel is delta-decoded into its slots with its own precision. X, Y and Z
            // share the position precision, the three scale axes share the scale precision, and
            // the three offsets share the offset precision.
            val precisionScheme = PrecisionScheme(this.precisions)
            NumericEncoding.deltaDecodePath(pathData, layout, PathPoint.Property.X, precisionScheme.positionPrecision, splineCompressed.splineXList)
            NumericEncoding.deltaDecodePath(pathData, layout, PathPoint.Property.Y, precisionScheme.positionPrecision, splineCompressed.splineYList)
            NumericEncoding.deltaDecodePath(pathData, layout, PathPoint.Property.Z, precisionScheme.positionPrecision, splineCompressed.splineZList)
            // Colour channels use precision 0 and an extra factor of 1/255, which brings them into
            // the same 0–1 range as the plain encoding.
            NumericEncoding.deltaDecodePath(pathData, layout, PathPoint.Property.RED, 0, splineCompressed.redList, 1.0f/255)
            NumericEncoding.deltaDecodePath(pathData, layout, PathPoint.Property.GREEN, 0, splineCompressed.greenList, 1.0f/255)
            NumericEncoding.deltaDecodePath(pathData, layout, PathPoint.Property.BLUE, 0, splineCompressed.blueList, 1.0f/255)
            NumericEncoding.deltaDecodePath(pathData, layout, PathPoint.Property.ALPHA, 0, splineCompressed.alphaList, 1.0f/255)

            NumericEncoding.deltaDecodePath(pathData, layout, PathPoint.Property.SIZE, precisionScheme.sizePrecision, splineCompressed.sizeList)
            NumericEncoding.deltaDecodePath(pathData, layout, PathPoint.Property.ROTATION, precisionScheme.rotationPrecision, splineCompressed.rotationList)
            NumericEncoding.deltaDecodePath(pathData, layout, PathPoint.Property.SCALE_X, precisionScheme.scalePrecision, splineCompressed.scaleXList)
            NumericEncoding.deltaDecodePath(pathData, layout, PathPoint.Property.SCALE_Y, precisionScheme.scalePrecision, splineCompressed.scaleYList)
            NumericEncoding.deltaDecodePath(pathData, layout, PathPoint.Property.SCALE_Z, precisionScheme.scalePrecision, splineCompressed.scaleZList)
            NumericEncoding.deltaDecodePath(pathData, layout, PathPoint.Property.OFFSET_X, precisionScheme.offsetPrecision, splineCompressed.offsetXList)
            NumericEncoding.deltaDecodePath(pathData, layout, PathPoint.Property.OFFSET_Y, precisionScheme.offsetPrecision, splineCompressed.offsetYList)
            NumericEncoding.deltaDecodePath(pathData, layout, PathPoint.Property.OFFSET_Z, precisionScheme.offsetPrecision, splineCompressed.offsetZList)

            pathData
        }

        else -> throw Exception("Unknown Stroke DataCase: $dataCase")
    }

    return pathData
}

/**
 * Returns true when the list for the property holds exactly size values. A property with no branch
 * throws.
 */
private fun validateChannelSize(splineData: UIM.Stroke.SplineData, property: PathPoint.Property, size: Int): Boolean =
    when(property) {
        PathPoint.Property.X -> splineData.splineXCount == size
        PathPoint.Property.Y -> splineData.splineYCount == size
        PathPoint.Property.Z -> splineData.splineZCount == size
        PathPoint.Property.SCALE_X -> splineData.scaleXCount == size
        PathPoint.Property.SCALE_Y -> splineData.scaleYCount == size
        PathPoint.Property.SCALE_Z -> splineData.scaleZCount == size
        PathPoint.Property.ROTATION -> splineData.rotationCount == size
        PathPoint.Property.SIZE -> splineData.sizeCount == size
        PathPoint.Property.RED -> splineData.redCount == size
        PathPoint.Property.GREEN -> splineData.greenCount == size
        PathPoint.Property.BLUE -> splineData.blueCount == size
        PathPoint.Property.ALPHA -> splineData.alphaCount == size
        PathPoint.Property.OFFSET_X -> splineData.offsetXCount == size
        PathPoint.Property.OFFSET_Y -> splineData.offsetYCount == size
        PathPoint.Property.OFFSET_Z -> splineData.offsetZCount == size

        else -> throw IllegalArgumentException("Unknown property: $property")
    }

/**
 * Maps a property to a count test on the compressed spline. A property with no branch throws
 * IllegalArgumentException.
 */
private fun channelNotEmpty(splineCompressed: UIM.Stroke.SplineCompressed, property: PathPoint.Property): Boolean =
        when(property) {
            PathPoint.Property.X -> splineCompressed.splineXCount > 0
            PathPoint.Property.Y -> splineCompressed.splineYCount > 0
            PathPoint.Property.Z -> splineCompressed.splineZCount > 0
            PathPoint.Property.SCALE_X -> splineCompressed.scaleXCount > 0
            PathPoint.Property.SCALE_Y -> splineCompressed.scaleYCount > 0
            PathPoint.Property.SCALE_Z -> splineCompressed.scaleZCount > 0
            PathPoint.Property.ROTATION -> splineCompressed.rotationCount > 0
            PathPoint.Property.SIZE -> splineCompressed.sizeCount > 0
            PathPoint.Property.RED -> splineCompressed.redCount > 0
            PathPoint.Property.GREEN -> splineCompressed.blueCount > 0
            PathPoint.Property.ALPHA -> splineCompressed.alphaCount > 0
            PathPoint.Property.OFFSET_X -> splineCompressed.offsetXCount > 0
            PathPoint.Property.OFFSET_Y -> splineCompressed.offsetYCount > 0
            PathPoint.Property.OFFSET_Z -> splineCompressed.offsetZCount > 0

            else -> throw IllegalArgumentException("Unknown property: $property")
        }

/**
 * Unset fields read as zero. Offsets and rotation keep 0, while size and the scales turn 0 into
 * 1.0.
 */
private fun UIM.PathPointProperties.decode() : PathPointProperties {
    val properties = PathPointProperties()

    // the color is encoded as RGBA, one byte per channel; 0 (unset) leaves the colour absent
    if (this.color != 0) {
        // Red sits in the top byte and alpha in the bottom one, so 0x336699FF gives red 0x33/255 =
        // 0.2, green 0.4, blue 0.6 and alpha 1.0. Masking after each shift keeps sign bits of a
        // colour with its top bit set out of the result.
        properties.red = (this.color shr 24 and 0xff) / 255.0f
        properties.green = (this.color shr 16 and 0xff) / 255.0f
        properties.blue = (this.color shr 8 and 0xff) / 255.0f
        properties.alpha = (this.color and 0xff) / 255.0f
    }

    properties.offsetX = this.offsetX
    properties.offsetY = this.offsetY
    properties.offsetZ = this.offsetZ
    properties.rotation = this.rotation
    properties.size = if (this.size == 0f) 1.0f else this.size
    properties.scaleX = if (this.scaleX == 0f) 1.0f else this.scaleX
    properties.scaleY = if (this.scaleY == 0f) 1.0f else this.scaleY
    properties.scaleZ = if (this.scaleZ == 0f) 1.0f else this.scaleZ
    return properties
}

/**
 * The sixteen fields are passed row by row, m00 to m33.
 */
fun UIM.Matrix.decode() : Matrix3D {
    val transform = Matrix3D(
        this.m00, this.m01, this.m02, this.m03,
        this.m10, this.m11, this.m12, this.m13,
        this.m20, this.m21, this.m22, this.m23,
        this.m30, this.m31, this.m32, this.m33)
    return transform
}

/**
 * The structure type is read once and used for the main tree and every view. The main tree must be
 * named empty or "main" and is decoded with the default name "main", so its stroke nodes are
 * registered in the stroke repository. Views are appended to inkModel.views in message order.
 */
fun UIM.InkStructure.decode(inkModel: InkModel, paths: MutableList<Stroke>) {
    val type = this.type
    require(this.inkTree.name == "" || this.inkTree.name == "main") {"Expected main three name to be empty or  'main', but got ${this.inkTree.name}"}
    inkModel.inkTree = this.inkTree.treeList.decode(paths, inkModel, type)

    this.viewsList.forEach {
        inkModel.views.add(it.decode(paths, inkModel, type))
    }
}

/**
 * Decodes a group tree.
 */
fun List<UIM.Node>.decode(paths: MutableList<Stroke>, inkDoc: InkModel, structureType: UIM.StructureType, name: String = "main"): InkTree {

    // Nodes arrive as a depth-first list with a depth on each record. The first record must be the
    // root at depth 0, and an empty list is rejected.
    if (this.isEmpty() || this[0].depth != 0) {
        throw Exception("Tree format not valid.")
    }

    // The root is built without registration and cast to GroupNode, so a first record that is a
    // stroke index throws a ClassCastException.
    var currentNode = this[0].createNode(paths, structureType)
    var treeRoot = currentNode as GroupNode
    val tree = InkTree(treeRoot, inkDoc, name)
    // currentParent receives new nodes, and the size of parentsStack equals the depth of the nodes
    // being attached. The root is pushed once, so its depth-1 children see a stack of size 1.
    var currentParent: Node = currentNode
    val parentsStack = Stack<Node>()

    for (i in 1 until this.size) {
        val nodeRecord = this[i]

        // check if we need to move up or down the tree
        if (nodeRecord.depth > parentsStack.size) {
            // A deeper record pushes once and makes the previous node the parent, while a
            // shallower one pops until the stack matches its depth. With depths 0, 1, 2, 1, the
            // depth-2 node goes under the first depth-1 node, and the last depth-1 node pops back
            // to the root.
            parentsStack.push(currentParent)
            currentParent = currentNode
        }
        else if (nodeRecord.depth < parentsStack.size) {
            while (nodeRecord.depth < parentsStack.size) {
                currentParent = parentsStack.pop()
            }
        }

        // Strokes are registered in the model's stroke repository only when this tree is the main
        // one, which is identified by its name.
        val node = nodeRecord.createNode(paths, structureType, name == "main") { inkDoc.strokeRepository.add(it) }

        // Nodes are attached only to a StrokeGroupNode parent. A record under a stroke node is
        // created but not attached, though it still becomes currentNode.
        if (currentParent is StrokeGroupNode) {
            if (node is StrokeNode) {
                currentParent.add(node)
            }
            else if (node is StrokeGroupNode) {
                currentParent.add(node)
            }
        }

        // The new node becomes the parent for a following deeper record.
        currentNode = node
    }

    return tree
}

/**
 * Decodes a view tree.
 */
fun UIM.InkTree.decode(paths: MutableList<Stroke>, inkModel: InkModel, structureType: UIM.StructureType): ViewTree {
    // View names must differ from "main", so view nodes never register strokes and may carry
    // fragments.
    require(this.name != "main") {"Received View with name = main, which is reserved for main tree."}
    return ViewTree(this.treeList.decode(paths, inkModel, structureType, this.name))
}

/**
 * Decodes a rectangle.
 */
fun UIM.Rectangle.decode(): Rect {
    return Rect(this.x, this.y, this.width, this.height)
}

fun UIM.InputData.decode(inkModel: InkModel) {
    // The input configuration is assigned before sensor data is decoded, because each SensorData
    // looks up its input and sensor contexts in it.
    this.inputContextData.decode().apply {
        inkModel.inputConfiguration = this
    }

    this.sensorDataList.forEach {
        inkModel.sensorDataRepository.add(it.decode(inkModel))
    }
}

fun UIM.ChannelData.decode() : ChannelData {
    // The sensor channel id is required, and the values are delta-decoded and appended in order to
    // the channel's data.
    val channelData = ChannelData(this.sensorChannelID.toIdentifier()!!)

    NumericEncoding.deltaDecode(this.valuesList) { channelData.data.add(it) }

    return channelData
}

fun UIM.Environment.decode() : Environment {
    val env = Environment()
    env.properties = this.propertiesList.decode()

    // The check runs after properties are assigned and compares the encoded id with the one the
    // Environment reports. The object is sealed only once the check passes.
    if(this.id.toIdentifier() != env.id)
        throw Exception("Incorrect environment hash sum!")

    env.seal()
    return env
}

fun UIM.InkInputProvider.decode() : InkInputProvider {
    // The number of the protobuf enum is mapped through InkInputType.fromValue, and a number it
    // does not map throws.
    val inputProvider = InkInputProvider(InkInputType.fromValue(this.type.number)!!)
    inputProvider.properties = this.propertiesList.decode()

    // This is the same check-then-seal sequence as for environments.
    if(this.id.toIdentifier() != inputProvider.id)
        throw Exception("Incorrect input provider hash sum!")

    inputProvider.seal()
    return inputProvider
}

fun UIM.InputContext.decode() : InputContext {
    // Both referenced ids must be non-empty, and the id the new context reports must match the
    // stored one.
    return InputContext(this.environmentID.toIdentifier()!!, this.sensorContextID.toIdentifier()!!).apply {
        if(this@decode.id.toIdentifier() != this.id)
            throw Exception("Incorrect input context hash sum!")
    }
}

fun UIM.InputContextData.decode() : InputContextRepository {
    // Entries are added in this order: input contexts, input providers, devices, environments,
    // sensor contexts. An add that throws is logged as a duplicate and that entry is skipped, but
    // a failure inside decode itself is not caught because decode runs outside the try.
    return InputContextRepository().apply repository@{
        this@decode.inputContextsList.forEach { inputContext ->
            inputContext.decode().apply {
                try {
                    this@repository.add(this)
                } catch (e: Exception) {
                    Log.w("Ignoring InputContext with id ${this.id}, since it is already registered.")
                }
            }
        }

        this@decode.inkInputProvidersList.forEach { provider ->
            provider.decode().apply {
                try {
                    this@repository.add(this)
                } catch (e: Exception) {
                    Log.w("Ignoring InkInputProvider with id ${this.id}, since it is already registered.")
                }
            }
        }

        this@decode.inputDevicesList.forEach { device ->
            device.decode().apply {
                try {
                    this@repository.add(this)
                } catch (e: Exception) {
                    Log.w("Ignoring InputDevice with id ${this.id}, since it is already registered.")
                }
            }
        }

        this@decode.environmentsList.forEach { environment ->
            environment.decode().apply {
                try {
                    this@repository.add(this)
                } catch (e: Exception) {
                    Log.w("Ignoring Environment with id ${this.id}, since it is already registered.")
                }
            }
        }

        this@decode.sensorContextsList.forEach { sensorContext ->
            sensorContext.decode().apply {
                try {
                    this@repository.add(this)
                } catch (e: Exception) {
                    Log.w("Ignoring SensorContext with id ${this.id}, since it is already registered.")
                }
            }
        }
    }
}

fun UIM.InputDevice.decode() : InputDevice {
    val inputDevice = InputDevice()
    inputDevice.properties = this.propertiesList.decode()

    // This is the same check-then-seal sequence as for environments and input providers.
    if(this.id.toIdentifier() != inputDevice.id)
        throw Exception("Incorrect input device hash sum!")

    inputDevice.seal()
    return inputDevice
}

fun UIM.SensorChannel.decode(): SensorChannel {
    // Type, resolution, bounds and precision are copied, and the metric value must map through
    // InkSensorMetricType.fromValue.
    return SensorChannel(
        this.type,
        InkSensorMetricType.fromValue(this.metricValue)!!,
        this.resolution,
        this.min, this.max,
        this.precision)
}

fun UIM.SensorChannelsContext.decode(): SensorChannelsContext {
    val sensorChannelsContext = SensorChannelsContext(
        try {
            this.inkInputProviderID.toIdentifier()
        } catch (e: Exception) {
            null
        },
        this.inputDeviceID.toIdentifier()!!,
        this.channelsList.map { it.decode() }
    )

    // set latency only if different from 0, avoid getting default value
    sensorChannelsContext.latency = if (this.latency != 0) this.latency else null

    // set samplingRateHint only if different from 0, avoid getting default value
    sensorChannelsContext.samplingRateHint = if (this.samplingRateHint != 0) this.samplingRateHint else null

    // check if the hash sum matches
    if(this.id.toIdentifier() != sensorChannelsContext.id)
        throw Exception("Incorrect sensor channels context hash sum!")

    return sensorChannelsContext
}

fun UIM.SensorContext.decode(): SensorContext {
    val sensorContext = SensorContext()

    // Channel contexts are added in message order before the id is compared.
    this.sensorChannelsContextList.forEach {
        sensorContext.addSensorChannelsContext(it.decode())
    }

    if(this.id.toIdentifier() != sensorContext.id)
        throw Exception("Incorrect sensor context hash sum!")

    return sensorContext
}

fun UIM.SensorData.decode(inkModel: InkModel): SensorData {
    // The id, the input context id and a known state are all required.
    val sensorData = SensorData(this.id.toIdentifier()!!, this.inputContextID.toIdentifier()!!, InkState.fromValue(this.state.number)!!)

    sensorData.timestamp = this.timestamp
    // The input context comes from inkModel.inputConfiguration, so the input context data must
    // already be decoded.
    val inputContext = inkModel.inputConfiguration.getInputContext(this.inputContextID.toIdentifier()!!)

    // The context is unwrapped only inside the loop, so sensor data with no channels decodes even
    // if its input context is missing. With channels, a missing context or sensor context throws.
    this.dataChannelsList.forEach { pbChannel ->
        val sensorContext = inkModel.inputConfiguration.getSensorContext(inputContext!!.sensorContextId)!!
        val sensorChannel = sensorContext.getSensorChannel(pbChannel.sensorChannelID.toIdentifier()!!)
        // Channels are keyed by the id of the sensor channel found in the sensor context.
        sensorData.channels.put(sensorChannel.id, pbChannel.decode())
    }

    if(this.id.toIdentifier() != sensorData.id)
        throw Exception("Incorrect sensor data hash sum!")

    return sensorData
}

fun UIM.Properties.decode(inkModel: InkModel) {
    // Replaces the model's properties with the decoded name/value map.
    inkModel.properties = this.propertiesList.decode()
}

fun List<UIM.Property>.decode() : HashMap<String, String> {
    // Properties are put in list order, so a name that appears twice keeps its last value, and an
    // empty list gives an empty map.
    return hashMapOf<String, String>().apply {
        for (i in 0 until this@decode.size) {
            val key = this@decode[i].name
            val value = this@decode[i].value
            this@apply.put(key, value)
        }
    }
}

fun UIM.TripleStore.decode(inkModel: InkModel? = null): TripleStore {
    // Statements are added in order as subject, predicate, object triples, and the store is
    // assigned to the model when one is given.
    return TripleStore().apply {
        for(triple in statementsList) {
            this.add(SemanticTriple(triple.subject, triple.predicate, triple.`object`))
        }
        inkModel?.knowledgeGraph = this
    }
}

private fun UIM.Interval.decode(): StrokeFragment {
    // Indices and t-values are passed through unchanged.
    return StrokeFragment(this.fromIndex, this.toIndex, this.fromTValue, this.toTValue)
}

/**
 * Only the STROKE structure type is supported. A GROUPID record becomes a StrokeGroupNode with
 * optional bounds, and an INDEX record becomes a StrokeNode over paths[index], so the index must
 * lie within the decoded strokes list. In the main tree the stroke is passed to register and an
 * interval is rejected, while other trees may attach an interval as a StrokeFragment.
 */
private fun UIM.Node.createNode(paths: List<Stroke>, structureType: UIM.StructureType, isMainTree: Boolean = false, register: ((stroke: Stroke) -> Unit)? = null): Node {
    when (structureType) {
        UIM.StructureType.STROKE -> {
            return when(this.idCase) {
                UIM.Node.IdCase.GROUPID -> {
                    val groupId = this.groupID.toIdentifier()!!
                    val bounds = if (this.hasBounds()) this.bounds.decode() else null
                    StrokeGroupNode(groupId, bounds)
                }

                UIM.Node.IdCase.INDEX -> {
                    if (isMainTree)
                        // Registration happens before the interval check, so a rejected main-tree
                        // fragment has already registered its stroke.
                        register?.invoke(paths[this.index])

                    // Interval is optional and should be processed when it is set.
                    val interval = if(this.hasInterval() && this.interval != null) this.interval.decode() else null

                    if(isMainTree && interval != null) {
                        throw IllegalStateException("Unexpected stroke fragment in the main tree.")
                    }

                    StrokeNode(paths[index], interval)
                }

                else -> {
                    throw Exception("Unknown node id case: $idCase")
                }
            }
        }

        else -> {
            throw Exception("Unknown structure type: $structureType")
        }
    }
}

/**
 * Empty byte strings mean no identifier and give null, so callers that force-unwrap throw on an
 * empty id.
 */
private fun ByteString.toIdentifier(): Identifier? = if(!this.isEmpty) Identifier(this.toByteArray()) else null

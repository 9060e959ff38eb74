/*
 * Keeps one protobuf builder for each UIM_3_1_0 message type in a single shared object, with every
 * builder created once when the object is first initialized. All callers get the same builder
 * instances, so values set on a builder stay there until it is cleared.
 */
package com.renreria.ink.format.encode.v3_1_0

import com.renreria.ink.protobuf.UIM_3_1_0

internal object SerializationContext {

    /**
     * Each newBuilder call returns a fresh empty builder, so these start with no fields set.
     */
    val inkDataBuilder = UIM_3_1_0.InkData.newBuilder()
    val propertiesBuilder = UIM_3_1_0.Properties.newBuilder()
    val inputDataBuilder = UIM_3_1_0.InputData.newBuilder()
    val inkStructureBuilder = UIM_3_1_0.InkStructure.newBuilder()
    val inkTreeBuilder = UIM_3_1_0.InkTree.newBuilder()
    val intervalBuilder = UIM_3_1_0.Interval.newBuilder()
    val inputContextDataBuilder = UIM_3_1_0.InputContextData.newBuilder()

    val nodeBuilder = UIM_3_1_0.Node.newBuilder()
    val rectangleBuilder = UIM_3_1_0.Rectangle.newBuilder()
    val vectorBrushBuilder = UIM_3_1_0.VectorBrush.newBuilder()
    val rasterBrushBuilder = UIM_3_1_0.RasterBrush.newBuilder()
    val brushesBuilder = UIM_3_1_0.Brushes.newBuilder()
    /**
     * This builds PathPointProperties, the same message type stored in
     * InkDataContext.pathPointProperties.
     */
    val renderingPropsBuilder = UIM_3_1_0.PathPointProperties.newBuilder()
    val brushPrototypeBuilder = UIM_3_1_0.BrushPrototype.newBuilder()
    val strokeBuilder = UIM_3_1_0.Stroke.newBuilder()
    val styleBuilder = UIM_3_1_0.Style.newBuilder()

    val inputContextBuilder = UIM_3_1_0.InputContext.newBuilder()
    val sensorChannelBuilder = UIM_3_1_0.SensorChannel.newBuilder()
    val inkInputProviderBuilder = UIM_3_1_0.InkInputProvider.newBuilder()
    val inkInputDeviceBuilder = UIM_3_1_0.InputDevice.newBuilder()
    val tripleStoreBuilder = UIM_3_1_0.TripleStore.newBuilder()
    /**
     * Builds the SemanticTriple message nested in TripleStore, separately from tripleStoreBuilder.
     */
    val semanticTripleBuilder = UIM_3_1_0.TripleStore.SemanticTriple.newBuilder()
    val envBuilder = UIM_3_1_0.Environment.newBuilder()

    val sensorContextBuilder = UIM_3_1_0.SensorContext.newBuilder()
    val sensorDataBuilder = UIM_3_1_0.SensorData.newBuilder()
    val channelDataBuilder = UIM_3_1_0.ChannelData.newBuilder()
    val matrixBuilder = UIM_3_1_0.Matrix.newBuilder()
    val sensorChannelsContextBuilder = UIM_3_1_0.SensorChannelsContext.newBuilder()

    /**
     * Builds a single Property message, which differs from the Properties message that
     * propertiesBuilder makes.
     */
    val propertyBuilder = UIM_3_1_0.Property.newBuilder()
}

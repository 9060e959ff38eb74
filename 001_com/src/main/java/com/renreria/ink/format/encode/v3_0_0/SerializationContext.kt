/*
 * Holds a single shared builder for each Will3_0_0 protobuf message type that serialization fills,
 * so encoders reuse these builders rather than creating fresh ones for every message. The builders
 * live as long as the object and are mutable, so whatever fields one use sets stay in place until
 * the caller clears them, and each use should start from a cleared builder.
 */
package com.renreria.ink.format.encode.v3_0_0

import com.renreria.ink.protobuf.Will3_0_0

/**
 * As a Kotlin object, this is created on first access, and at that moment every builder below is
 * constructed at once.
 */
internal object SerializationContext {
    // Shared protobuf builders reused during serialization
    val inkDocBuilder: Will3_0_0.InkObject.Builder = Will3_0_0.InkObject.newBuilder()
    val inputContextDataBuilder: Will3_0_0.InputContextData.Builder = Will3_0_0.InputContextData.newBuilder()
    val nodeBuilder: Will3_0_0.Node.Builder = Will3_0_0.Node.newBuilder()
    val rectangleBuilder: Will3_0_0.Rectangle.Builder = Will3_0_0.Rectangle.newBuilder()
    val vectorBrushBuilder: Will3_0_0.VectorBrush.Builder = Will3_0_0.VectorBrush.newBuilder()
    val rasterBrushBuilder: Will3_0_0.RasterBrush.Builder = Will3_0_0.RasterBrush.newBuilder()
    val brushesBuilder: Will3_0_0.Brushes.Builder = Will3_0_0.Brushes.newBuilder()
    val renderingPropsBuilder: Will3_0_0.PathPointProperties.Builder = Will3_0_0.PathPointProperties.newBuilder()
    val brushPrototypeBuilder: Will3_0_0.BrushPrototype.Builder = Will3_0_0.BrushPrototype.newBuilder()
    /**
     * build() returns an immutable message, so clearing and refilling this builder for the next
     * stroke leaves strokes already built unchanged.
     */
    val strokeBuilder: Will3_0_0.Stroke.Builder = Will3_0_0.Stroke.newBuilder()
    val styleBuilder: Will3_0_0.Style.Builder = Will3_0_0.Style.newBuilder()
    val inputContextBuilder: Will3_0_0.InputContext.Builder = Will3_0_0.InputContext.newBuilder()
    val sensorChannelBuilder: Will3_0_0.SensorChannel.Builder = Will3_0_0.SensorChannel.newBuilder()
    val inkInputProviderBuilder: Will3_0_0.InkInputProvider.Builder = Will3_0_0.InkInputProvider.newBuilder()
    val inkInputDeviceBuilder: Will3_0_0.InputDevice.Builder = Will3_0_0.InputDevice.newBuilder()
    val tripleStoreBuilder: Will3_0_0.TripleStore.Builder = Will3_0_0.TripleStore.newBuilder()
    val semanticTripleBuilder: Will3_0_0.SemanticTriple.Builder = Will3_0_0.SemanticTriple.newBuilder()
    val envBuilder: Will3_0_0.Environment.Builder = Will3_0_0.Environment.newBuilder()
    val sensorContextBuilder: Will3_0_0.SensorContext.Builder = Will3_0_0.SensorContext.newBuilder()
    val sensorDataBuilder: Will3_0_0.SensorData.Builder = Will3_0_0.SensorData.newBuilder()
    val channelDataBuilder: Will3_0_0.ChannelData.Builder = Will3_0_0.ChannelData.newBuilder()
    val viewBuilder: Will3_0_0.View.Builder = Will3_0_0.View.newBuilder()
    val matrixBuilder: Will3_0_0.Matrix4.Builder = Will3_0_0.Matrix4.newBuilder()
    val sensorChannelsContextBuilder: Will3_0_0.SensorChannelsContext.Builder = Will3_0_0.SensorChannelsContext.newBuilder()
    /**
     * This one has no declared type; Kotlin infers Will3_0_0.Property.Builder from newBuilder().
     */
    val propertyBuilder = Will3_0_0.Property.newBuilder()
}

package com.renreria.ink.format.serialization

import com.renreria.ink.format.serialization.enums.CompressionType
import com.renreria.ink.format.serialization.enums.ContentType

/**
 * Simple holder object to hold information about a UINK chunk
 */
data class ChunkDescriptor(
    val versionMajor: Byte,
    val versionMinor: Byte,
    val versionPatch: Byte,
    val contentType: ContentType,
    val compressionType: CompressionType
)

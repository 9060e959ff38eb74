package com.renreria.ink.format.serialization

import com.renreria.ink.Log
import com.renreria.ink.format.InkModel
import com.renreria.ink.format.encode.v3_0_0.encode as encodeWill3_0_0
import com.renreria.ink.format.encode.v3_1_0.encodeBrushes
import com.renreria.ink.format.encode.v3_1_0.encodeDataAndStructure
import com.renreria.ink.format.encode.v3_1_0.encodeKnowledgeGraph
import com.renreria.ink.format.encode.v3_1_0.encodeProperties
import com.renreria.ink.format.serialization.enums.CompressionType
import com.renreria.ink.format.serialization.enums.ContentType
import com.renreria.ink.format.util.URIResolver

import java.io.OutputStream

/**
 * Class responsible for encoding/decoding Ink Model to/from
 * Unified Ink Model binary format.
 */
class Will3Codec {

  companion object {

    private var DEBUG = false

    private val VERSION_MAJOR: Byte = 3
    private val VERSION_MINOR: Byte = 1
    private val VERSION_PATCH: Byte = 0

    /**
     * Encodes ink model into UIM binary format stored in output stream argument.
     *
     * @param inkModel ink model to be encoded
     * @param outputStream output stream in which encoded data will be written
     */
    fun encode(inkModel: InkModel, outputStream: OutputStream) {
      /* Data and structure */
      val (inkd, inpt, inks) = inkModel.encodeDataAndStructure()

      /* Get chunk data */
      val chunks = linkedMapOf(
        FCC.PRPS to inkModel.encodeProperties().toByteArray(),
        FCC.INPT to (inpt?.toByteArray() ?: ByteArray(0)),
        FCC.BRSH to inkModel.encodeBrushes().toByteArray(),
        FCC.INKD to (inkd?.toByteArray() ?: ByteArray(0)),
        FCC.KNWG to inkModel.encodeKnowledgeGraph().toByteArray(),
        FCC.INKS to (inks?.toByteArray() ?: ByteArray(0)),
      ).filter { (_, value) -> value.isNotEmpty() }

      /* Data sizes */
      val headChunkDataSize = 4 + chunks.size * RiffWriter.descriptorSerializedSize
      var chunkSizes = 0
      for (bytes in chunks.values) {
        chunkSizes += RiffWriter.getChunkSize(bytes.size)
      }
      // The RIFF size counts every byte after its own size field: 4 for UINK, 8 for the HEAD
      // FourCC and size, the HEAD data, and each content chunk. With no chunks this is 12 + 4 =
      // 16.
      var riffSize = 12 + headChunkDataSize + chunkSizes

      Log.d("[UimDecoder] Chunks to encode: ${chunks.keys}")
      Log.d("[UimDecoder] Riff size: $riffSize | headSize: $headChunkDataSize")

      /* Write chunks */
      val writer = RiffWriter(outputStream)

      /* FCC 1 */
      writer.writeFourCC(FCC.RIFF)
      writer.writeLE(riffSize)

      /* FCC 2 */
      writer.writeFourCC(FCC.UINK)

      /* HEAD */
      writer.writeFourCC(FCC.HEAD)
      writer.writeLE(headChunkDataSize)
      writer.writeVersion(VERSION_MAJOR, VERSION_MINOR, VERSION_PATCH)
      // One descriptor is written per chunk. The count must equal chunks.size, because
      // headChunkDataSize was computed from it and the decoder reads descriptors until the HEAD
      // data ends.
      for (chunk in chunks) {
        writer.writeChunkDescriptor(VERSION_MAJOR, VERSION_MINOR, VERSION_PATCH, ContentType.PROTOBUF, CompressionType.NONE)
      }
      // Chunks are written in map insertion order, which filter keeps. This order matches the
      // sequence UimDecoder requires, and empty chunks were already dropped.
      for ((fcc, data) in chunks) {
        writer.writeFourCC(fcc)
        writer.writeLE(data.size)
        writer.writeChunkData(data)
      }
    }

    /**
     * Encodes ink model to UIM version 3.0.0 binary format stored in output stream argument.
     *
     * @param inkModel ink model to be encoded
     * @param outputStream output stream in which encoded data will be written
     */
    internal fun encode3_0_0(inkModel: InkModel, outputStream: OutputStream) {
      /* InkObject buffer */
      val buffer = inkModel.encodeWill3_0_0().toByteArray()

      /* Data sizes */
      val inkChunkDataSize = buffer.size
      // Only the three version bytes are counted, with no skipped byte and no descriptors as in
      // encode.
      val headChunkDataSize = 3
      // The leading FCC.SIZE is the UINK form type. Both chunks are sized by getChunkSize, whereas
      // encode counts the HEAD header bytes by hand.
      var riffSize = FCC.SIZE + RiffWriter.getChunkSize(headChunkDataSize) + RiffWriter.getChunkSize(inkChunkDataSize)

      /* Write chunks */
      val writer = RiffWriter(outputStream)

      /* FCC 1 */
      writer.writeFourCC(FCC.RIFF)
      writer.writeLE(riffSize)

      /* FCC 2 */
      writer.writeFourCC(FCC.UINK)

      /* HEAD */
      writer.writeFourCC(FCC.HEAD)
      writer.writeLE(headChunkDataSize)
      writer.writeVersion(3, 0, 0)

      /* INK */
      writer.writeFourCC(FCC.DATA)
      writer.writeLE(inkChunkDataSize)
      writer.writeChunkData(buffer)
    }

    /**
     * Decodes ink model from UIM binary format created using [encode].
     *
     * @param byteArray buffer containing binary uim data
     * @param uriResolver class encapsulating logic of resolving blob data by URI. Can be null.
     * @return decoded ink model
     */
    fun decode(byteArray: ByteArray, uriResolver: URIResolver? = null): InkModel {
      // A new decoder is created per call, because UimDecoder keeps its state across calls and
      // never resets it after init.
      return UimDecoder().decode(byteArray, uriResolver)
    }
  }
}

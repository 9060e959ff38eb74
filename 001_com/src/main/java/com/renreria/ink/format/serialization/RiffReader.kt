/*
 * Decodes a RIFF-style byte buffer through a single cursor, pos, which every read and skip
 * advances. Little-endian ints, four-character codes, raw slices and an 8-byte chunk descriptor
 * are read in place, so callers must call the methods in the same order the fields appear in the
 * buffer.
 */
package com.renreria.ink.format.serialization

import com.renreria.ink.format.serialization.enums.CompressionType
import com.renreria.ink.format.serialization.enums.ContentType

class RiffReader(val buffer: ByteArray, initialPosition: Int = 0) {

    private var ZERO_BYTE: Byte = 0x00

    internal var pos: Int = initialPosition
        private set

    internal fun hasNext() = pos < buffer.count()

    /**
     * Stops at the first mismatch, so on failure pos ends just past the mismatching byte, not
     * after count bytes.
     */
    internal fun readAndCompareBytes(str: String, count: Int): Boolean {
        var result = true
        val expectedBytes = str.toByteArray()
        for (i in 0 until count) {
            val currByte = buffer[pos++]
            if (currByte != expectedBytes[i]) {
                result = false
                break
            }
        }
        return result
    }

    internal fun readIntLE(): Int {
        val b0 = readByte().toInt()
        val b1 = readByte().toInt()
        val b2 = readByte().toInt()
        val b3 = readByte().toInt()

        // Masking with 0xff undoes sign extension from toInt, so byte 0x80 counts as 128; bytes 01
        // 00 00 80 give 0x80000001.
        return b3 and 0xff shl 24 or (b2 and 0xff shl 16) or (b1 and 0xff shl 8) or (b0 and 0xff)
    }

    internal fun tryConsumeFCC(fcc: String) {
        val matches = readAndCompareBytes(fcc, FCC.SIZE)
        if (!matches) throw Exception("FCC '$fcc' expected!")
    }

    internal fun readFCC(): String {
        val bytes = byteArrayOf(readByte(), readByte(), readByte(), readByte())
        return String(bytes)
    }

    internal fun readBytes(chunkLength: Int): ByteArray {
        val slice = buffer.sliceArray(pos until pos+chunkLength)
        pos += chunkLength
        return slice
    }

    internal fun skipBytes(bytesCount: Int) {
        pos += bytesCount
    }

    internal fun readByte(): Byte {
        return buffer[pos++]
    }

    /**
     * Unlike readBytes, this copies without moving pos.
     */
    internal fun getCurrentPtr(inkChunkSize: Int): ByteArray {
        return buffer.copyOfRange(pos, pos + inkChunkSize)
    }

    internal fun totalDataSize(): Int {
        return buffer.size
    }

    /**
     * Layout is three version bytes, content type, compression type, then three bytes that must be
     * zero; all eight are consumed before the check, so pos moves even when it throws.
     */
    internal fun readChunkDescriptor(): ChunkDescriptor {
        val versionMajor = readByte()
        val versionMinor = readByte()
        val versionPatch = readByte()
        val contentType = ContentType.fromValue(readByte())
        val compressionType = CompressionType.fromValue(readByte())
        val reserved0 = readByte()
        val reserved1 = readByte()
        val reserved2 = readByte()

        if (reserved0 != ZERO_BYTE || reserved1 != ZERO_BYTE || reserved2 != ZERO_BYTE) {
            throw Exception("Unexpected data written in the reserved bytes of the chunk descriptor.")
        }

        return ChunkDescriptor(versionMajor, versionMinor, versionPatch, contentType, compressionType)
    }
}

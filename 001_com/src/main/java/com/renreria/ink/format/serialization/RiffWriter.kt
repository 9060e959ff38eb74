package com.renreria.ink.format.serialization

import com.renreria.ink.format.serialization.enums.CompressionType
import com.renreria.ink.format.serialization.enums.ContentType

import java.io.OutputStream

class RiffWriter(val outputStream: OutputStream) {

    companion object {
        internal val descriptorSerializedSize = 8

        internal fun getChunkSize(chunkDataSize: Int): Int {
            // Descriptor plus padded data. For example, 5 data bytes give 8 + 6 = 14.
            return descriptorSerializedSize + getPaddedSize(chunkDataSize)
        }

        internal fun getPaddedSize(size: Int): Int {
            //add a 0 byte in case the size is not even.. So that the next chunk starts on a 2-byte position
            return size + (size % 2)
        }
    }

    internal fun writeLE(value: Int) {
        // Lowest byte first, the order readIntLE expects, so 513 becomes 01 02 00 00.
        val bytes = byteArrayOf(
            (value and 0xff).toByte(),
            (value shr 8 and 0xff).toByte(),
            (value shr 16 and 0xff).toByte(),
            (value shr 24 and 0xff).toByte()
        )
        outputStream.write(bytes)
    }

    internal fun writeChunkDescriptor(vMajor: Byte, vMinor: Byte, vPatch: Byte, contentType: ContentType, compressionType: CompressionType) {
        // The trailing three zeros fill the reserved bytes that RiffReader rejects when they are
        // nonzero.
        val bytes = byteArrayOf(vMajor, vMinor, vPatch, contentType.value, compressionType.value, 0, 0, 0)
        outputStream.write(bytes)
    }

    internal fun writeFourCC(fourCC: String) {
        val bytes = fourCC.toByteArray()
        outputStream.write(bytes)
    }

    internal fun writeChunkData(data: String) {
        val bytes = data.toByteArray()
        writeChunkData(bytes)
    }

    internal fun writeChunkData(buffer: ByteArray) {
        outputStream.write(buffer)

        //add a 0 byte in case the size is not even.. So that the next chunk starts on a 2-byte position
        if (buffer.count() % 2 != 0) {
            outputStream.write(byteArrayOf(0x00))
        }
    }

    internal fun writeVersion(major: Byte, minor: Byte, patch: Byte) {
        // The fourth byte is always written as zero.
        val bytes = byteArrayOf(major, minor, patch, 0x00)
        outputStream.write(bytes)
    }
}

/*
 * Wraps a java.util.UUID as an identifier that can be created at random, parsed from dashed or
 * 32-hex-digit strings, or rebuilt from 16 bytes, and written back to bytes or strings. In the
 * byte form the most significant half has a mixed layout on little-endian hosts: the first four
 * bytes are reversed, then two two-byte groups are each swapped, while the least significant half
 * is always big-endian. The bytes constructor and toByteArray use matching layouts, so a round
 * trip on the same host gives an equal identifier. Equality and hashing delegate to the wrapped
 * UUID.
 */
package com.renreria.ink.model

import java.nio.ByteOrder
import java.util.UUID

/**
 * Unique identifier, providing surety in distributed systems.
 */
class Identifier  {
    private val id: UUID

    /**
     * Initializes an instance of [Identifier] class.
     */
    constructor() {
        id = UUID.randomUUID()
    }

    /**
     * Initializes an instance of [Identifier] class with a given UUID string.
     * @param strId The component as a UUID string representation of the identifier.
     */
    constructor(strId: String) {
        if(strId.isEmpty()) throw IllegalArgumentException( "Empty string cannot be parsed as identifier.")

        // The standard dashed form is tried first; on failure a 32-character string is regrouped
        // 8-4-4-4-12 with dashes and parsed again, and any other length is rejected.
        id = try{
            UUID.fromString(strId)
        }
        catch(e: Exception) {
            // "maybe it looks like a uuid without dashes"
            if (strId.length != 32) {
                throw IllegalArgumentException("The string $strId is not a properly formatted UUID.")
            }
            try {
                val sb = StringBuilder()
                sb.append(strId.substring(0, 8)).append('-')
                sb.append(strId.substring(8, 12)).append('-')
                sb.append(strId.substring(12, 16)).append('-')
                sb.append(strId.substring(16, 20)).append('-')
                sb.append(strId.substring(20, 32))
                UUID.fromString(sb.toString())
            }
            catch(ex: Exception) {
                throw  IllegalArgumentException("The string $strId is not a properly formatted UUID.")
            }
        }
    }

    /**
     * Initializes an instance of [Identifier] class with a given bytes array.
     * @param bytes The component as a byte array representation of the identifier.
     */
    constructor(bytes: ByteArray) {
        // Exactly 16 bytes are required: bytes 0-7 form the most significant half and bytes 8-15
        // the least significant half.
        if(bytes.size != 16) {
            throw IllegalArgumentException("Unexpected length. Expected 16, but got ${bytes.size}")
        }
        // Only the high half depends on host byte order; on a little-endian host bytes 3, 2, 1, 0,
        // 5, 4, 7, 6 are read from most to least significant.
        val mostSigBits: Long = if(ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN) getLong(bytes, 0) else getHighLittleEndian(bytes)
        val leastSigBits = getLong(bytes, 8)
        id = UUID(mostSigBits, leastSigBits)
    }

    /**
     * Returns byte array corresponding to this identifier.
     */
    internal fun toByteArray(): ByteArray {
        val high = id.mostSignificantBits.toBytes()
        val low = id.leastSignificantBits.toBytes()

        val result = ByteArray(16)
        // The little-endian branch writes the high half in the grouping that getHighLittleEndian
        // reads, so the bytes constructor restores it.
        if(ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN) {
            result[0] = high[0]
            result[1] = high[1]
            result[2] = high[2]
            result[3] = high[3]
            result[4] = high[4]
            result[5] = high[5]
            result[6] = high[6]
            result[7] = high[7]
        }
        else {
            result[0] = high[3]
            result[1] = high[2]
            result[2] = high[1]
            result[3] = high[0]
            result[4] = high[5]
            result[5] = high[4]
            result[6] = high[7]
            result[7] = high[6]
        }
        result[8] = low[0]
        result[9] = low[1]
        result[10] = low[2]
        result[11] = low[3]
        result[12] = low[4]
        result[13] = low[5]
        result[14] = low[6]
        result[15] = low[7]
        return result
    }

    /**
     * Returns string corresponding to the value of this identifier.
     */
    override fun toString(): String {
        // Drops the dashes, giving 32 lowercase hex digits that the string constructor accepts
        // through its undashed fallback.
        return id.toString().replace("-", "")
    }

    /**
     * Returns string in UUID format corresponding to the value of this identifier.
     */
    fun toUUIDString(): String {
        return id.toString()
    }

    override fun equals(other: Any?): Boolean {
        if(other == null) return false

        if(javaClass != other.javaClass) return false

        return id == (other as Identifier).id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object {
        private fun getHighLittleEndian(bytes:ByteArray) : Long {
            return ((bytes[3].toLong() and 0xff) shl 56) or
                    ((bytes[2].toLong() and 0xff) shl 48) or
                    ((bytes[1].toLong() and 0xff) shl 40) or
                    ((bytes[0].toLong() and 0xff) shl 32) or
                    ((bytes[5].toLong() and 0xff) shl 24) or
                    ((bytes[4].toLong() and 0xff) shl 16) or
                    ((bytes[7].toLong() and 0xff) shl 8) or
                    ((bytes[6].toLong() and 0xff))
        }

        /**
         * Big-endian read of eight bytes from offset; masking with 0xff stops negative bytes from
         * sign-extending into the higher bits.
         */
        private fun getLong(bytes: ByteArray, offset: Int): Long {
            return ((bytes[0 + offset].toLong() and 0xff) shl 56) or
                    ((bytes[1 + offset].toLong() and 0xff) shl 48) or
                    ((bytes[2 + offset].toLong() and 0xff) shl 40) or
                    ((bytes[3 + offset].toLong() and 0xff) shl 32) or
                    ((bytes[4 + offset].toLong() and 0xff) shl 24) or
                    ((bytes[5 + offset].toLong() and 0xff) shl 16) or
                    ((bytes[6 + offset].toLong() and 0xff) shl 8) or
                    ((bytes[7 + offset].toLong() and 0xff))
        }
    }
}

/**
 * Splits the value into eight bytes, most significant first; for example 0x0102 yields six zero
 * bytes, then 1 and 2.
 */
fun Long.toBytes(): ByteArray {
    var l: Long = this
    val result = ByteArray(8)
    for (i in 7 downTo 0) {
        result[i] = (l and 0xFF).toByte()
        l = l shr 8
    }
    return result
}

package com.renreria.ink.format.serialization.enums

/**
 * Defines how the Renreria Ink file is compressed.
 *
 * @constructor Creates a compression type const
 * @property [value] The value representing the compression type const in file.
 */
enum class CompressionType(internal val value: Byte) {
    /** No compression */
    NONE(0),
    /** ZIP algorithm. */
    ZIP(1),
    /** LZMA algorithm. */
    LZMA(2);

    companion object {
        /**
         * Cached once because values() builds a new array on every call.
         */
        private val VALUES = values()

        /**
         * Throws NoSuchElementException when no constant has the given byte, so an unknown
         * compression value in a file fails here.
         */
        internal fun fromValue(value: Byte): CompressionType = VALUES.first { it.value == value }
    }
}

package com.renreria.ink.format.serialization.enums

/**
 * Defines the file content type.
 *
 * @constructor Creates a content type const.
 * @property [value] The value representing the content type const in file.
 */
enum class ContentType(internal val value: Byte) {
    /** The file content is binary based, which means that the elements are delimited by byte arrays. */
    BINARY(0),
    /** The file content is protocol buffers based, which means that the elements are organised accordingly. */
    PROTOBUF(1),
    /** The file content is text based, which means that the elements are delimited by NewLine or Comma delimiters. */
    JSON(2),
    /** The file content is text based, which means that the elements are delimited by NewLine or Comma delimiters. */
    TEXT(3);

    companion object {
        /**
         * Cached once because values() builds a new array on every call.
         */
        private val VALUES = values()

        /**
         * Throws NoSuchElementException when no constant has the given byte, so an unknown content
         * type value read from a file fails here rather than mapping to a default.
         */
        internal fun fromValue(value: Byte): ContentType = VALUES.first { it.value == value }
    }
}

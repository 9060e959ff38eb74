package com.renreria.ink.format.serialization

/**
 * RiffDecoder is a rather [low-level RIFF](https://en.wikipedia.org/wiki/Resource_Interchange_File_Format) file decoder.
 */
class RiffDecoder {

    interface Callback {
        /**
         *  Called when a RIFF container is encountered. RIFF Container is [FCC.RIFF] file Identifier
         *
         *  @param fcc Four character code of container chunk
         *  @param identifier File type
         */
        fun onContainerStart(fcc: String, identifier: String)

        /**
         * Called when a RIFF LIST is encountered. LIST is [FCC.LIST] identifier
         * LIST objects can contain header information and arbitrary chunks
         *
         * @param fcc Four character code of list chunk
         * @param identifier List type
         */
        fun onListStart(fcc: String, identifier: String)

        /**
         * Called every time a chunk is decoded.
         *
         * @param fcc Four character code of the chunk
         * @param data Chunk data
         */
        fun onChunk(fcc: String, data: ByteArray)
    }

    /**
     * Each call uses a fresh reader starting at initialPosition; depth 0 is the file top level.
     */
    fun read(
        byteArray: ByteArray,
        callback: Callback,
        depth: Int = 0,
        initialPosition: Int = 0,
    ) {
        val reader = RiffReader(byteArray, initialPosition)

        while (reader.hasNext()) {
            val fcc = reader.readFCC()
            var chunkDataLength = reader.readIntLE()
            // The chunk length must fit in the bytes left, so a corrupt or negative length fails
            // here instead of reading out of range.
            require(chunkDataLength >= 0 && chunkDataLength <= reader.totalDataSize() - reader.pos) {
                "Invalid chunk length: $chunkDataLength"
            }

            when (fcc) {
                // Parse Container (only one, FourCC RIFF)
                FCC.RIFF -> {
                    require(depth == 0) { "Unexpected RIFF chunk at depth $depth" }
                    require(chunkDataLength >= FCC.SIZE) { "Invalid RIFF chunk length: $chunkDataLength" }
                    // The RIFF length excludes its own 8 byte header, so a 100 byte file declares
                    // 92.
                    require(chunkDataLength + 2 * FCC.SIZE == reader.totalDataSize()) { "Incomplete RIFF file." }

                    val identifier = reader.readFCC()
                    // The identifier was read from the payload, so 4 fewer bytes remain.
                    chunkDataLength -= FCC.SIZE

                    callback.onContainerStart(fcc, identifier)
                    read(byteArray, callback, depth + 1, reader.pos)
                    // The nested call used its own reader, so this reader still has to skip the
                    // contents it parsed.
                    reader.skipBytes(chunkDataLength)
                }

                // Parse lists of chunks (can be nested)
                FCC.LIST -> {
                    // LIST chunks are only valid inside the RIFF container.
                    require(depth >= 1) { "Unexpected LIST chunk at depth $depth" }
                    require(chunkDataLength >= FCC.SIZE) { "Invalid LIST chunk length: $chunkDataLength" }

                    val identifier = reader.readFCC()
                    chunkDataLength -= FCC.SIZE

                    callback.onListStart(fcc, identifier)
                    // The nested read sees only the bytes up to the list's end.
                    read(byteArray.copyOf(reader.pos + chunkDataLength), callback, depth + 1, reader.pos)
                    reader.skipBytes(chunkDataLength)
                }

                // Parse a "real" chunk
                else -> {
                    val bytes = reader.readBytes(chunkDataLength)
                    callback.onChunk(fcc, bytes)
                }
            }

            // RIFF chunks should be word-aligned (16 bit) so we may need to skip a single byte as padding
            if (chunkDataLength % 2 != 0) {
                reader.readByte()
            }
        }
    }
}

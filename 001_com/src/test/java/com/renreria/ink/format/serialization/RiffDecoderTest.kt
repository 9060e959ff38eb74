/*
 * Writes a small RIFF stream by hand with RiffWriter and checks that RiffDecoder reports its
 * container, list and chunks to a callback. Each event is recorded as a string, so the expected
 * list fixes both the content and the order.
 */
package com.renreria.ink.format.serialization

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayOutputStream

class RiffDecoderTest {

    @Test
    fun readsContainerListAndChunksInOrder() {
        val out = ByteArrayOutputStream()
        RiffWriter(out).apply {
            // RIFF size: form type 4 + LIST (8 + 4 + NAME chunk 8 + 3 padded to 4) + DATA chunk (8 + 2).
            writeFourCC(FCC.RIFF); writeLE(4 + 24 + 10); writeFourCC("TEST")
            // The LIST size is 16: the INFO type (4), then the NAME chunk header (8) and its 3
            // data bytes padded to 4.
            writeFourCC(FCC.LIST); writeLE(4 + 12); writeFourCC("INFO")
            writeFourCC("NAME"); writeLE(3); writeChunkData("abc")
            writeFourCC(FCC.DATA); writeLE(2); writeChunkData(byteArrayOf(7, 8))
        }
        val events = mutableListOf<String>()
        // Chunk data is turned into a list so that its bytes print as numbers; 97, 98 and 99 are
        // the ASCII codes of "abc".
        RiffDecoder().read(out.toByteArray(), object : RiffDecoder.Callback {
            override fun onContainerStart(fcc: FourCC, identifier: FourCC) { events += "$fcc:$identifier" }
            override fun onListStart(fcc: FourCC, identifier: FourCC) { events += "$fcc:$identifier" }
            override fun onChunk(fcc: FourCC, data: ByteArray) { events += "$fcc=${data.toList()}" }
        })
        // The chunk after the list is read once, outside the list.
        assertEquals(listOf("RIFF:TEST", "LIST:INFO", "NAME=[97, 98, 99]", "DATA=[7, 8]"), events)
    }
}

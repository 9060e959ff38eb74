/*
 * Decodes a RIFF-framed UIM buffer into an InkModel. The RiffDecoder callback drives a state
 * machine: first a RIFF container of form UINK, then a HEAD chunk whose version bytes decide the
 * body. For 3.0.0 the body is one DATA protobuf; for 3.1.0 it is protobuf chunks in a fixed order.
 * Afterwards a 3.0.0 model is migrated to 3.1.0, and a knowledge-graph pass prunes entities. State
 * and version live on the instance, and only init resets them, so a second decode on the same
 * instance finds a non-IDLE state and throws.
 */
package com.renreria.ink.format.serialization

import com.renreria.ink.Log
import com.renreria.ink.format.InkModel
import com.renreria.ink.format.decode.v3_0_0.decode
import com.renreria.ink.format.decode.v3_1_0.decode
import com.renreria.ink.format.migration.InkModelMigrator
import com.renreria.ink.format.migration.InkModelMigrator3_0_0
import com.renreria.ink.format.migration.MigrationContext
import com.renreria.ink.format.tree.data.Stroke
import com.renreria.ink.format.util.KnowledgeGraphAnalyzer
import com.renreria.ink.format.util.URIResolver
import com.renreria.ink.protobuf.UIM_3_1_0
import com.renreria.ink.protobuf.Will3_0_0

class UimDecoder {

  private var DEBUG = false

  private val decoder: RiffDecoder = RiffDecoder()
  /**
   * Filled only by a 3.1.0 HEAD chunk, with one descriptor per entry until the head reader runs
   * out.
   */
  private val chunkDescriptors: MutableList<ChunkDescriptor>
  private var descriptorIndex: Int
  private var state: State

  /**
   * Defaults to 3.1.0. decodeHead overwrites these before any body chunk, because the RIFF state
   * accepts nothing but HEAD.
   */
  private var versionMajor: Byte = 3
  private var versionMinor: Byte = 1
  private var versionPatch: Byte = 0

  init {
    chunkDescriptors = mutableListOf()
    descriptorIndex = 0
    state = State.IDLE
    reset()
  }

  fun decode(buffer: ByteArray, uriResolver: URIResolver? = null): InkModel {

    val inkModel = InkModel()
    // Shared by the INKD and INKS decoders. The state order puts INKD before INKS, so strokes
    // gathered from INKD exist by the time INKS is decoded.
    val strokes = mutableListOf<Stroke>()
    val migrationContext = MigrationContext()

    Log.d("[UimDecoder] Buffer size: ${buffer.size}")
    decoder.read(buffer, object : RiffDecoder.Callback {
      override fun onContainerStart(fcc: FourCC, identifier: FourCC) {
        // Only one container may open, and only from IDLE. A nested or second container fails
        // here.
        if (state != State.IDLE) {
          throw IllegalStateException("Unexpected $fcc container start with identifier $identifier, while state is $state.")
        }
        if (fcc == FCC.RIFF && identifier == FCC.UINK) {
          state = State.RIFF
        }
        else {
          throw IllegalStateException("Expected fcc ${FCC.RIFF} with identifier ${FCC.UINK}, but got fcc $fcc with identifier $identifier.")
        }
      }

      override fun onListStart(fcc: FourCC, identifier: FourCC) {
        throw IllegalStateException("Unexpected list (identifier: $identifier) in UIM.")
      }

      override fun onChunk(fcc: FourCC, data: ByteArray) {

        Log.d("[UimDecoder] FCC: $fcc | state: $state | size: ${data.size}")

        // The first chunk after the container must be HEAD. Every later state falls through to the
        // FourCC dispatch below.
        when (state) {
          State.RIFF -> {
            if (fcc == FCC.HEAD) {
              decodeHead(data)
              state = State.HEAD
            }
            else {
              throw Exception("Expected chunk ${FCC.HEAD}, instead found $fcc")
            }
          }
          else -> {
            when (fcc) {
              /* Version 3.0.0 */
              FCC.DATA -> {
                // DATA is accepted only when HEAD declared 3.0.0. DATA_3_0_0 is the last enum
                // value, so any 3.1.0 chunk after it fails moveToNextState.
                if (isVersion(3, 0, 0)) {
                  state = State.DATA_3_0_0
                  Will3_0_0.InkObject.parseFrom(data).decode(uriResolver, migrationContext, inkModel)
                }
                else {
                  throw IllegalArgumentException("Chunk $fcc is not supported in version ${versionToString()}")
                }
              }
              else -> {
                // Enforces strictly rising order PRPS, INPT, BRSH, INKD, KNWG, INKS. Chunks may be
                // absent but never repeated or reordered. For example, INKD (INK_DATA) after KNWG
                // (KNOWLEDGE_GRAPH) is not greater and throws. A repeated HEAD throws too, and an
                // unknown FourCC throws in fromFCC.
                moveToNextState(fcc)
                when (fcc) {
                  FCC.PRPS -> {
                    UIM_3_1_0.Properties.parseFrom(data).decode(inkModel)
                  }
                  FCC.INPT -> {
                    UIM_3_1_0.InputData.parseFrom(data).decode(inkModel)
                  }
                  FCC.INKD -> {
                    UIM_3_1_0.InkData.parseFrom(data).decode(inkModel, strokes)
                  }
                  FCC.BRSH -> {
                    UIM_3_1_0.Brushes.parseFrom(data).decode(inkModel, uriResolver)
                  }
                  FCC.KNWG -> {
                    UIM_3_1_0.TripleStore.parseFrom(data).decode(inkModel)
                  }
                  FCC.INKS -> {
                    UIM_3_1_0.InkStructure.parseFrom(data).decode(inkModel, strokes)
                  }
                }
              }
            }
          }
        }
      }
    })

    // A 3.1.0 file passes through unchanged. A 3.0.0 file is migrated using the MigrationContext
    // filled while DATA was decoded.
    migrateToVersion(inkModel, 3, 1, 0, migrationContext)

    // analyze runs before both cleanup passes, which come after migration so they see the 3.1.0
    // model.
    val graphAnalyzer = KnowledgeGraphAnalyzer(inkModel)
    graphAnalyzer.analyze()

    /* Cleanup internal entities */
    graphAnalyzer.cleanupInternals()

    /* Remove unused entities */
    graphAnalyzer.cleanupUnusedEntities()

    return inkModel
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////

  private fun migrateToVersion(inkModel: InkModel, major: Byte, minor: Byte, patch: Byte, migrationContext: MigrationContext) {
    if (versionMajor != major || versionMinor != minor || versionPatch != patch) {
      val migrator = getMigrator() ?: throw Exception("No migrator found: ${versionToString()} -> ${versionToString(major, minor, patch)}")
      migrator.migrate(inkModel, migrationContext)
    }
  }

  private fun getMigrator(): InkModelMigrator? {
    // 3.0.0 is the only source version with a migrator. decodeHead has already rejected versions
    // other than 3.0.0 and 3.1.0.
    return if (isVersion(3, 0, 0)) InkModelMigrator3_0_0() else null
  }

  private fun moveToNextState(fcc: FourCC) {
    val newState = State.fromFCC(fcc)
    // Enum comparison uses declaration order, so the order of State constants is the allowed chunk
    // order.
    if (newState > state) {
      state = newState
    }
    else {
      throw IllegalStateException("Chunk $fcc not expected. Cannot switch from state $state to $newState.")
    }
  }

  private fun decodeHead(chunkData: ByteArray) {
    val reader = RiffReader(chunkData)
    // The version is three single bytes: major, minor, patch.
    versionMajor = reader.readByte()
    versionMinor = reader.readByte()
    versionPatch = reader.readByte()

    Log.d("[UimDecoder] Decoding version: ${versionToString()}")

    when {
      isVersion(3, 0, 0) -> {
        /* Head chunk does not contain any chunk descriptors */
      }
      isVersion(3, 1, 0) -> {
        /* skip the byte following the version */ reader.readByte()

        // The encoder sizes HEAD as 4 bytes plus the descriptors: three version bytes and the
        // skipped byte. Everything left is therefore descriptors. A 3.0.0 HEAD holds only the
        // three version bytes.
        while (reader.hasNext()) {
          chunkDescriptors.add(reader.readChunkDescriptor())
        }
      }
      else -> {
        throw Exception("Unsupported version ${versionToString()}.")
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////

  private fun isVersion(major: Int, minor: Int, patch: Int): Boolean {
    // The ints are narrowed to Byte so they compare equal to the stored version bytes.
    return versionMajor == major.toByte() && versionMinor == minor.toByte() && versionPatch == patch.toByte()
  }

  private fun versionToString(vMajor: Byte = versionMajor, vMinor: Byte = versionMinor, vPatch: Byte = versionPatch): String {
    return "$vMajor.$vMinor.$vPatch"
  }

  private fun reset() {
    // Called only from init, so state is IDLE solely for a freshly built decoder.
    descriptorIndex = 0
    state = State.IDLE
    chunkDescriptors.clear()
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////

  private enum class State {
    /**
     * Declaration order matters. moveToNextState compares these constants, and only a move to a
     * later constant is allowed.
     */
    IDLE,
    RIFF,
    HEAD,
    PROPERTIES,
    INPUT_DATA,
    BRUSHES,
    INK_DATA,
    KNOWLEDGE_GRAPH,
    INK_STRUCTURE,
    // 3.0.0
    DATA_3_0_0;

    companion object {
      fun fromFCC(fcc: FourCC): State {
        return when (fcc) {
          FCC.RIFF -> RIFF
          FCC.HEAD -> HEAD
          FCC.PRPS -> PROPERTIES
          FCC.INPT -> INPUT_DATA
          FCC.BRSH -> BRUSHES
          FCC.INKD -> INK_DATA
          FCC.KNWG -> KNOWLEDGE_GRAPH
          FCC.INKS -> INK_STRUCTURE
          /* Version 3.0.0 compatibility */
          FCC.DATA -> DATA_3_0_0
          else -> throw IllegalArgumentException("Unexpected FourCC: $fcc")
        }
      }
    }
  }
}

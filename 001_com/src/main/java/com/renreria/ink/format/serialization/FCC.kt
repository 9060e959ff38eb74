package com.renreria.ink.format.serialization

typealias FourCC = String

/**
 * Holds all IDs / Four Character Codes of RIFF UINK chunks
 */
object FCC {
    val RIFF: String = "RIFF"
    val LIST: String = "LIST"
    val UINK: String = "UINK"
    val HEAD: String = "HEAD"
    val DATA: String = "DATA"
    val PRPS: String = "PRPS"
    val INPT: String = "INPT"
    val BRSH: String = "BRSH"
    val INKD: String = "INKD"
    val KNWG: String = "KNWG"
    val INKS: String = "INKS"

    /**
     * Byte length of one four character code as written in the file.
     */
    val SIZE = 4
}

/*
 * Routes tagged, level-filtered messages to a replaceable handler that prints to standard output
 * by default. Each internal helper emits only when logLevel is at or below its own threshold, so
 * raising logLevel silences the lower levels; LOG_LEVEL_ALL lets all four through and
 * LOG_LEVEL_OFF blocks them all.
 */
package com.renreria.ink

object Log {
    private const val MAIN_TAG: String = "WILL3"

    const val LOG_LEVEL_ALL = 0
    const val LOG_LEVEL_DEBUG = 10
    const val LOG_LEVEL_INFO = 20
    const val LOG_LEVEL_WARN = 30
    const val LOG_LEVEL_ERROR = 40
    const val LOG_LEVEL_OFF = 50

    /**
     * With the default of 30, w and e emit while d and i are dropped.
     */
    var logLevel: Int = LOG_LEVEL_WARN
    var logHandler: (String) -> Unit = { println(it) }

    // Level 10
    internal fun d(message: String) {
        if (logLevel <= LOG_LEVEL_DEBUG) {
            logHandler.invoke("[$MAIN_TAG][DEBUG]: $message")
        }
    }

    // Level 20
    internal fun i(message: String) {
        if (logLevel <= LOG_LEVEL_INFO) {
            logHandler.invoke("[$MAIN_TAG][INFO]: $message")
        }
    }

    // Level 30
    internal fun w(message: String) {
        if (logLevel <= LOG_LEVEL_WARN) {
            logHandler.invoke("[$MAIN_TAG][WARNING]: $message")
        }
    }

    // Level 40
    internal fun e(message: String) {
        if (logLevel <= LOG_LEVEL_ERROR) {
            logHandler.invoke("[$MAIN_TAG][ERROR]: $message")
        }
    }
}

package com.renreria.ink.format.encode.v3_1_0

/**
 * Runs [block] on this object while holding its monitor, so a shared builder is used by one
 * thread at a time.
 */
internal inline fun <T, R> T.synchronized(block: T.() -> R): R = kotlin.synchronized(this as Any) { block() }

/*
 * Two processing modes, OFFLOAD_JOBS and SYNCHRONOUS, as plain constants.
 */
package com.renreria.ink.manipulation

enum class InternalProcessingMode {
    OFFLOAD_JOBS,
    SYNCHRONOUS
}

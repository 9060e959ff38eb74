/*
 * Two manipulation kinds, erasing and selecting, as plain constants.
 */
package com.renreria.ink.manipulation

enum class ManipulationType {
    ERASE,
    SELECT
}

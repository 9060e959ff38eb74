/*
 * Stages for PathSegment.add: BEGIN clears buffers and marks first, UPDATE only appends, END marks
 * last.
 */
package com.renreria.ink

enum class Phase {
    BEGIN,
    UPDATE,
    END
}

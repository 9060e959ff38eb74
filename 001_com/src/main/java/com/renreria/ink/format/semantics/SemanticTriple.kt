package com.renreria.ink.format.semantics

/**
 * Represents a semantic triple which is a set composed by three elements, subject-predicate-object,
 * when expressing the relationships between the elements of a statement.
 */
data class SemanticTriple (
        /**
         * Describes the subject of this triple, which can be any section or block in the SIF document tree.
         */
        val subj: String,
        /**
         * Describes the predicate of this triple.
         */
        val pred: String?,
        /**
         * Describes the obj of this triple.
         */
        val obj: String
)

/*
 * Keeps subject–predicate–object triples in a HashSet, so SemanticTriple equality decides which
 * statements count as duplicates. Lookups and removals match triples field by field, and a null
 * argument matches any value. The node-based remove uses each node's uri to delete the triples
 * where the node is subject or object, and the triples pointing at its named entity definition.
 * Equality and hash code follow the stored set's contents.
 */
package com.renreria.ink.format.semantics

import com.renreria.ink.format.tree.nodes.Node

class TripleStore : Iterable<SemanticTriple> {
    internal val statements = HashSet<SemanticTriple>()

    fun add(triple: SemanticTriple) {
        if (!statements.contains(triple)) statements.add(triple)
    }

    fun add(subj: String, pred: String?, obj: String) {
        val stmt = SemanticTriple(subj, pred, obj)
        add(stmt)
    }

    fun addAll(statementsToAdd: Collection<SemanticTriple>) {
        statementsToAdd.forEach({
            add(it)
        })
    }

    fun remove(subj: String?, pred: String? = null, obj: String? = null) {
        // Each null argument matches any value, so remove(null, null, "x") drops every triple
        // whose object is "x", and passing all three as null empties the store.
        statements.removeAll { (subj == null || it.subj == subj) && (pred == null || it.pred == pred) && (obj == null || it.obj == obj) }
    }

    fun remove(subjects: List<String>?, predicates: List<String>? = null, objects: List<String>? = null) {
        // A null list matches any value; otherwise the field must be in the list, so an empty list
        // matches nothing and nothing is removed.
        statements.removeAll { (subjects === null || subjects.contains(it.subj)) && (predicates === null|| predicates.contains(it.pred)) && (objects === null|| objects.contains(it.obj)) }
    }

    fun removeAll(statementsToRemove: Collection<SemanticTriple>) {
        statements.removeAll(statementsToRemove)
    }

    fun remove(iterator: Iterator<Node>) {

        while (iterator.hasNext()) {
            val nodeUri = iterator.next().uri
              // preliminary pass on source, see if there's ne:hasNamedEntityDefinition predicate in subject
            var triples = filter(nodeUri)
            triples.forEach {
                if (it.pred == Syntax.Semantics.PRED_HAS_NAMED_ENTITY_DEFINITION) {
                    // remove all triples pointing to the named entity definition
                    remove(subj = null, pred = null, obj = it.obj)
                }
            }
            // remove from source
            remove(subj = nodeUri)
            // remove from target as an object
            remove(subj = null, pred = null, obj = nodeUri)
        }
    }

    fun clear() {
        statements.clear()
    }

    val isEmpty: Boolean
        get() {
            return statements.isEmpty()
        }

    val size: Int
        get() {
            return statements.size
        }

    fun getTriples(): List<SemanticTriple> = statements.toList()

    /**
     * HashSet has no defined order, so when several triples match, which one is returned is not
     * fixed.
     */
    fun find(subj: String, pred: String? = null, obj: String? = null): SemanticTriple? {
        return statements.firstOrNull { it.subj == subj && (pred == null || it.pred == pred) && (obj == null || it.obj == obj)}
    }

    fun findByObject(key: String): List<SemanticTriple>? {
        return statements.filter { it.obj == key }
    }

    fun findByPredicate(key: String): List<SemanticTriple>? {
        return statements.filter { it.pred == key }
    }

    fun findBySubject(key: String): List<SemanticTriple>? {
        return statements.filter { it.subj == key }
    }

    fun filter(subj: String?, pred: String? = null, obj: String? = null): List<SemanticTriple> {
        return statements.filter { (subj == null || it.subj == subj) && (pred == null || it.pred == pred) && (obj == null || it.obj == obj) }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        } else if (javaClass != other.javaClass) return false
        val other = other as TripleStore?
        if (statements != other!!.statements) return false
        return true
    }

    override fun hashCode(): Int {
        return statements.hashCode()
    }

    override fun iterator(): Iterator<SemanticTriple> {
        return statements.iterator()
    }


}

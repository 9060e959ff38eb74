package com.renreria.ink

import kotlin.math.abs

/**
 * A mutable list of floats that is backed by an array and is compatible with the List interface.
 */
class FloatArrayList : List<Float> {

    /* The capacity of the list when initialized by default (no capacity is provided). */
    private val DEFAULT_CAPACITY = 16

    /* Reference to the backing FloatArray. */
    private var items: FloatArray

    /* The number of items in this list. */
    private var elementCount: Int = 0


    companion object {
        /**
         * Creates a float array list containing the specified values.
         *
         * @param values
         *  Comma separated values that will be added to the returned list (in the provided order).
         *
         * @return
         *  A [FloatArrayList] with the specified values in it.
         */
        @JvmStatic
        fun floatArrayListOf(vararg values: Float): FloatArrayList {
            // The capacity equals the value count, so addImpl never runs out of room.
            val result = FloatArrayList(capacity = values.size)
            for (value in values) result.addImpl(value)

            return result
        }

        /**
         * Get a new [FloatArrayList] instance with all the elements of [collection] concatenated.
         *
         * @param collection
         *   A collection of [FloatArrayList]s to be flattened.
         *
         * @return
         *   A new [FloatArrayList] with all the elements of the input collection concatenated.
         */
        @JvmStatic
        fun flatten(collection: Iterable<FloatArrayList>): FloatArrayList {
            val result = FloatArrayList()
            collection.forEach {
                result.addAll(it)
            }

            return result
        }
    }

    /**
     * Creates a new empty instance.
     */
    constructor() : super() {
        items = FloatArray(DEFAULT_CAPACITY)
    }

    /**
     * Create a list of given [capacity], where each element is calculated by calling the specified init [function][init] function.
     *
     * @param capacity
     *   The [size] of the list to be constructed.
     * @param init
     *   The function to return an element given its index.
     */
    constructor(capacity: Int, init: (Int) -> Float) : super() {
        this.items = FloatArray(capacity, init)
        // Every slot is filled by init, so all of them count as elements.
        this.elementCount = capacity
    }

    /**
     * Constructs a new instance with the specified [capacity] and initializes the list with zeros if [initWithZeros] is set to `true`.
     *
     * @param capacity
     *   Capacity to reserve (will grow automatically if necessary).
     * @param initWithZeros
     *   Determines if the list items should be initialized with zeros (defaults to `false`).
     */
    @JvmOverloads
    constructor(capacity: Int, initWithZeros: Boolean = false) : super() {
        // Without initWithZeros the capacity is only reserved and size stays 0; with it, every
        // slot counts as a zero element.
        if (!initWithZeros) items = FloatArray(capacity)
        else {
            items = FloatArray(capacity)
            elementCount = capacity
        }
    }

    /**
     * Constructs a new FloatArrayList containing all the elements from the given [List]<Float> instance in their original order.
     *
     * @param from
     *   A [List]<Float> instance used to initialize the list with.
     */
    constructor(from: List<Float>) : super() {
        // The array is sized to the source first so addAll does not need to grow it.
        items = FloatArray(from.size)
        this.addAll(from)
    }

    /**
     * Constructs a new FloatArrayList containing all the elements from the the given [FloatArrayList] instance in their original order.
     *
     * @param from
     *   The [FloatArrayList] instance used to initialize the list with.
     */
    constructor(from: FloatArrayList) : super() {
        // Copies only the live part, so spare capacity in the source is not carried over.
        items = from.items.copyOfRange(0, from.size)
        elementCount = from.size
    }

    /**
     * Constructs a new instance containing all the elements from the given [FloatArray] in their original order.
     *
     * @param from
     *   The [FloatArray] instance used to initialize the list with.
     */
    constructor(from: FloatArray) : super() {
        // A copy, so later writes to the given array do not affect this list.
        items = from.copyOf()
        elementCount = from.size
    }

    override val size: Int
        get() = elementCount

    /**
     * Adds [element] to end of the list.
     *
     * @param element
     *   Item to be added.
     *
     * @return
     *   `true`.
     */
    fun add(element: Float): Boolean {
        ensureCapacity(size + 1)
        return addImpl(element)
    }

    /**
     * Inserts [element] at [index], shifting the following elements one place up.
     */
    fun add(index: Int, element: Float) {
        ensureCapacity(size + 1)
        items.copyInto(items, index + 1, index, size)
        items[index] = element
        elementCount++
    }

    /**
     * Adds [elements] to the beginning of the list.
     *
     * @param elements
     *   Items to be added.
     */
    fun addFirst(elements: FloatArrayList) {
        ensureCapacity(size + elements.size)
        // The new array holds exactly both live parts, with the added elements first and no spare
        // capacity.
        items = elements.items.copyOfRange(0, elements.size) + items.copyOfRange(0, size)
        elementCount = size + elements.size
    }

    /**
     * Adds all [elements] to end of the list.
     *
     * @param elements
     *   Items to be added.
     *
     * @return
     *   `true`.
     */
    fun addAll(elements: FloatArrayList, range: IntRange = (0 until elements.size)): Boolean {
        // Reserves the range length, last - first + 1. For the range 2..5 that is 4 slots.
        ensureCapacity(size + (range.last - range.first) + 1)
        range.forEach { addImpl(elements[it]) }
        return true
    }

    /**
     * Adds all [elements] to end of the list.
     *
     * @param elements
     *   Items to be added.
     *
     * @return
     *   `true`.
     */
    fun addAll(elements: Collection<Float>): Boolean {
        ensureCapacity(size + elements.size)
        for (element in elements) addImpl(element)
        return true
    }

    /**
     * Returns `true` if the specified element is part of the list.
     *
     * @param element
     *   The element to check against.
     */
    override fun contains(element: Float): Boolean = items.indexOfFirst { it == element } in 0 until size

    /**
     * Returns `true` if the list is empty (contains no elements).
     */
    override fun isEmpty(): Boolean = size == 0

    /**
     * Returns `true` if the list is not empty.
     */
    fun isNotEmpty(): Boolean = size > 0

    /**
     * Returns the element at the given [index] or throws [IndexOutOfBoundsException] if the [index] is out of bounds of this list.
     * @throws [IndexOutOfBoundsException] If the index is out of the bounds of the list.
     */
    override fun get(index: Int): Float {
        if (index >= size) {
            throw IndexOutOfBoundsException("Index $index is out of bounds ($size).")
        }
        return items[index]
    }

    /**
     * Changes the element with the [value] at the given [index].
     *
     * @throws [IndexOutOfBoundsException] if the index is out of the bounds of the list.
     */
    operator fun set(index: Int, value: Float) {
        if (index >= size) {
            throw IndexOutOfBoundsException("Index $index is out of bounds ($size).")
        }
        items[index] = value
    }

    /**
     * Adds [other] to end of the list.
     *
     * @param other
     *   [FloatArrayList] to be added.
     *
     * @return
     *   A new [FloatArrayList] instance containing the result.
     */
    operator fun plus(other: FloatArrayList): FloatArrayList {
        val result = FloatArrayList(this.size + other.size)
        // Replaces the reserved array with the two live parts joined, so the result has no spare
        // capacity.
        result.items = items.copyOfRange(0, size) + other.items.copyOfRange(0, other.size)
        result.elementCount = size + other.size
        return result
    }

    /**
     * Returns an iterator over the elements of the list.
     */
    override fun iterator(): Iterator<Float> {
        return object : Iterator<Float> {
            /**
             * size is read on every hasNext call, so elements added during iteration are visited.
             */
            var current = 0

            override fun hasNext(): Boolean {
                return current < size
            }

            override fun next(): Float {
                return items[current++]
            }
        }
    }

    /**
     * Returns a new list containing the items within [range] (both ends inclusive).
     *
     * @param range
     *  A integer [IntRange] specifying the [IntRange.first] and [IntRange.last] elements lying within this list.
     *
     * @return
     *   If range length is non-positive, returns an empty list.
     */
    fun slice(range: IntRange): FloatArrayList {
        // A descending range such as 3..2 gives an empty list before the negative check is
        // reached.
        if (range.last - range.first < 0) return FloatArrayList(capacity = 0, initWithZeros = false)
        if (range.last < 0) throw IllegalArgumentException("Invalid range: $range")

        // Sized to the range length, so the adds below need no growth. For 2..4 that is 3.
        val result = FloatArrayList(capacity = range.last - range.first + 1)
        range.forEach { result.addImpl(get(it)) }

        return result
    }

    /**
     * Removes [count] elements from the start of the list.
     *
     * @param count
     *   The number of elements to remove.
     */
    @JvmOverloads
    fun removeFirst(count: Int = 1) {
        if (count <= 0) return
        // Shifts the remaining elements to index 0. The new array is exactly size - count long, so
        // any spare capacity is dropped.
        items = items.copyOfRange(count, size)
        elementCount -= count
    }

    /**
     * Removes [count] elements from the end of the list.
     *
     * @param count
     *   The number of elements to remove.
     */
    @JvmOverloads
    fun removeLast(count: Int = 1) {
        // Only the count shrinks. Values past size stay in the array and are overwritten by later
        // adds.
        elementCount -= count
    }

    /**
     * Removes the element at a specific [index] in the list.
     *
     * @param index
     *  The index of the element to be removed.
     */
    fun removeAt(index: Int) {
        // Rebuilds the array without the slot. For size 5 and index 1 this keeps indices 0, 2, 3
        // and 4, with no spare capacity.
        items = items.copyOfRange(0, index) + items.copyOfRange(index + 1, size)
        elementCount--
    }

    /**
     * Removes all elements.
     */
    fun clear() {
        // Keeps the backing array, so its capacity is reused by later adds.
        elementCount = 0
    }

    /**
     * Writes without a bounds check, so every caller must reserve room first through
     * ensureCapacity or a constructor capacity.
     */
    private fun addImpl(element: Float): Boolean {
        items[elementCount++] = element
        return true
    }

    private fun ensureCapacity(capacity: Int) {
        if (items.size >= capacity) return
        // An empty backing array jumps straight to the requested capacity, because doubling zero
        // would never reach it. Otherwise it doubles: 16 slots needing 40 grow to 32, then 64.
        var newCapacity: Int = if (items.isEmpty()) capacity else items.size * 2
        while (newCapacity < capacity) {
            newCapacity *= 2
        }
        items = items.copyOf(newCapacity)
    }

    /**
     * Returns a copy of this list.
     */
    fun copy(): FloatArrayList = FloatArrayList(this)

    /**
     * Returns a copy of this list as a FloatArray.
     */
    fun toFloatArray(): FloatArray = items.copyOfRange(0, size)

    /**
     * Returns a copy of this list as a [List]<Float>.
     */
    fun toList(): List<Float> = List(size) { items[it] }

    override fun equals(other: Any?): Boolean {
        // Requires the exact same class, so a subclass instance never equals a plain
        // FloatArrayList.
        if (other == null || other::class != this::class) return false
        other as FloatArrayList
        // Only live elements are compared, so leftover values past size never affect equality.
        if (isEmpty() && other.isEmpty()) return true
        if (size != other.size) return false
        for (i in 0 until size) {
            if (items[i] != other.items[i]) return false
        }
        return true
    }

    override fun toString(): String {
        var string = "["
        this.forEachIndexed{ index, v -> string += "$v" + if(index < this.size - 1) ", " else "" }
        string += "]"

        return string
    }

    override fun hashCode(): Int {
        var result = 0
        for (i in 0 until size) {
            // Folds the live elements in order with factor 17, so the same values in a different
            // order usually hash differently.
            result = 17 * result + get(i).hashCode()
        }
        return result
    }

    /**
     * Returns the smallest element, or `null` if there are none.
     */
    fun min(): Float? = toFloatArray().minOrNull()

    /**
     * Returns the largest element, or `null` if there are none.
     */
    fun max(): Float? = toFloatArray().maxOrNull()

    /**
     * Returns the largest absolute value of the elements, or `null` if the list is empty.
     */
    fun absMax(): Float? {
        if (isEmpty()) return null
        // Starts from the first element; the empty case has already returned null.
        var max = abs(get(0))
        for (i in 1 until size) {
            max = maxOf(max, abs(get(i)))
        }
        return max
    }

    /**
     * Returns the average value of the elements.
     */
    fun average(): Double = toFloatArray().average()

    override fun containsAll(elements: Collection<Float>): Boolean = elements.all { contains(it) }

    /**
     * Scans the whole backing array; a first match at or past size counts as not found.
     */
    override fun indexOf(element: Float): Int = items.indexOfFirst { it == element }.let { if (it < size) it else -1 }

    /**
     * Scans backwards from the last live element, so the highest matching index wins.
     */
    override fun lastIndexOf(element: Float): Int = (size - 1 downTo 0).firstOrNull { items[it] == element } ?: -1

    /**
     * Iterates over a copy, so later changes to this list are not seen by the iterator.
     */
    override fun listIterator(): ListIterator<Float> = toList().listIterator()

    override fun listIterator(index: Int): ListIterator<Float> = toList().listIterator(index)

    /**
     * toIndex is exclusive here, while slice takes an inclusive range, hence until.
     */
    override fun subList(fromIndex: Int, toIndex: Int): FloatArrayList = slice(fromIndex until toIndex)
}

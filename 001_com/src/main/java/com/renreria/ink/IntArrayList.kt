package com.renreria.ink

/**
 * Continuous int list.
 */
class IntArrayList : List<Int> {

    private val DEFAULT_CAPACITY = 16

    /**
     * Only the first size slots are elements; slots past size can keep old values after
     * removeLast, clear or set.
     */
    private var items: IntArray

    override var size: Int = 0
        private set

    constructor() {
        items = IntArray(DEFAULT_CAPACITY)
    }

    /**
     * Every slot is filled with init(index), so size equals capacity; capacity 3 with { it * 2 }
     * gives [0, 2, 4].
     */
    constructor(capacity: Int, init: (Int) -> Int) {
        val array = IntArray(capacity)
        (0 until capacity).forEach { array[it] = init(it) }
        items = array
        size = capacity
    }

    /**
     * With initWithZeros the list starts as capacity zeros; otherwise it is empty with that much
     * storage reserved.
     */
    @JvmOverloads
    constructor(capacity: Int, initWithZeros: Boolean = false) {
        items = IntArray(capacity)
        if (initWithZeros) {
            size = capacity
        }
    }

    /**
     * Reserves from.size slots, so addAll never has to grow the array.
     */
    constructor(from: List<Int>) : this(from.size) {
        addAll(from)
    }

    constructor(from: IntArray) {
        // Copied, so later writes to from do not show in this list.
        items = from.copyOf()
        size = from.size
    }

    constructor(from: IntArrayList) {
        // Only the live prefix is copied, so the new capacity equals from.size.
        items = from.items.copyOfRange(0, from.size)
        size = from.size
    }

    /**
     * Append the element to end of the list.
     */
    fun add(element: Int): Boolean {
        // addImpl writes without growing, so capacity has to be ensured first.
        ensureCapacity(size + 1)
        return addImpl(element)
    }

    /**
     * Prepend the elements to beginning of the list.
     */
    fun addFirst(elements: IntArrayList) {
        ensureCapacity(size + elements.size)
        val prefix = elements.items.copyOfRange(0, elements.size)
        // The new array is exactly size + elements.size long; [7] prepended to [1, 2] gives [7, 1,
        // 2].
        items = prefix + items.copyOfRange(0, size)
        size += elements.size
    }

    /**
     * Append all elements. @see add() operation
     */
    fun addAll(elements: Collection<Int>): Boolean {
        ensureCapacity(size + elements.size)
        elements.forEach { addImpl(it) }
        return true
    }

    /**
     * Append all elements of the list. @see add() operation
     */
    fun addAll(elements: IntArrayList, range: IntRange = 0..<elements.size): Boolean {
        // Reserves one slot per index in range; 2..4 reserves 3.
        ensureCapacity(size + (range.last - range.first) + 1)
        range.forEach { addImpl(elements[it]) }
        return true
    }

    override fun contains(element: Int): Boolean {
        val index = items.indexOf(element)
        // items.indexOf scans the whole backing array, so a match only counts when it falls below
        // size.
        return 0 <= index && index < size
    }

    override fun isEmpty(): Boolean = size == 0

    /**
     * Returns the element at the given [index].
     * @throws IndexOutOfBoundsException if the [index] is out of bounds of this list.
     */
    override operator fun get(index: Int): Int {
        if (index >= size) {
            throw IndexOutOfBoundsException("Index $index is out of bounds ($size).")
        }
        return items[index]
    }

    /**
     * Sets a new value at provided [index].
     *
     * @throws IndexOutOfBoundsException if the [index] is out of bounds of this list.
     */
    operator fun set(index: Int, value: Int) {
        if (index >= size) {
            throw IndexOutOfBoundsException("Index $index is out of bounds ($size).")
        }
        items[index] = value
    }

    operator fun plus(other: IntArrayList): IntArrayList {
        val result = IntArrayList(size + other.size)
        result.items = items.copyOfRange(0, size) + other.items.copyOfRange(0, other.size)
        result.size = size + other.size
        return result
    }

    /**
     * Reads items and size from the list on every call, so changes made while iterating show in
     * what it yields.
     */
    override fun iterator(): Iterator<Int> = object : Iterator<Int> {
        var current = 0

        override fun hasNext(): Boolean = current < size

        override fun next(): Int {
            return items[current++]
        }
    }

    /**
     * @throws IllegalArgumentException - if the range ends below zero: e.g. -2..-1
     */
    fun slice(range: IntRange): IntArrayList {
        // An empty range such as 5..4 returns an empty list before any index is checked.
        if (range.last - range.first < 0) {
            return IntArrayList(0)
        }
        if (range.last < 0) {
            throw IllegalArgumentException("Invalid range: $range")
        }

        // 2..4 yields 3 elements, copied from indices 2, 3 and 4.
        val result = IntArrayList(range.last - range.first + 1)
        range.forEach {
            result.addImpl(get(it))
        }
        return result
    }

    /**
     * Remove the [count] elements from the beginning of the list.
     */
    @JvmOverloads
    fun removeFirst(count: Int = 1) {
        if (count <= 0) return
        // Capacity shrinks to the remaining count; size 5 with count 2 keeps indices 2..4 and
        // leaves size 3.
        items = items.copyOfRange(count, size)
        size -= count
    }

    /**
     * Remove the [count] elements from the end of the list.
     */
    @JvmOverloads
    fun removeLast(count: Int = 1) {
        // Only size drops; the values stay in items until overwritten.
        size -= count
    }

    /**
     * Remove the element from provided [index] position.
     */
    fun removeAt(index: Int) {
        // The array is rebuilt without that slot, so capacity becomes the new size.
        items = items.copyOfRange(0, index) + items.copyOfRange(index + 1, size)
        size -= 1
    }

    /**
     * Removes all current data from collection. The storage remains allocated.
     */
    fun clear() {
        size = 0
    }

    private fun addImpl(element: Int): Boolean {
        items[size++] = element
        return true
    }

    private fun ensureCapacity(min: Int) {
        if (items.size < min) {
            // An empty array jumps straight to min, since doubling zero never grows; capacity 16
            // needing 40 goes to 32, then 64.
            var newCapacity = if (items.isEmpty()) min else items.size * 2
            while (newCapacity < min) {
                newCapacity *= 2
            }
            items = items.copyOf(newCapacity)
        }
    }

    /**
     * Returns shallow copy.
     */
    fun copy(): IntArrayList {
        return IntArrayList(this)
    }

    /**
     * Returns data as current size int array.
     */
    fun toIntArray(): IntArray {
        return items.copyOfRange(0, size)
    }

    /**
     * Returns copied data as a list of current size.
     */
    fun toList(): List<Int> {
        val list = ArrayList<Int>(size)
        (0..<size).forEach {
            list.add(items[it])
        }
        return list
    }

    override fun equals(other: Any?): Boolean {
        // Exact class match, so another List<Int> with the same values is not equal.
        if (other == null || other::class != this::class) {
            return false
        }
        other as IntArrayList
        if (isEmpty() && other.isEmpty()) {
            return true
        }
        if (size != other.size) {
            return false
        }
        // Compares only the live prefix, so stale slots past size never affect equality.
        return (0 until size).none { items[it] != other.items[it] }
    }

    override fun toString(): String {
        var string = "["
        var count = 0
        forEach {
            string += it
            count++
            if (count < size) {
                string += ", "
            }
        }
        string += "]"
        return string
    }

    override fun hashCode(): Int {
        var result = 0
        for (i in 0..<size) {
            // Int.hashCode is the value itself, so [1, 2] hashes to 17 * 1 + 2 = 19; overflow
            // wraps.
            result = 17 * result + get(i).hashCode()
        }
        return result
    }

    /**
     * Returns minimal value of elements or null if collection is empty.
     */
    fun min(): Int? = toIntArray().minOrNull()

    /**
     * Returns maximum value of elements or null if collection is empty.
     */
    fun max(): Int? = toIntArray().maxOrNull()

    /**
     * Returns the arithmetic mean of all elements.
     */
    fun average(): Double = toIntArray().average()

    override fun containsAll(elements: Collection<Int>): Boolean {
        for (element in elements) if (!contains(element)) return false
        return true
    }

    override fun indexOf(element: Int): Int {
        for (index in 0 until size) {
            if (items[index] == element) return index
        }
        return -1
    }

    override fun lastIndexOf(element: Int): Int {
        for (index in (0 until size).reversed()) {
            if (items[index] == element) return index
        }
        return -1
    }

    override fun listIterator(): ListIterator<Int> {
        // Iterates a copy, so later changes to this list do not show in it.
        return toList().listIterator()
    }

    override fun listIterator(index: Int): ListIterator<Int> {
        return toList().listIterator(index)
    }

    override fun subList(fromIndex: Int, toIndex: Int): IntArrayList {
        // toIndex is exclusive, as in List.subList.
        return slice(fromIndex ..< toIndex)
    }

    companion object {
        @JvmStatic
        fun intArrayListOf(vararg values: Int): IntArrayList {
            // Exactly values.size slots are reserved, so addImpl never needs to grow.
            val result = IntArrayList(values.size)
            values.forEach { value ->
                result.addImpl(value)
            }
            return result
        }

        @JvmStatic
        fun flatten(collection: Iterable<IntArrayList>): IntArrayList {
            val result = IntArrayList()
            collection.forEach { element ->
                result.addAll(element)
            }
            return result
        }
    }
}

/*
 * Stores Long values in a growable primitive LongArray and exposes them as a read-only List, plus
 * mutators for appending, prepending, removing and overwriting. Only the first _size slots of
 * items are live, and slots beyond it may hold stale values, so reads, copies, comparisons and
 * statistics bound themselves by _size. Appends go through ensureCapacity, which doubles the
 * array, and then addImpl, which writes at _size with no check. Removals and concatenations build
 * new arrays instead of shifting values in place.
 */
package com.renreria.ink

class LongArrayList() : List<Long> {
    /**
     * Fills every slot with init(index) and marks them all live, so the list starts at size
     * capacity rather than empty.
     */
    constructor(capacity: Int, init: (Int) -> Long) : this() {
        items = LongArray(capacity)
        for (i in 0 until capacity) {
            items[i] = init(i)
        }
        _size = capacity
    }

    constructor(capacity: Int) : this(capacity, false)

    /**
     * With initWithZeros false this only reserves capacity and the list stays empty; with true the
     * zero-filled array is exposed, so LongArrayList(3, true) reads as [0, 0, 0].
     */
    constructor(capacity: Int, initWithZeros: Boolean) : this() {
        if (!initWithZeros) {
            items = LongArray(capacity)
        } else {
            items = LongArray(capacity)
            _size = capacity
        }
    }

    constructor(from: List<Long>) : this() {
        items = LongArray(from.size)
        addAll(from)
    }

    constructor(from: LongArrayList) : this() {
        // Copies only the live prefix, so the new backing array is exactly from.size long with no
        // spare room.
        items = from.items.copyOfRange(0, from.size)
        _size = from.size
    }

    constructor(from: LongArray) : this() {
        items = from.copyOf()
        _size = from.size
    }

    /**
     * These initializers run through the primary this() call before every secondary constructor
     * body, so each secondary body replaces the default 16-slot array.
     */
    private val DEFAULT_CAPACITY = 16
    private var items = LongArray(DEFAULT_CAPACITY)
    private var _size = 0

    override val size: Int
        get() = _size

    fun add(element: Long): Boolean {
        ensureCapacity(_size + 1)
        return addImpl(element)
    }

    fun addFirst(elements: LongArrayList) {
        ensureCapacity(_size + elements.size)
        // Rebuilds items as the prepended values followed by the live old values, leaving an array
        // exactly the new size with no spare slots.
        items = elements.items.copyOfRange(0, elements.size) + items.copyOfRange(0, _size)
        _size += elements.size
    }

    fun addAll(elements: Collection<Long>): Boolean {
        ensureCapacity(_size + elements.size)
        for (element in elements) {
            addImpl(element)
        }
        return true
    }

    fun addAll(elements: LongArrayList, range: IntRange = 0 until elements.size): Boolean {
        // Reserves one slot per index in range; for the default 0 until elements.size that is
        // elements.size slots.
        ensureCapacity(_size + (range.last - range.first) + 1)
        for (i in range) {
            addImpl(elements[i])
        }
        return true
    }

    override fun contains(element: Long): Boolean {
        // indexOf returns the lowest matching index in the whole array, so if it lies at or past
        // _size, no live slot holds the value.
        val index = items.indexOf(element)
        return 0 <= index && index < _size
    }

    override fun isEmpty(): Boolean {
        return _size == 0
    }

    override fun get(index: Int): Long {
        if (index >= _size) {
            throw IndexOutOfBoundsException("Index $index is out of bounds (${_size}).")
        }
        return items[index]
    }

    operator fun set(index: Int, value: Long) {
        if (index >= _size) {
            throw IndexOutOfBoundsException("Index $index is out of bounds (${_size}).")
        }
        items[index] = value
    }

    operator fun plus(other: LongArrayList): LongArrayList {
        // Sizes the result's array, then swaps in the concatenation of both live prefixes and sets
        // _size to their sum, so [1, 2] + [3] gives [1, 2, 3].
        return LongArrayList(_size + other._size, false).apply {
            items = this@LongArrayList.items.copyOfRange(0, this@LongArrayList._size) + other.items.copyOfRange(
                0,
                other._size
            )
            _size = this@LongArrayList._size + other._size
        }
    }

    override fun iterator(): Iterator<Long> {
        return object : Iterator<Long> {
            /**
             * Reads items and _size on each call rather than a snapshot, so mutations made during
             * iteration are visible to it.
             */
            private var current = 0

            override fun hasNext(): Boolean {
                return current < _size
            }

            override fun next(): Long {
                return items[current++]
            }
        }
    }

    fun slice(range: IntRange): LongArrayList {
        // An empty range such as 3..2 yields an empty list; otherwise a negative last is rejected
        // before any reads go through get.
        if (range.last - range.first < 0) {
            return LongArrayList(0, false)
        } else if (range.last < 0) {
            throw IllegalArgumentException("Invalid range: $range")
        }

        val result = LongArrayList(range.last - range.first + 1, false)
        for (i in range) {
            result.addImpl(this[i])
        }
        return result
    }

    @JvmOverloads
    fun removeFirst(count: Int = 1) {
        if (count <= 0) {
            return
        }
        // Drops the first count values by copying the rest into a new array sized to the remaining
        // live values.
        items = items.copyOfRange(count, _size)
        _size -= count
    }

    @JvmOverloads
    fun removeLast(count: Int = 1) {
        _size -= count
    }

    fun removeAt(index: Int) {
        // Joins the parts before and after index into a new array one shorter than the live
        // values.
        items = items.copyOfRange(0, index) + items.copyOfRange(index + 1, _size)
        _size--
    }

    fun clear() {
        // Keeps the backing array and its capacity; the old values stay behind as stale slots.
        _size = 0
    }

    private fun addImpl(element: Long): Boolean {
        // Writes with no capacity check, so callers must run ensureCapacity or presize the array
        // first.
        items[_size++] = element
        return true
    }

    private fun ensureCapacity(min: Int) {
        if (items.size < min) {
            // Doubles until min fits, or jumps straight to min from a zero-length array; capacity
            // 16 with min 40 goes to 32 and then 64.
            var newCapacity = if (items.size == 0) min else items.size * 2
            while (newCapacity < min) {
                newCapacity *= 2
            }
            items = items.copyOf(newCapacity)
        }
    }

    fun copy(): LongArrayList {
        return LongArrayList(this)
    }

    fun toLongArray(): LongArray {
        return items.copyOfRange(0, _size)
    }

    fun toList(): List<Long> {
        return List(_size) { items[it] }
    }

    override fun equals(other: Any?): Boolean {
        // The let yields null for a null other and true for a different class, and both differ
        // from false, so only a same-class LongArrayList goes on.
        if (other?.let { this::class != it::class } != false) {
            return false
        }
        other as LongArrayList
        if (isEmpty() && other.isEmpty()) {
            return true
        }
        if (_size != other._size) {
            return false
        }
        for (i in 0 until _size) {
            if (items[i] != other.items[i]) {
                return false
            }
        }
        return true
    }

    override fun toString(): String {
        var string = "["
        this.forEachIndexed { i, v ->
            string += v
            if (i + 1 < _size) {
                string += ", "
            }
        }
        string += "]"
        return string
    }

    override fun hashCode(): Int {
        var result = 0
        for (i in 0 until _size) {
            // Polynomial hash over the live values: [1, 2] gives 17 * 1 + 2 = 19, since
            // Long.hashCode of a small non-negative value equals the value.
            result = 17 * result + this[i].hashCode()
        }

        return result
    }

    fun min(): Long? {
        // Returns null when the list is empty, because min and max run over the live copy only.
        return items.copyOfRange(0, _size).minOrNull()
    }

    fun max(): Long? {
        return items.copyOfRange(0, _size).maxOrNull()
    }

    /**
     * An empty list yields NaN, since the average runs over a zero-length copy.
     */
    fun average() = items.copyOfRange(0, _size).average()

    override fun containsAll(elements: Collection<Long>): Boolean {
        for (element in elements) {
            if (!contains(element)) {
                return false
            }
        }
        return true
    }

    override fun indexOf(element: Long): Int {
        return items.copyOfRange(0, _size).indexOfFirst { it == element }
    }

    override fun lastIndexOf(element: Long): Int {
        return items.copyOfRange(0, _size).indexOfLast { it == element }
    }

    override fun listIterator(): ListIterator<Long> {
        // Iterates a snapshot copy, so later changes to this list do not show through it.
        return toList().listIterator()
    }

    override fun listIterator(index: Int): ListIterator<Long> {
        return toList().listIterator(index)
    }

    override fun subList(fromIndex: Int, toIndex: Int): LongArrayList {
        // Returns an independent copy of fromIndex until toIndex rather than a view backed by this
        // list.
        return slice(fromIndex until toIndex)
    }

    companion object {
        @JvmStatic
        fun longArrayListOf(vararg values: Long): LongArrayList {
            return LongArrayList(values.size, false).apply {
                for (value in values) {
                    addImpl(value)
                }
            }
        }
        @JvmStatic
        fun flatten(collection: Iterable<LongArrayList>): LongArrayList {
            val result = LongArrayList()
            for (element in collection) {
                // Appends each list's live values in turn, growing result from its default
                // capacity as needed.
                result.addAll(element, 0 until element.size)
            }
            return result
        }
    }
}

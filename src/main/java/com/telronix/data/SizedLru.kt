package com.telronix.data

/**
 * A thread-safe LRU cache bounded by a total cost rather than an entry
 * count. Each entry's cost comes from [sizeOf]; the least-recently-used
 * entries are evicted once the total cost exceeds [maxSize].
 */
class SizedLru<K : Any, V : Any>(
    private val maxSize: Int,
    private val sizeOf: (V) -> Int,
) {
    /**
     * Insertion order doubles as recency: the head is least recently used, which is what
     * trimToSize removes first.
     */
    private val map = LinkedHashMap<K, V>()
    private var size = 0

    @Synchronized
    operator fun get(key: K): V? {
        val value = map.remove(key) ?: return null
        map[key] = value // re-append as most-recently used
        return value
    }

    @Synchronized
    fun put(key: K, value: V) {
        val previous = map.remove(key)
        // sizeOf must return the same cost each time for a value, or the running total drifts.
        if (previous != null) size -= sizeOf(previous)
        map[key] = value
        size += sizeOf(value)
        // A single value costing more than maxSize evicts everything, itself included.
        trimToSize(maxSize)
    }

    @Synchronized
    fun evictAll() = trimToSize(-1)

    @Synchronized
    fun size(): Int = size

    @Synchronized
    fun trimToSize(target: Int) {
        val it = map.entries.iterator()
        while (size > target && it.hasNext()) {
            size -= sizeOf(it.next().value)
            it.remove()
        }
    }
}

package com.telronix.platform

import com.telronix.data.SizedLru

/** A thread-safe map that keeps the [max] most recently used entries. */
class LruMap<K : Any, V : Any>(max: Int) {
    private val lru = SizedLru<K, V>(max) { 1 }

    operator fun get(key: K): V? = lru[key]

    operator fun set(key: K, value: V) = lru.put(key, value)
}

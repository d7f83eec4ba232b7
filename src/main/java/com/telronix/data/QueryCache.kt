package com.telronix.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** What a page asked the service for; the key of its answer in [QueryCache]. */
sealed interface QueryKey<out T : Any> {
    data class ChatMedia(val chatId: Long, val query: String = "", val topic: Int = 0) : QueryKey<ChatGrid>
    data class ChatInfo(val chatId: Long) : QueryKey<com.telronix.data.ChatInfo>
    data class Paged(val kind: String, val chatId: Long, val messageId: Long = 0) : QueryKey<Any>
    data class CommentCount(val chatId: Long, val messageId: Long) : QueryKey<Int>
    /** A search's answer is of the asker's type: Nothing lets any be kept under it. */
    data class Search(val query: String, val filters: String) : QueryKey<Nothing>
}

/** Answers kept for a while, so a page shows its last answer at once and asks again when it is old. */
class QueryCache(private val freshMs: Long = FRESH_MS, private val clock: () -> Long = System::currentTimeMillis) {
    class Cached<T>(val data: T, val stale: Boolean)

    private class Entry(val value: Any, val at: Long)

    private val entries = LinkedHashMap<QueryKey<*>, Entry>()
    private val fetching = Mutex()

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T : Any> data(key: QueryKey<T>): T? = entries[key]?.value as T?

    /** The kept answer if it is younger than [maxAgeMs]; stale once older than the fresh time. */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T : Any> peek(key: QueryKey<T>, maxAgeMs: Long): Cached<T>? {
        val entry = entries[key] ?: return null
        val age = clock() - entry.at
        if (age > maxAgeMs) return null
        return Cached(entry.value as T, age > freshMs)
    }

    /** The fresh kept answer, else [load]'s, which is kept. */
    suspend fun <T : Any> fetch(key: QueryKey<T>, load: suspend () -> T): T {
        peek<T>(key, freshMs)?.takeIf { !it.stale }?.let { return it.data }
        val value = load()
        put(key, value)
        return value
    }

    @Synchronized
    fun <T : Any> put(key: QueryKey<T>, value: T) {
        entries.remove(key)
        entries[key] = Entry(value, clock())
        while (entries.size > MAX) entries.remove(entries.keys.first())
    }

    @Synchronized
    fun remove(predicate: (QueryKey<*>) -> Boolean) {
        entries.keys.filter(predicate).forEach { entries.remove(it) }
    }

    /** Changes a kept answer in place, keeping its age; a null change drops it. */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T : Any> update(key: QueryKey<T>, change: (T) -> T?) {
        val entry = entries[key] ?: return
        val changed = change(entry.value as T)
        if (changed == null) entries.remove(key) else entries[key] = Entry(changed, entry.at)
    }

    companion object {
        const val FRESH_MS = 60_000L
        const val MAX = 200
    }
}

/** The cache the pages share, and the queries that fill it. */
object PageQueries {
    val cache = QueryCache()

    /** A chat's first page of videos for [key], read again from the service. */
    suspend fun refreshGrid(key: QueryKey.ChatMedia): ChatGrid {
        val session = Td.awaitAuthorizedSession()
        val page = ChatRepository(session.client).mediaPage(key.chatId, MediaCursors(), key.query, ChatRepository.PAGE, key.topic)
        return ChatGrid.of(page, key.query)
    }
}

/** The values that came within each [windowMs], as lists; an empty window sends nothing. */
fun <T> Flow<T>.batched(windowMs: Long): Flow<List<T>> = channelFlow {
    val lock = Mutex()
    val held = ArrayList<T>()
    val timer = launch {
        while (true) {
            delay(windowMs)
            lock.withLock {
                val out = held.toList().also { held.clear() }
                if (out.isNotEmpty()) send(out)
            }
        }
    }
    collect { lock.withLock { held += it } }
    lock.withLock {
        timer.cancel()
        if (held.isNotEmpty()) send(held.toList().also { held.clear() })
    }
}

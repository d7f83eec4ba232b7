package com.telronix.ui.browse

import com.telronix.data.MediaItem
import com.telronix.data.SettingsStore
import com.telronix.platform.LruMap
import java.util.concurrent.CancellationException

/**
 * Session cache of recent [MediaItem]s keyed by the player resume key, resolving a bare
 * (chatId, messageId) to a full item.
 */
object RecordItems {
    private const val KEEP = 200
    /**
     * Holds at most KEEP entries.
     */
    private val cache = LruMap<String, MediaItem>(KEEP)

    /** The cached item for [key], or null on a cold cache. */
    internal fun peek(key: String): MediaItem? = cache[key]

    /** Retain [item] for later lookups. */
    fun keep(item: MediaItem) {
        cache[SettingsStore.progressKey(item.chatId, item.messageId)] = item
    }

    /**
     * Resolve the item behind a resume key through [source]. A cached item returns
     * immediately; a miss asks [source] and caches a hit. Failures other than
     * cancellation resolve to null.
     */
    internal suspend fun lookup(
        chatId: Long,
        messageId: Long,
        source: HomeSource = TdHomeSource,
    ): MediaItem? {
        val key = SettingsStore.progressKey(chatId, messageId)
        peek(key)?.let { return it }
        val item = try {
            source.mediaItem(chatId, messageId)
        } catch (c: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops; only other failures
            // become null.
            throw c
        } catch (e: Exception) {
            null
        } ?: return null
        cache[key] = item
        return item
    }
}

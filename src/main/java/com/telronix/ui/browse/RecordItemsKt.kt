@file:JvmName("RecordItemsKt")

package com.telronix.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.telronix.data.MediaItem
import com.telronix.data.SettingsStore

/** The full cached [MediaItem] for a resume key, resolving asynchronously on a cold cache. */
@Composable
fun rememberRecordItem(chatId: Long, messageId: Long, fallback: MediaItem): MediaItem {
    val key = SettingsStore.progressKey(chatId, messageId)
    // Start from the cached item or the fallback; replace it once a lookup resolves.
    val base = produceState(initialValue = RecordItems.peek(key) ?: fallback, key) {
        // Rechecks the cache because another lookup may have filled it; a null result keeps the
        // initial item.
        if (RecordItems.peek(key) == null) RecordItems.lookup(chatId, messageId)?.let { value = it }
    }.value
    // The result always carries the fallback's locality.
    return remember(base, fallback.locality) {
        if (base.locality == fallback.locality) base else base.withLocality(fallback.locality)
    }
}

// True when an item carries no artwork info and has a message id to look it up by.
fun lacksArt(item: MediaItem): Boolean =
    item.thumbnailFileId <= 0 && item.miniThumbnail.let { it == null || it.isEmpty() } && item.messageId > 0L

/** [rememberRecordItem], used only when the item itself carries no art. */
@Composable
fun rememberArtItem(item: MediaItem): MediaItem {
    // Items that carry art skip the lookup entirely.
    return if (lacksArt(item)) rememberRecordItem(item.chatId, item.messageId, item) else item
}

package com.telronix.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.telronix.data.MediaItem
import com.telronix.data.PageQueries
import com.telronix.data.PostComments
import com.telronix.data.QueryKey
import com.telronix.data.Td

/** Comment count for [item], 0 until loaded. */
@Composable
fun rememberCommentCount(item: MediaItem): Int {
    val key = QueryKey.CommentCount(item.chatId, item.messageId)
    val cached = PageQueries.cache.data<Int>(key)
    // Keyed by chat and message id so a new item restarts the load; reading the cache
    // synchronously first avoids showing 0 briefly.
    val count by produceState<Int>(initialValue = cached ?: 0, item.chatId, item.messageId) {
        // Cached count is kept for 10 minutes; a fresh entry skips the network fetch.
        val kept = PageQueries.cache.peek<Int>(key, 600_000L)
        kept?.let {
            value = it.data
            // A stale entry stays visible while the refetch runs.
            if (!it.stale) return@produceState
        }
        val session = Td.awaitConnectedSessionOrNull() ?: return@produceState
        // If the fetch fails, the stale value is kept, or 0 if none.
        value = runCatching {
            PageQueries.cache.fetch<Int>(key) {
                PostComments.count(session.client, item.chatId, item.messageId)
            }
        }.getOrElse { kept?.data ?: 0 }
    }
    return count
}

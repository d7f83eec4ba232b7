package com.telronix.ui.browse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaItem
import com.telronix.data.PageQueries
import com.telronix.data.PostComments
import com.telronix.data.QueryKey
import com.telronix.data.Td
import com.telronix.ui.components.LoadMoreAhead
import com.telronix.ui.components.PageFoot
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone

/** Comment count for [item], 0 until loaded. */
@Composable
fun rememberCommentCount(item: MediaItem): Int {
    val key = QueryKey.CommentCount(item.chatId, item.messageId)
    val cached = PageQueries.cache.data<Int>(key)
    // Keyed by chat and message id so a new item restarts the load; reading the cache
    // synchronously first avoids showing 0 briefly.
    val count by produceState<Int>(initialValue = cached ?: 0, item.chatId, item.messageId) {
        // The state outlives a key change, so the new item's count is not shown as the old one's.
        value = cached ?: 0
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

/**
 * A channel post's comments on its detail page: their count, when it has any, opening the videos
 * posted in them, paged as the row scrolls, each through [onOpenItem]; a refusal shows as a note.
 */
@Composable
internal fun CommentVideos(item: MediaItem, onOpenItem: ((MediaItem) -> Unit)?) {
    val count = rememberCommentCount(item)
    if (count == 0 || onOpenItem == null) return
    val s = LocalStrings.current
    var open by rememberSaveable(item.id) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        CopyChip(s.detailComments(count), open, { open = !open })
        if (open) {
            val scope = rememberCoroutineScope()
            val comments = remember(item.id) { PagedVideos.comments(scope, item.chatId, item.messageId) }
            val state by comments.state.collectAsState()
            val list = rememberLazyListState()
            // The row comes once the first page is in: a lazy row that starts empty can stay so.
            if (state.items.isNotEmpty()) LazyRow(state = list, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                items(state.items, key = { it.id }) { video -> VideoTile(video, null, Modifier.width(200.dp).clickable { onOpenItem(video) }) }
            }
            LoadMoreAhead(list, !state.done && !state.loading, onLoadMore = comments::loadMore)
            // A refusal ends the list (done), so it has no retry.
            if (state.done) state.failure?.let { DetailNote(it) }
            else PageFoot(state.loading, state.failure, comments::loadMore) { Text(s.commonLoading, color = Tone.muted) }
        }
    }
}

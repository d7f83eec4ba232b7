package com.telronix.ui.browse

import com.telronix.data.ChatSummary
import com.telronix.data.FeedLane
import com.telronix.data.MediaCursors
import com.telronix.data.MediaItem
import com.telronix.data.MediaPage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/** The media and chat reads that the browse screens depend on. */
interface HomeSource {
    /**
     * Must be implemented. The default chatMediaPage and chatMediaRead build on it, and they treat
     * its result as the whole chat.
     */
    suspend fun chatMedia(chatId: Long): List<MediaItem>

    /** [chatMedia], flagged with whether it held the chat's last page. The default assumes so. */
    suspend fun chatMediaPage(chatId: Long): Pair<List<MediaItem>, Boolean> =
        chatMedia(chatId) to true

    /** One read of a chat: what it holds plus, once it holds the chat's end, the [FeedLane] to
     *  persist. The default derives the lane from the items already read, anchored at their
     *  oldest date. */
    suspend fun chatMediaRead(chatId: Long): Pair<List<MediaItem>, FeedLane?> {
        val (items, endSeen) = chatMediaPage(chatId)
        // A lane is built only once the chat's end was seen. A partial read returns null, so
        // nothing is persisted for it.
        val lane = if (endSeen)
            // The anchor is the oldest item's date. minOfOrNull gives null on an empty read, so a
            // chat with no media still gets a lane that has seenEnd set but no anchor.
            FeedLane(chatId, anchorRecentDate = items.minOfOrNull { it.date }, seenEnd = true)
        else null
        return items to lane
    }

    /** One page walked backward from [cursors]. The default answers "nothing more". */
    suspend fun chatMediaFrom(chatId: Long, cursors: MediaCursors?): MediaPage =
        MediaPage(items = emptyList(), cursors = cursors ?: MediaCursors(), endReached = true)

    suspend fun recentMedia(): List<MediaItem>
    suspend fun mediaItem(chatId: Long, messageId: Long): MediaItem?

    /** Whether every byte of [item] is on disk. The default trusts the item's indexed flag. */
    suspend fun wholeOnDevice(item: MediaItem): Boolean = item.onDevice

    /** The chats that were just updated. Default: an empty flow. */
    fun changedChats(): Flow<Set<Long>> = emptyFlow()

    /** Follows [chatId]'s newest messages so fresh media arrives through [changedChats].
     *  Returns the releaser; the default has nothing to hold and returns null. */
    suspend fun follow(chatId: Long): AutoCloseable? = null

    /** The media to show for [messageId] in [chatId]. Empty by default. */
    suspend fun showMedia(chatId: Long, messageId: Long, query: String): List<MediaItem> =
        emptyList()

    /** Summaries of the chats in [ids]. Empty by default. */
    suspend fun chatSummaries(ids: Collection<Long>): List<ChatSummary> =
        emptyList()
}

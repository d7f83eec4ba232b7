package com.telronix.ui.browse

import com.telronix.data.FeedLane
import com.telronix.data.FeedMerge
import com.telronix.data.MediaCursors
import com.telronix.data.MediaItem
import com.telronix.data.MediaPage

/**
 * The chat widget's read chain. Reads pages for one chat, advancing its lane,
 * until the lane is done, enough items are collected, or the read cap is hit.
 */
object HomeReads {
    /** Per-chat cap on reads while hunting for items. */
    const val HOME_PAGES = 4

    /** The item count the chain fills toward. */
    const val CHAT_PAGE = 20

    suspend fun read(
        chatId: Long,
        page: suspend (MediaCursors) -> MediaPage,
    ): Pair<List<MediaItem>, FeedLane> {
        var lane = FeedLane(chatId)
        val got = ArrayList<MediaItem>()
        repeat(HOME_PAGES) {
            val p = page(lane.cursors)
            got += p.items
            // single() throws unless advance returns exactly one lane for the one passed in.
            lane = FeedMerge.advance(listOf(lane), chatId, p).single()
            // The last page is kept whole, so pages of 15 stop after two reads with 30 items.
            if (lane.done || got.size >= CHAT_PAGE) return got to lane
        }
        return got to lane
    }
}

package com.telronix.data

/** Whether a file is on this device: whole, in part, or not at all. */
enum class LocalFileAvailability { Complete, Partial, None }

/**
 * One chat's place in a merged feed of several chats: where its next page starts, the date of the
 * oldest item read so far ([anchorRecentDate], unix seconds), and whether its end was seen.
 */
data class FeedLane(
    val chatId: Long,
    val anchorRecentDate: Int? = null,
    val seenEnd: Boolean = false,
    val cursors: MediaCursors = MediaCursors(),
) {
    val done: Boolean get() = seenEnd || cursors.allDone
}

/** Merging the newest videos of several chats, page by page, into one feed ordered by date. */
object FeedMerge {
    /** [chatId]'s lane moved on by [page]. */
    fun advance(lanes: List<FeedLane>, chatId: Long, page: MediaPage): List<FeedLane> = lanes.map { lane ->
        if (lane.chatId != chatId) lane else lane.copy(
            anchorRecentDate = (listOfNotNull(lane.anchorRecentDate) + page.items.map { it.date }).minOrNull(),
            seenEnd = page.endReached,
            cursors = page.cursors,
        )
    }

    /**
     * The date from which the merged feed is complete: every unfinished lane has read back at
     * least that far. Null when a lane has read nothing yet; Int.MIN_VALUE when every lane is done.
     */
    fun horizon(lanes: List<FeedLane>): Int? {
        val open = lanes.filterNot { it.done }
        if (open.isEmpty()) return Int.MIN_VALUE
        if (open.any { it.anchorRecentDate == null }) return null
        return open.maxOf { it.anchorRecentDate!! }
    }

    /** The items the feed can show in order: those no unread page could still come before. */
    fun settled(items: List<MediaItem>, lanes: List<FeedLane>): List<MediaItem> {
        val from = horizon(lanes) ?: return emptyList()
        return items.filter { it.date >= from }.sortedByDescending { it.date }
    }

    /** The lane to read next: one that has read nothing, else the one whose oldest item is newest. */
    fun next(lanes: List<FeedLane>): FeedLane? {
        val open = lanes.filterNot { it.done }
        return open.firstOrNull { it.anchorRecentDate == null } ?: open.maxByOrNull { it.anchorRecentDate!! }
    }
}

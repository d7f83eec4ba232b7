package com.telronix.ui.browse

import com.telronix.data.SettingsStore
import com.telronix.i18n.L

/** One "…still more to search" line, in the user's current locale. */
val STILL_MORE_TO_SEARCH: String get() = L.browseStillMoreToSearch

/** First-load hint, locale-aware. */
val FIRST_LOAD_TIP: String get() = L.browseFirstLoadTip

/**
 * Sizes are shown in the message only when they actually bound the search.
 */
fun noVideosWithin(minBytes: Long, maxBytes: Long): String {
    // A maximum of 0 (none) or of 8 GiB or more counts as no upper limit, so no "up to" size appears.
    val upTo = maxBytes in 1 until 8L * 1024 * 1024 * 1024
    val from = minBytes > 0
    return when {
        from && upTo -> L.browseNoVideosBetween(
            L.messages.formatter.sizeLimit(minBytes),
            L.messages.formatter.sizeLimit(maxBytes)
        )
        from -> L.browseNoVideosFrom(L.messages.formatter.sizeLimit(minBytes))
        upTo -> L.browseNoVideosUpTo(L.messages.formatter.sizeLimit(maxBytes))
        else -> L.browseNoPlayableVideos
    }
}

/**
 * Adapts this store to the topic memory that the media list expects.
 */
fun SettingsStore.topicMemory(): MediaListViewModel.TopicMemory =
    object : MediaListViewModel.TopicMemory {
        override suspend fun chosen(chatId: Long): Int? = chosenTopic(chatId)
        override suspend fun remember(chatId: Long, topicId: Int) = rememberTopic(chatId, topicId)
    }

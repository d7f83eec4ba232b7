package com.telronix.ui.browse

import com.telronix.data.HomeRow
import com.telronix.i18n.Messages

// Fixed rows take their title from the messages; chat rows carry their own.
internal fun homeRowTitle(row: HomeRow, s: Messages): String = when (row) {
    is HomeRow.Continue -> s.homeRowContinue
    is HomeRow.WatchLater -> s.homeRowWatchLater
    is HomeRow.NewEpisodes -> s.homeRowNewEpisodes
    is HomeRow.Chat -> row.title
    is HomeRow.Recent -> if (row.starredOnly) s.homeRowRecent else s.homeRowRecentAll
}

/** True once the row's load has resolved; the fixed rows always count as loaded. */
internal val HomeRow.isLoaded: Boolean get() = when (this) {
    is HomeRow.Continue, is HomeRow.WatchLater, is HomeRow.NewEpisodes -> true
    is HomeRow.Chat -> loaded
    is HomeRow.Recent -> loaded
}

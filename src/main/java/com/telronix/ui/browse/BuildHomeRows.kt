package com.telronix.ui.browse

import androidx.compose.runtime.State
import com.telronix.data.ChatSummary
import com.telronix.data.HomeLayout
import com.telronix.data.HomeRow
import com.telronix.data.HomeRows
import com.telronix.data.MediaItem
import com.telronix.data.NewEpisode
import com.telronix.data.ResumeRecord
import com.telronix.data.WatchLaterRecord

/**
 * Builds the Home rows via [HomeRows] from the current resume points, chats,
 * loaded videos, watch-later entries and the current values of [partial] and [fresh].
 */
@Suppress("LongParameterList")
internal fun buildHomeRows(
    continueWatching: List<ResumeRecord>,
    home: List<ChatSummary>,
    loaded: Map<Long, List<MediaItem>>,
    recent: List<MediaItem>,
    watchLater: List<WatchLaterRecord>,
    recentMinStarred: Int,
    favourites: Set<Long>,
    autoFill: Boolean,
    chatsPending: Boolean,
    layout: HomeLayout,
    recentFrom: List<Long>,
    noneChosen: Boolean,
    partial: State<Set<Long>>,
    fresh: State<List<NewEpisode>>,
): List<HomeRow> = HomeRows.build(
    continueWatching,
    home,
    loaded,
    recent,
    partial.value,
    watchLater,
    fresh.value,
    recentMinStarred,
    favourites,
    autoFill,
    chatsPending,
    layout,
    recentFrom,
    noneChosen,
)

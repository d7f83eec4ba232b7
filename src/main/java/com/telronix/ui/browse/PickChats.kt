package com.telronix.ui.browse

import com.telronix.data.ChatSummary
import com.telronix.data.HomeLayout
import com.telronix.data.HomeRows
import com.telronix.data.MediaItem

/**
 * Picks the chats for the home rows, and the ids of the chosen chats
 * (null when [chosen] is off).
 *
 * With [autoPick] the home chats come from [HomeRows.homeChats]; with
 * [chosen] they are the chosen chats followed by the favourite ones,
 * unique by id; otherwise only the favourite ones. The list held by
 * [homeMemo] is reused when it is equal to the picked one.
 */
internal fun pickRows(
    layout: HomeLayout,
    chosen: Boolean,
    chats: List<ChatSummary>,
    favourites: Set<Long>,
    addedIds: Set<Long>,
    autoPick: Boolean,
    recent: List<MediaItem>?,
    homeMemo: HomeChatsMemo,
): Pair<List<ChatSummary>, List<Long>?> {
    val followed =
        if (!layout.starredRows && !(layout.needsRecent && !chosen)) {
            emptyList()
        } else {
            HomeRows.favouriteChats(chats, favourites)
        }
    val addons = if (chosen) HomeLayout.chosenChats(chats, addedIds) else emptyList()
    val source: List<ChatSummary> =
        when {
            autoPick ->
                HomeRows.homeChats(chats, favourites, recent.orEmpty())

            chosen ->
                (addons + followed).distinctBy { it.id }

            else ->
                followed
        }
    // An equal stored list is returned instead, keeping its identity when content is unchanged.
    return (homeMemo.home?.takeIf { it == source } ?: source) to
        if (chosen) addons.map { it.id } else null
}

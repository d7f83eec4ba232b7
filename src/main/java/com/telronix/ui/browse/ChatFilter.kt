package com.telronix.ui.browse

import androidx.compose.ui.graphics.vector.ImageVector
import com.telronix.i18n.L
import com.telronix.ui.icons.TmIcons

/** A predefined tab filter of the chat list. */
enum class ChatFilter(val icon: ImageVector) {
    All(TmIcons.chats),
    Unread(TmIcons.unread),
    Channels(TmIcons.channel),
    Groups(TmIcons.group),
    People(TmIcons.person),
    Archived(TmIcons.archive);

    /**
     * A getter, so each access reads the current L string instead of one captured at enum
     * creation.
     */
    val label: String get() = when (this) {
        All -> L.browseFilterAll
        Unread -> L.browseFilterUnread
        Channels -> L.browseFilterChannels
        Groups -> L.browseFilterGroups
        People -> L.browseFilterPeople
        Archived -> L.browseFilterArchived
    }

    /** Empty-state mark: a dedicated icon for "All" and "Unread", otherwise
     *  the filter's own icon. */
    val emptyIcon: ImageVector get() = when (this) {
        All -> TmIcons.chatsMany
        Unread -> TmIcons.chatsDone
        else -> icon
    }

    companion object {
        /**
         * Unknown or outdated names fall back to All rather than throwing.
         */
        fun decode(name: String): ChatFilter =
            entries.firstOrNull { it.name == name } ?: All
    }
}

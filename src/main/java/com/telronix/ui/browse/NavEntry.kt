package com.telronix.ui.browse

/** One nav row: a regular [Section] or the [Downloads] page. */
sealed interface NavEntry {
    data class Section(val section: BrowseSection) : NavEntry
    /**
     * Downloads carries no section, so a single object suffices.
     */
    data object Downloads : NavEntry

    /** The search across chats, above the groups. */
    data object Search : NavEntry
}

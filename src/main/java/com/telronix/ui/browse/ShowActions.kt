package com.telronix.ui.browse

import com.telronix.data.ShowMarks

/**
 * Per-show extras for the browse grid: user-data management (watch-later and
 * the series marks) and the chat room. A caller with no user data can pass
 * nothing and rely on the defaults.
 */
class ShowActions(
    /** Whether this show is in the watch-later list (null = unknown). */
    val watchLater: Boolean? = null,
    val onWatchLater: (Boolean) -> Unit = {},
    /** Apply a series mark (null = no marks action). */
    val onMark: ((ShowMarks.Choice) -> Unit)? = null,
    /** Open this show's chat (null = no chat action). */
    val onOpenChat: (() -> Unit)? = null,
    /** Short tab label for the chat room. */
    val chatTitle: String = "",
)

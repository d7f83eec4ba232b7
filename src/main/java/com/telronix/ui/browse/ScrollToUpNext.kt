package com.telronix.ui.browse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

// Land the cursor on the first unwatched episode: scroll it into view, wait a
// frame for the layout to settle, then focus its row.
internal suspend fun scrollToUpNext(
    list: LazyListState,
    upNextAt: Int,
    upNextFocus: FocusRequester,
) {
    // Item index is upNextAt + 1, at least 1: upNextAt 3 scrolls to item 4.
    list.scrollToItem((upNextAt + 1).coerceAtLeast(1))
    withFrameNanos { }
    // A failed focus request is dropped instead of ending the coroutine.
    runCatching { upNextFocus.requestFocus() }
}

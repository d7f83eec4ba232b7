package com.telronix.ui.browse

import androidx.compose.ui.focus.FocusRequester
import com.telronix.data.Bookmark
import com.telronix.data.MediaItem
import com.telronix.data.WatchPoint
import com.telronix.online.MetaExtras
import com.telronix.online.MetaInfo
import com.telronix.ui.components.BackdropSource
import com.telronix.ui.online.MetaState

/** Everything a detail page's sub-pages need, gathered once so they don't take a dozen parameters each.
 *  `copyStarted` tells whether fetching the given copy was started. */
internal class DetailPage(
    val item: MediaItem,
    val chatTitle: String,
    val watched: WatchPoint?,
    val finished: Boolean,
    val rows: List<DetailRow>,
    val meta: MetaInfo?,
    val extras: MetaExtras?,
    val source: BackdropSource,
    val firstAction: FocusRequester?,
    val onOpenItem: ((MediaItem) -> Unit)?,
    val bookmarks: List<Bookmark>,
    val onOpenBookmark: ((Bookmark) -> Unit)?,
    val onPickCopy: ((MediaItem) -> Unit)?,
    val copyStarted: (MediaItem) -> Boolean,
    val metaState: MetaState<MetaInfo>,
    val extrasState: MetaState<MetaExtras>,
)

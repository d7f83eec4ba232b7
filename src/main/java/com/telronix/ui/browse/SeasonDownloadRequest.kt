package com.telronix.ui.browse

import com.telronix.data.MediaItem

// Resolves which copies of a season to download, given which are already held.
fun interface SeasonDownloadRequest {
    /**
     * Copies are resolved on each call, against the holdings at that time.
     */
    fun copies(held: (MediaItem) -> Boolean): List<MediaItem>
}

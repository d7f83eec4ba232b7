package com.telronix.ui.browse

import com.telronix.data.ChatSummary
import com.telronix.data.HomeCache
import com.telronix.data.MediaItem

// Bundles the restored parts into a snapshot stamped with the current time.
internal class RestoreSnapshot {
    /**
     * The timestamp is taken at bundling, not when the parts were loaded, so it marks the restore
     * moment.
     */
    suspend operator fun invoke(
        loaded: Map<Long, List<MediaItem>>,
        recent: List<MediaItem>,
        partial: Set<Long>,
        art: Map<String, MediaItem>,
        own: List<ChatSummary>,
    ): HomeCache.Snapshot = HomeCache.Snapshot(
        loaded,
        recent,
        partial,
        art,
        System.currentTimeMillis(),
        own,
    )
}

/*
 * Packs restored home parts into a HomeCache.Snapshot stamped with the current time; separately,
 * after a pause, saves a non-empty snapshot to HomeCache within the disk context.
 */
package com.telronix.ui.browse

import com.telronix.data.ChatSummary
import com.telronix.data.HomeCache
import com.telronix.data.MediaItem
import com.telronix.ui.theme.Motion
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Bundles the restored parts into a snapshot stamped with the current time.
internal class RestoreSnapshot {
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

internal suspend fun HomeViewModel.restoreSnapshot(snapshot: HomeCache.Snapshot) {
    // On television the save waits 8 seconds, elsewhere 1.5 seconds.
    delay(if (Motion.television) 8_000L else 1_500L)
    // An empty snapshot is not saved.
    if (snapshot.isEmpty()) return
    withContext(disk) { HomeCache.save(snapshot) }
}

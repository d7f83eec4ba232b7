package com.telronix.ui.browse

import com.telronix.data.HomeCache
import com.telronix.ui.theme.Motion
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun HomeViewModel.restoreSnapshot(snapshot: HomeCache.Snapshot) {
    delay(if (Motion.television) 8_000L else 1_500L)
    if (snapshot.isEmpty()) return
    withContext(disk) { HomeCache.save(snapshot) }
}

package com.telronix.data

import com.telronix.platform.Background
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch

/** Fetching a video's file on a sign that it will be played, so the player finds it on the device. */
object PlaybackWarmup {
    /** Whether a press or a resting hover or focus starts the fetch. */
    @Volatile
    var onIntent: Boolean = true

    private val warmed = ConcurrentHashMap.newKeySet<Int>()

    /** Starts fetching [item]'s file through TDLib, once; a failed fetch may start again. */
    fun warm(item: MediaItem) {
        if (item.fileId <= 0 || item.onDevice || !warmed.add(item.fileId)) return
        Background.scope.launch {
            runCatching { Thumbnails.downloadThumbnail(item.fileId) }.onFailure { warmed.remove(item.fileId) }
        }
    }
}

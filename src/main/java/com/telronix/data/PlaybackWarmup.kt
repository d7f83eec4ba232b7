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

    /** Starts fetching [item]'s file (its picked quality's, see [QualityWish]) through TDLib, once; a failed fetch may start again. */
    fun warm(item: MediaItem) {
        val id = QualityWish.fileOf(item)
        if (id <= 0 || item.onDevice || !warmed.add(id)) return
        Background.scope.launch {
            runCatching { Thumbnails.downloadThumbnail(id) }.onFailure { warmed.remove(id) }
        }
    }
}

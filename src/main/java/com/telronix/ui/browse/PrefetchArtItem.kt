package com.telronix.ui.browse

import com.telronix.data.MediaItem
import com.telronix.data.VideoCorrections
import com.telronix.online.MetaResult
import com.telronix.online.OnlineMetadata
import com.telronix.ui.online.prefetchTitleLogo
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Warm one upcoming title's metadata and poster once the model is idle, plus
 * its title logo when [logo] is set. Holds a permit of [gate] throughout.
 */
internal suspend fun prefetchArtItem(
    gate: Semaphore,
    model: HomeViewModel,
    item: MediaItem,
    metadata: OnlineMetadata,
    logo: Boolean,
    show: Boolean,
) = gate.withPermit {
    model.untilIdle()
    val query = VideoCorrections.queryOf(item)
        ?.let { raw -> if (show) raw.showOnly() else raw }
        ?: return@withPermit
    // A cached Found result avoids calling lookup; any other cached result still triggers one.
    val stale = metadata.peek(query) as? MetaResult.Found
    val info = stale?.info
        ?: (metadata.lookup(query) as? MetaResult.Found)?.info
        ?: return@withPermit
    // Only a fresh lookup fetches the poster; a cached hit skips it. Image failures are ignored.
    if (stale == null) info.posterUrl?.let { url -> runCatching { metadata.image(url) } }
    if (logo) prefetchTitleLogo(info)
}

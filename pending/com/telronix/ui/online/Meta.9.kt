package com.telronix.ui.online

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.telronix.data.MediaItem
import com.telronix.data.Thumbnails
import com.telronix.data.VideoCorrections
import com.telronix.online.MetaInfo
import com.telronix.online.MetaQuery
import com.telronix.online.MetaResult
import com.telronix.online.OnlineMetadata
import com.telronix.ui.components.prefetchBackdrop
import com.telronix.ui.theme.Motion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prefetches the wide backdrops of the cards ahead of the focused one,
 * resolving each card's metadata for its wide URL. With light thumbnails or
 * on TV it warms the next card only.
 */
@Composable
private fun PrefetchBackdrops(
    items: List<Pair<MediaItem, Boolean>>,
    current: Int,
) {
    if (items.size < 2) return
    // Keyed on items and focus, so moving focus cancels the pending prefetch and starts anew.
    LaunchedEffect(items, current) {
        // One step ahead with light thumbnails or on TV, two otherwise.
        val cards = if (Thumbnails.light || Motion.television) 1 else 2
        // Capped at size - 1 so the focused card itself is never fetched again; with 2 items only
        // one card is ahead.
        val ahead = minOf(cards, items.size - 1)
        for (step in 1..ahead) {
            // Indices wrap past the end, so with 5 items and current 4 the next card is index 0; a
            // negative current counts as 0.
            val (item, showOnly) = items[(current.coerceAtLeast(0) + step) % items.size]
            prefetchBackdrop(metaFor(item, showOnly)?.wideUrl, item.thumbnailFileId)
        }
    }
}

/**
 * Metadata for a media item: the cached result if there is one, otherwise a
 * lookup on the IO dispatcher whose failures yield null. A correction's title
 * and poster pick shape the query; [showOnly] restricts it to shows.
 */
private suspend fun metaFor(dir: MediaItem, showOnly: Boolean): MetaInfo? {
    val meta = OnlineMetadata.current ?: return null
    if (!meta.settings.value.enabled) return null
    val correction = VideoCorrections.state.value[dir.id]
    // A corrected title replaces both the parsed name and the caption.
    val correctedTitle = correction?.title
    var query = MetaQuery.of(correctedTitle ?: dir.nameForParsing, if (correctedTitle != null) null else dir.caption)
        .let { q ->
            correction?.pick?.forcing(q, correctedTitle ?: dir.title) ?: q
        }
    if (showOnly) {
        query = query?.showOnly()
    }
    // A null query at either step means no metadata.
    val resolved = query ?: return null

    (meta.peek(resolved) as? MetaResult.Found)?.info?.let { return it }

    val found = withContext(Dispatchers.IO) {
        runCatching { meta.lookup(resolved) }.getOrNull()
    }
    return (found as? MetaResult.Found)?.info
}

/** Resolves the item's metadata and prefetches its title logo. */
suspend fun prefetchTitleLogo(item: MediaItem, showOnly: Boolean) {
    metaFor(item, showOnly)?.let { prefetchTitleLogo(it) }
}

package com.telronix.ui.online

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import com.telronix.data.MediaItem
import com.telronix.data.Thumbnails
import com.telronix.online.MetaInfo
import com.telronix.online.OnlineMetadata
import com.telronix.ui.theme.Tone

// This file shows one part of the top-level declarations in Meta.kt. It covers the cached
// title logo lookup, the title logo image view, and the prefetching of title logos for a list.
// Used here, declared in other parts:
//   @Composable private fun LogoImage(picture: ImageBitmap, tint: ColorFilter?, maxWidth: Dp, maxHeight: Dp, alignment: Alignment)
//   @Composable private fun PrefetchBackdrops(items: List<Pair<MediaItem, Boolean>>, current: Int)
//   suspend fun prefetchTitleLogo(item: MediaItem, showOnly: Boolean)

/**
 * A cached title-logo lookup for icon overlays.
 * null unless the feature is on and the cache already holds both the logo bitmap and
 * [LogoTone]'s bright/dark read for its URL.
 */
@Composable
fun rememberCachedTitleLogo(meta: MetaInfo?): TitleLogo? {
    val online = OnlineMetadata.current ?: return null
    val settings = online.settings.collectAsState().value
    // The cache peek is not observed, so a logo cached later only shows once meta or the enabled
    // flag changes.
    return remember(meta, settings.enabled) {
        val url = if (meta == null || !settings.enabled) null else online.peekLogo(meta)?.url
        val picture = url?.let { Thumbnails.peekOnline(it, 500) }
        val bright = url?.let { LogoTone.known(it) }
        if (picture == null || bright == null) null else TitleLogo(picture, bright)
    }
}

/**
 * A cached title logo as an icon overlay. No fetching here — callers gate on
 * [rememberCachedTitleLogo] or [PrefetchTitleLogos]. A bright logo is tinted with the text
 * color on a light background.
 */
@Composable
fun TitleLogoImage(
    logo: TitleLogo,
    maxWidth: Dp,
    maxHeight: Dp,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.BottomStart
) {
    val isLight = Tone.background.luminance() > 0.5f
    val tint = if (isLight && logo.bright) ColorFilter.tint(Tone.text) else null
    Box(modifier = modifier) { LogoImage(logo.picture, tint, maxWidth, maxHeight, alignment) }
}

/**
 * Prefetches title logos for a list of items, starting at [from] and wrapping around the list.
 * Also prefetches the backdrops. Nothing is fetched when the feature is off.
 */
@Composable
fun PrefetchTitleLogos(items: List<Pair<MediaItem, Boolean>>, from: Int = 0) {
    // This runs before the early returns, so backdrops are prefetched even without online metadata
    // or with the feature off.
    PrefetchBackdrops(items, from)
    val online = OnlineMetadata.current ?: return
    val settings = online.settings.collectAsState().value
    if (!settings.enabled || items.isEmpty()) return
    // from is read once when the effect starts, so changing it alone never restarts the loop; only
    // a new items list does.
    val start = rememberUpdatedState(from)
    LaunchedEffect(items) {
        // The empty-list return above keeps the upper bound at zero or more; coerceIn would throw
        // otherwise. With 5 items and from = 3, logos are fetched for items 3, 4, 0, 1, 2.
        val base = start.value.coerceIn(0, items.size - 1)
        for (step in items.indices) {
            val (item, show) = items[(base + step) % items.size]
            prefetchTitleLogo(item, show)
        }
    }
}

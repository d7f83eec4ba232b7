package com.telronix.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale

import com.telronix.data.Thumbnails
import com.telronix.online.OnlineMetadata
import com.telronix.ui.online.MetaPicture
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.tileFootScrim

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val POSTER_WIDTH = 342 // pixel size the poster is peeked and requested at

/**
 * Poster art: the Telegram thumbnail (full, else the decoded mini-thumbnail,
 * else a generated cover) with the online poster drawn over it. Promo covers
 * never show their thumbnail art.
 */
@Composable
fun PosterArt(
    miniThumbnail: ByteArray?,
    thumbnailFileId: Int,
    cover: Cover,
    posterUrl: String?,
    modifier: Modifier = Modifier,
    compactCover: Boolean = false,
    showCoverTitle: Boolean = true,
    posterPending: Boolean = false,
) {
    // Keyed on the file id, so a different file starts from a fresh peek rather than keeping the
    // previous bitmap.
    var full by remember(thumbnailFileId) { mutableStateOf(Thumbnails.peekFull(thumbnailFileId)) }
    val promo = rememberIsPromoCover(miniThumbnail)
    // The decoded mini-thumbnail, or NoPreview when there is none to show.
    var mini by remember { mutableStateOf<Any?>(if (miniThumbnail != null && miniThumbnail.isNotEmpty()) null else NoPreview) }
    // Identity of the `mini` bitmap, so decoding runs once per thumbnail and
    // only when those bytes actually change.
    val miniSource = remember { PreviewSource() }
    LaunchedEffect(miniThumbnail, promo) {
        val bytes = miniThumbnail
        if (bytes != null && bytes.isNotEmpty() && !promo) {
            // Re-decode only when the thumbnail bytes actually change, and not
            // once the full thumbnail is there.
            if ((mini == null || mini == NoPreview || miniSource.bytes?.contentEquals(bytes) != true) && full == null) {
                val bitmap = withContext(Dispatchers.Default) { Thumbnails.mini(bytes) }
                miniSource.bytes = bytes
                // A failed decode becomes NoPreview, which FadeOver draws as the generated cover
                // since it is not an ImageBitmap.
                mini = bitmap ?: NoPreview
            }
        } else {
            mini = NoPreview
        }
    }
    val tv = Motion.television
    // Set once the online poster fails to load.
    var posterFailed by remember(posterUrl) { mutableStateOf(false) }
    // Fetch the full Telegram thumbnail only when no online poster is on the way.
    LaunchedEffect(thumbnailFileId, posterUrl, posterPending, posterFailed, promo) {
        // Nothing to fetch once the full thumbnail is in, and promo covers never draw it.
        if (full != null || promo) return@LaunchedEffect
        val online = OnlineMetadata.current
        // posterFailed is an effect key, so a failed poster reruns this block and falls through to
        // the thumbnail fetch instead of deferring again.
        val deferToPoster = tv && online != null && !posterFailed &&
            (posterUrl != null || posterPending)
        if (!deferToPoster) {
            // An online poster image that is already available needs no thumbnail.
            val posterRendered = posterUrl != null && online != null &&
                withContext(Dispatchers.IO) { online.hasImage(posterUrl) }
            if (!posterRendered) full = Thumbnails.full(thumbnailFileId)
        }
    }
    val picture: Any? = when {
        // Promo wins over any full thumbnail already loaded.
        promo -> NoPreview
        full != null -> full
        else -> mini
    }
    // On Television: true once the online poster covers the art, and from the
    // start when the poster is already in the sharp cache.
    var covered by remember(posterUrl) {
        mutableStateOf(tv && posterUrl != null && Thumbnails.peekSharp(posterUrl, POSTER_WIDTH, POSTER_WIDTH) != null)
    }
    // The surface fill is dropped once the poster covers the art.
    Box(modifier = if (covered) modifier else modifier.background(Tone.surface)) {
        if (picture != null && !covered) {
            FadeOver(picture, Modifier.fillMaxSize()) { shown ->
                if (shown !is ImageBitmap) {
                    GeneratedCover(cover, Modifier.fillMaxSize(), compactCover, showCoverTitle)
                } else if (shown.height >= shown.width) {
                    Image(shown, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop, filterQuality = Thumbnails.drawFilter)
                } else {
                    WidePicture(shown)
                }
            }
        }
        // Only Television reports reveal and failure. Elsewhere covered stays false, so the art
        // keeps drawing under the poster.
        val onReveal = if (tv) ({ covered = true }) else null
        val onFailed = if (tv) ({ posterFailed = true }) else null
        MetaPicture(posterUrl, Modifier.fillMaxSize(), maxWidth = POSTER_WIDTH, onShown = onReveal, onFailed = onFailed)
    }
}

/** A landscape picture, cropped to fill, under the tile foot scrim. */
@Composable
private fun WidePicture(picture: ImageBitmap) {
    Box(Modifier.fillMaxSize()) {
        Image(picture, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop, filterQuality = Thumbnails.drawFilter)
        Box(Modifier.fillMaxSize().tileFootScrim())
    }
}

/**
 * Private and memberless, so nothing outside this file can use it.
 */
private object NoPreview

/** The mini thumbnail bytes last decoded, so the same bytes aren't decoded again. */
private class PreviewSource {
    var bytes: ByteArray? = null
}

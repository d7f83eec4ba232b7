package com.telronix.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp

import com.telronix.data.PerfLog
import com.telronix.data.Thumbnails
import com.telronix.online.MetaImageSize
import com.telronix.online.OnlineMetadata
import com.telronix.ui.theme.Motion

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Blur applied to the low-resolution stand-in. */
val STAND_IN_BLUR = 18.dp

/** Width the small online copy is fetched at. */
const val TINY_WIDTH = 160

/** Last drawn backdrop width, used to size prefetches made outside composition. */
@Volatile
var edgeDrawnWidth = 0

private const val ONLINE_WIDTH = 1280
private const val POSTER_WIDTH = 780
private const val WIDTH_STEP = 320

/** Narrowest image that is drawn sharp instead of as a blurred stand-in. */
const val SHARP_MIN_WIDTH = 480

/** Full-bleed backdrop for [source], crossfading as better art arrives. */
@Composable
fun ArtBackdrop(
    source: BackdropSource,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
) {
    // Measured width of the backdrop; it decides which image size is requested.
    var drawnWidth by remember { mutableIntStateOf(0) }
    val art = rememberBackdropArt(source, drawnWidth)

    Box(
        modifier.onSizeChanged { drawnWidth = it.width; edgeDrawnWidth = it.width },
        contentAlignment = Alignment.TopStart,
    ) {
        Crossfade(
            targetState = art,
            animationSpec = Motion.standard(),
            label = "artBackdrop",
        ) { step ->
            val photograph = step?.picture
            val stretched = step?.field
            when {
                // Nothing loaded yet: draw nothing.
                step == null -> Unit
                // The photograph itself, cropped and pinned by [alignment].
                photograph != null && stretched == null -> Image(
                    photograph, null, Modifier.fillMaxSize(), alignment, ContentScale.Crop,
                    filterQuality = Thumbnails.drawFilter,
                )
                // A low-resolution stand-in, blurred except on television.
                stretched != null -> Image(
                    stretched, null,
                    modifier = Modifier.fillMaxSize()
                        .then(if (Motion.television) Modifier else Modifier.blur(STAND_IN_BLUR)),
                    contentScale = ContentScale.Crop,
                    filterQuality = FilterQuality.Low,
                )
                else -> {
                    // Keyed on the cover rather than on the source.
                    val surface = source.cover
                    val low = remember(surface) { source.cover.copy(number = null, chatInitial = null) }
                    GeneratedCover(
                        low, Modifier.fillMaxSize(),
                        showTitle = false,
                    )
                }
            }
        }
    }
}

/**
 * The art for [source] at a backdrop drawn [drawn] pixels wide.
 *
 * Starts with whatever is already cached, then shows a blurred stand-in while the sharp wide image,
 * the local full-size thumbnail or the poster is loaded.
 */
@Composable
fun rememberBackdropArt(source: BackdropSource, drawn: Int): BackdropArt? {
    val client = OnlineMetadata.current
    val width = backdropWidth(drawn)
    // The widest width asked for so far; a narrower drawn width does not lower it.
    val peak = remember { intArrayOf(0) }
    // The peak only grows, so shrinking the backdrop never restarts the effect or fetches a
    // smaller image.
    peak[0] = max(peak[0], width)
    val widest = peak[0]
    // Keyed on source only, so a width change keeps the art already shown until better art
    // replaces it.
    var art by remember(source) { mutableStateOf(peek(source, widest)) }
    val measured = drawn > 0
    // With measured as a key, the effect restarts once the first size arrives and then runs.
    LaunchedEffect(source, widest, measured) {
        // Until the backdrop is measured nothing is loaded, and only the cached art from peek is
        // shown.
        if (!measured) return@LaunchedEffect
        val started = System.nanoTime()

        // The wide art, asked for at the widest frame on screen.
        val wide = source.wideUrl?.let { url ->
            val held = Thumbnails.peekSharp(url, widest, ONLINE_WIDTH, MetaImageSize::atLeast)
            when {
                // A cached copy is used if it is wide enough or no larger size exists.
                held != null && !(held.width < widest && MetaImageSize.atLeast(url, widest) != url) -> held
                client == null -> null
                else -> coroutineScope {
                    val tiny = launch {
                        // A blurred stand-in from the embedded mini thumbnail while nothing is shown.
                        if (art == null) Thumbnails.backdrop(0, source.miniThumbnail)
                            ?.let { if (art == null) art = BackdropArt(field = it) }
                        if (Motion.television) return@launch
                        val small = MetaImageSize.tiny(url) ?: return@launch
                        // Skip the small copy when a larger one is already on disk.
                        val cached = withContext(Dispatchers.IO) {
                            client.hasImage(url) || client.hasImage(MetaImageSize.atLeast(url, Thumbnails.lighter(widest)))
                        }
                        if (cached) return@launch
                        Thumbnails.online(small, TINY_WIDTH) { client.image(small) }?.let {
                            art = BackdropArt(field = it)
                            PerfLog.mark("backdrop small", started)
                        }
                    }
                    val sharp = Thumbnails.sharp(url, widest, ONLINE_WIDTH, MetaImageSize::atLeast) { client.image(it) }
                    tiny.cancel()
                    sharp
                }
            }
        }
        if (wide != null && wide.width >= SHARP_MIN_WIDTH) {
            if (art != null) PerfLog.mark("backdrop sharp", started)
            art = BackdropArt(picture = wide)
            return@LaunchedEffect
        }

        if (art == null) {
            Thumbnails.backdrop(0, source.miniThumbnail)?.let { art = BackdropArt(field = it) }
        }
        // The local full-size thumbnail is preferred, and the wide image is the fallback even when
        // narrow.
        val full = Thumbnails.full(source.thumbnailFileId) ?: wide
        val horizontal = full != null && full.width >= SHARP_MIN_WIDTH
        if (!horizontal) {
            // No wide enough image: try the poster instead.
            val poster = source.posterUrl?.let { url ->
                client?.let { provider ->
                    Thumbnails.sharp(url, POSTER_WIDTH, POSTER_WIDTH, MetaImageSize::atLeast) { provider.image(it) }
                }
            }
            if (poster != null && poster.width >= SHARP_MIN_WIDTH) {
                art = BackdropArt(picture = poster)
                return@LaunchedEffect
            }
        }
        val field = Thumbnails.backdrop(source.thumbnailFileId, source.miniThumbnail)
        art = when {
            horizontal -> BackdropArt(picture = full)
            full != null -> BackdropArt(full, field)
            field != null -> BackdropArt(field = field)
            else -> art ?: BackdropArt()
        }
    }
    return art
}

/**
 * The width the backdrop asks the server for: the drawn width rounded up to a step, and never
 * below the online width.
 */
private fun backdropWidth(drawnWidth: Int): Int =
    maxOf(ONLINE_WIDTH, (drawnWidth + WIDTH_STEP - 1) / WIDTH_STEP * WIDTH_STEP)

/** Loads the art the backdrop would ask for into the cache ahead of time. */
suspend fun prefetchBackdrop(wideUrl: String?, thumbnailFileId: Int) {
    // If no backdrop has been drawn yet, edgeDrawnWidth is 0 and this gives ONLINE_WIDTH.
    val width = backdropWidth(edgeDrawnWidth)
    val client = OnlineMetadata.current
    if (wideUrl != null && client != null) {
        val held = Thumbnails.peekSharp(wideUrl, width, ONLINE_WIDTH, MetaImageSize::atLeast)
        val reaches = held != null &&
            (held.width >= width || MetaImageSize.atLeast(wideUrl, width) == wideUrl)
        if (reaches) return
        val sharp = Thumbnails.sharp(wideUrl, width, ONLINE_WIDTH, MetaImageSize::atLeast) { client.image(it) }
        // A sharp image below SHARP_MIN_WIDTH would not be drawn sharp, so the local thumbnail is
        // fetched as well.
        if (sharp != null && sharp.width >= SHARP_MIN_WIDTH) return
    }
    if (Thumbnails.peekFull(thumbnailFileId) != null) return
    Thumbnails.full(thumbnailFileId)
}

/** What is already in memory for [source], before anything is asked for. */
private fun peek(source: BackdropSource, width: Int): BackdropArt? {
    source.wideUrl?.let { url ->
        Thumbnails.peekSharp(url, width, ONLINE_WIDTH, MetaImageSize::atLeast)?.let { return BackdropArt(picture = it) }
    }
    // A full thumbnail counts only when it is wide enough to draw sharp, so the first frame is
    // never a narrow unblurred image.
    return Thumbnails.peekFull(source.thumbnailFileId)
        ?.takeIf { it.width >= SHARP_MIN_WIDTH }
        ?.let { BackdropArt(picture = it) }
}

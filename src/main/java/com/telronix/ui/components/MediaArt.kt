package com.telronix.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.telronix.data.Td
import com.telronix.data.Thumbnails
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

/**
 * The movie poster / series thumbnail. The full thumbnail file wins; the
 * embedded miniThumbnail is the stand-in shown until the full file arrives.
 *
 * The full file is first peeked ([Thumbnails.peekFull]), then fetched, and
 * fetched again whenever the connection comes back while it is still missing.
 *
 * [cover] draws the generated cover (or [fallback], if given) when there is
 * no picture to show.
 */
@Composable
fun MediaArt(
    miniThumbnail: ByteArray?,
    thumbnailFileId: Int,
    modifier: Modifier = Modifier,
    cover: Cover? = null,
    compactCover: Boolean = false,
    showCoverTitle: Boolean = true,
    fallback: (@Composable () -> Unit)? = null,
) {
    // Keyed by file id, so a new id peeks again and its fetch starts from that peek.
    var full by remember(thumbnailFileId) { mutableStateOf(Thumbnails.peekFull(thumbnailFileId)) }
    val promo = rememberIsPromoCover(miniThumbnail)
    // The mini stand-in is decoded off the main thread, and only while it
    // is the stand-in: once the full file is there the bytes are not needed.
    // Promo covers take no part in the mini machinery at all.
    var decodedMini by remember {
        // Null means a decode is pending, and then nothing is drawn, not even the cover, until it
        // finishes. NoMini lets the cover or the full picture show at once.
        mutableStateOf(if (miniThumbnail?.isNotEmpty() == true && full == null) null else NoMini)
    }
    val mini = remember { MiniSource() }
    LaunchedEffect(miniThumbnail, promo) {
        if (miniThumbnail != null && miniThumbnail.isNotEmpty() && !promo) {
            val decoded = decodedMini !== NoMini && decodedMini != null
            // contentEquals compares the bytes, so a new array with the same contents is not
            // decoded again.
            if (decoded && mini.bytes?.contentEquals(miniThumbnail) == true) return@LaunchedEffect
            if (full != null && !decoded) return@LaunchedEffect
            val picture = withContext(Dispatchers.Default) { Thumbnails.mini(miniThumbnail) }
            // Bytes and result are stored together after the decode, so a cancelled decode leaves
            // both unchanged.
            mini.bytes = miniThumbnail
            decodedMini = Decoded(picture)
        } else decodedMini = NoMini
    }
    // Promo covers demand no file.
    LaunchedEffect(thumbnailFileId, promo) {
        if (thumbnailFileId <= 0 || promo) return@LaunchedEffect
        if (full == null) full = Thumbnails.full(thumbnailFileId)
        // The file is loaded, so there is no need to watch the connection.
        if (full != null) return@LaunchedEffect
        // Retry each time the connection is (re)established.
        Td.connected.collectLatest { connected ->
            if (connected && full == null) full = Thumbnails.full(thumbnailFileId)
        }
    }
    val drawn = Motion.television || Thumbnails.light
    val shown: Any? = when {
        promo -> Missing
        else -> full ?: decodedMini?.bitmap ?: if (decodedMini == null) null else Missing
    }
    Box(
        // A drawn photo covers the whole box; anything else gets the solid
        // surface behind it.
        modifier.then(if (drawn && shown is ImageBitmap) Modifier else Modifier.background(Tone.surface)),
        Alignment.Center,
    ) {
        when (val art = shown) {
            null -> Unit
            else -> FadeOver(art, Modifier.fillMaxSize()) { step ->
                when (step) {
                    is ImageBitmap -> if (drawn) DrawnPicture(step) else Picture(step)
                    Missing -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        when {
                            fallback != null -> fallback()
                            cover != null -> GeneratedCover(cover, Modifier.fillMaxSize(), compactCover, showCoverTitle)
                        }
                    }
                    else -> {}
                }
            }
        }
    }
}

/**
 * The bitmap through Compose's [Image], cropped to fill the parent.
 */
@Composable
private fun Picture(bitmap: ImageBitmap) {
    Image(
        bitmap = bitmap,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
        filterQuality = Thumbnails.drawFilter,
    )
}

/**
 * The canvas-draw sibling of [Picture]: cover-crops the bitmap by hand in a
 * cached draw; see [drawCropped].
 */
@Composable
private fun DrawnPicture(bitmap: ImageBitmap) {
    val filter = Thumbnails.drawFilter
    Spacer(
        Modifier
            .fillMaxSize()
            .drawWithCache { onDrawBehind { drawCropped(bitmap, filter) } },
    )
}

/**
 * Cover-crop the bitmap into the draw bounds: the centered source rect has
 * the destination's aspect ratio and is scaled to the destination size with
 * the given filter. Nothing is drawn for an empty image or empty bounds.
 */
private fun DrawScope.drawCropped(image: ImageBitmap, filter: FilterQuality) {
    // This also keeps the ratios and the divisions by scale below away from zero and NaN.
    if (image.width <= 0 || image.height <= 0 || size.width <= 0f || size.height <= 0f) return
    // The larger ratio makes the image cover both axes. For example, a 200×300 image in a 100×100
    // box gives scale 0.5, a 200×200 source rect and offset (0, 50).
    val scale = max(size.width / image.width, size.height / image.height)
    // Rounding can overshoot the image by a pixel, so the clamp keeps the source rect inside it.
    val srcW = (size.width / scale).roundToInt().coerceIn(1, image.width)
    val srcH = (size.height / scale).roundToInt().coerceIn(1, image.height)
    drawImage(
        image,
        srcOffset = IntOffset((image.width - srcW) / 2, (image.height - srcH) / 2),
        srcSize = IntSize(srcW, srcH),
        dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
        filterQuality = filter,
    )
}

/** Marker state: there is no mini stand-in to decode or show. */
private val NoMini: Decoded = Decoded(null)

/**
 * Private and memberless, so nothing outside this file can use it.
 */
private object Missing

/** The mini thumbnail bytes last decoded, so the same bytes aren't decoded again. */
private class MiniSource {
    var bytes: ByteArray? = null
}

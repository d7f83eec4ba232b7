package com.telronix.data

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.telronix.online.OnlineMetadata
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scales [source] down to [width] by repeated halving, keeping its
 * aspect ratio. A bitmap that is already no wider is returned as is.
 */
fun shrink(source: ImageBitmap, width: Int): ImageBitmap {
    // Each pass draws into a new bitmap, so the source bitmap is never drawn into.
    var current = source
    while (current.width > width) {
        // Clamping to width makes the last step land exactly on it: 1000 to 300 goes 1000, 500,
        // 300.
        val scaledWidth = max(width, current.width / 2)
        // The height keeps the width ratio and is computed in Long so the product cannot overflow
        // Int. It is kept at least 1, so 1000x600 halves to 500x300.
        val scaledHeight = max(1, (current.height.toLong() * scaledWidth / current.width).toInt())
        val halved = ImageBitmap(scaledWidth, scaledHeight)
        val canvas = Canvas(halved)
        val paint = Paint().apply { filterQuality = FilterQuality.Low }
        canvas.drawImageRect(
            current,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(current.width, current.height),
            dstOffset = IntOffset.Zero,
            dstSize = IntSize(scaledWidth, scaledHeight),
            paint = paint,
        )
        current = halved
    }
    return current
}

/**
 * Scales [source] up to [width] by repeated doubling, keeping its
 * aspect ratio. A bitmap that is already at least as wide is returned as is.
 */
fun grow(source: ImageBitmap, width: Int): ImageBitmap {
    var current = source
    while (current.width < width) {
        // Clamping to width makes the last step stop exactly at it: 100 to 300 goes 100, 200, 300.
        val scaledWidth = min(width, current.width * 2)
        val scaledHeight =
            max(1, (current.height.toLong() * scaledWidth / current.width.coerceAtLeast(1)).toInt())
        val doubled = ImageBitmap(scaledWidth, scaledHeight)
        val canvas = Canvas(doubled)
        val paint = Paint().apply { filterQuality = FilterQuality.Low }
        canvas.drawImageRect(
            current,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(current.width, current.height),
            dstOffset = IntOffset.Zero,
            dstSize = IntSize(scaledWidth, scaledHeight),
            paint = paint,
        )
        current = doubled
    }
    return current
}

/**
 * Video and chat pictures: the mini thumbnails messages carry, and the full thumbnails downloaded
 * through TDLib, decoded and kept in a memory cache.
 */
object Thumbnails {
    /** Pictures are drawn lighter (smaller, cheaper) when the lighter-pictures setting is on. */
    @Volatile
    var light: Boolean = false

    val drawFilter: FilterQuality get() = if (light) FilterQuality.Low else artFilter

    /** Decoded pictures by key, bounded by their bytes. */
    val cache = SizedLru<String, ImageBitmap>(CACHE_BYTES) { it.byteCount() }

    /** The width to decode at for [width]: half of it when pictures are lighter. */
    fun lighter(width: Int): Int = if (light) width / 2 else width

    fun mini(bytes: ByteArray): ImageBitmap? = decodeImage(bytes)

    fun soften(source: ImageBitmap): ImageBitmap = MiniBlur.soften(source)

    fun peekFull(fileId: Int): ImageBitmap? = if (fileId <= 0) null else cache["full:$fileId"]

    /** The full thumbnail of [fileId], downloaded when it isn't on the device; null when it can't be had. */
    suspend fun full(fileId: Int): ImageBitmap? {
        if (fileId <= 0) return null
        peekFull(fileId)?.let { return it }
        val path = fileThumbnail(fileId) ?: return null
        return fullThumbnail(fileId, path, "full:$fileId")
    }

    /** A softened backdrop: the full thumbnail when there is one, else the mini one. */
    suspend fun backdrop(fileId: Int, mini: ByteArray?): ImageBitmap? =
        (if (fileId > 0) full(fileId)?.let(::backdropSoften) else null) ?: mini?.let(::backdropMini)

    /** Downloads [fileId] and gives its local path; throws when that fails. */
    suspend fun downloadThumbnail(fileId: Int): String {
        val session = Td.awaitConnectedSessionOrNull() ?: throw IllegalStateException("not connected")
        val failed = kotlin.jvm.internal.Ref.BooleanRef()
        val file = downloadThumbnailDone(session.client, fileId, failed)
        return file?.local?.path?.takeIf { it.isNotEmpty() } ?: throw IllegalStateException("download of $fileId failed")
    }

    // ---- online pictures (the metadata service's)

    fun peekOnline(url: String, maxWidth: Int): ImageBitmap? = cache["online:$maxWidth:$url"]

    /** The picture at [url] decoded to at most [maxWidth] ([best]: with its transparency), fetched by [fetch]. */
    suspend fun online(url: String, maxWidth: Int, best: Boolean = false, fetch: suspend () -> java.io.File?): ImageBitmap? {
        peekOnline(url, maxWidth)?.let { return it }
        val file = onlineFile { fetch() ?: throw java.io.IOException("no picture at $url") } ?: return null
        return withContext(Dispatchers.IO) { onlineThumbnail(file, lighter(maxWidth), best, "online:$maxWidth:$url") }
    }

    fun peekSharp(url: String, width: Int, maxWidth: Int, larger: (String, Int) -> String = peekSharpUrl): ImageBitmap? =
        cache["sharp:$maxWidth:${larger(url, width)}"]

    /** The picture at the size of [url] fit for [width] pixels, decoded to at most [maxWidth]. */
    suspend fun sharp(
        url: String,
        width: Int,
        maxWidth: Int,
        larger: (String, Int) -> String = sharpUrl,
        fetch: suspend (String) -> java.io.File?,
    ): ImageBitmap? {
        val big = larger(url, width)
        cache["sharp:$maxWidth:$big"]?.let { return it }
        val file = runCatching { sharpFile({ fetch(it) ?: throw java.io.IOException("no picture at $it") }, big) }.getOrNull() ?: return null
        return withContext(Dispatchers.IO) { onlineThumbnail(file, lighter(maxWidth), false, "sharp:$maxWidth:$big") }
    }

    /** A metadata picture through [client]: sharp at [maxWidth] if it can be had, else as given at [fallbackMax]. */
    suspend fun load(client: OnlineMetadata, url: String, maxWidth: Int, fallbackMax: Int): ImageBitmap? =
        sharp(url, maxWidth, maxWidth) { client.image(it) } ?: online(url, fallbackMax) { client.image(url) }

    private const val CACHE_BYTES = 64 * 1024 * 1024
}

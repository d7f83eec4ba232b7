package com.telronix.data

import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.telronix.online.MetaImageSize
import java.io.File
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

// Desktop (JVM) source set: images decode at the encoded resolution.
internal const val decodesFullSize = true

// Builds an ImageBitmap from an ARGB pixel buffer: each int is ARGB
// (0xAARRGGBB); we emit RGBA bytes and let Skia wrap them. Alpha is forced
// opaque.
internal fun imageFromPixels(argb: IntArray, width: Int, height: Int): ImageBitmap {
    val rgba = ByteArray(argb.size * 4)
    for (i in argb.indices) {
        val p = argb[i]
        // toByte keeps only the low 8 bits, so no masking is needed after the shift.
        rgba[i * 4] = (p shr 16).toByte()      // R
        rgba[i * 4 + 1] = (p shr 8).toByte()   // G
        rgba[i * 4 + 2] = p.toByte()           // B
        rgba[i * 4 + 3] = 0xFF.toByte()        // A
    }
    val info = ImageInfo(width, height, ColorType.RGBA_8888, ColorAlphaType.OPAQUE)
    // Row stride is width * 4, so argb must hold exactly width * height pixels.
    return Image.makeRaster(info, rgba, width * 4).toComposeImageBitmap()
}

// Decodes via Skia's codec; returns null if the data can't be decoded.
internal actual fun decodeImage(data: ByteArray): ImageBitmap? =
    runCatching { Image.makeFromEncoded(data).toComposeImageBitmap() }.getOrNull()

// Reads the bytes and decodes at full resolution; the size and alpha hints
// are ignored here. See [decodesFullSize].
internal actual fun decodeImageFile(path: String, maxWidth: Int, alpha: Boolean): ImageBitmap? =
    decodeImage(File(path).readBytes())

/**
 * Assumes 4 bytes per pixel whatever format Skia actually decoded to.
 */
internal actual fun ImageBitmap.byteCount(): Int = width * height * 4

internal actual val artFilter: FilterQuality = FilterQuality.Medium

internal actual fun sharperUrl(url: String, pixels: Int): String =
    MetaImageSize.atLeast(url, pixels)

// Decodes the downloaded file directly; the file id is not needed here.
internal actual suspend fun decodeTdImage(
    fileId: Int,
    path: String,
    maxWidth: Int,
): ImageBitmap? = decodeImageFile(path, maxWidth)

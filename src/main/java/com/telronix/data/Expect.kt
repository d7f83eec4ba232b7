/*
 * Declares the image work each platform build must supply as actuals: decoding bytes or files,
 * measuring a bitmap, the filter quality for art, resizing art URLs and loading TDLib images.
 */
package com.telronix.data

import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap

// The platform image decoding; the desktop build's actuals sit in ThumbnailDecoding.kt.

internal expect fun decodeImage(data: ByteArray): ImageBitmap?

internal expect fun decodeImageFile(path: String, maxWidth: Int, alpha: Boolean = false): ImageBitmap?

internal expect fun ImageBitmap.byteCount(): Int

internal expect val artFilter: FilterQuality

internal expect fun sharperUrl(url: String, pixels: Int): String

/**
 * Unlike the two decoders above, this one suspends, and it takes the TDLib file id as well as the
 * local path.
 */
internal expect suspend fun decodeTdImage(fileId: Int, path: String, maxWidth: Int): ImageBitmap?

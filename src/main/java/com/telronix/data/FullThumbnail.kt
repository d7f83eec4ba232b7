package com.telronix.data

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Best-effort decode of the TDLib image for [fileId] at [path], at the
 * [Thumbnails.lighter] level for 400. Cached under [key] on success; null
 * when the decode fails.
 */
internal suspend fun fullThumbnail(fileId: Int, path: String, key: String): ImageBitmap? {
    val bm = runCatching { decodeTdImage(fileId, path, Thumbnails.lighter(400)) }.getOrNull()
    // Only successful decodes are cached, so a failed decode is retried on the next call.
    if (bm != null) Thumbnails.cache.put(key, bm)
    return bm
}

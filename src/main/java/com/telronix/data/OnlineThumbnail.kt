package com.telronix.data

import androidx.compose.ui.graphics.ImageBitmap

import java.io.File

/** Best-effort decode of a local image file, cached under [key] - null on any failure. */
internal suspend fun onlineThumbnail(file: File, maxWidth: Int, alpha: Boolean, key: String): ImageBitmap? =
    runCatching { decodeImageFile(file.path, maxWidth, alpha) }.getOrNull()?.also { Thumbnails.cache.put(key, it) }

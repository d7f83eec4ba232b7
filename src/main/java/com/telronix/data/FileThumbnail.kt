package com.telronix.data

/** Best-effort thumbnail fetch - null on any failure. */
internal suspend fun fileThumbnail(fileId: Int): String? =
    runCatching { Thumbnails.downloadThumbnail(fileId) }.getOrNull()

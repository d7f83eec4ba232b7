package com.telronix.data

/** Local path of the downloaded thumbnail for [fileId]; failures propagate. */
internal suspend fun fullPathThumbnail(fileId: Int): String? =
    Thumbnails.downloadThumbnail(fileId)

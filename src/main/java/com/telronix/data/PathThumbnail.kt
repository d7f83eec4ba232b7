package com.telronix.data

/** Path of the downloaded thumbnail for [fileId]; failures propagate. */
internal suspend fun pathThumbnail(fileId: Int): String = Thumbnails.downloadThumbnail(fileId)

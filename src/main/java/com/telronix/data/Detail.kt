package com.telronix.data

/** Where playing a video stopped. */
data class WatchPoint(val positionMs: Long, val durationMs: Long) {
    val fraction: Float get() = if (durationMs <= 0L) 0f else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
}

/** A spot in a video the user saved. */
data class Bookmark(val item: MediaItem, val positionMs: Long)

/** What a detail page's action rows do. */
enum class DetailAction {
    Play, StartOver, MarkWatched, MarkUnwatched, AddWatchLater, RemoveWatchLater,
    Download, SaveToDownloads, InDownloads, RemoveDownload, CancelDownload,
    SelectVideos, OpenElsewhere, CopyLink, OpenChat, SplitCopy, JoinCopies,
    WrongMatch, UseMatch, ChoosePoster, Rename, ExcludeFromMetadata, IncludeInMetadata, PlayOnAppleTv,
}

/** A video's own words: its caption beyond the line that names it. */
object MediaText {
    fun overviewOf(item: MediaItem): String? {
        val lines = item.caption?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        // Without a file name, the caption's first line is the title.
        return lines.drop(if (item.fileName.isBlank()) 1 else 0).joinToString("\n").ifBlank { null }
    }
}

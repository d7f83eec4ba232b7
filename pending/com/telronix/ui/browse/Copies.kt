package com.telronix.ui.browse

import androidx.compose.ui.unit.dp
import com.telronix.data.CopyHandoff
import com.telronix.data.MediaFacts
import com.telronix.data.MediaItem
import com.telronix.data.MediaMapper
import com.telronix.data.SplitPieces
import com.telronix.data.VideoCopies
import com.telronix.data.copyQuality
import com.telronix.i18n.Messages
import java.util.Locale

private val COPIES_HEADER = 220.dp

private val COPIES_HEADER_TV = 190.dp

/**
 * The line under a listed copy, built from what the listing already carries: the resolution or
 * size, the segment count for a split copy, and what the file name says about codec, dynamic range
 * and source.
 */
fun copyHeading(copy: MediaItem): String {
    // A blank file name falls back to the title, so facts are read from the title instead.
    val name = copy.fileName.ifBlank { copy.title }

    val facts = MediaFacts.read(name, copy.width, copy.height)

    // The resolution only where a height is known; otherwise the size.
    val resolution = VideoCopies.heightOf(copy)?.let { copyQuality(copy) }

    // The size stands in for the resolution only when no height is known, and copyDetail shows the
    // size only when a height is known, so it never appears twice. Missing parts are dropped, so
    // the heading may be empty.
    return listOfNotNull(
        resolution ?: MediaMapper.formatSize(copy.sizeBytes).ifEmpty { null },
        SplitPieces.countLabel(copy),
        facts.videoCodec,
        facts.dynamicRange,
        facts.source,
    ).joinToString("  ·  ")
}

/**
 * What the copy sounds like: its languages by name, then the audio format.
 *
 * Null when the file name tells neither.
 */
fun copySound(copy: MediaItem, locale: Locale = Locale.getDefault()): String? {
    val name = copy.fileName.ifBlank { copy.title }

    val facts = MediaFacts.read(name, copy.width, copy.height)

    // Each code becomes its language name in the given locale, capitalized by that locale's rules,
    // e.g. "de" under English gives "German".
    val languages = facts.languages.map { code ->
        Locale.forLanguageTag(code).getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }
    }

    return (languages + listOfNotNull(facts.audio))
        .joinToString("  ·  ")
        .ifEmpty { null }
}

/**
 * The facts line for one copy: how it fits this device, size, length, posting date, source chat,
 * where it is kept, whether it was started and whether it can be saved.
 */
fun copyDetail(
    copy: MediaItem,
    s: Messages,
    chatTitle: String?,
    started: Boolean = false,
    among: List<MediaItem> = emptyList(),
): String = listOfNotNull(
    copyFit(copy, s, among),
    copy.sizeBytes.takeIf { it > 0 && VideoCopies.heightOf(copy) != null }?.let(s.formatter::size),
    copy.durationSec.takeIf { it > 0 }?.let(s.formatter::duration),
    copy.date.takeIf { it > 0 }?.let { s.detailCopyPosted(s.formatter.date(it * 1000L)) },
    chatTitle?.takeIf { it.isNotBlank() }?.let(s::detailCopyFrom),
    when (copy.locality) {
        MediaItem.Locality.Downloaded -> s.gridBadgeDownloaded
        MediaItem.Locality.Cached -> s.detailCopyOnDevice
        MediaItem.Locality.Remote -> null
    },
    started.takeIf { it }?.let { s.detailCopyStarted },
    if (!copy.canBeSaved) s.detailCopyNoSaving else null,
).joinToString("  ·  ")

/**
 * Whether this device should play the copy smoothly.
 *
 * Says it may stutter when it won't; says it plays smoothly only when another copy in [among]
 * would not. Null when it is not known.
 */
fun copyFit(copy: MediaItem, s: Messages, among: List<MediaItem>): String? {
    // An unknown fit shows nothing rather than a guess.
    val smooth = VideoCopies.playsSmoothlyHere(copy) ?: return null

    return when {
        !smooth -> s.detailCopyMayStutter(VideoCopies.deviceWord)

        // Only copies known to stutter count here; copies whose fit is unknown never make this one
        // worth calling smooth.
        among.any { VideoCopies.playsSmoothlyHere(it) == false } -> s.detailCopySmooth(VideoCopies.deviceWord)

        else -> null
    }
}

/**
 * The chat a copy comes from.
 *
 * When the copy is in the item's own chat this is [chatTitle], or null if that is blank; otherwise
 * it is the title of the copy's own chat.
 */
fun copyChat(copy: MediaItem, item: MediaItem, chatTitle: String): String? {
    // A blank title becomes null so copyDetail leaves out the source chat.
    if (copy.chatId == item.chatId) return chatTitle.ifBlank { null }

    return CopyHandoff.chatTitleOf(copy)
}

private const val CHOICE_SHOWN_MS = 220L

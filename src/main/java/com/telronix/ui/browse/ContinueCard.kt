package com.telronix.ui.browse

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.telronix.data.MediaItem
import com.telronix.data.ResumeRecord
import com.telronix.data.VideoCorrections
import com.telronix.i18n.Messages
import com.telronix.ui.components.GeneratedCover
import com.telronix.ui.components.MediaArt
import com.telronix.ui.components.TileBadge
import com.telronix.ui.components.TileBadgeInset
import com.telronix.ui.components.rememberCover
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.online.OnlineArt
import com.telronix.ui.theme.LocalDarkTheme
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.tileFootScrim

/** Resume artwork with a time-left badge and a pill progress line. */
@Composable
fun ContinueCardArt(record: ResumeRecord, item: MediaItem, modifier: Modifier = Modifier) {
    val strings = LocalStrings.current
    val cover = rememberCover(item)
    Box(modifier) {
        OnlineArt(item, Modifier.fillMaxSize()) {
            MediaArt(
                item.miniThumbnail,
                item.thumbnailFileId,
                modifier = Modifier.fillMaxSize(),
            ) { GeneratedCover(cover, Modifier.fillMaxSize(), showTitle = false) }
        }

        // Darkens the foot of the art behind the progress pill.
        Box(Modifier.fillMaxSize().tileFootScrim())

        // Zero or negative remaining time shows no badge; milliseconds are truncated to whole
        // seconds, so 90_500 ms formats as 90 s.
        if (record.remainingMs > 0) {
            TileBadge(
                strings.browseTimeLeft(
                    strings.formatter.duration(record.remainingMs / 1000),
                ),
                Modifier.align(Alignment.TopEnd).padding(TileBadgeInset),
            )
        }

        // A rounded pill progress line along the bottom edge.
        PillProgress(
            fraction = record.fraction,
            modifier =
                Modifier
                    .align(
                        androidx.compose.ui.Alignment.BottomStart,
                    ).fillMaxWidth()
                    .padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
        )
    }
}

/**
 * The Continue-row caption: the label and the title, the title omitted when it's blank.
 */
internal fun continueCardTitle(item: MediaItem, s: Messages): String {
    val words = ContinueWords.of(item, s)
    // A null label or blank title is dropped, so the separator only appears between two parts.
    return listOfNotNull(words.label, words.title.ifBlank { null }).joinToString("  ·  ")
}

/**
 * The card's name, re-derived whenever a video correction renames the item; falls back
 * to the item's title when the caption is blank.
 */
@Composable
internal fun rememberVideoName(item: MediaItem): String {
    val strings = LocalStrings.current
    // The correction's title is read only as a key, so `remember` re-derives the caption whenever
    // a correction renames this item.
    val renamed = VideoCorrections.state.collectAsState().value[item.id]?.title
    return remember(item, renamed, strings) {
        continueCardTitle(item, strings).ifBlank { item.title }
    }
}

/**
 * The underlying file name (or the title when there is none), only when it actually
 * differs from [name]; null otherwise.
 */
internal fun fileNameLine(item: MediaItem, name: String): String? =
    item.fileName
        .ifBlank { item.title }
        .trim()
        .takeIf { it.isNotEmpty() && !it.equals(name.trim(), ignoreCase = true) }

/**
 * A slim pill progress track: full-width rounded pill, tonal track, filled portion from the
 * start edge.
 */
@Composable
fun PillProgress(
    fraction: Float,
    modifier: Modifier = Modifier,
) {
    val track = Tone.track
    // Dark themes fill with the accent, light ones with the inverse primary.
    val fill = if (LocalDarkTheme.current) Tone.accent else MaterialTheme.colorScheme.inversePrimary
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Fractions outside 0..1 are clamped, so the fill never overruns the track.
    val progress = fraction.coerceIn(0f, 1f)
    Canvas(modifier = modifier.fillMaxWidth().height(PILL_PROGRESS)) {
        // A radius of half the height makes both ends fully round.
        val radius = CornerRadius(size.height / 2f)
        drawRoundRect(color = track, cornerRadius = radius)
        // Any progress at all shows at least a round dot.
        val minimumFill = if (progress > 0f) size.height else 0f
        // For example, a 300 px track 3 px high at 0.005 progress gives 1.5 px, raised to 3 px so
        // it draws as a dot; zero progress stays 0 and draws nothing.
        val fillWidth = (size.width * progress).coerceAtLeast(minimumFill)
        if (fillWidth > 0f) {
            // Anchored to the right edge in RTL, so the fill starts where reading does.
            val left = if (rtl) size.width - fillWidth else 0f
            drawRoundRect(
                color = fill,
                topLeft = Offset(left, 0f),
                size = Size(fillWidth, size.height),
                cornerRadius = radius,
            )
        }
    }
}

private val PILL_PROGRESS = 3.dp

/** "top.gear-2024" → "Top gear 2024" — separators to spaces, all-lowercase names title-cased. */
internal fun readable(name: String): String {
    // Runs of dots, underscores and hyphens become one space, so "a__b" gives "a b"; whitespace
    // runs are then collapsed after trimming.
    val spaced =
        name
            .replace(Regex("[._-]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")
    // Only names with no uppercase letters are title-cased, so "ABC_def" stays "ABC def"; an empty
    // result is returned unchanged.
    return if (spaced == spaced.lowercase() && spaced.isNotEmpty()) {
        spaced.replaceFirstChar { it.titlecase() }
    } else {
        spaced
    }
}

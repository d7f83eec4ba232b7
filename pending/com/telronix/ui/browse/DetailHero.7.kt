package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.DetailAction
import com.telronix.i18n.Messages
import com.telronix.ui.components.ArtBackdrop
import com.telronix.ui.components.BackdropSource
import com.telronix.ui.theme.Scrims
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

// Default height of the bottom scrim over a page backdrop.
internal val BACKDROP_FADE = 200.dp
// Text row / round action row widths.
internal val HeroPillMax = 700.dp
internal val RoundActionWidth = 360.dp

@Composable
internal fun PageBackdrop(source: BackdropSource, modifier: Modifier = Modifier, fromStart: Boolean = false, fade: Dp = BACKDROP_FADE) {
    Box(modifier) {
        // Layers paint in order: the art first, then the start scrim, then the bottom scrim over
        // both.
        ArtBackdrop(source, Modifier.fillMaxSize())
        // Darken from the start edge.
        if (fromStart) Box(Modifier.fillMaxSize().background(Scrims.startLong()))
        // Darken the bottom.
        Box(Modifier.fillMaxSize().background(Scrims.bottomLong(fade)))
    }
}

// Height for a tall backdrop: a share of the width, clamped per mode (online or local), and capped at
// two-thirds of the given height.
internal fun tallBackdropHeight(width: Dp, height: Dp, online: Boolean): Dp {
    val floor = if (online) 420.dp else 280.dp
    val ceil = if (online) 760.dp else 520.dp
    val factor = if (online) 1.33f else 0.9f
    val wanted = (width * factor).coerceIn(floor, ceil)
    // The cap applies after the clamp, so a short height can push the result below the floor.
    // Online, width 400dp gives 532dp, but with height 600dp the 396dp cap wins.
    return wanted.coerceAtMost(height * 0.66f)
}

// Localized label for a round action: by its typed action first, else by matching its label.
internal fun roundLabel(row: DetailRow, s: Messages): String = when (row.action) {
    // Typed actions take priority. Any other action falls through to matching by label.
    DetailAction.StartOver -> s.detailRoundRestart
    DetailAction.MarkWatched -> s.detailRoundWatched
    DetailAction.MarkUnwatched -> s.detailRoundUnwatched
    DetailAction.AddWatchLater -> s.detailRoundWatchLater
    DetailAction.RemoveWatchLater -> s.detailRoundRemove
    DetailAction.Download -> s.detailRoundDownload
    DetailAction.SaveToDownloads -> s.detailRoundSave
    DetailAction.InDownloads -> s.detailRoundDownloaded
    DetailAction.RemoveDownload -> s.detailRoundDelete
    DetailAction.CancelDownload -> s.detailRoundStop
    DetailAction.SelectVideos -> s.detailRoundSelect
    DetailAction.OpenElsewhere -> s.detailRoundOpenWith
    DetailAction.CopyLink -> s.detailRoundLink
    DetailAction.OpenChat -> s.detailRoundChat
    DetailAction.SplitCopy -> s.detailRoundSplit
    DetailAction.JoinCopies -> s.detailRoundJoin
    DetailAction.WrongMatch -> s.detailRoundWrongMatch
    DetailAction.UseMatch -> s.detailRoundUseMatch
    DetailAction.ChoosePoster -> s.posterRound
    DetailAction.Rename -> s.detailRoundRename
    else -> roundLabel(row.label, s)
}

internal fun roundLabel(label: String, s: Messages): String = when (label) {
    // Compares against localized strings. The first equal branch wins, and unmatched labels pass
    // through unchanged.
    s.metadataTrailer -> s.detailRoundTrailer
    s.detailStartOver -> s.detailRoundRestart
    s.metadataTurnOn -> s.detailRoundShowInfo
    s.seriesDownloadSeason -> s.detailRoundSeason
    s.seriesDownloadUnwatched -> s.detailRoundUnseen
    else -> label
}

// Shrinks a label's font size, down to 80%, only when its longest word is wider than the given width,
// so the label does not break mid-word.
@Composable
internal fun fitLongestWord(text: String, style: TextStyle, width: Dp): TextStyle {
    val measurer = rememberTextMeasurer()
    val widthPx = with(LocalDensity.current) { width.toPx() }
    // Keyed on the pixel width, so a density change recomputes the size.
    return remember(text, style, widthPx) {
        // Splits on single spaces only. Empty or all-space text gives 0, which keeps the style
        // unchanged.
        val longest = text.split(' ').filter { it.isNotEmpty() }
            .maxOfOrNull { measurer.measure(it, style, softWrap = false, maxLines = 1).size.width } ?: 0
        // Scale is the width over the longest word, floored at 0.8. A 150px word in 100px gives
        // 0.67, raised to 0.8, so such a word can still overflow.
        if (longest <= widthPx) style else style.copy(fontSize = style.fontSize * (widthPx / longest).coerceAtLeast(0.8f))
    }
}

package com.telronix.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaItem
import com.telronix.data.SplitPieces
import com.telronix.data.WatchPoint
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone

private val RESUME_LINE = 140.dp

/**
 * "Left to watch": a progress line plus the time remaining, on one row.
 * Shows nothing when the item is finished or hasn't been started.
 */
@Composable
fun ResumeLine(
    watched: WatchPoint?,
    finished: Boolean,
    durationSec: Int,
    modifier: Modifier = Modifier,
) {
    if (finished || watched == null || watched.fraction <= 0f) return

    val s = LocalStrings.current
    val leftSec =
        when {
            // The watch point's own duration wins over durationSec. Integer division drops the
            // remainder, so 90,500 ms left shows as 90 s.
            watched.durationMs > 0L -> (watched.durationMs - watched.positionMs) / 1000
            // Fallback when the watch point has no duration of its own. For example, 600 s minus
            // 125,400 ms (125 s after truncation) gives 475 s.
            durationSec > 0 -> durationSec - watched.positionMs / 1000
            else -> 0L
        }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProgressLine(watched.fraction, Modifier.width(RESUME_LINE))
        // leftSec can be zero or negative when the position runs past the duration. The line still
        // shows, but the text does not.
        if (leftSec > 0L) {
            Text(
                s.browseTimeLeft(s.formatter.duration(leftSec)),
                style = MaterialTheme.typography.labelLarge,
                color = Tone.muted,
                maxLines = 1,
            )
        }
    }
}

// Line on the missing pieces of a joined item. Nothing is shown when the item
// isn't joined, or when no line comes back for it.
@Composable
fun PiecesMissingLine(
    item: MediaItem,
    modifier: Modifier = Modifier,
) {
    if (!item.isJoined()) return
    val s = LocalStrings.current
    // Keyed on s as well as item, so the line is worked out again when the strings change.
    val line = remember(item, s) { SplitPieces.missingLine(item) } ?: return
    Text(
        line,
        style = MaterialTheme.typography.labelLarge,
        color = Tone.muted,
        maxLines = 2,
        modifier = modifier,
    )
}

package com.telronix.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.telronix.ui.theme.LocalDarkTheme
import com.telronix.ui.theme.Tone

internal val ProgressLineInset = 8.dp

/**
 * Thin progress line along a card's bottom edge: a track plus a fill that grows from the
 * layout's start edge (the right edge in RTL). Apply any clip via the modifier.
 */
@Composable
fun ProgressLine(
    fraction: Float,
    modifier: Modifier = Modifier,
    inset: Dp = ProgressLineInset,
) {
    // Slightly thinner on touch devices.
    val height = if (isTouch()) 3.dp else 4.dp
    val track = Tone.track
    // Accent fill in dark theme, the inverse primary otherwise.
    val fill =
        if (LocalDarkTheme.current) Tone.accent else MaterialTheme.colorScheme.inversePrimary
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Out-of-range fractions would draw past the track or with a negative width.
    val done = fraction.coerceIn(0f, 1f)
    Canvas(
        modifier.fillMaxWidth().padding(PaddingValues(start = inset, end = inset, bottom = inset)).height(height)
    ) {
        // Track first, so the fill paints over it.
        drawRect(color = track)
        // Example: a 200 px width at fraction 0.25 gives a 50 px fill.
        val w = size.width * done
        // A zero width skips the fill, so an empty line shows only the track.
        if (w > 0f) drawRect(
            color = fill,
            topLeft = Offset(if (rtl) size.width - w else 0f, 0f),
            size = Size(w, size.height),
        )
    }
}

package com.telronix.ui.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone

// Draws the mobile data illustration for the setup choice: a column
// holding a row with a play icon and a canvas-drawn bar.
@Composable
private fun MobileDataArt(choice: SetupChoice, modifier: Modifier) {
    // Mobile choice: how the player streams when on mobile data.
    val save = choice == SetupChoice.SaveData
    val accent = Tone.accent
    val track = Tone.outline
    val pillFill = Tone.background
    val textMuted = Tone.muted
    Column(
        modifier = modifier.padding(14.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Thumbnail: play icon
            Icon(
                TmIcons.play,
                contentDescription = null,
                tint = textMuted,
                modifier = Modifier.size(22.dp),
            )
            Spacer(Modifier.width(8.dp))
            Canvas(
                Modifier
                    .weight(1f)
                    .height(26.dp)
                    .mirrored(),
            ) {
                // Quality slider; left is low, right is high.
                val sliderH = 6.5.dp.toPx()
                val thumbR = 7.dp.toPx()
                val labelH = 9.dp.toPx()
                // The track is inset by thumbR on each side so the thumb stays inside the canvas
                // at both ends. For example, a 200px width with a 14px thumbR gives a 172px track
                // starting at x = 14.
                val trackLen = size.width - thumbR * 2f
                val trackX = thumbR
                val trackY = size.height * 0.5f
                // SaveData puts the thumb a tenth of the way along the track; any other choice
                // puts it at the far end.
                val fill = if (save) 0.1f else 1f
                val on = accent
                // Gives one dot per 14px of track, never fewer than 4, so 172px gives 12 dots.
                val dotW = (trackLen.toInt() / 14).coerceAtLeast(4)
                // dotted remainder so horizontal position is legible
                for (i in 0 until dotW) {
                    // Dots sit 0.3 of a spacing into each slot, so the last dot stops short of the
                    // track's end.
                    val cx = trackX + (trackLen * (i + .3f)) / dotW
                    // Dots are drawn first so the pills and thumb paint over them.
                    drawCircle(track, 1.1f, Offset(cx, trackY))
                }
                // Both pills share one size and top, which is 0.62 sliderH plus 0.62 labelH above
                // the track centre.
                drawRoundRect(
                    color = pillFill,
                    topLeft = Offset(
                        trackX - labelH * 3.7f,
                        trackY - sliderH * 0.62f - labelH * 0.72f + labelH * 0.1f,
                    ),
                    size = Size(labelH * 3.7f / 2f - 4.dp.toPx(), labelH * 1.36f),
                    cornerRadius = CornerRadius(2.dp.toPx()),
                )
                drawRoundRect(
                    color = on,
                    topLeft = Offset(
                        trackX + (trackLen + labelH * 3.7f) / 2f - 4.dp.toPx(),
                        trackY - sliderH * 0.62f - labelH * 0.72f + labelH * 0.1f,
                    ),
                    size = Size(labelH * 3.7f / 2f - 4.dp.toPx(), labelH * 1.36f),
                    cornerRadius = CornerRadius(2.dp.toPx()),
                )
                // Thumb sits at the chosen quality level.
                drawCircle(on, thumbR, Offset(trackX + trackLen * fill, trackY))
            }
        }
    }
}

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
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone

/**
 * Storage illustration for a setup choice: a stream row and a download row, each
 * with an icon, a spacer and a mirrored canvas bar drawn according to the choice.
 */
@Composable
private fun StorageArt(choice: SetupChoice, modifier: Modifier) {
    // Only LowStorage fills the top shape; every other choice fills the bottom one.
    val filledOnTop = choice == SetupChoice.LowStorage
    val accent = Tone.accent
    val outline = Tone.outline
    val ink = Tone.background
    val mute = Tone.muted

    Column(
        modifier = modifier.padding(14.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.Start,
    ) {
        // Stream
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                TmIcons.play,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = mute,
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) comes from RowScope, so the canvas takes the width left after the 22dp
            // icon and 8dp spacer.
            Canvas(modifier = Modifier.weight(1f).height(26.dp).mirrored()) {
                // r is raw pixels, not dp, so the corner curve keeps the same pixel size on every
                // density while the strokes below scale.
                val r = 9f
                val top = if (filledOnTop)
                    // Every y here is 0 or negative, so this shape lies at or above the origin.
                    Path().apply {
                        moveTo(r, 0f); lineTo(-r, 0f)
                        quadraticBezierTo(-size.height, 0f, -size.height, -r); lineTo(-size.height, -size.height + r)
                        quadraticBezierTo(-size.height, -size.height, -size.height + r, -size.height); lineTo(0f, -size.height)
                        close()
                    } else null
                val bot = if (!filledOnTop)
                    Path().apply {
                        // Both sides span size.height, so this is a square as tall as the canvas:
                        // at 26dp and density 2, 52px per side with 9px rounded right corners.
                        moveTo(0f, 0f); lineTo(size.height - r, 0f)
                        quadraticBezierTo(size.height, 0f, size.height, r); lineTo(size.height, size.height - r)
                        quadraticBezierTo(size.height, size.height, size.height - r, size.height); lineTo(0f, size.height)
                        close()
                    } else null
                top?.let { drawPath(it, color = accent) }
                bot?.let {
                    // Fill first, then the 60% ink stroke, so the edge is drawn over the fill.
                    drawPath(it, color = outline)
                    drawPath(it, color = ink.copy(alpha = 0.6f), style = Stroke(width = 2.dp.toPx()))
                }
            }
        }
        // Download
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                TmIcons.download,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = mute,
            )
            Spacer(Modifier.width(8.dp))
            Canvas(modifier = Modifier.weight(1f).height(40.dp).mirrored()) {
                val r = 10f
                val stroke = 4f
                // Unlike the stream row, both shapes are always built: the chosen one is filled
                // and outlined, the other only stroked in half-alpha accent.
                val top = Path().apply {
                    moveTo(r, 0f); lineTo(-r, 0f)
                    quadraticBezierTo(-size.height, 0f, -size.height, -r); lineTo(-size.height, -size.height + r)
                    quadraticBezierTo(-size.height, -size.height, -size.height + r, -size.height); lineTo(0f, -size.height)
                    close()
                }
                val bot = Path().apply {
                    moveTo(0f, 0f); lineTo(size.height - r, 0f)
                    quadraticBezierTo(size.height, 0f, size.height, r); lineTo(size.height, size.height - r)
                    quadraticBezierTo(size.height, size.height, size.height - r, size.height); lineTo(0f, size.height)
                    close()
                }
                val phantom = accent.copy(alpha = 0.5f)
                if (filledOnTop) {
                    drawPath(top, color = outline)
                    drawPath(top, color = ink.copy(alpha = 0.6f), style = Stroke(width = 2.dp.toPx()))
                    // stroke is read as dp, so 4f gives 4.dp, e.g. 8px at density 2.
                    drawPath(bot, color = phantom, style = Stroke(width = stroke.dp.toPx()))
                } else {
                    drawPath(bot, color = outline)
                    drawPath(bot, color = ink.copy(alpha = 0.6f), style = Stroke(width = 2.dp.toPx()))
                    drawPath(top, color = phantom, style = Stroke(width = stroke.dp.toPx()))
                }
            }
        }
    }
}

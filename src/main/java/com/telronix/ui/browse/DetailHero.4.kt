package com.telronix.ui.browse

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import kotlin.ranges.coerceIn

// Download-ring modifier: animates the ring's visibility and sweep, reads the theme colours,
// and draws the ring over its content. A null progress hides the ring.
@Composable
fun Modifier.downloadRing(progress: Float?): Modifier {
    val shown by animateFloatAsState(
        if (progress != null) 1f else 0f,
        animationSpec = Motion.standard(220),
        label = "ringShown",
    )
    // Clamped so out-of-range progress still draws at most a full circle. A null progress animates
    // the sweep back to zero while the ring fades out.
    val sweep by animateFloatAsState(
        (progress ?: 0f).coerceIn(0f, 1f),
        animationSpec = Motion.standard(400),
        label = "ringSweep",
    )
    val accent = Tone.accent
    val track = Tone.outline
    return drawWithContent {
        drawContent()
        // Reading the animated value here, inside the draw lambda, means its changes only redraw
        // the ring rather than recomposing the caller.
        val alpha = shown
        if (alpha > 0f) {
            val stroke = 2.dp.toPx()
            drawCircle(
                color = track.copy(alpha = alpha),
                style = Stroke(width = stroke),
            )
            // Starts at twelve o'clock and sweeps clockwise; a sweep of 0.25 draws 90 degrees.
            drawArc(
                startAngle = -90f,
                sweepAngle = 360f * sweep,
                color = accent.copy(alpha = alpha),
                useCenter = false,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
    }
}

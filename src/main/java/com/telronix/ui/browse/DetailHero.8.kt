package com.telronix.ui.browse

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.unit.dp

/** Clears the semantics of the synopsis's decorative part. */
private fun clearSynopsisSemantics(clearAndSetSemantics: SemanticsPropertyReceiver) {}

private fun synopsisOpen(open: MutableState<Boolean>) = open.value

private fun setSynopsisOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun synopsisCut(cut: MutableState<Boolean>) = cut.value

private fun setSynopsisCut(cut: MutableState<Boolean>, value: Boolean) {
    cut.value = value
}

/** Visible only while the text is cut off or opened. */
private fun GraphicsLayerScope.synopsisLayerAlpha(cut: MutableState<Boolean>, open: MutableState<Boolean>) { alpha = if (synopsisCut(cut) || synopsisOpen(open)) 1f else 0f }

private fun synopsisFocused(focused: State<Boolean>) = focused.value

/** The pill's icon, or a spinner in its place while busy. */
@Composable
private fun heroPillContent(icon: ImageVector, ink: Color, busy: Boolean) {
    if (busy) {
        // The 24dp box matches the icon's size, so switching to the spinner does not resize the
        // pill.
        Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            androidx.compose.material3.CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = ink,
                strokeWidth = 2.5.dp,
            )
        }
    } else {
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = ink)
    }
}

/** Opacity of the round action. */
private fun GraphicsLayerScope.roundActionAlpha(shown: State<Float>) { alpha = shown.value }

private fun disabledRoundActionSemantics(semantics: SemanticsPropertyReceiver) { semantics.disabled() }

private fun clearRoundActionSemantics(clearAndSetSemantics: SemanticsPropertyReceiver) {}

/** Describes the action by its label and, if present, its detail. */
private fun roundActionDescription(label: String, detail: String?, semantics: SemanticsPropertyReceiver) { semantics.contentDescription = listOfNotNull(label, detail).joinToString(". ") }

/** Draws the content, then the ring's full track and, once there is progress, its arc from the top. */
private fun ContentDrawScope.drawDownloadRing(track: Color, accent: Color, shown: State<Float>, sweep: State<Float>) {
    // The content is drawn first so the ring sits over it, and it still shows when the ring is
    // hidden.
    drawContent()
    val trail = shown.value
    if (trail <= 0f) return
    val stroke = 2.5.dp.toPx()
    val inset = stroke / 2f
    // Shrinking by one stroke width and offsetting by half keeps the stroke, which is centred on
    // the arc's edge, inside the bounds. With a 48px box and a 5px stroke, the arc is 43px square
    // at (2.5, 2.5).
    val arcSize = Size(size.width - stroke, size.height - stroke)
    val topLeft = Offset(inset, inset)
    val cap = Stroke(width = stroke, cap = StrokeCap.Round)
    // The full track fades in with the same alpha as the progress arc.
    drawArc(track, 0f, 360f, useCenter = false, topLeft = topLeft, size = arcSize, alpha = trail, style = cap)
    if (sweep.value > 0f) {
        // -90° starts the arc at twelve o'clock, since 0° points right. A sweep of 0.25 covers 90°
        // and ends at three o'clock.
        drawArc(
            accent, -90f, 360f * sweep.value, useCenter = false,
            topLeft = topLeft, size = arcSize, alpha = shown.value, style = cap,
        )
    }
}

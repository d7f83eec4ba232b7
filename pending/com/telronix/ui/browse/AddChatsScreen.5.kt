package com.telronix.ui.browse

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone

/**
 * The star glyph shown in a chat row. Its tint depends on [focused]; `.value` is read inside
 * the draw lambda so a focus change only redraws instead of recomposing this body.
 */
@Composable
private fun RowStar(focused: State<Boolean>, description: String) {
    val painter = rememberVectorPainter(TmIcons.star)

    // Colors are read here during composition and captured, because the draw lambda runs outside
    // composition.
    val accent = Tone.accent
    val onFocus = Tone.onFocusFill
    Spacer(
        Modifier.size(14.dp).semantics {
            selected = false
            contentDescription = description
        }.drawWithCache {
            onDrawBehind {
                with(painter) {
                    draw(
                        size, colorFilter = ColorFilter.tint(
                            if (focused.value) onFocus else accent
                        )
                    )
                }
            }
        })
}

/**
 * Selection circle, filled with a check mark when ticked and an empty ring otherwise.
 */
@Composable
private fun PickTick(ticked: Boolean) {
    val fill = Tone.accent
    val outline = Tone.outline
    val mark = Tone.onAccent
    Spacer(
        Modifier.size(20.dp).drawWithCache {
            // Center and radius are recomputed only when the size changes, not on every draw.
            val c = size.center
            val r = size.minDimension / 2f
            onDrawBehind {
                if (ticked) {
                    drawCircle(fill, r, c)
                    // The check is two strokes sharing a vertex; at r = 20 px and center (20, 20)
                    // it runs (11, 20) to (18, 27) to (30, 12). Widths are pixels, so they don't
                    // scale with density.
                    drawLine(
                        mark,
                        Offset(c.x - r * 0.45f, c.y),
                        Offset(c.x - r * 0.1f, c.y + r * 0.35f),
                        4f, StrokeCap.Round
                    )
                    drawLine(
                        mark,
                        Offset(c.x - r * 0.1f, c.y + r * 0.35f),
                        Offset(c.x + r * 0.5f, c.y - r * 0.4f),
                        4f, StrokeCap.Round
                    )
                } else {
                    // Shrinking the radius by 2 px keeps the 3 px stroke, centered on the path,
                    // inside the bounds.
                    drawCircle(
                        outline,
                        r - 2f,
                        c,
                        style = Stroke(3f)
                    )
                }
            }
        })
}

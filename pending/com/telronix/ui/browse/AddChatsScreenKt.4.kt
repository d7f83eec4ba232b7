package com.telronix.ui.browse

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatPicking
import com.telronix.i18n.Messages

/**
 * Announces the row as a toggle, with a count-again action for rows without a count and a
 * favourite action otherwise.
 */
private fun Modifier.pickRowSemantics(
    row: ChatPicking.Row,
    checked: Boolean,
    unknown: Boolean,
    s: Messages,
    onToggleStar: () -> Unit,
    onCountAgain: () -> Unit,
): Modifier {
    return semantics {
        toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
        customActions = if (unknown) {
            // Returning true reports the action as handled.
            listOf(CustomAccessibilityAction(s.pickerCountAgain) {
                onCountAgain()
                true
            })
        } else {
            listOf(CustomAccessibilityAction(
                if (row.starred) s.browseRemoveFavourite
                else s.browseAddFavourite
            ) {
                onToggleStar()
                true
            })
        }
    }
}

private fun Modifier.rowStarSemantics(description: String): Modifier =
    semantics {
        contentDescription = description
        role = Role.Image
    }

private fun Modifier.rowStarDrawWithCache(
    accent: Color,
    onFocus: Color,
    painter: VectorPainter,
    focused: State<Boolean>,
): Modifier {
    return this.then(Modifier.drawWithCache {
        // Both filters are built once per cache, so a focus change only picks between them at draw
        // time.
        val shortcutTint = ColorFilter.tint(accent)
        val shortcutOnAccent = ColorFilter.tint(onFocus)

        onDrawBehind {
            // The tint follows the focus state on every draw.
            with(painter) {
                draw(
                    size = size,
                    colorFilter = if (focused.value) shortcutOnAccent else shortcutTint,
                )
            }
        }
    })
}

private fun Modifier.pickTickDrawWithCache(
    checked: Boolean,
    fill: Color,
    mark: Color,
    outline: Color,
): Modifier = drawWithCache {
    val stroke = 2.dp.toPx()
    val inset = stroke / 2                         // keep the ring inside the bounds
    val corner = 4.dp.toPx()
    val scale: Float = 14.dp.toPx() / 24f          // uniform, so both axes agree

    // Assumes a square box, because the width alone sets the offset on both axes. For an 18dp box
    // the origin is (18 − 14)dp / 2 = 2dp.
    val origin = (size.width - 24f * scale) / 2    // centre the 24-unit coordinate system
    val tick = Path().apply {
        moveTo(origin + 5f * scale, origin + 14f * scale)     // M5 14
        lineTo(origin + 8.5f * scale, origin + 17.5f * scale) // L8.5 17.5
        lineTo(origin + 19f * scale, origin + 6.5f * scale)   // L19 6.5
    }
    // At the 14dp/24 scale, 1.5 units is about 0.875dp.
    val tickStroke = Stroke(
        width = 1.5f * scale,
        cap = StrokeCap.Round,
        join = StrokeJoin.Round,
    )
    val borderStroke = Stroke(width = stroke)

    onDrawBehind {
        if (checked) {
            drawRoundRect(fill, cornerRadius = CornerRadius(corner))
            drawPath(tick, mark, style = tickStroke)
        } else {
            val tl = Offset(inset, inset)
            val sz = Size(size.width - stroke, size.height - stroke)
            // The stroke is centred on the rect edge, so insetting by half its width keeps it in
            // bounds. The radius shrinks by the same inset so the outer edge keeps the 4dp corner
            // of the filled state. A 2dp stroke gives a 1dp inset and a 3dp radius.
            drawRoundRect(
                color = outline,
                topLeft = tl,
                size = sz,
                cornerRadius = CornerRadius(corner - inset),
                style = borderStroke,
            )
        }
    }
}

private fun Modifier.bandLabelSemantics(): Modifier =
    semantics { heading() }

private fun Modifier.pickSkeletonSemantics(words: String): Modifier =
    semantics { contentDescription = words }

/** Tracks the focused row, the last focused row and the last focused row of each scope. */
private fun Modifier.rowFocus(
    id: Long,
    lastIn: HashMap<Any?, Long>,
    onRowDelegate: MutableState<Long?>,
    lastRowDelegate: MutableState<Long?>,
    stateDelegate: State<AddChatsViewModel.State>,
): Modifier = onFocusChanged {
    if (it.hasFocus) {
        onRowDelegate.value = id
        // This keeps the id after focus leaves, unlike the row that currently holds focus.
        lastRowDelegate.value = id
        // The scope is read when focus arrives, so each scope remembers its own last row.
        lastIn[stateDelegate.value.scope] = id
    } else if (onRowDelegate.value == id) {
        // Cleared only if this row still holds the id, so a late loss does not wipe a row that has
        // just gained focus.
        onRowDelegate.value = null
    }
}

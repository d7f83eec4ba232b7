/*
 * Draws a round icon button with a short caption beneath it, or a placeholder of the same width
 * when the action is a ghost. A single interaction source serves both the click handler and focus
 * tracking, and the focus state it reports decides the caption ink, the filled focus disc and the
 * glyph tint. When a progress value is given, an accent arc is drawn over the circle. The full
 * label serves as the tooltip and the accessibility name, while the shorter caption is hidden from
 * accessibility so the action is announced once.
 */
package com.telronix.ui.browse

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.isUnspecified
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.IconTip
import com.telronix.ui.components.SkeletonBox
import com.telronix.ui.components.TipSide
import com.telronix.ui.components.rememberShimmer
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState

/**
 * Used for both sides of the circle, so the circle is as wide as the column.
 */
private val WIDE_ACTION: Dp = RoundActionWidth

/**
 * A round icon action with its label in up to two lines beneath. The glyph and label take their ink
 * from the focus, enabled and [destructive] state; a [ghost] action shows only a placeholder of the
 * same width, shimmering while [waiting].
 */
@Composable
fun WideIconAction(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    destructive: Boolean = false,
    ghost: Boolean = false,
    waiting: Boolean = false,
    progress: Float? = null,
    enabled: Boolean = true,
    short: String = label,
) {
    // Remembered so the same source lasts across recompositions; the clickable below reports its
    // focus events here.
    val interactions = remember { MutableInteractionSource() }
    val focused by interactions.collectIsFocusVisibleAsState()
    // Only the non-ghost branch reads this value, so when a ghost becomes real the action fades in
    // from 0 to 1. Switching to ghost replaces the action at once.
    val shown by animateFloatAsState(
        if (ghost) 0f else 1f,
        animationSpec = Motion.standard(),
        label = "wideActionShown",
    )
    if (ghost) {
        // Placeholder keeping the action's width, hidden from accessibility.
        Column(
            modifier =
                Modifier.width(RoundActionWidth).clearAndSetSemantics {},
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Sized like the real circle, so the round placeholder has the same footprint.
            Box(Modifier.size(WIDE_ACTION), contentAlignment = Alignment.TopStart) {
                // When not waiting, the box stays empty but still takes up its size.
                if (waiting) SkeletonBox(rememberShimmer(), Modifier.matchParentSize(), CircleShape)
            }
        }
    } else {
        // The order sets the priority: focus wins over disabled, and disabled wins over
        // destructive. A focused, disabled, destructive action therefore uses onFocusFill.
        val ink =
            when {
                focused -> Tone.onFocusFill
                !enabled -> Tone.muted
                destructive -> Tone.danger
                else -> Tone.text
            }
        Column(
            modifier =
                Modifier.graphicsLayer { alpha = shown }.width(RoundActionWidth),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The tooltip shows the full label, while the caption below may show the shorter text.
            IconTip(label, side = TipSide.Below) {
                val ring = when {
                    progress != null -> Tone.track
                    // Destructive actions get a danger-coloured outline; other actions get the low
                    // tone.
                    destructive -> Tone.danger
                    else -> Tone.low
                }
                val accent = Tone.accent
                // The fill fades toward the ink colour on focus and back to transparent after, so
                // the focused button becomes a solid disc.
                val invert by animateColorAsState(
                    if (focused) ink else Color.Transparent,
                    animationSpec = Motion.uiTween(),
                    label = "wideActionFill",
                )
                // The glyph switches to scrim on focus so it stays visible against the filled
                // disc.
                val inkTone by animateColorAsState(
                    if (focused) Tone.scrim else ink,
                    animationSpec = Motion.uiTween(),
                    label = "wideActionInk",
                )
                WideFocusMark(focused, circle = true, modifier = Modifier.size(WIDE_ACTION)) {
                    // The clip comes before the drawBehind calls, so the fill stays inside the
                    // circle. The outline is drawn only when there is no progress value.
                    Box(
                        Modifier.fillMaxSize().clip(CircleShape)
                            .then(if (invert.isUnspecified) Modifier else Modifier.drawBehind { drawRect(invert) })
                            .drawBehind { if (progress == null) drawCircle(ring, style = Stroke(1.dp.toPx())) }
                            .then(
                                if (progress != null) {
                                    // Draws the content first and the arc afterwards, so the arc
                                    // sits on top of the fill and the glyph.
                                    Modifier.drawWithContent {
                                        drawContent()
                                        // The arc starts at -90°, the top of the circle, and
                                        // sweeps 360 × progress degrees clockwise. For example,
                                        // 0.25 gives a quarter arc from the top to three o'clock.
                                        drawArc(
                                            accent,
                                            -90f,
                                            360f * progress,
                                            false,
                                            style = Stroke(3.dp.toPx(), cap = StrokeCap.Round),
                                        )
                                    }
                                } else Modifier,
                            )
                            .clickable(interactionSource = interactions, indication = null, enabled = enabled, onClick = onClick),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The full label is the one accessible name, since the caption below is
                        // cleared from semantics.
                        Icon(
                            icon,
                            contentDescription = label,
                            tint = inkTone,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                }
            }
            // Up to two lines, with the style fitted to the longest word at the column width.
            val fitStyle = fitLongestWord(short, MaterialTheme.typography.labelSmall, RoundActionWidth)
            Text(
                text = short,
                style = fitStyle,
                color = ink,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.clearAndSetSemantics {},
            )
        }
    }
}

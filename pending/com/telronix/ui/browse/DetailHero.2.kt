package com.telronix.ui.browse

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.PlayPress
import com.telronix.ui.components.isTouch
import com.telronix.ui.components.pressScale
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState

/**
 * Dp.Unspecified leaves the pill's width without an upper bound.
 */
private val HeroPillMax = Dp.Unspecified

/** The focusable play pill on the detail hero; shows a spinner while a play press is starting. */
@Composable
fun HeroPill(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    large: Boolean = false,
) {
    // On non-touch devices there is no ripple or press scale. The focus fill is the only feedback.
    val isTv = !isTouch()
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusVisibleAsState()
    // Ink flips with focus so the text and icon keep contrast against the focus fill.
    val ink = if (focused) Tone.onFocusFill else Tone.onHero
    // Clip comes before background and clickable so the fill and ripple follow the circle. Padding
    // comes last so it stays inside the clickable area.
    val pillBase = modifier
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .testTag("play-pill")
        .widthIn(max = HeroPillMax)
        .heightIn(min = if (isTv) 48.dp else if (large) 56.dp else 52.dp)
        .then(if (large) Modifier.widthIn(min = 176.dp) else Modifier)
        .then(if (isTv) Modifier else Modifier.pressScale(source, 0.97f))
        .clip(CircleShape)
        .background(if (focused) Tone.focusFill else Tone.hero)
        .clickable(
            interactionSource = source,
            indication = if (isTv) null else LocalIndication.current,
            onClick = onClick,
        )
        .padding(start = if (large) 24.dp else 20.dp, top = 6.dp, end = if (large) 30.dp else 24.dp, bottom = 6.dp)
    Row(
        modifier = pillBase,
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Swap the play glyph for a rotating ring while a launch is pending.
        Crossfade(targetState = PlayPress.starting, label = "heroPillBusy") { busy ->
            if (busy) {
                HeroSpinner(ink, if (large) 18.dp else 17.dp)
            } else {
                // The label text already names the action, so the icon has no description.
                Icon(icon, contentDescription = null, tint = ink, modifier = Modifier.size(if (large) 22.dp else 20.dp))
            }
        }
        Text(label, color = ink, fontWeight = FontWeight.Bold, maxLines = 2, style = if (large) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall)
    }
}

/** A small edge-to-edge ring spinning at [WrapSpinRpm] — the launch "working" acknowledgement on
 *  the hero play button. Purely cosmetic. */
@Composable
private fun HeroSpinner(color: Color, size: Dp) {
    val rotation = remember { Animatable(0f) }
    // Keyed on color, so a focus change restarts the loop. The remembered Animatable keeps the
    // angle across that restart.
    LaunchedEffect(color) {
        while (true) {
            // Each lap targets the current angle plus 360, so a restarted loop continues from the
            // same angle instead of snapping back to 0.
            rotation.animateTo(
                rotation.value + 360f,
                animationSpec = tween(1000 * 60 / maxOf(1, WrapSpinRpm), easing = LinearEasing),
            )
        }
    }
    Canvas(
        modifier = Modifier
            .size(size)
            .graphicsLayer { rotationZ = rotation.value },
    ) {
        val stroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
        // The stroke is centred on the arc path and extends 1dp outward. Insetting 2dp per side
        // keeps it inside the canvas.
        val inset = 4.dp.toPx()
        drawArc(
            color = color,
            startAngle = 0f,
            sweepAngle = 300f,
            useCenter = false,
            topLeft = Offset(inset / 2, inset / 2),
            size = Size(this.size.width - inset, this.size.height - inset),
            style = stroke,
        )
    }
}

package com.telronix.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.floatingBorder

// Gap between a focused control and its tip: below it, or beside it for [TipSide.End].
private val FOCUS_TIP_GAP = 10.dp
private val FOCUS_TIP_SIDE_GAP = 20.dp

/** Duration of the tip entrance and exit animations, in milliseconds. */
private const val TIP_FADE_MS = 150

/**
 * A non-focusable bubble: a short label and an optional keyboard [shortcut] in the muted tone, on
 * the [FloatingTone] dialog card. For a control-hint tip next to a focused button, use [FocusTip]
 * instead.
 */
@Composable
fun TipBubble(
    label: String,
    shortcut: String? = null,
    modifier: Modifier = Modifier,
) {
    // The shadow comes before the clip because clipping first would cut the shadow off; the clip
    // comes before the background so the fill is rounded.
    Row(
        modifier =
            modifier
                .tipFadeIn()
                .shadow(4.dp, RoundedCornerShape(8.dp))
                .clip(RoundedCornerShape(8.dp))
                .background(FloatingTone.dialog)
                .border(floatingBorder(), RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Tone.text, maxLines = 1, style = MaterialTheme.typography.labelMedium)
        if (shortcut != null) {
            Text(shortcut, color = Tone.muted, maxLines = 1, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * A brief fade-in for lightweight tips; with reduced motion the content is shown at full opacity
 * at once.
 */
@Composable
fun Modifier.tipFadeIn(): Modifier {
    val reduced = rememberLessMotion()
    // Starting at 1f under reduced motion means the first frame is already opaque, with no flash
    // at 0f before the effect runs.
    val alpha = remember { Animatable(if (reduced) 1f else 0f) }
    // Keyed on reduced so that a later change to the setting snaps or restarts the fade.
    LaunchedEffect(reduced) {
        if (reduced) {
            alpha.snapTo(1f)
        } else {
            alpha.animateTo(1f, tween(TIP_FADE_MS, easing = Motion.Standard))
        }
    }
    // Reading alpha inside the layer block updates only the layer on each frame and does not
    // recompose the content.
    return graphicsLayer { this.alpha = alpha.value }
}

/**
 * A control hint that floats in a popup over what is behind it rather than taking room in the
 * layout: it animates in while [visible] is true and out when it turns false, so a control row is
 * no taller than its buttons. The popup is placed by [FocusTipPosition].
 *
 * In RTL, [TipSide.End] slides the chip in from the opposite horizontal side.
 */
@Composable
fun FocusTip(
    visible: Boolean,
    label: String,
    badge: String? = null,
    side: TipSide = TipSide.Below,
) {
    // Skip composing the popup unless the tip is showing or still animating out.
    val shown = remember { MutableTransitionState(false) }
    // Written on every recomposition so the transition state always follows the latest value of
    // visible.
    shown.targetState = visible
    // Leave without composing the popup only when the tip is hidden and no exit animation is
    // running; after visible turns false the popup stays until the fade-out ends.
    if (!shown.currentState && !shown.targetState && shown.isIdle) return

    // Converted to whole pixels for the position provider. At density 2, End gives 40px and Below
    // gives 20px.
    val gap = with(LocalDensity.current) { (if (side == TipSide.End) FOCUS_TIP_SIDE_GAP else FOCUS_TIP_GAP).roundToPx() }
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val position =
        remember(gap, rtl, side) {
            FocusTipPosition(side, gap, rtl)
        }
    Popup(
        popupPositionProvider = position,
        properties = PopupProperties(focusable = false),
    ) {
        val reduced = rememberLessMotion()
        val entrance =
            when {
                reduced -> EnterTransition.None
                // The side chip slides in from the start edge, mirrored in RTL.
                side == TipSide.End ->
                    slideInHorizontally(Motion.standard(TIP_FADE_MS)) {
                        // Starts a quarter of the chip width toward the start edge. A 200px chip
                        // starts 50px left in LTR and 50px right in RTL.
                        if (rtl) it / 4 else -it / 4
                    }
                // Below drops in from a quarter of its height above; any other side rises from
                // below.
                side == TipSide.Below -> slideInVertically(Motion.standard(TIP_FADE_MS)) { -it / 4 }
                else -> slideInVertically(Motion.standard(TIP_FADE_MS)) { it / 4 }
            }
        AnimatedVisibility(
            visibleState = shown,
            enter = fadeIn(tween(if (reduced) 0 else TIP_FADE_MS)) + entrance,
            exit = fadeOut(tween(if (reduced) 0 else TIP_FADE_MS)),
        ) {
            Row(
                modifier =
                    Modifier
                        .clip(CircleShape)
                        .background(Tone.surfaceHigh)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label, color = Tone.text, maxLines = 1, style = MaterialTheme.typography.titleSmall)
                if (badge != null) {
                    Text(badge, color = Tone.muted, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/**
 * Wraps [content] and shows a [FocusTip] with [label] while anything inside it has focus.
 */
@Composable
fun FocusTipBox(
    label: String,
    modifier: Modifier = Modifier,
    side: TipSide = TipSide.Below,
    content: @Composable () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // hasFocus is true while any descendant has focus, not only the Box itself.
    Box(modifier.onFocusChanged { focused = it.hasFocus }) {
        content()
        FocusTip(visible = focused, label = label, side = side)
    }
}

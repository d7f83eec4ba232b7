package com.telronix.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.rememberReducedMotion

/**
 * A [Box] that crossfades between the contents of different targets: when [target]
 * changes, the old content stays in composition in the bottom slot while the new one, in
 * the top slot, rises in opacity over [durationMs] milliseconds; once the animation ends
 * the bottom slot leaves composition. Each content is wrapped in a [key] of its own
 * target.
 *
 * With reduced motion the change is immediate, with no fade. On TV nothing animates at
 * all: a plain [Box] with the current target's content is enough.
 */
@Composable
fun <T> FadeOver(
    target: T,
    modifier: Modifier = Modifier,
    durationMs: Int = 400,
    content: @Composable (T) -> Unit,
) {
    if (Motion.television) {
        Box(modifier, propagateMinConstraints = true) { key(target) { content(target) } }
        return
    }
    val still = rememberReducedMotion() || Motion.reduced
    val top = remember { mutableStateOf(target) }                        // top slot
    val under = remember { mutableStateOf<T?>(null) }                    // slot underneath, while fading
    val alpha = remember { Animatable(1f) }                              // opacity of the top slot

    // Keyed on target, so a change mid-fade cancels this run before the bottom slot is cleared;
    // the half-faded top then becomes the new bottom and the older bottom leaves at once.
    LaunchedEffect(target) {
        // True on first composition, since top was seeded with target, so the initial content
        // appears without fading.
        if (target == top.value) return@LaunchedEffect
        // Target changed: the previous one becomes the slot underneath, the new one is revealed.
        under.value = top.value
        top.value = target
        // Uses the reduced-motion value from the composition that launched this run.
        if (still) {
            alpha.snapTo(1f)                // with reduced motion, no fade
            under.value = null             // and the bottom slot leaves at once
            return@LaunchedEffect
        }
        // Restart from transparent so every change fades in fully, even after an interrupted fade
        // left alpha partway.
        alpha.snapTo(0f)
        alpha.animateTo(1f, animationSpec = tween(durationMs))
        under.value = null                 // fade done: the bottom slot leaves composition
    }

    Box(modifier = modifier) {
        // Each target has its own composition state.
        under.value?.let { old -> key(old) { content(old) } }
        // Keying by the top target gives a new target fresh composition state instead of
        // inheriting the previous one's.
        key(top.value) {
            if (still) {
                Box { content(top.value) }   // without an opacity layer
            } else {
                Box(Modifier.graphicsLayer { this.alpha = alpha.value }) {
                    content(top.value)
                }
            }
        }
    }
}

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
 * Un [Box] che fa una dissolvenza incrociata tra i contenuti di bersagli diversi: quando
 * [target] cambia, il contenuto vecchio resta in composizione nello slot di fondo mentre
 * quello nuovo, nello slot di testa, sale di opacità in [durationMs] millisecondi; finita
 * l'animazione lo slot di fondo esce dalla composizione. Ogni contenuto è racchiuso in una
 * [key] del proprio bersaglio.
 *
 * Con movimento ridotto il cambio è immediato, senza dissolvenza. Su TV non si anima
 * affatto: basta uno [Box] con il contenuto del bersaglio corrente.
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
    val top = remember { mutableStateOf(target) }                        // slot di testa
    val under = remember { mutableStateOf<T?>(null) }                    // slot sottostante, se in dissolvenza
    val alpha = remember { Animatable(1f) }                              // opacità dello slot di testa

    // Keyed on target, so a change mid-fade cancels this run before the bottom slot is cleared;
    // the half-faded top then becomes the new bottom and the older bottom leaves at once.
    LaunchedEffect(target) {
        // True on first composition, since top was seeded with target, so the initial content
        // appears without fading.
        if (target == top.value) return@LaunchedEffect
        // Cambiato bersaglio: il precedente diventa lo slot sottostante, il nuovo si rivela.
        under.value = top.value
        top.value = target
        // Uses the reduced-motion value from the composition that launched this run.
        if (still) {
            alpha.snapTo(1f)                // con movimento ridotto niente dissolvenza
            under.value = null             // e lo slot di fondo esce subito
            return@LaunchedEffect
        }
        // Restart from transparent so every change fades in fully, even after an interrupted fade
        // left alpha partway.
        alpha.snapTo(0f)
        alpha.animateTo(1f, animationSpec = tween(durationMs))
        under.value = null                 // dissolvenza finita: lo slot di fondo esce dalla composizione
    }

    Box(modifier = modifier) {
        // Ogni bersaglio ha il proprio stato di composizione.
        under.value?.let { old -> key(old) { content(old) } }
        // Keying by the top target gives a new target fresh composition state instead of
        // inheriting the previous one's.
        key(top.value) {
            if (still) {
                Box { content(top.value) }   // senza layer di opacità
            } else {
                Box(Modifier.graphicsLayer { this.alpha = alpha.value }) {
                    content(top.value)
                }
            }
        }
    }
}

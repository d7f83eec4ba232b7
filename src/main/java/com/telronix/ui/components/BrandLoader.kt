package com.telronix.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.TmSchemes
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.localDarkTheme
import com.telronix.ui.theme.localPureBlack
import kotlinx.coroutines.delay

/**
 * The shared loading screen: a flat themed surface with a centred spinner and
 * optional content placed below it.
 *
 * The spinner is gated behind [SPINNER_MS] unless [sweepAt] is given, so a
 * fast load never flashes it.
 *
 * @param label  content description of the spinner.
 * @param below  composables anchored just under the spinner.
 */
@Composable
fun BrandLoader(
    label: String,
    modifier: Modifier = Modifier,
    sweepAt: Float? = null,
    below: @Composable ColumnScope.() -> Unit = {},
) {
    // [sweepAt] null ⇒ indeterminate spinner; non-null ⇒ the same spinner
    // showing the sweep's progress, visible immediately.
    val countingUp = sweepAt != null

    val form = deviceForm()
    val geo = LoaderSizes.of(form)
    val ground = loaderGround()

    // Delay the spinner so fast loads never flash it.
    var showSpinner by remember { mutableStateOf(countingUp) }
    // `remember` reads `countingUp` only on the first composition, so whether the spinner is
    // delayed is settled then.
    if (!countingUp) {
        LaunchedEffect(Unit) {
            delay(SPINNER_MS)
            showSpinner = true
        }
    }

    BoxWithConstraints(
        modifier = modifier.fillMaxSize()
            .background(ground)
            .padding(horizontal = geo.side),
        contentAlignment = Alignment.Center,
    ) {
        // An early return also skips `below`, so the caller's content appears only together with
        // the spinner, after the same delay.
        if (!showSpinner) return@BoxWithConstraints
        val spinnerMod = Modifier.size(geo.spinner).semantics { contentDescription = label }
        val dimInk = Tone.text.copy(alpha = SPINNER_ALPHA)

        // Spinner dead-centre; determinate while a sweep is running.
        if (sweepAt != null) {
            // The value is clamped so progress outside 0..1 cannot draw past an empty or full
            // ring.
            CircularProgressIndicator(
                progress = { sweepAt.coerceIn(0f, 1f) }, modifier = spinnerMod,
                color = dimInk, strokeWidth = geo.stroke, trackColor = Color.Transparent,
            )
        } else {
            CircularProgressIndicator(
                modifier = spinnerMod,
                color = dimInk, strokeWidth = geo.stroke, trackColor = Color.Transparent,
            )
        }

        // Content below the spinner: its top = centre + spinner/2 + gap.
        Column(
            modifier = Modifier.align(Alignment.TopCenter)
                .padding(top = maxHeight / 2 + geo.spinner / 2 + geo.gap),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The top edge sits just under the spinner. For example, a 800dp height, 48dp spinner
            // and 16dp gap give 400 + 24 + 16 = 440dp.
            below()
        }
    }
}

/** The flat theme background the loading surface paints. */
@Composable @ReadOnlyComposable
private fun loaderGround(): androidx.compose.ui.graphics.Color {
    val scheme = localDarkTheme.current
    val pureBlack = localPureBlack.current
    return TmSchemes.of(scheme, pureBlack).background
}

/** How long the spinner stays hidden, so fast loads skip it. */
private const val SPINNER_MS = 500L

/** Spinner ink opacity. */
private const val SPINNER_ALPHA = 0.6f

/**
 * [BrandLoader] keyed by a *nullable* label: while [label] is non-null it shows
 * the loader; when [label] goes null it fades the loader out instead of
 * hard-cutting. The last non-null label is retained for the exit animation.
 */
@Composable
fun BrandLoaderHandOff(label: String?, modifier: Modifier = Modifier, below: @Composable ColumnScope.() -> Unit = {}) {
    // Keep the last label so the loader keeps painting on the fade-out frames
    // after the caller clears it.
    val lastLabel = remember { arrayOf(label) }.apply { if (label != null) this[0] = label }
    val visible = label != null
    // The starting value matches the current visibility, so the first frame neither fades in nor
    // fades out.
    val alpha = remember { Animatable(if (visible) 1f else 0f) }
    LaunchedEffect(visible) {
        // When a label comes back, the loader reappears at full opacity at once. Changing
        // `visible` restarts this effect, which cancels any fade still running.
        if (visible) alpha.snapTo(1f)
        else alpha.animateTo(0f, tween(EXIT_MS, easing = Motion.Standard))
    }
    // If the label was null from the start, nothing is ever drawn.
    val stickyLabel = lastLabel[0] ?: return
    // Once the fade-out reaches zero, BrandLoader leaves composition entirely.
    if (!visible && alpha.value == 0f) return
    BrandLoader(
        label = stickyLabel,
        modifier = modifier.graphicsLayer { this.alpha = alpha.value },
        below = below,
    )
}

private const val EXIT_MS = 420

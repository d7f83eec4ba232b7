/*
 * Gives content a BringIntoViewSpec that scrolls a target just far enough to fit inside the start
 * and end margins. Its snap animation makes the scroll jump at once.
 */
package com.telronix.ui.components

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

/**
 * Scrolls a target into view as a snap to whichever margin it breaks, rather
 * than easing it into place.
 *
 * @param enabled when false, [content] is shown without the snapping spec.
 */
@Composable
fun EdgeStep(
    start: Dp,
    end: Dp,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // When disabled, content keeps whatever spec its ancestors provide.
    if (!enabled) {
        content()
        return
    }

    val density = LocalDensity.current
    val startPx = with(density) { start.toPx() }
    val endPx = with(density) { end.toPx() }

    // Keyed on the pixel margins, so a change of density or margin builds a new spec.
    val spec = remember(startPx, endPx) {
        object : BringIntoViewSpec {
            @Deprecated("Matches the interface; the snap is the point.")
            override val scrollAnimationSpec: AnimationSpec<Float> = snap()


            override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
                return when {
                    // With startPx 16 and offset 10, this gives -6, which scrolls back so the
                    // target starts at the margin.
                    offset < startPx -> offset - startPx
                    // With containerSize 400, endPx 16, offset 300 and size 100, the end at 400
                    // passes 384, so this scrolls 16. The start check runs first, so it wins when
                    // a target breaks both margins.
                    offset + size > containerSize - endPx -> offset + size - (containerSize - endPx)
                    else -> 0f
                }
            }
        }
    }

    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content)
}

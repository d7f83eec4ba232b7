package com.telronix.ui.components

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import com.telronix.ui.theme.Motion

// Provides a BringIntoViewSpec that leaves the page still when the item being
// brought into view is already fully visible.
@Composable
fun StillWhenVisible(enabled: Boolean, content: @Composable () -> Unit) {
    // When disabled, the ambient spec is left untouched.
    if (!enabled) {
        content()
        return
    }

    val platform = LocalBringIntoViewSpec.current
    // The wrapper is rebuilt only when the ambient spec changes.
    val spec = remember(platform) { stillWhenVisible(platform) }

    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content = content)
}

// Wraps the platform spec: no scroll when the item already fits in the
// container, otherwise the platform's distance. On television the scroll
// snaps instead of animating.
fun stillWhenVisible(platform: BringIntoViewSpec): BringIntoViewSpec =
    object : BringIntoViewSpec {
        // Motion.television is read once, when the wrapper is created.
        override val scrollAnimationSpec: AnimationSpec<Float> =
            if (Motion.television) snap() else platform.scrollAnimationSpec

        override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
            if (offset >= 0f && offset + size <= containerSize) {
                0f
            } else {
                platform.calculateScrollDistance(offset, size, containerSize)
            }
    }

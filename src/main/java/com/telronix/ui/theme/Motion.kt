package com.telronix.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Motion tokens: durations, easing and scales. Specs built by [standard] collapse to
 * duration 0 while [reduced] is set.
 */
object Motion {
    /**
     * Durations are in milliseconds; Normal is the default for standard().
     */
    const val Fast = 150

    const val Normal = 220

    const val Slow = 400

    /** Easing used by [standard] specs. */
    val Standard: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

    const val FocusScale = 1.05f
    const val PressScale = 0.97f

    /** Hero auto-advance interval; the first advance waits longer. */
    const val HeroAdvanceMs = 8000L
    /**
     * The first advance waits 4000 ms longer than later ones.
     */
    const val HeroFirstAdvanceMs = 12000L

    /** true ⇒ [standard] specs carry duration 0. */
    var reduced by mutableStateOf(false)

    /**
     * A plain volatile field, not Compose state: writes from any thread are visible, but reads
     * never trigger recomposition.
     */
    @Volatile var television: Boolean = false

    /**
     * reduced is read when the spec is built; a spec created earlier keeps its duration.
     */
    fun <T> standard(durationMillis: Int = Normal): TweenSpec<T> =
        tween(if (reduced) 0 else durationMillis, easing = Standard)
}

package com.telronix.ui.components

import androidx.compose.animation.core.CubicBezierEasing

/**
 * Timings, scales and easing of the drop-mark motion.
 */
internal object Drop {
    const val RISE_MS = 360

    const val DIP_MS = 90

    const val WAVES = 1.25f
    /**
     * Scales are factors of full size: DIP shrinks below it, SWELL grows above it.
     */
    const val DIP = 0.86f
    const val SWELL = 1.4f

    /** The rise's easing. */
    val riseEasing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)

    const val DRAIN_MS = 140
}

package com.telronix.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.telronix.data.DeviceForm

/**
 * Size and timing values for the empty-state art.
 */
internal object EmptyArtDefaults {
    /**
     * Callable only during composition. TV gets 96 dp, and forms other than TV and desktop get 80
     * dp.
     */
    @Composable
    fun size() = when (deviceForm()) {
        DeviceForm.Tv -> 96.dp
        DeviceForm.Desktop -> 88.dp
        else -> 80.dp
    }

    /** Duration of the arc's draw. */
    const val DRAW_MS = 760

    /** Duration of the ring's animation. */
    const val RING_MS = 700

    /** Delay before the draw starts. */
    const val DRAW_DELAY_MS = 120

    val Float = 6.dp

    /** Easing for the draw. */
    val DrawEasing = CubicBezierEasing(0.55f, 0f, 0.25f, 1f)
}

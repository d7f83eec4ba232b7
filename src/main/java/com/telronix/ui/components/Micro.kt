package com.telronix.ui.components

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.dp

object Micro {

    const val PressScale = 0.92f

    const val PillPressScale = 0.97f

    const val PopScale = 1.25f

    const val UnpopScale = 0.85f

    const val StaggerMs = 40

    const val StaggerMax = 6

    /**
     * Volatile so writes are seen by readers on other threads.
     */
    @Volatile
    var haptics: Boolean = true

    fun <T> release(): SpringSpec<T> =
        spring(dampingRatio = 0.5f, stiffness = 1500f)

    /**
     * Reduced motion keeps scale at 1 whether or not pressed.
     */
    fun pressTarget(pressed: Boolean, reduced: Boolean, depth: Float = PressScale): Float =
        if (!reduced && pressed) depth else 1f

    val Rise = 12.dp

    /**
     * The index is clamped to 0..6, so the delay runs 0 to 240 ms.
     */
    fun staggerDelay(index: Int): Long =
        index.coerceIn(0, StaggerMax) * StaggerMs.toLong()
}

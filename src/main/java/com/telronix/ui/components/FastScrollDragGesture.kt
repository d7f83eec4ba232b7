package com.telronix.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed

/**
 * Grip-relative vertical drag. Reports a track top, not a fraction: the
 * pointer's travel from where it grabbed is added to [placedTop]'s first
 * element and written to [dragTop].
 *
 * The result is clamped to 0..[rangeNow], which is read once when the
 * gesture starts. [held] stays true while the drag is active.
 */
internal suspend fun AwaitPointerEventScope.fastScrollDrag(
    haptics: (Haptic) -> Unit,
    placedTop: FloatArray,
    held: MutableState<Boolean>,
    rangeNow: State<Float>,
    dragTop: MutableState<Float?>,
) {
    // Takes the press even if another handler already consumed it, then consumes it so others see
    // it as claimed.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    // Mark the handle as held for the duration of the drag.
    held.value = true
    haptics(Haptic.GestureStart)
    // A range change mid-drag does not move the clamp until the next press.
    val range = rangeNow.value
    val grabY = down.position.y
    try {
        while (true) {
            // Follows only the pointer that pressed; its absence ends the drag.
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
            if (change.changedToUpIgnoreConsumed() || !change.pressed) break
            // Placed at 100, grabbed at y 40, now at y 70: top 130, then clamped.
            val top = (placedTop[0] + change.position.y - grabY).coerceIn(0f, range)
            // Only start overriding once the drag actually moves the handle
            // away from where it is placed.
            if (dragTop.value != null || top != placedTop[0]) {
                dragTop.value = top
            }
            change.consume()
        }
    } finally {
        // Release the hold and hand the thumb back to external progress.
        held.value = false
        // Runs on cancellation too, so the hold and override never outlive the gesture.
        dragTop.value = null
    }
}

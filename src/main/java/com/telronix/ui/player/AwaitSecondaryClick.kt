package com.telronix.ui.player

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput

/** Waits for pointer presses with the SECONDARY button; each one consumes the event's
 *  changes and runs onSecondaryClick. Runs in the Initial pass so the press is
 *  consumed before the row's own handlers see it. */
suspend fun AwaitPointerEventScope.awaitSecondaryClick(onSecondaryClick: () -> Unit) {
    // Never returns; it ends only when the enclosing pointer-input coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Releases and primary-button presses pass through unconsumed.
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
            event.changes.forEach { it.consume() }
            onSecondaryClick()
        }
    }
}

/** Runs [onSecondaryClick] on each secondary-button press on this element ([awaitSecondaryClick]). */
fun Modifier.secondaryClick(onSecondaryClick: () -> Unit): Modifier =
    pointerInput(onSecondaryClick) { awaitPointerEventScope { awaitSecondaryClick(onSecondaryClick) } }

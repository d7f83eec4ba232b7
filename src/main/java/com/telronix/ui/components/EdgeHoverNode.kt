/*
 * Turns mouse pointer events into hover callbacks. Enter or move reports true, and exit or
 * cancelled input reports false.
 */
package com.telronix.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.node.PointerInputModifierNode
import androidx.compose.ui.unit.IntSize

internal class EdgeHoverNode(var onHover: (Boolean) -> Unit) : Modifier.Node(), PointerInputModifierNode {
    override fun onPointerEvent(
        pointerEvent: PointerEvent,
        pass: PointerEventPass,
        bounds: IntSize
    ) {
        // Acting only in the Main pass means each event reports once, not also in the Initial and
        // Final passes.
        if (pass != PointerEventPass.Main) return
        // If any change in the event comes from a non-mouse pointer, the whole event is ignored.
        if (pointerEvent.changes.any { it.type != PointerType.Mouse }) return

        when (pointerEvent.type) {
            PointerEventType.Enter, PointerEventType.Move -> onHover(true)
            PointerEventType.Exit -> onHover(false)
        }
    }
    override fun onCancelPointerInput() = onHover(false)
    /**
     * Returning true lets sibling nodes receive these events as well.
     */
    override fun sharePointerInputWithSiblings(): Boolean = true
}

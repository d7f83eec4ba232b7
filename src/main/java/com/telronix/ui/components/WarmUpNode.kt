package com.telronix.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusEventModifierNode
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.node.PointerInputModifierNode
import androidx.compose.ui.unit.IntSize

import com.telronix.data.MediaItem
import com.telronix.data.PlaybackWarmup

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class WarmUpNode(item: MediaItem) :
    Modifier.Node(),
    FocusEventModifierNode,
    PointerInputModifierNode {

    /** Writable: [WarmUpElement.update] rebinds it when the modifier is re-applied. */
    var item: MediaItem = item

    private var dwelling = false
    private var hovered = false
    private var focused = false
    private var dwell: Job? = null

    override fun onFocusEvent(focusState: FocusState) {
        focused = focusState.hasFocus
        dwell(hovered || focused)
    }

    override fun onPointerEvent(
        pointerEvent: PointerEvent,
        pass: PointerEventPass,
        bounds: IntSize,
    ) {
        // Only the Initial pass is handled, so each event acts once, before children see it.
        if (pass != PointerEventPass.Initial) return
        when (pointerEvent.type) {
            PointerEventType.Enter -> {
                hovered = true
                dwell(hovered || focused)
            }
            PointerEventType.Exit -> {
                hovered = false
                dwell(hovered || focused)
            }
            // A press warms at once, without waiting for a dwell.
            PointerEventType.Press -> PlaybackWarmup.warm(item)
        }
    }

    override fun onCancelPointerInput() {}

    private fun dwell(on: Boolean) {
        // Hover and focus combine into one flag, so a repeated signal keeps the pending delay running.
        if (on == dwelling) return
        dwelling = on
        dwell?.cancel()
        dwell = null
        // coroutineScope is usable only while attached, so no delay starts before attach.
        if (!on || !isAttached) return
        // Warm only once the hover or focus has rested for 250 ms.
        dwell = coroutineScope.launch {
            delay(250L)
            PlaybackWarmup.warm(item)
        }
    }

    override fun onDetach() {
        // Reset the dwell state when the node leaves the tree.
        dwelling = false
        hovered = false
        focused = false
        // The job is dropped here without cancel: detaching cancels the node's coroutineScope,
        // which ends it.
        dwell = null
    }
}

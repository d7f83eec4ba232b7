/*
 * Builds a pointer input handler that runs fastScrollDrag once per gesture, with every gesture
 * sharing the caller's state objects.
 */
package com.telronix.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun fastScrollDragHandler(
    haptics: (Haptic) -> Unit,
    placedTop: FloatArray,
    held: MutableState<Boolean>,
    rangeNow: State<Float>,
    dragTop: MutableState<Float?>,
) = PointerInputEventHandler {
    // awaitEachGesture waits for all pointers to lift before it starts the next drag.
    awaitEachGesture { fastScrollDrag(haptics, placedTop, held, rangeNow, dragTop) }
}

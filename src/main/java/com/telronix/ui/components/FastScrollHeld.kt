package com.telronix.ui.components

import androidx.compose.runtime.mutableStateMapOf

/**
 * Which fast scrollers are being dragged, right now, held as snapshot state so that
 * other composables can observe it.
 */
internal object FastScrollHeld {
    private val held = mutableStateMapOf<Any, Unit>()

    /**
     * Setting on twice or off when absent changes nothing.
     */
    fun set(state: Any, on: Boolean) { if (on) held[state] = Unit else held.remove(state) }

    /**
     * Reading during composition recomposes the reader when this entry changes.
     */
    fun isHeld(state: Any) = held.containsKey(state)
}

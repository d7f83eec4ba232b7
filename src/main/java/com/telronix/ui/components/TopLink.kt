package com.telronix.ui.components

import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Forwards the focused element's coordinates to the attached [KeepTopNode].
 *
 * Instances are equal when they share the same `state` object, so the
 * [node] can be swapped without changing the callback's identity.
 */
internal class TopLink(val state: Any) : (LayoutCoordinates?) -> Unit {
    var node: KeepTopNode? = null
    override fun invoke(focused: LayoutCoordinates?) {
        node?.onFocusedBounds(focused)
    }

    /**
     * Equality rests only on the identity of state, so attaching another node keeps the callback
     * equal.
     */
    override fun equals(other: Any?) = other is TopLink && other.state === state
    override fun hashCode() = state.hashCode()
}

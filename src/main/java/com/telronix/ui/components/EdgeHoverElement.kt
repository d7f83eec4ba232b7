/*
 * Builds an EdgeHoverNode and hands it the hover callback. On update, the callback is swapped into
 * the existing node. Elements count as equal only when they hold the same callback instance.
 */
package com.telronix.ui.components

import androidx.compose.ui.node.ModifierNodeElement

internal class EdgeHoverElement(val onHover: (Boolean) -> Unit) : ModifierNodeElement<EdgeHoverNode>() {
    override fun create(): EdgeHoverNode = EdgeHoverNode(onHover)
    override fun update(node: EdgeHoverNode) {
        node.onHover = onHover
    }

    override fun hashCode(): Int = onHover.hashCode()

    override fun equals(other: Any?): Boolean = other is EdgeHoverElement && other.onHover === onHover
}

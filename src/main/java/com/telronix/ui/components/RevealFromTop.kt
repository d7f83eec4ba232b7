/*
 * Modifier that catches bring-into-view requests from descendants and widens each one to run from
 * this node's top edge down to the child's bottom before passing it up the chain. The element is a
 * single object whose equality holds for any instance of it, so reapplying the modifier keeps the
 * same node and update has nothing to copy.
 */
package com.telronix.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.requireLayoutCoordinates
import androidx.compose.ui.relocation.BringIntoViewModifierNode
import androidx.compose.ui.relocation.bringIntoView

fun Modifier.revealFromTop(): Modifier = this then RevealFromTopElement

private object RevealFromTopElement : ModifierNodeElement<RevealFromTopNode>() {

    override fun create(): RevealFromTopNode = RevealFromTopNode()

    override fun update(node: RevealFromTopNode) = Unit

    override fun equals(other: Any?): Boolean = other is RevealFromTopElement

    override fun hashCode(): Int = -1435499549

    override fun toString(): String = "RevealFromTopElement"
}

private class RevealFromTopNode : Modifier.Node(), BringIntoViewModifierNode {

    override suspend fun bringIntoView(
        childCoordinates: LayoutCoordinates,
        boundsProvider: () -> Rect?,
    ) {
        // Request the area from this node's top down to the child's bottom.
        bringIntoView(bounds = {
            if (!isAttached || !childCoordinates.isAttached) return@bringIntoView null
            val own = requireLayoutCoordinates()
            val child = boundsProvider() ?: return@bringIntoView null
            val foot = own.localPositionOf(childCoordinates, Offset.Zero).y + child.bottom
            Rect(0f, 0f, own.size.width.toFloat(), foot.coerceAtLeast(0f))
        })
    }
}

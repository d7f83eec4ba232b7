/*
 * Builds a WarmUpNode holding the item and, when the modifier is re-applied with another item,
 * points the existing node at it rather than making a new node.
 */
package com.telronix.ui.components

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

import com.telronix.data.MediaItem

internal class WarmUpElement(private val item: MediaItem) : ModifierNodeElement<WarmUpNode>() {

    override fun create(): WarmUpNode = WarmUpNode(item)

    override fun update(node: WarmUpNode) {
        node.item = item
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "warmUpOnIntent"
        properties["item"] = item
    }

    /**
     * Compares by item alone, so re-applying with an equal item lets Compose skip update.
     */
    override fun equals(other: Any?): Boolean =
        other is WarmUpElement && other.item == item

    override fun hashCode(): Int = item.hashCode()
}
